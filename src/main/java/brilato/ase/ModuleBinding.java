package brilato.ase;

import brilato.ase.command.parameter.ModuleBindingParameterValueConverterHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * A module binding: runs the functions of a module on the values of bindings. Its input converter turns the bindings
 * into the module's input, its output converter turns each function's result into its output.
 * </p>
 */
public class ModuleBinding {

	private String file;

	private String name;

	private String module;

	/**
	 * Hash sets keep no order, and a repeated name counts once.
	 */
	private Set<String> bindings = new HashSet<>();

	private Set<String> sourceEventsBindings = new HashSet<>();

	private String inputConverter;

	private String outputConverter;

	private String output;

	/**
	 * Reads a module binding from its text form.
	 * 
	 * @param text
	 *            text form of the module binding
	 * @return the module binding
	 */
	public static ModuleBinding parseModuleBinding(String text) {
		// A text that converts to something other than a module binding throws ClassCastException.
		return (ModuleBinding) new ModuleBindingParameterValueConverterHelper().convertToObject(text);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name of the module the module binding runs.
	 * 
	 * @return the module name
	 */
	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Gets the names of the bindings that must have a value for the module binding to run.
	 * 
	 * @return binding names
	 */
	public Set<String> getBindings() {
		return bindings;
	}

	/**
	 * The given set is stored, not copied, so later changes by the caller show here; copy() gives
	 * sets of its own.
	 */
	public void setBindings(Set<String> bindings) {
		this.bindings = bindings;
	}

	/**
	 * Gets the names of the bindings whose changes are source events of the module binding.
	 * 
	 * @return binding names
	 */
	public Set<String> getSourceEventsBindings() {
		return sourceEventsBindings;
	}

	/**
	 * Stored, not copied, like setBindings.
	 */
	public void setSourceEventsBindings(Set<String> sourceEventsBindings) {
		this.sourceEventsBindings = sourceEventsBindings;
	}

	public String getInputConverter() {
		return inputConverter;
	}

	public void setInputConverter(String inputConverter) {
		this.inputConverter = inputConverter;
	}

	public String getOutputConverter() {
		return outputConverter;
	}

	public void setOutputConverter(String outputConverter) {
		this.outputConverter = outputConverter;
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

	/**
	 * Copies the module binding.
	 * 
	 * @return a module binding with the same fields
	 */
	public ModuleBinding copy() {
		// Copies through the text form, so the copy shares no set with this one, but it holds only
		// what toString writes; every field must be in the text form to survive a copy.
		return parseModuleBinding(toString());
	}

	/**
	 * Gets the text form of the module binding, the form it is saved in.
	 * 
	 * @return the text form
	 */
	@Override
	public String toString() {
		// The saved form, and the form copy() rebuilds from.
		return new ModuleBindingParameterValueConverterHelper().convertToString(this);
	}

}
