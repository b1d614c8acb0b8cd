/*
 * Binds the base converter's inherited helper field to a snippet helper, which does the actual
 * conversion.
 */
package brilato.ase.command.parameter;

import brilato.parametervalueconverterhelper.AbstractParameterValueConverterHelper;

public class SnippetParameterValueConverter extends AbstractParameterValueConverterHelper  {

	public SnippetParameterValueConverter() {
		helper = new SnippetParameterValueConverterHelper();
	}

}
