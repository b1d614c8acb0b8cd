package brilato.ase;

import brilato.ase.command.parameter.SnippetParameterValueConverter;
import brilato.ase.command.parameter.SnippetParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A snippet: a script of a repository.
 * </p>
 */
public class Snippet extends Script implements IScript {

	/**
	 * Constructor
	 */
	public Snippet() {
		super();
	}

	@Override
	public Snippet copy() {
		Snippet copy = new Snippet();
		copy.set(this);
		return copy;
	}

	/**
	 * Replaces every field, file included, with those read from the text. A text that converts to
	 * another kind of object fails the cast with ClassCastException.
	 */
	@Override
	public void parse(String text) {
		set((Snippet) new SnippetParameterValueConverterHelper().convertToObject(text));
	}

	@Override
	public AbstractParameterValueConverter getParameterValueConverter() {
		return new SnippetParameterValueConverter();
	}

	/**
	 * Gets the text form of the snippet, the form it is saved in.
	 * 
	 * @return the text form
	 */
	@Override
	public String toString() {
		return new SnippetParameterValueConverterHelper().convertToString(this);
	}

}
