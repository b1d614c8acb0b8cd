package brilato.ase;

import brilato.ase.service.IASEService;

import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

/**
 * Extiende un fragment para que sea ejecutable mediante el motor de scripting. Este motor puede ser distinto al
 * establecido por defecto
 */
@Creatable
public class RunnableFragment {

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
	 * Parámetro con el resultado del fragmento cuando es invocado por el motor de scripting
	 */
	private static final String FRAGMENT_RESULT = "fragmentResult";
	
	/**
	 * Nombre del tipo del fragmento cuando es invocado por el motor de scripting
	 */
	private static final String FRAGMENT_CASTING_TYPE = "FragmentType";
	
	/**
	 * Plantilla de una importación de una librería
	 */
	private static final String IMPORT_FORMAT = "var {0} = Java.type(''{1}'');\n";
	
	/**
	 * Constante que identifica el argumento que representa el scope del motor de scripting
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
	 * Fragment que se quiere ejecutar
	 */
	@Inject
	private Fragment fragment;
	
	/**
	 * Scope en el que se quiere ejecutar el fragment
	 */
	@Inject
	@Named(RunnableFragment.SCOPE)
	private int scope;
	
	/**
	 * Instante de tiempo en el que el fragment se empezó a ejecutar
	 */
	private Long timeStamp;
	
	/**
	 * Código de los imports que el fragment necesita para su ejecución
	 */
	private String imports;
	
	/**
	 * Resultado de la ejecución del fragment
	 */
	private Object result = null;
	
	/**
	 * Excepción de scripting resultado de la ejecución del fragment
	 */
	private ScriptException scriptException = null;
	
	/**
	 * Excepción inesperada resultado de la ejecución del fragment
	 */
	private Exception unexpectedException = null;
	
	/**
	 * Job en el que se realiza la ejecución del fragment
	 */
	private Job job;
	
	/**
	 * Estado del fragment
	 */
	private String state = CREATED;

	/**
	 * Constructor
	 */
	@Inject
	public RunnableFragment() {
		super();
	}

	/**
	 * Runs once injection has filled every field, so the service, engine, fragment and scope are
	 * all set. The bindings and imports it builds must exist before run() evaluates the source.
	 */
	@PostConstruct
	public void prepareForExecution() {
		this.setEngineBindings();
		this.generateImports();
	}
	
	/**
	 * Inicializa el motor de scripting que se va a usar para ejecutar el fragment
	 */
	private void setEngineBindings() {
		// Later puts overwrite earlier ones with the same key: a fragment variable hides a library
		// of the same name, and a library hides a service binding. Service bindings contribute
		// only their value.
		SimpleBindings simpleBindings = new SimpleBindings();
		this.aseService.getBindings().forEach((k,v) -> simpleBindings.put(k, v.getValue()));
		this.aseService.getLibraries().forEach((k,v) -> simpleBindings.put(k, v));
		this.fragment.getVariables().forEach((k,v) -> simpleBindings.put(k, v));
		// Replaces the whole bindings map of this scope on the injected engine instead of merging
		// into it.
		this.engine.setBindings(simpleBindings, this.scope);
	}
	
