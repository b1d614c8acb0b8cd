/*
 * Converts scripts to and from parameter strings when the concrete script class varies. Reading
 * loads the class named in the subclass field, creates it through its no-argument constructor and
 * lets it parse the full string. Writing delegates to the converter that each script returns for
 * itself.
 */
package brilato.ase.command.parameter;

import brilato.ase.IScript;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

import org.eclipse.core.commands.ParameterValueConversionException;

public class ScriptParameterValueConverterHelper extends ParameterValueConverterHelper {

	@SuppressWarnings("unchecked")
	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException {
		try {
			IScript result = null;
			Class<? extends IScript> c = getSubclass(parameterValue);
			if (c != null) {
				result = c.newInstance();
				if (result != null)
					result.parse(parameterValue);
			}
			return result;
		} catch( InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// Only the message is carried over; the original exception is not attached.
			throw new ParameterValueConverterHelperException(e.getMessage());
		}
	}

	private Class<? extends IScript> getSubclass(String parameterValue) throws ClassNotFoundException {
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] { "subclass" });
		String subclass = fields.get("subclass");
		Class<?> c = Class.forName(subclass);
		// A loaded class that is not an IScript gives null, which convertToObject passes on as a
		// null result.
		return IScript.class.isAssignableFrom(c) ? c.asSubclass(IScript.class)  : null; 
	}

	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException {
		try {
			IScript script = (IScript) parameterValue;
			return script.getParameterValueConverter().convertToString(script);
		} catch (ParameterValueConversionException e) {
			throw new ParameterValueConverterHelperException(e.getMessage());
		}
	}

}
