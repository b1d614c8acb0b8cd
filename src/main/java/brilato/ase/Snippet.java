package brilato.ase;

import brilato.ase.command.parameter.SnippetParameterValueConverter;
import brilato.ase.command.parameter.SnippetParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A snippet: a script of a repository.
 * </p>
 */
public class Snippet implements IScript {

	private String file;

	private String category;

	private String name;

	private String description;

	private String code;

	/**
	 * Constructor
	 */
	public Snippet() {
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
	 * Gets the name of the repository the snippet belongs to.
	 * 
	 * @return the repository name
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
	public Snippet copy() {
		Snippet copy = new Snippet();
		copy.set(this);
		return copy;
	}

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

	// Takes the fields of another snippet.
	private void set(Snippet snippet) {
		file = snippet.file;
		category = snippet.category;
		name = snippet.name;
		description = snippet.description;
		code = snippet.code;
	}

}
