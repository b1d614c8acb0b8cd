package brilato.ase;

/**
 * <p>
 * A variable of the script engine.
 * </p>
 */
public class Variable {

	private final String name;

	private final Object value;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            variable name
	 * @param value
	 *            variable value
	 */
	public Variable(String name, Object value) {
		// Both fields are final, so a variable never changes once built.
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

}
