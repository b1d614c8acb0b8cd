/*
 * Binds the base converter's inherited helper field to a script helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class ScriptParameterValueConverter extends AbstractParameterValueConverterHelper {

	public ScriptParameterValueConverter() {
		helper = new ScriptParameterValueConverterHelper();
	}

}
