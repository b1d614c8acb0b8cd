package brilato.ase;

import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Builder of the parameters of an execution: the expression passed for each input of the module, in the text form
 * that IASEService.executeFunction and executeModule take.
 * </p>
 */
public class ParametersBuilder extends ParameterValueConverterHelper {

	private static final String PARAMETERS_MARK = "parameters";
	private static final String INPUT_MARK = "input";
	private static final String PARAMETER_MARK = "parameter";
	private static final String ID_MARK = "id";
	private static final String VALUE_MARK = "value";

	/**
	 * Insertion order follows the module's input order; putting an existing name again replaces
	 * its expression but keeps its first position.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/**
	 * Reads parameters from their text form.
	 * 
	 * @param parameters
	 *            text form of the parameters
	 * @return input name -> expression, in order; null if there are no parameters
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> aseParse(String parameters) {
		// Null text means no parameters and gives null, not an empty map.
		return parameters != null ? (Map<String, String>) new ParametersBuilder().convertToObject(parameters) : null;
	}

	/**
	 * Adds a parameter.
	 * 
	 * @param name
	 *            input name
	 * @param expression
	 *            expression passed for it
	 * @return this builder
	 */
	public ParametersBuilder parameter(String name, String expression) {
		parameters.put(name, expression);
		return this;
	}

	/**
	 * Builds the text form of the parameters.
	 * 
	 * @return the text form
	 */
	public String build() {
		// Empty parameters still give a text form; only ExecutionBuilder's null stands for no
		// parameters.
		return convertToString(parameters);
	}

	@Override
	public Object convertToObject(String parameterValue) {
		// Reads only the input field; its marks must match those convertToString writes, or the
		// map comes back wrong.
		return getMap(extractFieldsValue(parameterValue, new String[] { INPUT_MARK }), INPUT_MARK, PARAMETER_MARK,
				ID_MARK, VALUE_MARK);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String convertToString(Object parameterValue) {
		// Nests the input map under the parameters mark, each parameter written with its id and
		// value marks.
		return marker(new String[] {
				markMap((Map<String, String>) parameterValue, INPUT_MARK, PARAMETER_MARK, ID_MARK, VALUE_MARK) },
				PARAMETERS_MARK);
	}

}
