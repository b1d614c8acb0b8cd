package brilato.ase;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Builder that configures a fragment: its code, its output type and its variables.
 * </p>
 */
public class FragmentBuilder {

	private String code;

	private String output;

	private final Map<String, Object> variables = new HashMap<>();

	/**
	 * Sets the code.
	 * 
	 * @param code
	 *            the code
	 * @return this builder
	 */
	public FragmentBuilder code(String code) {
		this.code = code;
		return this;
	}

	/**
	 * Sets the output type.
	 * 
	 * @param output
	 *            the output type name
	 * @return this builder
	 */
	public FragmentBuilder output(String output) {
		this.output = output;
		return this;
	}

	/**
	 * Adds a variable.
	 * 
	 * @param name
	 *            variable name
	 * @param value
	 *            variable value
	 * @return this builder
	 */
	public FragmentBuilder variable(String name, Object value) {
		// A repeated name replaces the earlier value.
		variables.put(name, value);
		return this;
	}

	/**
	 * Builds the fragment.
	 * 
	 * @return the fragment
	 */
	public Fragment build() {
		// The variables are copied so each fragment keeps its own map and the builder can build
		// again; code and output stay null if never set.
		return new Fragment(code, output, new HashMap<>(variables));
	}

}
