package brilato.ase;

import brilato.ase.command.parameter.CategoryParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * This interface class represents a category: a repository or a module. Its text form (toString) is the form it is
 * saved in and handed as a command parameter.
 * </p>
 */
public interface ICategory {

	/**
	 * Reads a category from its text form, as the class the text names.
	 * 
	 * @param text
	 *            text form of the category
	 * @return the category
	 */
	public static ICategory parseCategory(String text) {
		// The helper picks the class from the text, so the result may be a module or a repository,
		// and callers cast it themselves. A text that converts to something other than a category
		// throws ClassCastException here.
		return (ICategory) new CategoryParameterValueConverterHelper().convertToObject(text);
	}

	/**
	 * Gets the file the category is kept in.
	 * 
	 * @return the file
	 */
	public String getFile();

	/**
	 * Sets the file the category is kept in.
	 * 
	 * @param file
	 *            the file
	 */
	public void setFile(String file);

	/**
	 * Copies the category.
	 * 
	 * @return a category with the same fields
	 */
	public ICategory copy();

	/**
	 * Sets the fields of this category from its text form.
	 * 
	 * @param text
	 *            text form of the category
	 */
	public void parse(String text);

	/**
	 * Gets the converter of the category's own class.
	 * 
	 * @return the converter
	 */
	public AbstractParameterValueConverter getParameterValueConverter();

}
