package brilato.ase;

import brilato.ase.command.parameter.FunctionParameterValueConverter;
import brilato.ase.command.parameter.FunctionParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A function: a script of a module.
 * </p>
 */
public class Function implements IScript {

	private String file;

	private String category;

	private String name;

	private String description;

	private String code;

	/**
	 * Constructor
	 */
	public Function() {
		super();
	}

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Gets the name of the module the function belongs to.
	 * 
	 * @return the module name
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public Function copy() {
		Function copy = new Function();
		copy.set(this);
		return copy;
	}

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
		return new FunctionParameterValueConverterHelper().convertToString(this);
	}

	// Takes the fields of another function.
	private void set(Function function) {
		file = function.file;
		category = function.category;
		name = function.name;
		description = function.description;
		code = function.code;
	}

}
