package brilato.ase;

/**
 * <p>
 * The fields a snippet and a function share: the file they are kept in, their category, name, description and code.
 * </p>
 */
public abstract class Script implements IScript {

	private String file;

	private String category;

	private String name;

	private String description;

	private String code;

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Gets the name of the category the script belongs to: a repository for a snippet, a module for a function.
	 * 
	 * @return the category name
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

	/**
	 * Takes the fields of another script.
	 * 
	 * @param script
	 *            the other script
	 */
	protected void set(Script script) {
		// Copies all five fields by reference. copy() and parse() both go through here, so a field
		// added to this class must be added here too, or copies and parsed scripts lose it.
		file = script.file;
		category = script.category;
		name = script.name;
		description = script.description;
		code = script.code;
	}

}
