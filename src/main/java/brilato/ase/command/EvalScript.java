package brilato.ase.command;

import brilato.ase.IScript;
import brilato.ase.RunnableScript;
import brilato.ase.l10n.Messages;
import brilato.ase.service.IASEService;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * Command handler that logs the call and returns the RunnableScript produced by aseService.eval,
 * unchanged.
 */
public class EvalScript {

	/**
	 * Identifier of this command
	 */
	public static final String ID = "brilato.ase.command.eval_script"; 
	
	/**
	 * Parameter's name that represents the script
	 */
	public static final String SCRIPT_PARAMETER = "script"; 
	
	private Logger logger;
	
	@Inject
	@Translation
	Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	/**
	 * Runs a script
	 * @param script script to run
	 * @param aseService ASE Service
	 * @return Runnable script
	 */
	@Execute
	public RunnableScript execute(@Named(SCRIPT_PARAMETER) IScript script, IASEService aseService) {
		this.logger.info(this.messages.command_executed, ID);
		return aseService.eval(script);
	}
	
}
