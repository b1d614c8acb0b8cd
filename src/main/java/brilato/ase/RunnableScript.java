package brilato.ase;

import brilato.ase.service.IASEService;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Extiende un script para que sea ejecutable mediante el motor de scripting
 */
@Creatable
public class RunnableScript {

	/**
	 * Estado inicial
	 */
	public static final String CREATED = "CREATED";
	
	/**
	 * Estado en ejecución
	 */
	public static final String RUNNING = "RUNNING";
	
	/**
	 * Estado en el que ya ha sido ejecutado
	 */
	public static final String FINISHED = "FINISHED";
	
	/**
	 * Estado en el que ha sido abortado
	 */
	public static final String ABORTED = "ABORTED";
	
	/**
	 * Plantilla de una importación de una librería
	 */
	private static final String IMPORT_FORMAT = "var {0} = Java.type(''{1}'');\n";
	
	/**
	 * Constante que identifica el argumento que representa las variables del script
	 */
	public static final String VARIABLES = "variables";
	
	/**
	 * Constante que identifica el argumento que representa el scope respecto del motor de scripting
	 */
	public static final String SCOPE = "scope";
	
	/**
	 * Contexto de ASE
	 */
	@Inject
	private IASEContext aseContext;
	
	/**
	 * Servicio de ASE
	 */
	@Inject
	private IASEService aseService;
	
	/**
	 * Motor de scripting
	 */
	@Inject
	private ScriptEngine engine;
	
	/**
	 * Script que se quiere ejecutar
	 */
	@Inject
	private IScript script;
	
	/**
	 * Variables del script que se quieren ejecutar
	 */
	@Inject
	@Optional
	@Named(RunnableScript.VARIABLES)
	private Map<String, Object> variables;
	
	/**
	 * Scope en el que se quiere ejecutar el script
	 */
	@Inject
	@Named(RunnableScript.SCOPE)
	private int scope;
	
	/**
	 * Instante de tiempo en el que el script se empezó a ejecutar
	 */
	private Long timeStamp;
	
	/**
	 * Código de los imports que el script necesita para su ejecución
	 */
	private String imports;
	
	/**
	 * Resultado de la ejecución del script
	 */
	private Object result = null;
	
	/**
	 * Excepción de scripting resultado de la ejecución del script
	 */
	private ScriptException scriptException = null;
	
	/**
	 * Excepción inesperada resultado de la ejecución del script
	 */
	private Exception unexpectedException = null;
	
	/**
	 * Job en el que se realiza la ejecución del script
	 */
	private Job job;
	
	/**
	 * Estado del script
	 */
	private String state = CREATED;

	/**
	 * Constructor
	 */
	@Inject
	public RunnableScript() {
		super();
	}

	@PostConstruct
	public void prepareForExecution() {
		// Runs after injection. Bindings must be set and imports built before run() uses
		// getSourceCode().
		this.setEngineBindings();
		this.generateImports();
	}
	
	/**
	 * Inicializa el motor de scripting que se va a usar para ejecutar el script
	 */
	private void setEngineBindings() {
		SimpleBindings simpleBindings = new SimpleBindings();
		// Later puts win on duplicate keys: script variables hide libraries, and libraries hide
		// service bindings. Service bindings contribute only their value.
		this.aseService.getBindings().forEach((k,v) -> simpleBindings.put(k, v.getValue()));
		this.aseService.getLibraries().forEach((k,v) -> simpleBindings.put(k, v));
		// variables is optional in injection and may be null. In that case only service bindings
		// and libraries are bound.
		if (this.variables != null) {
			this.variables.forEach((k,v) -> simpleBindings.put(k, v));
		}
		// Replaces the engine's whole bindings map for the injected scope.
		this.engine.setBindings(simpleBindings, this.scope);
	}
	
	/**
	 * Genera los imports necesarios para poder usar las clases precargadas.
	 */
	private void generateImports() {
		StringBuilder imports = new StringBuilder();
		this.aseService.getPreloadedClasses().stream()
				.map(this::generateImport)
				.forEach(imports::append);
		this.imports = imports.toString();
	}
	
