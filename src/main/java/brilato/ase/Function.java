package brilato.ase;

import brilato.ase.command.parameter.FunctionParameterValueConverter;
import brilato.ase.command.parameter.FunctionParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A function: a script of a module.
 * </p>
 */
public class Function extends Script implements IScript {

	/**
	 * Constructor
	 */
	public Function() {
		super();
	}

	@Override
	public Function copy() {
		Function copy = new Function();
		copy.set(this);
		return copy;
	}

	/**
	 * Replaces every field of this function with those read from the text; a text naming another
	 * script class throws ClassCastException at the cast.
	 */
	@Override
	public void parse(String text) {
		set((Function) new FunctionParameterValueConverterHelper().convertToObject(text));
	}

	@Override
	public AbstractParameterValueConverter getParameterValueConverter() {
		return new FunctionParameterValueConverter();
	}

	/**
	 * Gets the text form of the function, the form it is saved in.
	 * 
	 * @return the text form
	 */
	@Override
	public String toString() {
		// This is the saved form and the command parameter form, and parse reads it back through
		// the same helper.
		return new FunctionParameterValueConverterHelper().convertToString(this);
	}

}
