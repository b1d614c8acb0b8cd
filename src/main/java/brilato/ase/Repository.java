package brilato.ase;

import brilato.ase.command.parameter.RepositoryParameterValueConverter;
import brilato.ase.command.parameter.RepositoryParameterValueConverterHelper;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A repository: the category of snippets.
 * </p>
 */
public class Repository implements ICategory {

	private String file;

	private String name;

	private String description;

	/**
	 * Constructor
	 */
	public Repository() {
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
	public Repository copy() {
		Repository copy = new Repository();
		copy.set(this);
		return copy;
	}

	@Override
	public void parse(String text) {
		set((Repository) new RepositoryParameterValueConverterHelper().convertToObject(text));
	}

	@Override
	public AbstractParameterValueConverter getParameterValueConverter() {
		return new RepositoryParameterValueConverter();
	}

	/**
	 * Gets the text form of the repository, the form it is saved in.
	 * 
	 * @return the text form
	 */
	@Override
	public String toString() {
		// The saved form and the command parameter form; parse reads it back through the same
		// helper.
		return new RepositoryParameterValueConverterHelper().convertToString(this);
	}

	// Takes the fields of another repository.
	private void set(Repository repository) {
		// All fields are strings, which cannot change, so copying the references gives a copy that
		// shares nothing that can change.
		file = repository.file;
		name = repository.name;
		description = repository.description;
	}

}
