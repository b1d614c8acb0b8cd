/*
 * Converts a Repository to a parameter string under a repository tag and back, covering file, name
 * and description. Writing also tags the concrete class name as subclass, while reading ignores it
 * and always builds a plain Repository with the three fields set.
 */
package brilato.ase.command.parameter;

import brilato.ase.Repository;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

public class RepositoryParameterValueConverterHelper extends
		ParameterValueConverterHelper {

	public Object convertToObject(String parameterValue)
			throws ParameterValueConverterHelperException {
		Repository result = new Repository();
		setElements(result, parameterValue);
		return result;
	}

	private void setElements(Repository repository, String parameterValue)
			throws ParameterValueConverterHelperException {
		// Only the listed names are extracted; any other tag in the string, subclass included, is
		// not used here.
		Map<String, String> fields = extractFieldsValue(parameterValue,
				new String[] { "file", "name", "description" });
		repository.setFile(getString(fields, "file"));
		repository.setName(getString(fields, "name"));
		repository.setDescription(getString(fields, "description"));
	}

	public String convertToString(Object parameterValue)
			throws ParameterValueConverterHelperException {
		Repository repository = (Repository) parameterValue;
		String subclass = marker(repository.getClass().getName(), "subclass");
		String file = marker(repository.getFile(), "file");
		String name = marker(repository.getName(), "name");
		String description = marker(repository.getDescription(), "description");
		return marker(new String[] { subclass, file, name, description },
				"repository");
	}

}
