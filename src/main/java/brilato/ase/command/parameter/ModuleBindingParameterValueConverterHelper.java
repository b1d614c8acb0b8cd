/*
 * Converts a ModuleBinding to a parameter string under a module.binding tag and back. Besides
 * plain fields it carries two string sets, written as tagged lists whose entries each get an item
 * tag. The two converter fields use the without-format variants on both sides.
 */
package brilato.ase.command.parameter;

import brilato.ase.ModuleBinding;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelper;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class ModuleBindingParameterValueConverterHelper extends ParameterValueConverterHelper {

	/**
	 * Item tag for each bindings entry; it also prefixes the output field's tag, giving
	 * binding.output.
	 */
	private static final String BINDING_MARK = "binding";
	/**
	 * Item tag for each sourceEventsBindings entry.
	 */
	private static final String SOURCE_EVENTS_BINDING_MARK = "sourceEventsBinding";
	
	public Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException {
		ModuleBinding result = new ModuleBinding();
		setElements(result, parameterValue);
		return result;
	}

	private void setElements(ModuleBinding moduleBinding, String parameterValue) throws ParameterValueConverterHelperException {
		Map<String, String> fields = extractFieldsValue(parameterValue, new String[] {"file", "name", 
				"module", "bindings", "sourceEventsBindings", "inputConverter", "outputConverter", 
				BINDING_MARK+".output" });
		moduleBinding.setFile(getString(fields, "file"));
		moduleBinding.setName(getString(fields, "name"));
		moduleBinding.setModule(getString(fields, "module"));
		// The list is copied into a HashSet, so duplicate entries collapse and the written order
		// is not kept.
		moduleBinding.setBindings(new HashSet<String>(getList(fields, "bindings", BINDING_MARK)));
		moduleBinding.setSourceEventsBindings(new HashSet<String>(getList(fields, "sourceEventsBindings", SOURCE_EVENTS_BINDING_MARK)));
		moduleBinding.setInputConverter(getStringWithoutFormat(fields, "inputConverter"));
		moduleBinding.setOutputConverter(getStringWithoutFormat(fields, "outputConverter"));
		// The tag is built from BINDING_MARK on both sides, so changing the constant changes the
		// stored format.
		moduleBinding.setOutput(getString(fields, BINDING_MARK+".output"));
	}

	public String convertToString(Object parameterValue) throws ParameterValueConverterHelperException {
		ModuleBinding moduleBinding = (ModuleBinding) parameterValue;
		String file = marker(moduleBinding.getFile(), "file");
		String name = marker(moduleBinding.getName(), "name");
		String module = marker(moduleBinding.getModule(), "module");
		// Sets are copied into lists because markList takes a list; the written item order follows
		// the set's iteration order.
		String bindings = markList(new ArrayList<String>(moduleBinding.getBindings()), "bindings", BINDING_MARK);
		String sourceEventsBindings = markList(new ArrayList<String>(moduleBinding.getSourceEventsBindings()), "sourceEventsBindings", SOURCE_EVENTS_BINDING_MARK);
		String inputConverter = markerWithoutFormat(moduleBinding.getInputConverter(), "inputConverter");
		String outputConverter = markerWithoutFormat(moduleBinding.getOutputConverter(), "outputConverter");
		String output = marker(moduleBinding.getOutput(), BINDING_MARK+".output");
		return marker(new String[]{ file, name, module, bindings, 
				sourceEventsBindings, inputConverter, outputConverter, output }, "module.binding");
	}

}
