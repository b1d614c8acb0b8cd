package brilato.ase;

import java.util.Map;

/**
 * <p>
 * A fragment: code run with its own variables, its result cast to its output type. FragmentBuilder makes it.
 * </p>
 */
public class Fragment {

	private final String code;

	private final String output;

	private final Map<String, Object> variables;

	/**
	 * Constructor
	 * 
	 * @param code
	 *            the code
	 * @param output
	 *            the output type name
	 * @param variables
	 *            variable name -> value
	 */
	public Fragment(String code, String output, Map<String, Object> variables) {
		this.code = code;
		this.output = output;
		// The map is stored as given; FragmentBuilder passes a fresh copy, so later variable()
		// calls on the builder leave a built fragment unchanged.
		this.variables = variables;
	}

	public String getCode() {
		return code;
	}

	public String getOutput() {
		return output;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

}
