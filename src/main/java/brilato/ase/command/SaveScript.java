/*
 * Command handler that saves a script: it logs the command ID, then writes the string form of a
 * copy of the injected script, with the copy's file cleared, as UTF-8 text to the original
 * script's file path. Any failure while copying or writing is replaced by an exception carrying
 * the translated wrong_file message.
 */
package brilato.ase.command;

import brilato.ase.IScript;
import brilato.ase.l10n.Messages;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class SaveScript {

	public static final String ID = "brilato.ase.command.save_script";
	public static final String SCRIPT_PARAMETER = "script";
	
	private Logger logger;
	
	@Inject
	@Translation
	private Messages messages;

	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(getClass());
	}

	@Execute
	public void execute(@Named(SCRIPT_PARAMETER) IScript script) throws Exception {
		logger.info(messages.command_executed, ID);
		try {
			IScript uploadedScript = script.copy();
			// Only the copy loses its file, so the original script still supplies the write target
			// on the next line.
			uploadedScript.setFile(null);
			FileUtils.writeStringToFile(new File(script.getFile()),
					uploadedScript.toString(), "UTF-8");
		} catch (Exception e) {
			throw new Exception(messages.wrong_file);
		}
	}

}
