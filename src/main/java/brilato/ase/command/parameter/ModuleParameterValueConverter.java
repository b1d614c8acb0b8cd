/*
 * Binds the base converter's inherited helper field to a module helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class ModuleParameterValueConverter extends AbstractParameterValueConverterHelper{

	public ModuleParameterValueConverter() {
		helper = new ModuleParameterValueConverterHelper();
	}
	
}
