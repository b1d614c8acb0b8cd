package brilato.ase.example;

import brilato.ase.RunnableScript;
import brilato.ase.command.EvalScript;
import brilato.ase.command.OpenCategory;
import brilato.ase.command.OpenModuleBinding;
import brilato.ase.command.OpenScript;
import brilato.ase.command.RemoveVariable;
import brilato.ase.command.SaveCategory;
import brilato.ase.command.SaveModuleBinding;
import brilato.ase.command.SaveScript;
import brilato.ase.command.parameter.CategoryParameterValueConverter;
import brilato.ase.command.parameter.ModuleBindingParameterValueConverter;
import brilato.ase.command.parameter.ScriptParameterValueConverter;
import brilato.ase.service.IASEService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.IParameterValues;
import org.eclipse.core.commands.ITypedParameter;
import org.eclipse.core.commands.ParameterType;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.ui.internal.workbench.DefaultLoggerProvider;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventHandler;

/**
 * <p>
 * Plays, headless, the part an Eclipse application plays for brilato.ase: the workbench's (application context,
 * logger, the commands of brilato.ase.command with their handlers) and the workspace plug-in's (the items of a folder
 * in the service's context, WORKSPACE events). Then runs the commands read from standard input, one a line: a command
 * ID and its parameters as name=value, where the value of a typed parameter is the file of an item; the line
 * "workspace" opens the folder again, as the workspace does when its files change. It prints each command's result and
 * each ASE event.
 * </p>
 */
public class Workbench {

	// Topic the workbench's renderer listens to for enablement updates.
	private static final String ENABLEMENT_UPDATE = "org/eclipse/e4/ui/renderer/requestEnablementUpdate";

	// Key of the static context where the handler service leaves a handler's exception.
	private static final String HANDLER_EXCEPTION = "HandlerServiceImpl.exception";

	// Open command of each item file extension.
	private static final Map<String, String> OPEN_COMMANDS = Map.of(".script", OpenScript.ID, ".category",
			OpenCategory.ID, ".binding", OpenModuleBinding.ID);

	// Open command that gives the object of each typed parameter from its file.
	private static final Map<String, String> TYPED_PARAMETERS = Map.of(SaveScript.SCRIPT_PARAMETER, OpenScript.ID,
			SaveCategory.CATEGORY_PARAMETER, OpenCategory.ID, SaveModuleBinding.MODULE_BINDING_PARAMETER,
			OpenModuleBinding.ID);

	// Context key of each kind of item.
	private static final Map<String, String> KEYS = Map.of("REPOSITORY", IASEService.REPOSITORIES, "SNIPPET",
			IASEService.SNIPPETS, "MODULE", IASEService.MODULES, "FUNCTION", IASEService.FUNCTIONS, "MODULE_BINDING",
			IASEService.MODULE_BINDINGS);

	private IEclipseContext context;

	private IEventBroker eventBroker;

	private ECommandService commandService;

	private EHandlerService handlerService;

	// Kind of each item file opened so far.
	private Map<String, String> kinds = new HashMap<>();

	/**
	 * Starts the workbench and the workspace on a folder, then runs the commands of standard input.
	 * 
	 * @param folder
	 *            the workspace folder
	 * @throws Exception
	 *             if the start fails
	 */
	public static void run(String folder) throws Exception {
		Workbench workbench = new Workbench();
		workbench.startWorkbench();
		workbench.startWorkspace(folder);
		workbench.flushEvents();
		workbench.runCommands(folder);
	}

