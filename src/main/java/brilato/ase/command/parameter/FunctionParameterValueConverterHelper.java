/*
 * Turns a Function into a tagged parameter string and back, field by field. Writing tags the class
 * name, file, category, name, description and code separately and wraps them in a function tag.
 * Reading extracts the five data fields and sets them on a new Function.
 */
package brilato.ase.command.parameter;

import brilato.ase.Function;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

public class FunctionParameterValueConverterHelper extends
		ParameterValueConverterHelper {

	public Object convertToObject(String parameterValue)
			throws ParameterValueConverterHelperException {
		Function result = new Function();
		setElements(result, parameterValue);
		return result;
	}

	private void setElements(Function function, String parameterValue)
			throws ParameterValueConverterHelperException {
		Map<String, String> fields = extractFieldsValue(parameterValue,
				new String[] { "file", "category", "name", "description",
						"code" });
		function.setFile(getString(fields, "file"));
		function.setCategory(getString(fields, "category"));
		function.setName(getString(fields, "name"));
		function.setDescription(getString(fields, "description"));
		// Code is read with the without-format getter, paired with markerWithoutFormat in
		// convertToString; each field must use matching variants on both sides to round-trip.
		function.setCode(getStringWithoutFormat(fields, "code"));
	}

	public String convertToString(Object parameterValue)
			throws ParameterValueConverterHelperException {
		Function function = (Function) parameterValue;
		// Written for class-dispatching readers; setElements never reads it back and always builds
		// a plain Function.
		String subclass = marker(function.getClass().getName(), "subclass");
		String file = marker(function.getFile(), "file");
		String category = marker(function.getCategory(), "category");
		String name = marker(function.getName(), "name");
		String description = marker(function.getDescription(), "description");
		String code = markerWithoutFormat(function.getCode(), "code");
		return marker(new String[] { subclass, file, category, name,
				description, code }, "function");
	}
}
