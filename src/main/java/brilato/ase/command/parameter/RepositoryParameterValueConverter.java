/*
 * Binds the base converter's inherited helper field to a repository helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class RepositoryParameterValueConverter extends
		AbstractParameterValueConverterHelper {

	public RepositoryParameterValueConverter() {
		helper = new RepositoryParameterValueConverterHelper();
	}

}