	// The application context, logger, event printing and commands, as the workbench makes them.
	private void startWorkbench() {
		context = EclipseContextFactory
				.getServiceContext(FrameworkUtil.getBundle(Workbench.class).getBundleContext()).createChild("application");
		// Makes this context the default for injection, so the handlers made below get it.
		ContextInjectionFactory.setDefault(context);
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		application.setContext(context);
		context.set(MApplication.class, application);
		context.set(ILoggerProvider.class, ContextInjectionFactory.make(DefaultLoggerProvider.class, context));
		eventBroker = context.get(IEventBroker.class);
		// Prints "event TOPIC DATA"; the tests match lines of exactly this form.
		EventHandler printer = event -> System.out.println("event " + event.getTopic() + " " + event.getProperty(IEventBroker.DATA));
		eventBroker.subscribe("ASE/*", printer);
		eventBroker.subscribe(ENABLEMENT_UPDATE, printer);
		CommandManager commandManager = new CommandManager();
		// Set before the command and handler services are taken from the context, since the
		// command service draws on it.
		context.set(CommandManager.class, commandManager);
		commandService = context.get(ECommandService.class);
		handlerService = context.get(EHandlerService.class);
		Category category = commandService.defineCategory("brilato.ase.example", "ASE", null);
		defineCommand(category, OpenScript.ID, OpenScript.class, OpenScript.FILE_PARAMETER, null);
		defineCommand(category, OpenCategory.ID, OpenCategory.class, OpenCategory.FILE_PARAMETER, null);
		defineCommand(category, OpenModuleBinding.ID, OpenModuleBinding.class, OpenModuleBinding.FILE_PARAMETER, null);
		defineCommand(category, RemoveVariable.ID, RemoveVariable.class, RemoveVariable.FIELD_NAME, null);
		// One parameter type for scripts, shared by the save and eval commands.
		ParameterType script = typedParameter(commandManager, SaveScript.SCRIPT_PARAMETER, "brilato.ase.IScript",
				new ScriptParameterValueConverter());
		defineCommand(category, SaveScript.ID, SaveScript.class, SaveScript.SCRIPT_PARAMETER, script);
		defineCommand(category, EvalScript.ID, EvalScript.class, EvalScript.SCRIPT_PARAMETER, script);
		defineCommand(category, SaveCategory.ID, SaveCategory.class, SaveCategory.CATEGORY_PARAMETER, typedParameter(
				commandManager, SaveCategory.CATEGORY_PARAMETER, "brilato.ase.ICategory", new CategoryParameterValueConverter()));
		defineCommand(category, SaveModuleBinding.ID, SaveModuleBinding.class, SaveModuleBinding.MODULE_BINDING_PARAMETER,
				typedParameter(commandManager, SaveModuleBinding.MODULE_BINDING_PARAMETER, "brilato.ase.ModuleBinding",
						new ModuleBindingParameterValueConverter()));
	}

	// Defines the type of a typed parameter with its converter.
	private static ParameterType typedParameter(CommandManager commandManager, String id, String type,
			AbstractParameterValueConverter converter) {
		// getParameterType creates the type if it isn't defined yet; define then gives it the Java
		// type name and converter.
		ParameterType parameterType = commandManager.getParameterType(id);
		parameterType.define(type, converter);
		return parameterType;
	}

	// Defines a command with its one parameter and activates its handler.
	private void defineCommand(Category category, String id, Class<?> handler, String parameter, ParameterType type) {
		// The parameter's name is its ID, and each command has exactly one parameter, never
		// optional.
		commandService.defineCommand(id, id, null, category, new IParameter[] { new Parameter(parameter, type) });
		handlerService.activateHandler(id, ContextInjectionFactory.make(handler, context));
	}

