package brilato.parametervalueconverterhelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ParameterValueConversionException;

/**
 * <p>
 * Command parameter converter that hands both conversions to the helper its subclass sets.
 * </p>
 */
public abstract class AbstractParameterValueConverterHelper extends AbstractParameterValueConverter {

	/**
	 * Helper that does the conversions
	 */
	protected ParameterValueConverterHelper helper;

	@Override
	public Object convertToObject(String parameterValue) throws ParameterValueConversionException {
		// helper must be set by the subclass before any conversion. The unchecked helper exception
		// becomes the checked one the command framework declares, keeping only its message.
		try {
			return helper.convertToObject(parameterValue);
		} catch (ParameterValueConverterHelperException e) {
			throw new ParameterValueConversionException(e.getMessage());
		}
	}

	@Override
	public String convertToString(Object parameterValue) throws ParameterValueConversionException {
		try {
			return helper.convertToString(parameterValue);
		} catch (ParameterValueConverterHelperException e) {
			throw new ParameterValueConversionException(e.getMessage());
		}
	}

}
