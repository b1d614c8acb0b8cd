package brilato.ase;

import java.util.Objects;

/**
 * <p>
 * A binding: a value that every script sees by its name.
 * </p>
 */
public class Binding {

	private final String name;

	private Object value;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            binding name
	 * @param value
	 *            binding value
	 */
	public Binding(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Bindings are equal when their names and values are.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof Binding && Objects.equals(name, ((Binding) object).name)
				&& Objects.equals(value, ((Binding) object).value);
	}

	@Override
	public int hashCode() {
		// The hash follows the mutable value, so after setValue a binding held in a HashSet or as
		// a HashMap key stays under its old hash.
		return Objects.hash(name, value);
	}

}
