/*
 * Converts a Module to a parameter string under a module tag and back. Scalar fields are tagged
 * one by one, and simulation code uses the without-format variants. The input map is written as
 * tagged entries and parsed back into a map with the same tags.
 */
package brilato.ase.command.parameter;

import brilato.ase.Module;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

public class ModuleParameterValueConverterHelper extends
		ParameterValueConverterHelper {

	/**
	 * getMap and markMap both receive these three tags for the input entries; they must be passed
	 * in the same order on both sides to round-trip.
	 */
	private static final String PARAMETER_MARK = "parameter";
	private static final String ID_MARK = "id";
	private static final String VALUE_MARK = "value";
	
	public Object convertToObject(String parameterValue)
			throws ParameterValueConverterHelperException {
		Module result = new Module();
		setElements(result, parameterValue);
		return result;
	}

	private void setElements(Module module, String parameterValue)
			throws ParameterValueConverterHelperException {
		Map<String, String> fields = extractFieldsValue(
				parameterValue,
				new String[] { "file", "name", "description", "simulationCode",
						"input", "output" });
		module.setFile(getString(fields, "file"));
		module.setName(getString(fields, "name"));
		module.setDescription(getString(fields, "description"));
		module.setSimulationCode(getStringWithoutFormat(fields,
				"simulationCode"));
		module.setInput(getMap(fields, "input", PARAMETER_MARK, ID_MARK, VALUE_MARK));
		module.setOutput(getString(fields, "output"));
	}

	public String convertToString(Object parameterValue)
			throws ParameterValueConverterHelperException {
		Module module = (Module) parameterValue;
		// Written for class-dispatching readers; setElements does not read it back and always
		// fills a plain Module.
		String subclass = marker(module.getClass().getName(), "subclass");
		String file = marker(module.getFile(), "file");
		String name = marker(module.getName(), "name");
		String description = marker(module.getDescription(), "description");
		String simulationCode = markerWithoutFormat(module.getSimulationCode(),
				"simulationCode");
		String input = markMap(module.getInput(), "input", PARAMETER_MARK, ID_MARK, VALUE_MARK);
		String output = marker(module.getOutput(), "output");
		return marker(new String[] { subclass, file, name, description,
				simulationCode, input, output }, "module");
	}

}