	/**
	 * Genera el import para una clase dada
	 * @param importedClass Clase que se quiere importar
	 * @return Código del import de la clase que se pasó como argumento
	 */
	private String generateImport(Class<?> importedClass) {
		// java.util.Map gives "var Map = Java.type('java.util.Map');". The doubled quotes are
		// MessageFormat's escape for one quote.
		return MessageFormat.format(IMPORT_FORMAT, importedClass.getSimpleName(), importedClass.getName());
	}
	
	public IASEContext getASEContext() {
		return this.aseContext;
	}
	
	public ScriptEngine getEngine() {
		return this.engine;
	}
	
	public String getImports() {
		return imports;
	}

	public IScript getScript() {
		return this.script;
	}
	
	public Object getResult() {
		return this.result;
	}
	
	public String getState() {
		return this.state;
	}
	
	public ScriptException getScriptException() {
		return this.scriptException;
	}
	
	public Exception getUnexpectedException() {
		return this.unexpectedException;
	}
	
	/**
	 * Genera el código del script para ser ejecutado por el motor de scripting
	 * @return Código preparado para ser ejecutado por el motor de scripting
	 */
	public String getSourceCode() {
		// Every import line ends in a newline, so the script code starts on its own line. With no
		// preloaded classes, this is only the script code. The script is not wrapped, and its own
		// final value is the result.
		return this.imports + this.script.getCode();
	}
	
	public Long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Blocks until the job ends and returns this. It is skipped entirely once aborted. An abort
	 * during execution keeps ABORTED instead of FINISHED.
	 */
	public RunnableScript run() {
		if (!this.state.equals(ABORTED)) {
			this.state = RUNNING;
			this.createJob();
			this.executeJob();
			if (this.state.equals(RUNNING)) {
				this.state = FINISHED;
			}
		}
		return this;
	}
	
	/**
	 * Crea el job que ejecutará el script y cuya correcta finalización implica la finalización del script
	 */
	private void createJob() {
		this.job = new Job("") {
			
			private ExecutorService executorService;

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				RunnableScript.this.setTimeStamp(System.currentTimeMillis());
				// se inicia el hilo de ejecución
				try {
					// The callable runs on a separate thread so that canceling() can interrupt it.
					// The job itself always returns OK.
					this.executorService = Executors.newSingleThreadExecutor();
					Future<Object> future = this.executorService.submit(createCallable());
					try {
						// The callable catches all Exceptions, so ExecutionException here comes
						// only from an Error.
						future.get();
					} catch (InterruptedException | ExecutionException e) {
						this.executorService.shutdownNow();
					}
					this.executorService.shutdown();
				} catch (RejectedExecutionException ree) {
					RunnableScript.this.result = null;
					RunnableScript.this.scriptException = null;
					RunnableScript.this.unexpectedException = ree;
				}
				
				return Status.OK_STATUS;
			}
			
			private Callable<Object> createCallable() {
				return () -> {
					try {
						RunnableScript.this.result = RunnableScript.this.aseContext.eval(RunnableScript.this.engine, RunnableScript.this.getSourceCode());
					} catch (ScriptException se) {
						RunnableScript.this.scriptException = se;
					} catch (Exception e) {
						RunnableScript.this.unexpectedException = e;
					}
					return null;
				};
			}
			
			@Override
			protected void canceling() {
				// Null when cancellation comes before the job body runs. shutdownNow only
				// interrupts the evaluation thread.
				if (this.executorService != null) this.executorService.shutdownNow();
				super.canceling();
			}
		};
	}
	
	/**
	 * Lanza el job del script y espera hasta que este finaliza
	 */
	private void executeJob() {
		this.job.schedule();
		try {
			// An interrupt while waiting is swallowed and ends the wait early.
			this.job.join();
		} catch (InterruptedException e) {}
		// After this, getEngine() returns null and a later run() would evaluate with a null
		// engine.
		this.engine = null;
	}
	
	/**
	 * Asigna el instante de tiempo de inicio de la ejecución del script
	 * @param timeStamp Instante de tiempo
	 */
	private void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Aborta el proceso de ejecución si todavía no ha finalizado
	 */
	public void abort() {
		// A finished script keeps FINISHED. Aborting before run() makes run() do nothing.
		if (!this.state.equals(FINISHED)) {
			if (this.job != null) {
				this.job.cancel();
			}
			this.state = ABORTED;
		}
		this.engine = null;
	}

}
