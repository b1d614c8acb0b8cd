package brilato.parametervalueconverterhelper;

/**
 * <p>
 * Exception thrown when a value can't be converted from or to the text of a command parameter.
 * </p>
 */
public class ParameterValueConverterHelperException extends RuntimeException {

	/**
	 * Unchecked, so it passes through the stream lambdas of the helper;
	 * AbstractParameterValueConverterHelper turns it into a checked one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            what went wrong
	 */
	public ParameterValueConverterHelperException(String message) {
		super(message);
	}

}
