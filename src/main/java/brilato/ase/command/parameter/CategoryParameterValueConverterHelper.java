/*
 * Converts categories to and from parameter strings when the concrete category class is not known
 * in advance. Reading takes a class name from the string's subclass field, loads and instantiates
 * that class, and lets the new object parse the whole string. Writing asks the category for its
 * own parameter value converter.
 */
package brilato.ase.command.parameter;

import brilato.ase.ICategory;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Map;

import org.eclipse.core.commands.ParameterValueConversionException;

public class CategoryParameterValueConverterHelper extends
		ParameterValueConverterHelper {

	@SuppressWarnings("unchecked")
	public Object convertToObject(String parameterValue)
			throws ParameterValueConverterHelperException {
		try {
			ICategory result = null;
			// A loaded class that does not implement ICategory yields null here, so the method
			// returns null instead of failing.
			Class<? extends ICategory> c = getSubclass(parameterValue);
			if (c != null) {
				// Needs an accessible no-argument constructor; otherwise the reflection exceptions
				// caught below are raised.
				result = c.newInstance();
				if (result != null)
					result.parse(parameterValue);
			}
			return result;
		} catch (InstantiationException | IllegalAccessException
				| ClassNotFoundException e) {
			// Reflection and class-loading errors are rethrown as the helper's exception type,
			// keeping only their message.
			throw new ParameterValueConverterHelperException(e.getMessage());
		}
	}

	private Class<? extends ICategory> getSubclass(String parameterValue)
			throws ClassNotFoundException {
		Map<String, String> fields = extractFieldsValue(parameterValue,
				new String[] { "subclass" });
		String subclass = fields.get("subclass");
		Class<?> c = Class.forName(subclass);
		return ICategory.class.isAssignableFrom(c) ? c.asSubclass(ICategory.class) : null;
	}

	public String convertToString(Object parameterValue)
			throws ParameterValueConverterHelperException {
		try {
			ICategory category = (ICategory) parameterValue;
			return category.getParameterValueConverter().convertToString(
					category);
		} catch (ParameterValueConversionException e) {
			throw new ParameterValueConverterHelperException(e.getMessage());
		}
	}

}
