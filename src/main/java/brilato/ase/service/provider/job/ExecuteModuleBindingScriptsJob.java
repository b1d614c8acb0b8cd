/*
 * Runs each present script of a module binding in parallel as an Eclipse job, then gathers the
 * scripts by name for getResults. The binding name and the name-to-script map arrive by named
 * injection, so the job must be built through context injection before it is scheduled. Cancelling
 * aborts each present script, and the binding name serves as the job family.
 */
package brilato.ase.service.provider.job;

import brilato.ase.RunnableScript;
import brilato.ase.l10n.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class ExecuteModuleBindingScriptsJob extends Job {

	public static final String EXECUTE_MODULE_BINDING_SCRIPTS_NAME = "EXECUTE_MODULE_BINDING_SCRIPTS_NAME";

	public static final String EXECUTE_MODULE_BINDING_SCRIPTS = "EXECUTE_MODULE_BINDING_SCRIPTS";

	private Map<String, RunnableScript> results;

	private Logger logger;

	private Messages messages;

	/**
	 * Holds the start time in millis until logFinish turns it into the elapsed time.
	 */
	private long time;

	@Inject
	@Named(EXECUTE_MODULE_BINDING_SCRIPTS_NAME)
	private String moduleBindingName;

	@Inject
	@Named(EXECUTE_MODULE_BINDING_SCRIPTS)
	private Map<String, Optional<RunnableScript>> scripts;

	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(this.getClass());
	}

	@Inject
	public ExecuteModuleBindingScriptsJob(@Translation Messages messages) {
		super(messages.executing_module_binding_scripts);
		this.messages = messages;
	}

	/**
	 * The job family is the binding name, so the jobs for one binding can be found or cancelled
	 * together.
	 */
	@Override
	public boolean belongsTo(Object family) {
		return moduleBindingName.equals(family);
	}

	public Map<String, RunnableScript> getResults() {
		return results;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		logStart();

		scripts.values().parallelStream().forEach(this::executeRunnableScript);
		// Built only after every script has run, since forEach on the parallel stream blocks until
		// all finish; getResults returns null before that. Empty optionals are left out, so a map
		// of three entries with one empty yields two results.
		results = new HashMap<>();
		scripts.forEach((name, script) -> script.ifPresent(runnableScript -> results.put(name, runnableScript)));

		logFinish();

		return Status.OK_STATUS;
	}

	private void executeRunnableScript(Optional<RunnableScript> runnableScript) {
		runnableScript.ifPresent(RunnableScript::run);
	}

	@Override
	protected void canceling() {
		scripts.values().parallelStream().forEach(this::abortRunnableScript);

		super.canceling();
	}

	private void abortRunnableScript(Optional<RunnableScript> runnableScript) {
		runnableScript.ifPresent(RunnableScript::abort);
	}

	private void logStart() {
		time = System.currentTimeMillis();

		logger.info(messages.module_binding_x_execution_start, moduleBindingName);
	}

	private void logFinish() {
		time = System.currentTimeMillis() - time;

		logger.info(messages.module_binding_x_execution_finish_in_y_millis, moduleBindingName, time);
	}

}
