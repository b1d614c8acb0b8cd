package brilato.ase;

import brilato.ase.command.parameter.ScriptParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * This interface class represents a script: a snippet or a function. Its text form (toString) is the form it is saved
 * in and handed as a command parameter.
 * </p>
 */
public interface IScript {

	/**
	 * Reads a script from its text form, as the class the text names.
	 * 
	 * @param text
	 *            text form of the script
	 * @return the script
	 */
	public static IScript parseScript(String text) {
		// Unlike parse on an instance, which fills an object of known class, this reads the class
		// from the text, so the result may be a function or a snippet. A text that converts to
		// something other than a script throws ClassCastException.
		return (IScript) new ScriptParameterValueConverterHelper().convertToObject(text);
	}

	/**
	 * Gets the script code.
	 * 
	 * @return the code
	 */
	public String getCode();

	/**
	 * Gets the file the script is kept in.
	 * 
	 * @return the file
	 */
	public String getFile();

	/**
	 * Sets the file the script is kept in.
	 * 
	 * @param file
	 *            the file
	 */
	public void setFile(String file);

	/**
	 * Copies the script.
	 * 
	 * @return a script with the same fields
	 */
	public IScript copy();

	/**
	 * Sets the fields of this script from its text form.
	 * 
	 * @param text
	 *            text form of the script
	 */
	public void parse(String text);

	/**
	 * Gets the converter of the script's own class.
	 * 
	 * @return the converter
	 */
	public AbstractParameterValueConverter getParameterValueConverter();

}