	/**
	 * Genera los imports necesarios para poder usar las clases precargadas.
	 */
	private void generateImports() {
		// One import line per preloaded class, in stream order. An empty list leaves imports as
		// the empty string.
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
		// The doubled quotes in IMPORT_FORMAT are MessageFormat's escape for one literal quote.
		// java.util.List gives "var List = Java.type('java.util.List');". Two classes with the
		// same simple name both declare the same variable, and the later one wins.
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

	public Fragment getFragment() {
		return this.fragment;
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
	 * Genera el código del fragment para ser ejecutado por el motor de scripting
	 * @return Código preparado para ser ejecutado por el motor de scripting
	 */
	public String getSourceCode() {
		// Imports come first so the invocation and the cast can use the imported names. The cast
		// expression is the last statement, so it gives the script's final value.
		return MessageFormat.format("{0}\n{1}\n{2}", 
				this.imports, 
				this.generateInvocation(), 
				this.generateOutputCasting()
				);
	}
	
	/**
	 * Genera el código necesario para ejecutar el fragment dentro de un entorno de scripting
	 * @return Código de ejecución del fragment
	 */
	private String generateInvocation() {
		// The fragment code becomes a single-quoted string literal passed to eval, so adaptCode
		// must escape it first. MessageFormat inserts arguments as they are, so quotes in the code
		// are not processed again here.
		String output = MessageFormat.format("var {0} = eval(''{1}'')", FRAGMENT_RESULT, this.adaptCode(this.fragment.getCode()));
		// The statement always ends with ')' at this point, so the semicolon is always added.
		if (!output.endsWith(";")) {
			output += ";";
		}
		return output;
	}
	
	/**
	 * Transforma un texto a su representación interna dentro de un string
	 * @param code Código fuente que se va a transformar
	 * @return Contenido dentro del código fuente
	 */
	private String adaptCode(String code) {
		// Backslashes must be doubled first, or the backslashes added for quotes and line breaks
		// would be doubled too. For example, it's followed by a newline becomes it\'s\n. Null code
		// becomes '' and so evaluates an empty string.
		return code != null ? code.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") : "";
	}
	
	/**
	 * Genera el código necesario para convertir la salida del fragment a su tipo expected
	 * @return Expresión de conversion del resultado del fragment
	 */
	private String generateOutputCasting() {
		// The declared type picks the form. Names ending in "[]" use the array adapter. The exact
		// Double and Integer class names use a numeric adapter. Anything else, including null,
		// becomes a Java.type cast. The name adapters has to resolve in the engine.
		String output = this.fragment.getOutput();
		if (this.multidimensionalOutput(output)) {
			return MessageFormat.format("adapters.toMultidimensionalArray({0}, ''{1}'')", FRAGMENT_RESULT, output);
		} else if (this.numberOutput(output)) {
			return MessageFormat.format("adapters.{0}({1})", this.outputAdapterNumberFunction(output), FRAGMENT_RESULT);
		} else {
			// For java.lang.String this gives "var FragmentType = Java.type('java.lang.String');"
			// followed by "FragmentType.class.cast(fragmentResult)".
			return MessageFormat.format("var {0} = Java.type(''{1}'');\n{0}.class.cast({2})", FRAGMENT_CASTING_TYPE, this.fragment.getOutput(), FRAGMENT_RESULT);
		}
	}
	
	/**
	 * Comprueba si el output del fragment es de tipo multidimensional
	 * @param output Tipo de dato del output del fragment
	 * @return Si el output es multidimensional
	 */
	private boolean multidimensionalOutput(String output) {
		// This check runs before numberOutput, so "java.lang.Double[]" goes to the array adapter
		// and not the numeric one.
		return output != null && !output.isEmpty() && output.endsWith("[]");
	}
	
	/**
	 * Comprueba si el output es de tipo númerico
	 * @param output Tipo de dato del output del fragments
	 * @return Si el output es numérico
	 */
	private boolean numberOutput(String output) {
		// Only full class names match. "double" or "int" fall through to the cast branch.
		return Double.class.getName().equals(output) || Integer.class.getName().equals(output);
	}
	
	/**
	 * Función del adaptador que convierte al tipo que se pasó como argumento. El tipo ha de ser numérico
	 * @param output Tipo de dato que se quiere obtener. Ha de ser numérico
	 * @return Función del adaptador que convierte al tipo que se pasó como argumento
	 */
	private String outputAdapterNumberFunction(String output) {
		if (Double.class.getName().equals(output)) return "toDouble";
		else if (Integer.class.getName().equals(output)) return "toInteger";
		// generateOutputCasting calls this only after numberOutput is true, so this return is not
		// reached from there.
		return null;
	}
	
	public Long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Blocks the caller until the job ends and returns this. If the state is already ABORTED,
	 * nothing runs. An abort() during execution leaves ABORTED in place instead of FINISHED.
	 */
	public RunnableFragment run() {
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
	 * Crea el job que ejecutará el fragmento y cuya correcta finalización implica la finalización del fragmento
	 */
	private void createJob() {
		// Evaluation runs on its own single thread inside the job so that canceling() can
		// interrupt it. The job always reports OK. The outcome is kept in result, scriptException
		// or unexpectedException.
		this.job = new Job("") {
			
			private ExecutorService executorService;

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The time is taken when the job thread starts, not when run() was called.
				RunnableFragment.this.setTimeStamp(System.currentTimeMillis());
				// se inicia el hilo de ejecución
				this.executorService = Executors.newSingleThreadExecutor();
				Future<Object> future = this.executorService.submit(createCallable());
				try {
					// The callable catches every Exception itself, so ExecutionException comes
					// only from an Error. InterruptedException comes from this job thread being
					// interrupted.
					future.get();
				} catch (InterruptedException | ExecutionException e) {
					this.executorService.shutdownNow();
				}
				this.executorService.shutdown();
				
				return Status.OK_STATUS;
			}
			
			private Callable<Object> createCallable() {
				return () -> {
					try {
						// Exactly one of the three outcome fields is set by a normal return or an
						// Exception. An Error leaves all three as they were.
						RunnableFragment.this.result = RunnableFragment.this.aseContext.eval(RunnableFragment.this.engine, RunnableFragment.this.getSourceCode());
					} catch (ScriptException se) {
						RunnableFragment.this.scriptException = se;
					} catch (Exception e) {
						RunnableFragment.this.unexpectedException = e;
					}
					return null;
				};
			}
			
			@Override
			protected void canceling() {
				// The executor is still null if cancellation comes before run() of the job starts.
				// shutdownNow only interrupts the evaluation thread.
				if (this.executorService != null) this.executorService.shutdownNow();
				super.canceling();
			}
		};
	}
	
	/**
	 * Lanza el job del fragment y espera hasta que este finaliza
	 */
	private void executeJob() {
		// join() blocks until the job finishes or is canceled. An interrupt while waiting is
		// swallowed and the method goes on without further waiting.
		this.job.schedule();
		try {
			this.job.join();
		} catch (InterruptedException e) {}
		// The engine reference is dropped after every execution. getEngine() then returns null,
		// and a later run() passes null as the engine to eval.
		this.engine = null;
	}
	
	/**
	 * Asigna el instante de tiempo de inicio de la ejecución del fragment
	 * @param timeStamp Instante de tiempo
	 */
	private void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Aborta el proceso de ejecución si todavía no ha finalizado
	 */
	public void abort() {
		// A finished execution is never marked aborted. Calling this before run() turns run() into
		// a no-op. The engine reference is released in every case.
		if (!this.state.equals(FINISHED)) {
			if (this.job != null) {
				this.job.cancel();
			}
			this.state = ABORTED;
		}
		this.engine = null;
	}

}
