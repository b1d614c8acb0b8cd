/*
 * Converts a Snippet to a parameter string under a snippet tag and back. It uses the same fields
 * as the function helper: file, category, name, description and code, with code using the
 * without-format variants. The class name is also written as subclass, but reading ignores it and
 * always builds a Snippet.
 */
package brilato.ase.command.parameter;

import brilato.ase.Snippet;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

public class SnippetParameterValueConverterHelper extends ParameterValueConverterHelper {

	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException {
		Snippet result = new Snippet();
		setElements(result, parameterValue);
		return result;
	}

	private void setElements(Snippet snippet, String parameterValue) throws ParameterValueConverterHelperException {
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] {"file", "category", "name", "description", 
				"code"});
		snippet.setFile(getString(fields, "file"));
		snippet.setCategory(getString(fields, "category"));
		snippet.setName(getString(fields, "name"));
		snippet.setDescription(getString(fields, "description"));
		// Code must use the without-format getter to match markerWithoutFormat in convertToString,
		// so that both sides use the same variant for the round trip.
		snippet.setCode(getStringWithoutFormat(fields, "code"));
	}

	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException {
		Snippet snippet = (Snippet) parameterValue;
		String subclass = marker(snippet.getClass().getName(), "subclass");
		String file = marker(snippet.getFile(), "file");
		String category = marker(snippet.getCategory(), "category");
		String name = marker(snippet.getName(), "name");
		String description = marker(snippet.getDescription(), "description");
		String code = markerWithoutFormat(snippet.getCode(), "code");
		return marker(new String[]{ subclass, file, category, name, description, code },
				"snippet");
	}

}
