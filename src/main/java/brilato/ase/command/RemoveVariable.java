/*
 * Command handler that removes a variable from the ASE service when given only its name, by first
 * resolving the name to the variable object the service holds.
 */
package brilato.ase.command;

import brilato.ase.l10n.Messages;
import brilato.ase.service.IASEService;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class RemoveVariable {

	/**
	 * Identifier of this command
	 */
	public static final String ID = "brilato.ase.command.remove_variable"; 
	
	/**
	 * Variable's field name
	 */
	public static final String FIELD_NAME = "name"; 
	
	private Logger logger;
	
	@Inject
	@Translation
	Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	@Execute
	public void execute(@Named(FIELD_NAME) String variable, IASEService aseService) {
		this.logger.info(this.messages.command_executed, ID);
		// The name is resolved through getVariables() because removeVariable takes the variable
		// object, not its name. Whatever the lookup yields for an unknown name is passed on
		// unchecked.
		aseService.removeVariable(aseService.getVariables().get(variable));
	}
	
}
