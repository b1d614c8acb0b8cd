/*
 * Binds the base converter's inherited helper field to a function helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class FunctionParameterValueConverter extends
		AbstractParameterValueConverterHelper {

	public FunctionParameterValueConverter() {
		helper = new FunctionParameterValueConverterHelper();
	}
}
