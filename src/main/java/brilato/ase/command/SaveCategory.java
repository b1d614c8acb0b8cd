/*
 * Command handler that writes a category, as UTF-8 text, to the file path stored in that category.
 * The text comes from a copy whose file is cleared. Any failure, including a null category or
 * path, surfaces as a plain Exception with the localised wrong-file message.
 */
package brilato.ase.command;

import brilato.ase.ICategory;
import brilato.ase.l10n.Messages;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class SaveCategory {

	/**
	 * Identifier of this command
	 */
	public static final String ID = "brilato.ase.command.save_category"; 
	
	/**
	 * Parameter's name that represents the category
	 */
	public static final String CATEGORY_PARAMETER = "category"; 
	
	private Logger logger;
	
	@Inject
	@Translation
	private Messages messages;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	/**
	 * Saves a category in its file
	 * @param category the category to save
	 * @throws Exception
	 */
	@Execute
	public void execute(@Named(SaveCategory.CATEGORY_PARAMETER) ICategory category) throws Exception {
		this.logger.info(this.messages.command_executed, ID);
		try {
			// The copy is cleared instead of the original, so the caller's category keeps its path
			// and can be saved again.
			ICategory copy = category.copy();
			copy.setFile(null);
			// The path must come from the original, because the copy's file was just set to null.
			FileUtils.writeStringToFile(new File(category.getFile()), copy.toString(), "UTF-8");
		} catch (Exception e) {
			// The cause is not attached, so callers see only the message.
			throw new Exception(this.messages.wrong_file);
		} 
		
	}
}
