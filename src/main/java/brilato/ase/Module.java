package brilato.ase;

import brilato.ase.command.parameter.ModuleParameterValueConverter;
import brilato.ase.command.parameter.ModuleParameterValueConverterHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractParameterValueConverter;

/**
 * <p>
 * A module: the category of functions. Its input names the parameters of its functions, in order, with their types;
 * its simulation code gives them values, and its output is the type its functions give.
 * </p>
 */
public class Module implements ICategory {

	private String file;

	private String name;

	private String description;

	private String simulationCode;

	/**
	 * Insertion order is kept because the input order is the order of the functions' parameters; a
	 * map without order would shuffle them.
	 */
	private Map<String, String> input = new LinkedHashMap<>();

	private String output;

	/**
	 * Constructor
	 */
	public Module() {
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

	public String getSimulationCode() {
		return simulationCode;
	}

	public void setSimulationCode(String simulationCode) {
		this.simulationCode = simulationCode;
	}

	/**
	 * Gets the input parameters.
	 * 
	 * @return parameter name -> type name, in the order of the functions' parameters
	 */
	public Map<String, String> getInput() {
		return input;
	}

	public void setInput(Map<String, String> input) {
		// The given map is stored, not copied, so it must keep its order for the parameters to
		// stay in order.
		this.input = input;
	}

	/**
	 * Gets the output type.
	 * 
	 * @return the output type name
	 */
	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	@Override
	public Module copy() {
		Module copy = new Module();
		copy.set(this);
		return copy;
	}

	@Override
	public void parse(String text) {
		set((Module) new ModuleParameterValueConverterHelper().convertToObject(text));
	}

	@Override
	public AbstractParameterValueConverter getParameterValueConverter() {
		return new ModuleParameterValueConverter();
	}

	/**
	 * Gets the text form of the module, the form it is saved in.
	 * 
	 * @return the text form
	 */
	@Override
	public String toString() {
		return new ModuleParameterValueConverterHelper().convertToString(this);
	}

	// Takes the fields of another module.
	private void set(Module module) {
		file = module.file;
		name = module.name;
		description = module.description;
		simulationCode = module.simulationCode;
		// A new map, so the copy and the original never share input; iteration order is kept, and
		// a null input map throws NullPointerException here.
		input = new LinkedHashMap<>(module.input);
		output = module.output;
	}

}
