/*
 * Binds the base converter's inherited helper field to a module binding helper, which does the
 * actual conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class ModuleBindingParameterValueConverter extends
		AbstractParameterValueConverterHelper {

	public ModuleBindingParameterValueConverter() {
		helper = new ModuleBindingParameterValueConverterHelper();
	}

}
