/*
 * Binds the base converter's inherited helper field to a category helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class CategoryParameterValueConverter extends
		AbstractParameterValueConverterHelper {

	public CategoryParameterValueConverter() {
		helper = new CategoryParameterValueConverterHelper();
	}

}
