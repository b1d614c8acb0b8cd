package brilato.ase.command;

import brilato.ase.IScript;
import brilato.ase.l10n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class OpenScript {

	/**
	 * Identifier of this command
	 */
	public static final String ID = "brilato.ase.command.open_script"; 
	
	/**
	 * Parameter's name that represents the script's file
	 */
	public static final String FILE_PARAMETER = "file"; 
	
	private Logger logger;
	
	@Inject
	@Translation
	Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	/**
	 * Opens a script
	 * @param file script's file
	 * @return script that has been opened
	 * @throws Exception
	 */
	@Execute
	public IScript execute(@Named(FILE_PARAMETER) String file) throws Exception {
		this.logger.info(this.messages.command_executed, ID);
		return readScript(file);
	}
	
	/**
	 * Opens a script based on its file
	 * @param file script's file
	 * @return script that has been opened
	 * @throws ExecutionException 
	 */
	private IScript readScript(String file) throws ExecutionException {
		// Returns null, not an error, when no file is given.
		IScript script = null;
		if (file != null) {
			InputStream inputStream = null;
			try {
				// An existing readable local path wins over URL interpretation.
				if (isValidFile(file)) {
					inputStream = new FileInputStream(file);
				} else if (isValidURL(file)) {
					inputStream = new URL(file).openStream();
				} else {
					// ExecutionException is outside the IOException catch, so it propagates
					// unchanged.
					throw new ExecutionException(this.messages.wrong_file);
				}
				// The content is read entirely as UTF-8 before parsing. The file string is stored
				// as given.
				script = IScript.parseScript(IOUtils.toString(inputStream, "UTF-8"));
				script.setFile(file);
				inputStream.close();
			} catch (IOException es) {
				if (inputStream != null) {
					try {inputStream.close();} catch (Exception e) {}
				}
				// All I/O failures collapse into wrong_file, and the cause is not chained.
				throw new ExecutionException(this.messages.wrong_file);
			}
		}
		return script;
	}
	
	/**
	 * Checks if the file is valid. That is, it is valid if it exists and can be read
	 * @param fileName the file name
	 * @return if returned file exists and can be read
	 */
	private static boolean isValidFile(String fileName) {
	    File file = new File(fileName);
	    if (file.exists() && file.canRead()) return true;
	    return false;
	}
	
	/**
	 * Checks if an URL is a valid URL. That is, it is valid if it can be converted to URI.
	 * @param url URL to be validated
	 * @return if returned URL can be converted to URI
	 */
	private static boolean isValidURL(String url) {
	    URL u = null;
	    try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
	    try {
	        u.toURI();
	    } catch (URISyntaxException e) {
	        return false;
	    }
	    return true;
	}
	
}
