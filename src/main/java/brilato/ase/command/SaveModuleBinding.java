/*
 * Command handler that writes a module binding, as UTF-8 text, to the file path the binding itself
 * holds. The text comes from a copy with its file cleared. Every failure, including a null binding
 * or missing path, is rethrown as a plain Exception carrying the localised wrong-file message.
 */
package brilato.ase.command;

import brilato.ase.ModuleBinding;
import brilato.ase.l10n.Messages;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class SaveModuleBinding {

	/**
	 * Identifier of this command
	 */
	public static final String ID = "brilato.ase.command.save_module_binding"; 
	
	/**
	 * Parameter's name that represents the module binding
	 */
	public static final String MODULE_BINDING_PARAMETER = "module.binding"; 
	
	private Logger logger;
	
	@Inject
	@Translation
	private Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	/**
	 * Saves a module binding in its file
	 * @param moduleBinding the module binding to save
	 * @throws Exception
	 */
	@Execute
	public void execute(@Named(SaveModuleBinding.MODULE_BINDING_PARAMETER) ModuleBinding moduleBinding) throws Exception {
		this.logger.info(this.messages.command_executed, ID);
		try {
			// The file is cleared on a copy rather than on the original, so the caller's binding
			// keeps its path for later saves.
			ModuleBinding copy = moduleBinding.copy();
			copy.setFile(null);
			// The target path is read from the original, since the copy's file is null at this
			// point.
			FileUtils.writeStringToFile(new File(moduleBinding.getFile()), copy.toString(), "UTF-8");
		} catch (Exception e) {
			// The cause is dropped, so only the message reaches the caller.
			throw new Exception(this.messages.wrong_file);
		} 
	}
}