	// Opens the items of the folder, puts them in the service's context and tells the service of new and deleted files,
	// as the workspace does.
	private void startWorkspace(String folder) throws Exception {
		// Asks for the service first, so it exists before its context is read under
		// IASEService.CONTEXT.
		context.get(IASEService.class);
		IEclipseContext aseContext = (IEclipseContext) context.get(IASEService.CONTEXT);
		Map<String, Map<String, Object>> items = new HashMap<>();
		// Every kind gets a map, even an empty one, so reopening a folder with no items of a kind
		// clears that kind.
		KEYS.values().forEach(key -> items.put(key, new LinkedHashMap<>()));
		Map<String, String> opened = new LinkedHashMap<>();
		File[] files = new File(folder).listFiles();
		// Sorted so items open, and sit in their maps, in file name order.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			// The extension with its dot, e.g. "a.script" gives ".script". A name with no dot
			// gives Math.max(-1, 0) = 0, the whole name, which matches no command.
			String openCommand = OPEN_COMMANDS.get(name.substring(Math.max(name.lastIndexOf('.'), 0)));
			if (openCommand != null) {
				Object item;
				try {
					// All three open commands are given the file under OpenScript.FILE_PARAMETER's
					// name.
					item = execute(openCommand, Map.of(OpenScript.FILE_PARAMETER, file.getPath()));
				} catch (Exception e) {
					// A file that fails to open isn't counted as opened, so if it was opened
					// before it gets a DELETED event.
					System.out.println("error " + file.getPath() + " " + e.getMessage());
					continue;
				}
				// Kind from the class name: "ModuleBinding" gives "MODULE_BINDING". The lookbehind
				// keeps the leading capital without an underscore. Each kind must be a key of
				// KEYS.
				String kind = item.getClass().getSimpleName().replaceAll("(?<=.)(?=[A-Z])", "_").toUpperCase();
				items.get(KEYS.get(kind)).put(file.getPath(), item);
				opened.put(file.getPath(), kind);
			}
		}
		// Set only after all files are read, so the context never holds a half-read folder.
		items.forEach(aseContext::set);
		// Known before but not opened now: DELETED. Opened now but unknown before: NEW. On the
		// first call kinds is empty, so every item is NEW.
		kinds.keySet().stream().filter(file -> !opened.containsKey(file)).forEach(file -> sendWorkspaceEvent(kinds.get(file), "DELETED", file));
		opened.keySet().stream().filter(file -> !kinds.containsKey(file)).forEach(file -> sendWorkspaceEvent(opened.get(file), "NEW", file));
		kinds = opened;
		// send delivers synchronously, so CHANGED reaches its handlers after every item event
		// above.
		eventBroker.send("WORKSPACE/CHANGED", Map.of("WORKSPACE", "WORKSPACE/CHANGED"));
	}

	// Sends the workspace event of an item file.
	private void sendWorkspaceEvent(String kind, String change, String file) {
		String topic = "WORKSPACE/" + kind + "/" + change;
		eventBroker.send(topic, Map.of("WORKSPACE", topic, "file", file));
	}

	// Runs the commands of standard input and prints their results.
	private void runCommands(String folder) throws Exception {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (line.isBlank())
				continue;
			System.out.println("command " + line);
			try {
				if (line.trim().equals("workspace"))
					startWorkspace(folder);
				else
					System.out.println(describe(execute(line.trim().split("\\s+"))));
			} catch (Exception e) {
				// A failing command prints its error and the loop reads the next line.
				System.out.println("error " + e.getMessage());
			}
			// The events of this command are printed before the next command line is echoed.
			flushEvents();
		}
	}

	// Runs a command line: its ID, then name=value for each parameter.
	private Object execute(String[] words) throws Exception {
		Map<String, Object> parameters = new HashMap<>();
		for (String word : Arrays.copyOfRange(words, 1, words.length)) {
			// The name ends at the first '=': "a=b=c" gives name "a", value "b=c". A word without
			// '=' throws, and runCommands prints it as an error.
			String name = word.substring(0, word.indexOf('='));
			String value = word.substring(name.length() + 1);
			// A typed parameter's value names a file; its open command turns it into the object
			// the command takes.
			parameters.put(name, TYPED_PARAMETERS.containsKey(name)
					? execute(TYPED_PARAMETERS.get(name), Map.of(OpenScript.FILE_PARAMETER, value)) : value);
		}
		return execute(words[0], parameters);
	}

	// Runs a command through the handler service; an object parameter goes through its converter's text.
	private Object execute(String id, Map<String, Object> parameters) throws Exception {
		ParameterizedCommand command = ParameterizedCommand.generateCommand(commandService.getCommand(id), parameters);
		// A new static context per call, so one handler's exception is never read for the next.
		IEclipseContext staticContext = EclipseContextFactory.create();
		Object result = handlerService.executeHandler(command, staticContext);
		Throwable exception = (Throwable) staticContext.get(HANDLER_EXCEPTION);
		// Only the innermost cause's message is reported, under the wrapping layers the handler
		// call adds.
		while (exception != null && exception.getCause() != null)
			exception = exception.getCause();
		if (exception != null)
			throw new Exception(exception.getMessage(), exception);
		return result;
	}

	// Text of a command's result.
	private static String describe(Object result) {
		if (result instanceof RunnableScript) {
			RunnableScript script = (RunnableScript) result;
			return "state " + script.getState() + "\nresult " + script.getResult() + "\nscriptException "
					+ script.getScriptException() + "\nunexpectedException " + script.getUnexpectedException();
		}
		return "result " + result;
	}

	// Waits until the events posted so far are printed.
	private void flushEvents() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		EventHandler handler = event -> latch.countDown();
		eventBroker.subscribe("EXAMPLE/FLUSH", handler);
		eventBroker.post("EXAMPLE/FLUSH", null);
		// Returns after 10 seconds even if the flush event never arrives; the timeout isn't
		// reported.
		latch.await(10, TimeUnit.SECONDS);
		// Unsubscribed so later flushes don't trigger this handler again.
		eventBroker.unsubscribe(handler);
	}

	// A command parameter, typed when it has a type.
	private static class Parameter implements IParameter, ITypedParameter {

		private final String id;

		private final ParameterType type;

		Parameter(String id, ParameterType type) {
			this.id = id;
			this.type = type;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return id;
		}

		@Override
		public IParameterValues getValues() {
			// No list of allowed values: any text is accepted.
			return null;
		}

		@Override
		public boolean isOptional() {
			return false;
		}

		@Override
		public ParameterType getParameterType() {
			return type;
		}
	}

}
