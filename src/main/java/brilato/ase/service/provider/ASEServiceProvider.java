/*
 * Keeps one shared Nashorn engine and the workspace catalogs of repositories, snippets, modules,
 * functions and module bindings, all injected from the Eclipse context. It tracks UI selections in
 * the application context and turns functions into generated script text. That text runs either on
 * the shared engine or on a fresh engine per call. Injected setters run whenever their context
 * value changes; they compile library snippets and recompute module binding states. Selection,
 * binding and variable changes run inside update groups, so one enablement request is sent when
 * the outermost group closes. Evaluations on the shared engine are recorded by timestamp and then
 * followed by a diff of engine-scope variables against the stored map.
 */
package brilato.ase.service.provider;

import brilato.ase.Binding;
import brilato.ase.ExecutionBuilder;
import brilato.ase.Fragment;
import brilato.ase.FragmentBuilder;
import brilato.ase.Function;
import brilato.ase.IASEContext;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.ParametersBuilder;
import brilato.ase.Repository;
import brilato.ase.RunnableFragment;
import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.Variable;
import brilato.ase.definition.PreloadedClass;
import brilato.ase.engine.IEngine;
import brilato.ase.l10n.Messages;
import brilato.ase.service.IASEService;
import brilato.ase.service.events.IASEServiceEvents;
import brilato.ase.service.provider.job.ExecuteModuleBindingScriptsJob;

import java.text.MessageFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.model.application.MApplication;
import org.osgi.framework.Bundle;

/**
 * 
 * Eclipse ASE service provider core structure.
 */
public class ASEServiceProvider implements IASEService {

	/*
	 * ASE variables
	 */
	
	// Script engine.
	private static final String SCRIPT_ENGINE = "nashorn";
	
	// Reserved snippets categories and functions identifiers.
	private static final String LIBRARY_REPOSITORY = "Library";
	/**
	 * Prefix of every generated function name; a millisecond timestamp is appended, giving names
	 * such as ase_function_1234.
	 */
	private static final String ASE_FUNCTION = "ase_function";
	/**
	 * Script variable that receives a function's return value before the output casting line turns
	 * it into the module's declared output type.
	 */
	private static final String FUNCTION_RESULT = "functionResult";
	/**
	 * Script variable that holds the Java.type used to cast a plain function result.
	 */
	private static final String MODULE_CASTING_TYPE = "MCastingType";
	/**
	 * Module binding counterpart of FUNCTION_RESULT; the binding's output converter code runs
	 * between the assignment and the cast, so it can read or replace this variable.
	 */
	private static final String MODULE_BINDING_RESULT = "mbresult";
	/**
	 * Script variable that holds the Java.type used to cast a module binding result.
	 */
	private static final String MODULE_BINDING_CASTING_TYPE = "MBResultType";
	
	/*
	 * ASE services injections
	 */
	
	// Logger.
	private Logger logger;
	
	/*
	 * ASE engine data structures
	 */
	
	// Preloaded classes.
	private List<Class<?>> preloadedClasses;
	
	// Global engine bindings.
	private Map<String, Binding> bindings;
	
	// Global engine variables.
	private Map<String, Variable> variables;
	
	// Libraries.
	private Map<String, Object> libraries;
	
	// Engines.
	private Map<String, IEngine> engines;
	
	// Repositories.
	private Map<String, Repository> repositories;
	
	// Snippets.
	private Map<String, Snippet> snippets;
	
	// Modules.
	private Map<String, Module> modules;
	
	// Functions.
	private Map<String, Function> functions;
	
	// Module bindings.
	private Map<String, ModuleBinding> moduleBindings;
	
	// Module bindings states storage.
	private Map<String, Boolean> moduleBindingsStates;
	
	// Controlled UI updates flag.
	private boolean groupUpdates;
	
	// Mark deferred UI control enablement update as needed.
	private boolean needEnablementUpdate;
	
	// Eclipse global context.
	@Inject
	private IEclipseContext context;
	
	// Eclipse wide event broker.
	@Inject
	private IEventBroker eventBroker;
	
	// Eclipse wide JOB manager.
	@Inject
	private IJobManager jobManager;
	
	/*
	 * l10n
	 */
	
	// Multi-language messages.
	@Inject @Translation
	private Messages messages;
	
	/*
	 * Eclipse injections.
	 */
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		// The logger is named after the runtime class, so a subclass would log under its own name.
		logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	@Inject 
	private void setRepositories(@Optional @Named(IASEService.REPOSITORIES) Map<String, Repository> repositories) {
		// The map is kept by reference, and getRepositories and getRepositoryByName read this same
		// instance.
		this.repositories = repositories;
	}
	
	/**
	 * Every new snippets map triggers a recompilation of all library snippets, so editing a
	 * library snippet refreshes its global value.
	 */
	@Inject
	private void setSnippets(@Optional @Named(IASEService.SNIPPETS) Map<String, Snippet> snippets) {
		this.snippets = snippets;
		compileLibraries();
	}
	
	/**
	 * Compiles and evaluates each snippet in the library category on the shared engine. It stores
	 * the resulting object in the engine's global scope under the snippet name and records it in
	 * libraries. A compile or evaluation failure is logged and that snippet is skipped, so an
	 * earlier value of the library stays in place.
	 */
	private void compileLibraries() {
		if (snippets != null) {
			// The cast requires the shared engine to implement Compilable, which the Nashorn
			// engine does.
			Compilable compilingEngine = (Compilable) engine;
			Map<String, String> event = null;
			boolean notifyUI = false;
			for (Snippet snippet : snippets.values()) {
				// Only snippets whose category equals the reserved library name are compiled; all
				// others are ignored here.
				if (LIBRARY_REPOSITORY.equals(snippet.getCategory())){
					notifyUI = true;
					String name = snippet.getName();
					try {
						CompiledScript compiledScript = compilingEngine.compile(snippet.getCode());
						Object library = compiledScript.eval();
						engine.getBindings(ScriptContext.GLOBAL_SCOPE).put(name, library);
						// The event type is chosen before the put, so containsKey still sees the
						// previous state; for example, the first compile of "utils" gives a NEW
						// event and any later one gives UPDATED.
						event = libraries.containsKey(name)
								? createEventData(IASEServiceEvents.ASE_LIBRARY_UPDATED, name)
								: createEventData(IASEServiceEvents.ASE_LIBRARY_NEW, name);
						libraries.put(name, library);
						// The topic is read back from the "ASE" field of the event data; send
						// delivers synchronously.
						eventBroker.send(event.get("ASE"), event);
					} catch (ScriptException e) {
						logger.error(messages.library_x_compilation_fail, name);
					}
				}
			}
			// notifyUI becomes true as soon as a library snippet is found, even if every
			// compilation failed.
			if (notifyUI) {
				refreshEngine();
				eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
			}
		}
		
	}

	/**
	 * Runs an empty Snippet through a RunnableScript bound to the shared engine at global scope. A
	 * child context carries the script, engine and scope, so these values never land in the
	 * service context.
	 */
	private void refreshEngine() {
		Snippet snippet = new Snippet();
		IEclipseContext runnableContext = context.createChild();
		runnableContext.set(IScript.class, snippet);
		runnableContext.set(ScriptEngine.class, engine);
		runnableContext.set(RunnableScript.SCOPE, ScriptContext.GLOBAL_SCOPE);
		RunnableScript runnableScript = ContextInjectionFactory.make(RunnableScript.class, runnableContext);
		runnableScript.run();
		// The child context is disposed only after run, because the RunnableScript was created
		// with it as its primary context.
		runnableContext.dispose();
	}

	@Inject
	private void setModules(@Optional @Named(IASEService.MODULES) Map<String, Module> modules) {
		this.modules = modules;
	}
	
	@Inject
	private void setFunctions(@Optional @Named(IASEService.FUNCTIONS) Map<String, Function> functions) {
		this.functions = functions;
	}
	
	/**
	 * New module bindings immediately get their states recomputed; only new or changed states are
	 * stored and announced.
	 */
	@Inject
	private void setModuleBindings(@Optional @Named(IASEService.MODULE_BINDINGS) Map<String, ModuleBinding> moduleBindings) {
		this.moduleBindings = moduleBindings;
		computeModuleBindingStates();
	}
	
	/*
	 * Initialization.
	 */
	
	// Constructor.
	@Inject
	public ASEServiceProvider() {
		// Only the maps are created here; the engine does not exist until initialize runs after
		// injection.
		createStructures();
		groupUpdates = false;
		needEnablementUpdate = false;
	}
	
	// Creating data structures.
	private void createStructures() {
		// Engines use a concurrent map while the other structures are plain HashMaps.
		engines = new ConcurrentHashMap<>();
		evals = new HashMap<>();
		bindings = new HashMap<>();
		variables = new HashMap<>();
		libraries = new HashMap<>();
		moduleBindingsStates = new HashMap<>();
	}
	
	// Service provider initialization.
	@PostConstruct
	private void initialize() {
		// The order matters: detectVariables reads the engine's bindings and filters against
		// preloadedClasses, so both must exist before computeVariables.
		loadEngine();
		loadPreloadedClasses();
		computeVariables();
		// Registers this service, then asks the context for IASEContext; the returned value is
		// discarded.
		getASEContext();
		// The service context is published in the application context only after its tracked keys
		// are declared modifiable.
		setEclipseContext();
	}
	
	// Loads the script engine.
	private void loadEngine() {
		// The shared engine lives for the whole service; isolated runs call createEngine again for
		// their own engines.
		engine = createEngine();
	}
	
	// Creates an engine whose Java.type resolves through this bundle, which sees the bundles of preloaded classes.
	private ScriptEngine createEngine() {
		// Every call returns a new engine. The manager is built before the loader swap, and the
		// thread's previous loader is restored in finally even if the lookup throws.
		ScriptEngineManager manager = new ScriptEngineManager();
		Thread thread = Thread.currentThread();
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(getClass().getClassLoader());
		try {
			return manager.getEngineByName(SCRIPT_ENGINE);
		} finally {
			thread.setContextClassLoader(contextClassLoader);
		}
	}
	
	// Reads user extensions preloaded classes from ASE extension point.
	private void loadPreloadedClasses() {
		// Reads every contribution to the preloaded class extension point, loads each class
		// through its contributing bundle, then sorts the result.
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement [] extensionElements = extensionRegistry.getConfigurationElementsFor(PreloadedClass.EXTENSION_POINT);
		// Using a set means a class contributed by several extensions appears once.
		Set<Class<?>> classes = loadUniquePreloadedClasses(extensionElements);
		preloadedClasses = sortPreloadedClasses(classes);
		logger.info(messages.x_preloaded_classes, preloadedClasses.size());
		// post delivers asynchronously, and the payload is an empty map.
		eventBroker.post(IASEServiceEvents.ASE_PRELOADED_CLASS_UPDATED, new HashMap<>());
	}
	
	/**
	 * Classes that fail to load arrive as null and are dropped; the rest are collected into the
	 * set.
	 */
	private Set<Class<?>> loadUniquePreloadedClasses(IConfigurationElement [] extensionElements) {
		Set<Class<?>> classes = new HashSet<>();
		Arrays.stream(extensionElements).map(this::loadPreloadedClassRegistry)
										.filter(c -> c != null)
										.filter(c -> !classes.contains(c))
										.forEach(classes::add);
		return classes;
	}
	
	/**
	 * The class is loaded through the contributing plugin's bundle, so it resolves against that
	 * bundle's own dependencies. A ClassNotFoundException is logged with the class name, and null
	 * is returned.
	 */
	private Class<?> loadPreloadedClassRegistry(IConfigurationElement extensionElement) {
		String className = null;
		try {
			String pluginId = extensionElement.getContributor().getName();
			Bundle bundle = Platform.getBundle(pluginId);
			className = extensionElement.getAttribute(PreloadedClass.CLASS);
			return bundle.loadClass(className);
			
		} catch (ClassNotFoundException e) {
			logger.error(messages.preload_of_class_x_fail, className);
		}
		return null;
	}
	
	/**
	 * Produces a new list: interfaces before classes, then by simple name. For example, {HashMap,
	 * Map, ArrayList, List} becomes List, Map, ArrayList, HashMap. Equal simple names from
	 * different packages compare as 0 and keep their input order.
	 */
	private List<Class<?>> sortPreloadedClasses(Set<Class<?>> classes){
		// Pre-loaded classes list sorted.
		List<Class<?>> sortedList = new ArrayList<>(classes);
		// Interfaces first, class as second and then all sorted by name.
		Collections.sort(sortedList, (c1, c2) -> {
			if (c1.isInterface() && !c2.isInterface()) return -1;
			else if (!c1.isInterface() && c2.isInterface()) return 1;
			else return c1.getSimpleName().compareTo(c2.getSimpleName());
		});
		return sortedList;
	}
	
	// Compute current preloaded global engine variables.
	private void computeVariables() {
		// Replaces the whole map; the initial value from the constructor is discarded.
		this.variables = detectVariables();
	}
		
	/**
	 * Builds the visible variables from the engine scope. It drops entries named like a preloaded
	 * class or a library, and entries whose value is null. The null filter is needed because
	 * Collectors.toMap throws on null values. Keys come from a map, so the toMap collector never
	 * meets a duplicate key.
	 */
	private Map<String, Variable> detectVariables() {
		return engine.getBindings(ScriptContext.ENGINE_SCOPE).entrySet().stream()
															.filter(this::notIsAPreloadedClass)
															.filter(this::notIsALibrary)
															.filter(entry -> entry.getValue() != null)
															.collect(Collectors.toMap(Entry::getKey, ASEServiceProvider::extractVariable));
	}
	
	/**
	 * Matching is by simple name only; for example, with java.util.List preloaded, an engine
	 * variable called "List" is hidden as well.
	 */
	private boolean notIsAPreloadedClass(Entry<String, Object> entry) {
		for (Class<?> c : preloadedClasses)
			if (c.getSimpleName().equals(entry.getKey()))
				return false; // It is an ASE pre-loaded Class
		return true; // Not in the ASE pre-loaded classes.
	}
	
	/**
	 * Library objects are stored under their snippet names, so engine entries with those names are
	 * not reported as variables.
	 */
	private boolean notIsALibrary(Entry<String, Object> entry) {
		return !libraries.containsKey(entry.getKey());
	}
	
	// Creating the ASE service provider structure and providing the lookup mechanism.
	private void getASEContext() {
		// The service is registered in its own context before the IASEContext lookup.
		context.set(IASEService.class, this);
		context.get(IASEContext.class);
	}
	
	private void setEclipseContext() {
		adaptContextForTracking();
		getApplicationContext().set(IASEService.CONTEXT,  context);
	}
	
	// Declares the tracked keys as modifiable in the service context.
	private void adaptContextForTracking() {
		// Declaring these names modifiable lets modify calls from descendant contexts store the
		// value here, which re-runs the matching injected setters.
		context.declareModifiable(IASEService.REPOSITORIES);
		context.declareModifiable(IASEService.SNIPPETS);
		context.declareModifiable(IASEService.MODULES);
		context.declareModifiable(IASEService.FUNCTIONS);
		context.declareModifiable(IASEService.MODULE_BINDINGS);
	}
	
	/*
	 * Global update groups.
	 */
	
	// Grouped updates are under execution.
	@Override
	public void groupUpdatesActive(boolean active) {
		// Only a real change of state acts. Opening a group sends the event and leaves any pending
		// enablement update waiting. Closing a group sends the event and then flushes a pending
		// update.
		if (active != groupUpdates) {
			groupUpdates = active;
			eventBroker.send(IASEServiceEvents.ASE_GROUP_UPDATES, createEventData(IASEServiceEvents.ASE_GROUP_UPDATES, IASEServiceEvents.FIELD_GROUPED, Boolean.toString(groupUpdates)));
			updateEnablement();
		}
	}
	
	/**
	 * Builds event data with the topic under "ASE" and one extra field, for example {ASE=topic,
	 * grouped=true}.
	 */
	private Map<String, String> createEventData(String topic, String field, String value){
		Map<String,String> map = new HashMap<>();
		map.put("ASE", topic);
		map.put(field, value);
		return map;
	}
	
	// Checks if grouped updates are under execution.
	@Override
	public boolean groupUpdatesStatus() {
		return groupUpdates;
	}
	
	/*
	 * Script Engine API.
	 */
	
	// Engine hash map with name -> engine instance.
	@Override
	public Map<String, IEngine> getEngines() {
		// Returns the live map, so callers see later additions.
		return engines;
	}
	
	// Add a new engine to the engines list.
	@Override
	public void addEngine(IEngine engine) {
		// A null engine is ignored, and re-adding the same instance is a no-op. A different
		// instance under an existing name replaces it and posts a NEW event. This method does not
		// set needEnablementUpdate, so updateEnablement only flushes a request that is already
		// pending.
		if (engine != null) {
			String name = engine.getName();
			IEngine oldEngine = engines.get(name);
			if (oldEngine != engine){
				engines.put(name, engine);
				eventBroker.post(IASEServiceEvents.ASE_ENGINE_NEW, createEventData(IASEServiceEvents.ASE_ENGINE_NEW, name));
				updateEnablement();
			}
		}
	}
	
	// Immediate updates of UI element enablements if flag activated and updates command ended.
	private void updateEnablement() {
		// Inside a group nothing is sent; the flag survives until the group that is closing last
		// calls this method again.
		if (!groupUpdates && needEnablementUpdate) {
			eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
			needEnablementUpdate = false;
		}
	}
	
	/**
	 * Builds event data with the topic under "ASE" and the item name under the name field.
	 */
	private Map<String, String> createEventData(String topic, String name){
		Map<String, String> map = new HashMap<>();
		map.put("ASE", topic);
		map.put(IASEServiceEvents.FIELD_NAME, name);
		return map;
	}
	
	/*
	 * Repositories API.
	 */
	
	// Returns a map with repository name -> repository.
	@Override
	public Map<String, Repository> getRepositories() {
		return repositories;
	}
	
	// Get repository by its name.
	@Override
	public Repository getRepositoryByName(String name) {
		// Scans values and compares getName rather than using the map key; it requires
		// repositories to be injected and name to be non-null.
		for (Repository repository : repositories.values()) if (name.equals(repository.getName())) return repository;
		return null;
	}
	
	// Get all repository scripts.
	@Override
	public List<String> getRepositorySnippets(String id) {
		// Returns the names of snippets whose category equals id, in map iteration order; the list
		// is empty when none match.
		return snippets.values().stream().filter(snippet -> id.equals(snippet.getCategory()))
										 .map(Snippet::getName)
										 .collect(Collectors.toList());
	}
	
	/*
	 * Snippets API.
	 */
	
	// Get map with snippet name -> snippet.
	@Override
	public Map<String, Snippet> getSnippets() {
		return snippets;
	}
	
	// Get snippet by navigating through the snippets until founding one with the right name.
	@Override
	public Snippet getSnippetByName(String name) {
		// Linear scan by getName; the first match in map iteration order wins, and null is
		// returned when nothing matches.
		for (Snippet snippet : snippets.values()) if (name.equals(snippet.getName())) return snippet;
		return null;
	}
	
	/*
	 * Modules API.
	 */
	
	// Get map with module name -> module.
	@Override
	public Map<String, Module> getModules() {
		return modules;
	}
	
	// Get module by its name.
	@Override
	public Module getModuleByName(String name) {
		// Linear scan by getName; requires modules to be injected and name to be non-null.
		for (Module module : modules.values()) if (name.equals(module.getName())) return module;
		return null;
	}
	
	// Get all functions from a given module.
	@Override
	public List<String> getModuleFunctions(String id) {
		// A function's category holds the name of its module, so this lists the names of functions
		// whose category equals id.
		return functions.values().stream().filter(function -> id.equals(function.getCategory()))
										  .map(Function::getName)
										  .collect(Collectors.toList());
	}
	
	/*
	 * Functions API.
	 */
	
	// Get map with function name -> function.
	@Override
	public Map<String, Function> getFunctions() {
		return functions;
	}
	
	// Get function by its name.
	@Override
	public Function getFunctionByName(String name) {
		// Linear scan by getName; simulateFunction, executeFunction and generateFunctionCode all
		// start from this lookup.
		for (Function function : functions.values()) if (name.equals(function.getName())) return function;
		return null;
	}
	
	/*
	 * Module bindings API.
	 */
	
	// Get map with module bindings name -> module bindings
	@Override
	public Map<String, ModuleBinding> getModuleBindings() {
		return moduleBindings;
	}

	// Get module binding by its name.
	@Override
	public ModuleBinding getModuleBindingByName(String name) {
		// Linear scan by getName; requires moduleBindings to be injected.
		for (ModuleBinding moduleBinding : moduleBindings.values()) if (name.equals(moduleBinding.getName())) return moduleBinding;
		return null;
	}

	/*
	 * Workspace selection propagation.
	 */
	
	// Current workspace repository selection.
	@Override
	public void setSelectedRepository(Repository repository) {
		// Repository and snippet selections exclude each other, so choosing a repository clears
		// the snippet first. Because at most one of the two is ever set, the nested clear finds no
		// repository selected and does not recurse back here.
		if (isNewRepositorySelection(repository)) {
			doGroupUpdateStep(() -> {
				if (getSelectedSnippet() != null)
					setSelectedSnippet(null);
				// A null repository clears the selection, and the log and event then carry a null
				// name.
				String name = repository != null ? repository.getName() : null;
				logger.info(messages.repository_x_selected, name);
				getApplicationContext().set(Repository.class, repository);
				// Unlike the other selection setters, which post, this event is sent
				// synchronously.
				eventBroker.send(IASEServiceEvents.ASE_REPOSITORY_SELECTION_UPDATED, createEventData(IASEServiceEvents.ASE_REPOSITORY_SELECTION_UPDATED, name));
				// The flag is read when the outermost group closes, which sends a single
				// enablement request for all the steps.
				needEnablementUpdate = true;
			});
		}
	}
	
	// Runs a step inside an update group, opening one if none is active.
	private void doGroupUpdateStep(Runnable step) {
		// Nested steps reuse the open group. Only the call that opened the group closes it, so a
		// chain of selection changes gives one enablement flush.
		if (groupUpdates)
			step.run();
		else { 
			groupUpdatesActive(true);
			step.run();
			groupUpdatesActive(false);
		}
	}
	
	// Detect change in repository selection.
	private boolean isNewRepositorySelection(Repository newSelection) {
		// Selections are compared by name, not identity; for example, two different Repository
		// objects both named "lib" count as the same selection, and re-selecting does nothing.
		Repository oldSelection = getSelectedRepository();
		if (oldSelection == null && newSelection == null) 
			return false;
		else if (oldSelection != null && newSelection != null) {
			String oldRepositoryName = oldSelection.getName();
			String newRepositoryName = newSelection.getName();
			return !oldRepositoryName.equals(newRepositoryName);
		}
		else return true;
	}
	
	// Get the Eclipse application context.
	private IEclipseContext getApplicationContext() {
		// Selections are stored in the application context keyed by their class, so they are
		// visible application-wide.
		MApplication application = context.get(MApplication.class);
		return application.getContext();
	}
	
	@Override
	public Repository getSelectedRepository() {
		return getApplicationContext().get(Repository.class);
	}
	
	@Override
	public void setSelectedSnippet(Snippet snippet) {
		// Mirror of setSelectedRepository: choosing a snippet clears any repository selection
		// inside the same update group.
		if (isNewSnippetSelection(snippet)) {
			doGroupUpdateStep(() -> {
				if (getSelectedRepository() != null)
					setSelectedRepository(null);
				String name = snippet != null ? snippet.getName() : null;
				logger.info(messages.snippet_x_selected, name);
				getApplicationContext().set(Snippet.class, snippet);
				eventBroker.post(IASEServiceEvents.ASE_SNIPPET_SELECTION_UPDATED, createEventData(IASEServiceEvents.ASE_SNIPPET_SELECTION_UPDATED, name));
				needEnablementUpdate = true;
			});
		}
	}
	
	// Detects if the new snippet selection is different from the previous one.
	private boolean isNewSnippetSelection(Snippet newSelection) {
		Snippet oldSelection = getSelectedSnippet();
		if (oldSelection == null && newSelection == null)
			return false;
		else if (oldSelection != null && newSelection != null) {
			String oldSnippetName = oldSelection.getName();
			String newSnippetName = newSelection.getName();
			return !oldSnippetName.equals(newSnippetName);
		}
		else return true;
	}
	
	@Override
	public Snippet getSelectedSnippet() {
		return getApplicationContext().get(Snippet.class);
	}
	
	@Override
	public void setSelectedModule(Module module) {
		// Module, function and module binding selections exclude each other; clearing the other
		// two first keeps at most one set, which stops the nested setters from recursing.
		if (isNewModuleSelection(module)) {
			doGroupUpdateStep(() -> {
				if (getSelectedFunction() != null)
					setSelectedFunction(null);
				if (getSelectedModuleBinding() != null)
					setSelectedModuleBinding(null);
				String name = module != null ? module.getName() : null;
				logger.info(messages.module_x_selected, name);
				getApplicationContext().set(Module.class, module);
				eventBroker.post(IASEServiceEvents.ASE_MODULE_SELECTION_UPDATED, createEventData(IASEServiceEvents.ASE_MODULE_SELECTION_UPDATED, name));
				needEnablementUpdate = true;
			});
		}
	}
	
	// Detects if the new module selection is different from the previous one.
	private boolean isNewModuleSelection(Module newSelection) {
		// Same null-aware name comparison as the repository check: two nulls mean no change, and
		// one null means a change.
		Module oldSelection = getSelectedModule();
		if (oldSelection == null && newSelection == null)
			return false;
		else if (oldSelection != null && newSelection != null) {
			String oldModuleName = oldSelection.getName();
			String newModuleName = newSelection.getName();
			return !oldModuleName.equals(newModuleName);
		}
		else return true;
	}
	
	@Override
	public Module getSelectedModule() {
		return getApplicationContext().get(Module.class);
	}
	
	/**
	 * Choosing a function clears the module and module binding selections in the same group.
	 */
	@Override
	public void setSelectedFunction(Function function) {
		if (isNewFunctionSelection(function)) {
			doGroupUpdateStep(() -> {
				if (getSelectedModule() != null)
					setSelectedModule(null);
				if (getSelectedModuleBinding() != null)
					setSelectedModuleBinding(null);
				String name = function != null ? function.getName() : null;
				logger.info(messages.function_x_selected, name);
				getApplicationContext().set(Function.class, function);
				eventBroker.post(IASEServiceEvents.ASE_FUNCTION_SELECTION_UPDATED, createEventData(IASEServiceEvents.ASE_FUNCTION_SELECTION_UPDATED, name));
				needEnablementUpdate = true;
			});
		}
	}
	
	// Detects if the new function selection is different from the previous one.
	private boolean isNewFunctionSelection(Function newSelection) {
		Function oldSelection = getSelectedFunction();
		if (oldSelection == null && newSelection == null)
			return false;
		else if (oldSelection != null && newSelection != null) {
			String oldFunctionName = oldSelection.getName();
			String newFunctionName = newSelection.getName();
			return !oldFunctionName.equals(newFunctionName);
		}
		else return true;
	}
	
	@Override
	public Function getSelectedFunction() {
		return getApplicationContext().get(Function.class);
	}
	
	/**
	 * Choosing a module binding clears the module and function selections in the same group.
	 */
	@Override
	public void setSelectedModuleBinding(ModuleBinding moduleBinding) {
		if (isNewModuleBindingSelection(moduleBinding)) {
			doGroupUpdateStep(() -> {
				if (getSelectedModule() != null)
					setSelectedModule(null);
				if (getSelectedFunction() != null)
					setSelectedFunction(null);
				String name = moduleBinding != null ? moduleBinding.getName() : null;
				logger.info(messages.module_binding_x_selected, name);
				getApplicationContext().set(ModuleBinding.class, moduleBinding);
				eventBroker.post(IASEServiceEvents.ASE_MODULE_BINDING_SELECTION_UPDATED, createEventData(IASEServiceEvents.ASE_MODULE_BINDING_SELECTION_UPDATED, name));
				needEnablementUpdate = true;
			});
		}
	}
	
	// Detects if the new module binding selection is different from the previous one.
	private boolean isNewModuleBindingSelection(ModuleBinding newSelection) {
		ModuleBinding oldSelection = getSelectedModuleBinding();
		if (oldSelection == null && newSelection == null)
			return false;
		else if (oldSelection != null && newSelection != null) {
			String oldModuleBindingName = oldSelection.getName();
			String newModuleBindingName = newSelection.getName();
			return !oldModuleBindingName.equals(newModuleBindingName);
		}
		else return true;
	}
	
	@Override
	public ModuleBinding getSelectedModuleBinding() {
		return getApplicationContext().get(ModuleBinding.class);
	}

	/*
	 * Script Engine API.
	 */
	
	// Executed scripts by time stamp.
	private Map<Long, RunnableScript> evals;
	
	// Script engine.
	private ScriptEngine engine;
	
	/*
	 * Context APIs.
	 */
	
	@Override
	public List<Class<?>> getPreloadedClasses() {
		return preloadedClasses;
	}
		
	@Override
	public Map<String, Binding> getBindings() {
		return bindings;
	}
	
	@Override
	public void bind(Binding binding) {
		// A null binding is ignored. An unknown name stores the given object itself. A known name
		// with an unequal binding copies only the value into the stored instance, so holders of
		// that instance see the change. An equal binding produces no event.
		if (binding != null) {
			String name = binding.getName();
			Map<String, String> event = null;
			String message = null;
			if (isANewBinding(binding)) {
				bindings.put(name, binding);
				event = createEventData(IASEServiceEvents.ASE_BINDING_NEW, name);
				message = messages.binding_x_added;
			} else if (isAnUpdatedBinding(binding)) {
				Binding currentBinding = bindings.get(name);
				currentBinding.setValue(binding.getValue());
				event = createEventData(IASEServiceEvents.ASE_BINDING_UPDATED, name);
				message = messages.binding_x_updated;
			}
			if (event != null) {
				// event and message are reassigned above, so they are copied into effectively
				// final locals for the lambda.
				Map<String, String> runnableEvent = event;
				String runnableMessage = message;
				doGroupUpdateStep(() -> {
					eventBroker.send(runnableEvent.get("ASE"), runnableEvent);
					logger.info(runnableMessage, name);
					// Changing a binding can make module bindings that reference it valid or
					// invalid, so their states are recomputed inside the same group.
					updateModuleBindingStates(name);
					needEnablementUpdate = true;
				});
			}
		}
	}
	
	// Check if the binding is not stored yet.
	private boolean isANewBinding(Binding binding) {
		// Newness is decided by name alone.
		return !bindings.containsKey(binding.getName());
	}
	
	// Check if the added binding is an update of one already stored.
	private boolean isAnUpdatedBinding(Binding binding) {
		// Relies on Binding.equals; this is only reached when the name is already stored, so
		// currentBinding is non-null.
		String name = binding.getName();
		Binding currentBinding = bindings.get(name);
		return !binding.equals(currentBinding);
	}
	
	// Update validity of module bindings related with the given binding.
	private void updateModuleBindingStates(String bindingKey) {
		// Recomputes the state of each module binding that references bindingKey. A state is
		// stored and announced when it is new, true, or different from the stored one. So a valid
		// module binding is re-announced on every related change, while an invalid one is
		// announced only on a change. For example, stored false and recomputed false gives no
		// event; stored true and recomputed true gives an event.
		if (moduleBindings != null) {
			moduleBindings.entrySet().stream().filter(entry -> relatedModuleBinding(entry.getKey(), bindingKey))
											  .map(entry -> new SimpleEntry<>(entry.getKey(), computeModuleBindingState(entry.getKey())))
											  .filter(entry -> !moduleBindingsStates.containsKey(entry.getKey()) || entry.getValue() 
											  						|| moduleBindingsStates.get(entry.getKey()) != entry.getValue())
											  .forEach(entry -> {
												moduleBindingsStates.put(entry.getKey(), entry.getValue());
												eventBroker.send(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, 
																 createEventData(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, entry.getKey()));
											  });
		}
	}
	
	// Detect if the module binding and the binding are related.
	private boolean relatedModuleBinding(String moduleBindingKey, String bindingKey) {
		// A module binding is related when the key appears in either its value bindings or its
		// source event bindings.
		ModuleBinding moduleBinding = moduleBindings.get(moduleBindingKey);
		Set<String> bindings = moduleBinding.getBindings();
		Set<String> sourceEventsBindings = moduleBinding.getSourceEventsBindings();
		if (!bindings.contains(bindingKey) && !sourceEventsBindings.contains(bindingKey))
			return false;
		else return true;
	}
	
	// Computing state of each module binding.
	private boolean computeModuleBindingState(String key) {
		// Run through all binded values and verify its validity.
		if (moduleBindings.get(key).getBindings().stream().filter(this::invalidBinding).count() == 0)
			return true;
		else return false;
	}
	
	// Check if the binding is invalid.
	private boolean invalidBinding(String key) {
		// computeModuleBindingState counts the keys for which this returns true; a module binding
		// is valid only when that count is zero, so one with an empty binding set is always valid.
		return !validBinding(key);
	}
	
	// Check if the binding is valid.
	private boolean validBinding(String key) {
		// A binding is valid only when it exists and its value is non-null; an absent name counts
		// as invalid.
		Binding binding = bindings.get(key);
		return binding == null ? false : binding.getValue() != null;
	}
	
	@Override
	public Map<String, Object> getLibraries() {
		return libraries;
	}
	
	@Override
	public Map<String, Variable> getVariables() {
		return variables;
	}
		
	@Override
	public void addVariable(Variable variable) {
		// A null variable is ignored. An unknown name is written to the engine and stored. A known
		// name is rewritten only when its value differs from the stored Variable's value, so
		// repeating the same value sends no event.
		if (variable != null) {
			String name = variable.getName();
			Map<String, String> event = null;
			String message = null;
			if (!variables.containsKey(name)) {
				setVariable(variable);
				event = createEventData(IASEServiceEvents.ASE_VARIABLE_NEW, name);
				message = messages.variable_x_added;
			} else {
				// Verify new value at variable exists.
				Object currentValue = variable.getValue();
				// Despite its name, this value comes from the stored map rather than from the
				// engine scope.
				Object engineValue = variables.get(name).getValue();
				if (differentValue(currentValue, engineValue)) {
					setVariable(variable);
					event = createEventData(IASEServiceEvents.ASE_VARIABLE_UPDATED, name);
					message = messages.variable_x_updated;
				}
				
			}
			// The event is posted asynchronously, and needEnablementUpdate triggers one enablement
			// request when the group closes.
			if ( event != null) {
				Map<String, String> runnableEvent = event;
				String runnableMessage = message;
				doGroupUpdateStep(() -> {
					eventBroker.post(runnableEvent.get("ASE"), runnableEvent);
					logger.info(runnableMessage, name);
					needEnablementUpdate = true;
				});
			}
		}
	}
	
	/**
	 * Writes the engine scope and the map together, which keeps them in step for the next
	 * updateVariables diff.
	 */
	private void setVariable(Variable variable) {
		engine.getBindings(ScriptContext.ENGINE_SCOPE).put(variable.getName(), variable.getValue());
		variables.put(variable.getName(), variable);
	}
	
	/**
	 * Null-aware inequality: (null, null) gives false, (1, null) gives true, and (1, 1) gives
	 * false through equals.
	 */
	private boolean differentValue(Object v1, Object v2) {
		if (v1 == null && v2 == null) return false;
		else if (v1 != null && v2 != null) return !v1.equals(v2);
		else return true;
	}
	
	@Override
	public void removeVariable(Variable variable) {
		// Only names already in the map are removed from the engine scope and the map; an unknown
		// variable causes no event.
		if (variable != null) {
			String name = variable.getName();
			if (variables.containsKey(name)) {
				engine.getContext().setAttribute(name, null, ScriptContext.ENGINE_SCOPE);
				engine.getContext().removeAttribute(name, ScriptContext.ENGINE_SCOPE);
				variables.remove(name);
				doGroupUpdateStep(() -> {
					eventBroker.post(IASEServiceEvents.ASE_VARIABLE_REMOVED, createEventData(IASEServiceEvents.ASE_VARIABLE_REMOVED, name));
					logger.info(messages.variable_x_removed, name);
					needEnablementUpdate = true;
				});
			}
		}
	}
		
	/**
	 * Wraps an engine-scope entry as a Variable with the same name and value.
	 */
	private static Variable extractVariable(Entry<String, Object> entry) {
		return new Variable(entry.getKey(), entry.getValue());
	}
	
	/*
	 * Quick 'eval's: Fragments
	 */
	@Override
	public FragmentBuilder createFragmentBuilder() {
		// The builder is created from the service context, so it receives the same injections as
		// this service.
		return ContextInjectionFactory.make(FragmentBuilder.class, context);
	}
	
	@Override
	public RunnableFragment eval(Fragment fragment) {
		// Fragments run on a fresh engine at engine scope, so they never change the shared
		// engine's variables and are not recorded in evals.
		return generateIsolatedRunnableFragment(fragment).run();
	}

	/**
	 * The child context is passed as the static context of make, so its values are only read while
	 * the object is built; disposing it right after is fine.
	 */
	private RunnableFragment generateIsolatedRunnableFragment(Fragment fragment) {
		IEclipseContext runnableContext = context.createChild();
		runnableContext.set(Fragment.class, fragment);
		runnableContext.set(ScriptEngine.class, createEngine());
		runnableContext.set(RunnableFragment.SCOPE, ScriptContext.ENGINE_SCOPE);
		RunnableFragment runnableFragment = ContextInjectionFactory.make(RunnableFragment.class, context, runnableContext);
		runnableContext.dispose();
		return runnableFragment;
	}
	
	/*
	 * 'eval's: Scripts
	 */
	
	@Override
	public RunnableScript eval(IScript script) {
		// Runs the script on the shared engine at global scope. It records the run by timestamp,
		// overwriting any earlier run with the same timestamp. It then diffs the variables and
		// requests an enablement update directly, outside any group.
		RunnableScript runnableScript = generateRunnableScript(script);
		runnableScript.run();
		evals.put(runnableScript.getTimeStamp(), runnableScript);
		// The script may have created, changed or deleted engine-scope variables, so the stored
		// map is brought in line, sending an event for each change.
		updateVariables();
		eventBroker.send(IASEServiceEvents.ASE_EVAL_NEW, createEventData(IASEServiceEvents.ASE_EVAL_NEW, runnableScript.getTimeStamp().toString()));
		eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
		return runnableScript;
	}
	
	/**
	 * Unlike the isolated builders, this binds the shared engine, so the script's effects persist
	 * between evals.
	 */
	private RunnableScript generateRunnableScript(IScript script) {
		IEclipseContext runnableContext = context.createChild();
		runnableContext.set(IScript.class, script);
		runnableContext.set(ScriptEngine.class, engine);
		runnableContext.set(RunnableScript.SCOPE, ScriptContext.GLOBAL_SCOPE);
		RunnableScript runnableScript = ContextInjectionFactory.make(RunnableScript.class, context, runnableContext);
		runnableContext.dispose();
		return runnableScript;
	}
	
	// Update ASE variables with the engine ones.
	// Launch appropriated events.
	private void updateVariables() {
		// Three passes in a fixed order. Removal comes first, so every stored key exists in
		// detectedVariables by the time the update pass dereferences it; adds follow, and their
		// values already match during the update pass. For example, stored {a=1, b=2} and detected
		// {b=3, c=4} remove a, add c and update b. Each pass collects keys before mutating the
		// map.
		Map<String, Variable> detectedVariables = detectVariables();
		// Verifying missing variables.
		List<String> toRemove = variables.keySet().parallelStream().filter(key -> !detectedVariables.containsKey(key))
												   .collect(Collectors.toList());
		toRemove.forEach(key -> removeVariable(variables.get(key)));
		// Adding new variables.
		List<String> toAdd = detectedVariables.keySet().parallelStream().filter(key -> !variables.containsKey(key))
																		.collect(Collectors.toList());
		toAdd.forEach(key -> addVariable(new Variable(key, detectedVariables.get(key).getValue())));
		// Updating modified variables.
		List<String> toUpdate = variables.keySet().parallelStream().filter(key -> differentValue(variables.get(key).getValue(), detectedVariables.get(key).getValue()))
																   .collect(Collectors.toList());
		toUpdate.forEach(key -> addVariable(new Variable(key, detectedVariables.get(key).getValue())));
	}
	
	/*
	 * 'eval': Engine-agnostic code evaluation.
	 */
	
	@Override
	public Object evalCode(String engineName, String code) {
		// An unknown or null engine name returns null. Otherwise the result is preferred; without
		// one, the script exception is returned, and failing that the unexpected exception, which
		// may be null.
		IEngine engine = engineName != null ? engines.get(engineName) : null;
		if (engine != null) {
			Snippet snippet = createEvalCodeSnippet(engine, code);
			RunnableScript runnableScript = generateIsolatedRunnableScript(snippet, null);
			runnableScript.run();
			if (runnableScript.getResult() != null)
				return runnableScript.getResult();
			else if (runnableScript.getScriptException() != null)
				return runnableScript.getScriptException();
			else return runnableScript.getUnexpectedException();
		} else return null;
	}
	
	@Override
	public Object evalCode(Object engine, String code) {
		// Resolves the engine object to its registered name, then delegates; an unregistered
		// object gives a null name and so a null result.
		return evalCode(getEngineName(engine), code);
	}
	
	// Gets engine name.
	private String getEngineName(Object engine) {
		// Matching uses identity (==) against each IEngine's wrapped engine, so an equal but
		// distinct object is not found.
		return engines.values().stream().filter(e -> e != null)
										 .filter(e -> e.getEngine() == engine)
										 .map(e -> e.getName())
										 .findFirst()
										 .orElse(null);
	}
	
	//  Create dummy snippet to execute code in the engine context.
	private Snippet createEvalCodeSnippet(IEngine engine, String code) {
		// In MessageFormat patterns a doubled quote yields one, so engine "py" and code "1+1" give
		// ase.getEngines().get('py').eval('1+1'). The code is inserted as is, so quotes or line
		// breaks in it would end the string literal; evalSnippet escapes them first.
		Snippet snippet = new Snippet();
		String snippetCode = MessageFormat.format("ase.getEngines().get(''{0}'').eval(''{1}'')", engine.getName(), code);
		snippet.setCode(snippetCode);
		return snippet;
	}
	
	@Override
	public Object evalSnippet(String engineName, String snippetName) {
		// Returns null unless the engine name is registered and the snippet exists; the snippet
		// code is escaped before being embedded.
		Snippet snippet = getSnippetByName(snippetName);
		return engineName != null && engines.get(engineName) != null && snippet != null ? evalCode(engineName, adaptCode(snippet.getCode())) : null;
	}
	
	// Escapes line breaks and tabulations so the code fits in a script string literal.
	private String adaptCode(String code) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. Single quotes are escaped as well; for example, a'b followed by a
		// newline becomes a\'b\n.
		return code.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
	
	@Override
	public Object evalSnippet(Object engine, String snippetName) {
		return evalSnippet(getEngineName(engine), snippetName);
	}
	
	/*
	 * Simulations.
	 */
	
	@Override
	public Map<Long, RunnableScript> getEvals() {
		// Returns the live map of shared-engine evaluations keyed by timestamp.
		return evals;
	}
	
	// Simulate a given function.
	@Override
	public RunnableScript simulateFunction(String name) {
		// The function's category is used as its module name. Passing null parameters selects the
		// simulation layout, which includes the module's simulation code and calls the function
		// with its formal parameter names. An unknown function returns null.
		RunnableScript result = null;
		Function function = getFunctionByName(name);
		if (function != null) {
			Module module = getModuleByName(function.getCategory());
			result = generateRunnableScript(module, function, null, null);
			result.run();
		}
		return result;
	}
	
	// Invokes the creation of the RunnableScript.
	private RunnableScript generateRunnableScript(Module module, Function function,
												  Map<String, String> parameters,
												  Map<String, Object> variables) {
		// The caller's variables are handed to the isolated script unchanged; they may be null.
		Snippet snippet = createSnippet(module, function, parameters);
		return generateIsolatedRunnableScript(snippet, variables);
	}
	
	// Create dummy snippet to execute the code.
	private Snippet createSnippet(Module module, Function function, Map<String, String> parameters) {
		Snippet snippet = new Snippet();
		snippet.setCode(createFunctionCode(module, function, parameters));
		return snippet;
	}
	
	
	// Build function.
	private String createFunctionCode(Module module, Function function, Map<String, String> parameters) {
		// The timestamp is formatted with toString because MessageFormat would add locale grouping
		// separators to a Long, such as 1,234, which is not a valid identifier. Without parameters
		// the layout is documentation, definition, simulation code, invocation and cast. With
		// parameters the simulation code is left out.
		Long time = System.currentTimeMillis();
		return parameters == null ? MessageFormat.format("{0}\n{1}\n\n{2}\n\n{3}\n\n{4}", generateDocumentation(module, function),
																		     createFunctionSchema(time, module, function.getCode()),
																		     module.getSimulationCode(), 
																		     createFunctionInvocation(time, module, null),
																		     createModuleOutputCasting(module))
								  : MessageFormat.format("{0}\n{1}\n\n{2}\n\n{3}", generateDocumentation(module, function),
		     																	      	     createFunctionSchema(time, module, function.getCode()), 
																      					 createFunctionInvocation(time, module, parameters),
																      					 createModuleOutputCasting(module));
	}
	
	// Generates the function documentation as a comment block.
	private String generateDocumentation(Module module, Function function) {
		// Emits a comment header with the module, function and description; "Not available"
		// replaces a null description. It adds one "// @param key value" line per module input
		// entry and ends with an @return line naming the module output. With no inputs, the @param
		// part is an empty line.
		return MessageFormat.format("//\n// {0}: {1}\n// {2}: {3}\n//\n// {4}: {5}\n//\n{6}\n{7}",  
						 			messages.module,
						 			module.getName(),
						 			messages.function,
						 			function.getName(),
						 			messages.description,
						 			function.getDescription() != null ? function.getDescription() : "Not available",
						 			module.getInput().entrySet().stream().map(entry -> MessageFormat.format("// @param {0} {1}", entry.getKey(), entry.getValue()))
															 		  .collect(Collectors.joining("\n")),
							   	    MessageFormat.format("//\n// @return {0}\n//", module.getOutput()));
	}
		
	// Generates the function schema in Nashorn format.
	private String createFunctionSchema(Long time, Module module, String body) {
		// Braces are quoted because MessageFormat treats them as placeholders. The definition
		// always uses the formal input names, since a null map is passed to generateParameters.
		return MessageFormat.format("function {0}_{1}({2}) '{'\n{3}\n'}'", ASE_FUNCTION,
													 time.toString(),
							 						 generateParameters(module, null),
							 						 tabulate(body));
	}
	
	// Generates the parameters from the module I/O model definition.
	private String generateParameters(Module module, Map<String, String> parameters) {
		// Joins the module input names in the input map's key order. With a parameters map, each
		// name is replaced by its mapped value. For example, inputs x and y with {x=2, y=3} give
		// "2, 3", and without a map they give "x, y". A name missing from the map yields null, and
		// the joining collector writes it as the text null.
		return module.getInput().keySet().stream().map(parameter -> getParameter(module, parameter, parameters))
				 						  		  .collect(Collectors.joining(", ")); 
	}
	
	// Get each function module parameter.
	private String getParameter(Module module, String parameter, Map<String, String> parameters) {
		// A null parameters map means the formal name is used as the argument.
		return parameters != null ? parameters.get(parameter) : parameter;
	}
	
	// Tabulates the code of the function.
	private String tabulate(String text) {
		// Blank text is returned unchanged. Otherwise a tab is added at the start and after every
		// newline; for example, "a\nb" becomes "\ta\n\tb".
		if (!text.trim().isEmpty()) {
			text = new StringBuilder("\t").append(text).toString();
			text = text.replace("\n", "\n\t");
		}
		return text;
	}
	
	// Create module output casting.
	private String createModuleOutputCasting(Module module) {
		String output = module.getOutput();
		if (multidimensionalOutput(output))
			// array case, multidimensional array.
			return MessageFormat.format("adapters.toMultidimensionalArray({0}, ''{1}'')", FUNCTION_RESULT, output);
		else if (numberOutput(output))
			// number case.
			return MessageFormat.format("adapters.{0}({1})", outputAdapterFunction(output), FUNCTION_RESULT);
		else
			return MessageFormat.format("var {0} = Java.type(''{1}'');\n{0}.class.cast({2})", MODULE_CASTING_TYPE, module.getOutput(), FUNCTION_RESULT);	
	}
	
	/**
	 * Any name ending in [] qualifies, including one-dimensional types such as "int[]"; null or
	 * empty names do not.
	 */
	private boolean multidimensionalOutput(String output) {
		if (output != null && !output.isEmpty())
			return output.endsWith("[]"); // multidimensional array
		else return false;
	}
	
	private boolean numberOutput(String output) {
		// Only the exact names java.lang.Double and java.lang.Integer count; a primitive name such
		// as "double" goes to the Java.type branch.
		if (Double.class.getName().equals(output) || Integer.class.getName().equals(output))
			return true;
		else return false;
	}
	
	private String outputAdapterFunction(String output) {
		// Returns null for other names, but it is only called after numberOutput has accepted the
		// name.
		if (Double.class.getName().equals(output))
			return "toDouble";
		else if (Integer.class.getName().equals(output))
			return "toInteger";
		else return null;
	}
	
	// Generates the function invocations.
	private String createFunctionInvocation(Long time, Module module, Map<String, String> parameters) {
		// Produces a line such as var functionResult = ase_function_1234(2, 3); the same timestamp
		// as the definition ties the call to it.
		return MessageFormat.format("var {0} = {1}_{2}({3});", FUNCTION_RESULT, ASE_FUNCTION, time.toString(), generateParameters(module, parameters));
	}
	
	// Invokes the execution of code directly.
	private RunnableScript generateIsolatedRunnableScript(IScript script, Map<String, Object> variables) {
		// Each call builds a fresh engine at engine scope, so concurrent runs share no script
		// state. The variables map, which may be null, is passed to the RunnableScript under its
		// VARIABLES key.
		IEclipseContext runnableContext = context.createChild();
		runnableContext.set(IScript.class, script);
		runnableContext.set(ScriptEngine.class, createEngine());
		runnableContext.set(RunnableScript.SCOPE, ScriptContext.ENGINE_SCOPE);
		runnableContext.set(RunnableScript.VARIABLES, variables);
		RunnableScript runnableScript = ContextInjectionFactory.make(RunnableScript.class, context, runnableContext);
		runnableContext.dispose();
		return runnableScript;
	}
	
	// Simulate module.
	@Override
	public Map<String, RunnableScript> simulateModule(String name) {
		// Functions are simulated in parallel, each on its own engine, so equal millisecond
		// timestamps in their generated names cannot collide. Functions whose lookup returns null
		// are left out of the result.
		return getModuleFunctions(name).parallelStream().map(function -> new SimpleEntry<>(function, simulateFunction(function)))
										.filter(entry -> entry.getValue() != null)
										.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
	}
	
	/*
	 * Executions
	 */
	@Override
	public ExecutionBuilder createExecutionBuilder() {
		// The builder is created from the service context, so it receives the same injections as
		// this service.
		return ContextInjectionFactory.make(ExecutionBuilder.class, context);
	}
	
	// Execute function giving an specific set of parameters.
	@Override
	public RunnableScript executeFunction(String name, String parameters, Map<String, Object> variables) {
		RunnableScript result = null;
		Function function = getFunctionByName(name);
		if (function != null) {
			Module module = getModuleByName(function.getCategory());
			// The parameters string is parsed by ParametersBuilder.aseParse. A non-null result
			// selects the layout without simulation code, and a null result falls back to the
			// simulation layout.
			result = generateRunnableScript(module, function, ParametersBuilder.aseParse(parameters), variables);
			result.run();
		}
		return result;
	}
	
	@Override
	public RunnableScript executeFunction(String name, String parameters) {
		// Convenience overload that passes no script variables.
		return executeFunction(name, parameters, null);
	}
	
	// Executes all the functions of a module.
	@Override
	public Map<String, RunnableScript> executeModule(String name, String parameters, Map<String, Object> variables) {
		// Every function of the module receives the same parameters string and variables and runs
		// in parallel; unknown functions are dropped from the result.
		return getModuleFunctions(name).parallelStream().map(function -> new SimpleEntry<>(function, executeFunction(function, parameters, variables)))
				   							            .filter(entry -> entry.getValue() != null)
				   							            .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
	}
	
	@Override
	public Map<String, RunnableScript> executeModule(String name, String parameters) {
		// Convenience overload that passes no script variables.
		return executeModule(name, parameters, null);
	}
	
	/*
	 * Code generation.
	 */
	
	// Generates the code of a function with its documentation.
	@Override
	public String generateFunctionCode(String name) {
		// Returns only the documentation and the function definition, with no invocation or
		// casting; an unknown function gives null.
		String result = null;
		Function function = getFunctionByName(name);
		if (function != null) {
			Module module = getModuleByName(function.getCategory());
			result = createFunction(module, function);
		}
		return result;
	}
	
	// Compose generated snippet.
	private String createFunction(Module module, Function function) {
		// The definition uses the current time for its name suffix, so repeated calls produce
		// different function names.
		return MessageFormat.format("{0}\n{1}\n", generateDocumentation(module, function),
				 													  createFunctionSchema(System.currentTimeMillis(), module, function.getCode())
				                    ); 
	}
	
	// Snippet programmatic load.
	@Override
	public Object loadSnippet(String name) {
		// Runs the snippet on an isolated engine and returns only getResult, so any exception
		// object held by the RunnableScript is not passed back; an unknown snippet gives null.
		Snippet snippet = getSnippetByName(name);
		return snippet != null ? generateIsolatedRunnableScript(snippet, null).run().getResult() 
							   : null;
	}
	
	/*
	 * Module bindings API.
	 */
	
	// Get the current moduleBindingsState.
	@Override
	public Map<String, Boolean> getModuleBindingStates() {
		// Returns the live map of module binding states.
		return moduleBindingsStates;
	}
	
	/*
	 * Module bindings execution.
	 */
	
	// Executes a module binding (all its scripts).
	@Override
	public Map<String, java.util.Optional<RunnableScript>> executeModuleBinding(String name) {
		// A ConcurrentHashMap is used because it is filled from a parallel stream. The value is
		// wrapped in Optional because that map rejects null values.
		Map<String, java.util.Optional<RunnableScript>> result = new ConcurrentHashMap<>();
		ModuleBinding moduleBinding = getModuleBindingByName(name);
		if (moduleBinding != null) {
			Module module = getModuleByName(moduleBinding.getModule());
			// The state is looked up by the binding's file, so the module binding map keys are
			// expected to be file names; the Boolean is unboxed into a primitive.
			boolean state = moduleBindingsStates.get(moduleBinding.getFile());
			// When the module binding is invalid, every function maps to an empty Optional and no
			// script is generated, but the job below is still scheduled.
			getModuleFunctions(moduleBinding.getModule()).parallelStream().forEach(function -> 
				result.put(function, java.util.Optional.ofNullable(state ? generateRunnableScript(moduleBinding, module, getFunctionByName(function)) 
															   : null))
				
			);
			// Blocks until the job that runs these scripts has finished.
			executeModuleBindingScripts(name, result);
		}
		return result;
	}
	
	/**
	 * Module binding scripts run on their own engine without extra variables.
	 */
	private RunnableScript generateRunnableScript(ModuleBinding moduleBinding, Module module, Function function) {
		Snippet snippet = createSnippet(moduleBinding, module, function);
		return generateIsolatedRunnableScript(snippet, null);
	}
	
	// Create dummy snippet to execute the code.
	private Snippet createSnippet(ModuleBinding moduleBinding, Module module, Function function) {
		Snippet snippet = new Snippet();
		snippet.setCode(createFunctionCode(moduleBinding, module, function));
		return snippet;
	}
	
	private String createFunctionCode(ModuleBinding moduleBinding, Module module, Function function) {
		// The layout is function definition, input converter, invocation into mbresult, output
		// converter and cast; there is no documentation block. The converters are code taken from
		// the module binding and inserted verbatim.
		Long time = System.currentTimeMillis();
		return MessageFormat.format("{0}\n\n{1}\n\n{2}\n\n{3}\n{4}", createFunctionSchema(time, module, function.getCode()),
																	  moduleBinding.getInputConverter(),
			 														  createModuleBindingFunctionInvocation(time, module),
			 														  moduleBinding.getOutputConverter(),
			 														  createModuleBindingOutputCasting(moduleBinding));
	}
	
	private String createModuleBindingFunctionInvocation(Long time, Module module) {
		// The call passes the module's formal parameter names, so variables with those names must
		// exist in the engine when it runs, for example defined by the input converter placed
		// before it.
		return MessageFormat.format("var {0} = {1}_{2}({3});", MODULE_BINDING_RESULT, ASE_FUNCTION, time.toString(), generateParameters(module, null));
	}
	
	private String createModuleBindingOutputCasting(ModuleBinding moduleBinding) {
		// Same three casting cases as the module version, but driven by the module binding's
		// output type and applied to mbresult.
		String output = moduleBinding.getOutput();
		if (multidimensionalOutput(output))
			// array case, multidimensional array.
			return MessageFormat.format("adapters.toMultidimensionalArray({0}, ''{1}'')", MODULE_BINDING_RESULT, output);
		else if (numberOutput(output))
			// number case.
			return MessageFormat.format("adapters.{0}({1})", outputAdapterFunction(output), MODULE_BINDING_RESULT);
		else
			return MessageFormat.format("var {0} = Java.type(''{1}'');\n{0}.class.cast({2})", MODULE_BINDING_CASTING_TYPE, moduleBinding.getOutput(), MODULE_BINDING_RESULT);	
	}
	
	private void executeModuleBindingScripts(String name, Map<String, java.util.Optional<RunnableScript>> scripts) {
		// Jobs of the family identified by this name are cancelled before the new one starts, so
		// at most one run per module binding is meant to proceed from here.
		abortModuleBindingExecution(name);
		ExecuteModuleBindingScriptsJob job = createExecuteModuleBindingScriptsJob(name, scripts);
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// On interruption the wait stops early and the interrupt flag is restored for the
			// caller.
			Thread.currentThread().interrupt();
		}
	}
	
	private ExecuteModuleBindingScriptsJob createExecuteModuleBindingScriptsJob(String name, Map<String, java.util.Optional<RunnableScript>> scripts) {
		// The scripts and name go in a child context used as the static context of make, so
		// disposing it right after creating the job does not affect the job.
		IEclipseContext childContext = context.createChild();
		childContext.set(ExecuteModuleBindingScriptsJob.EXECUTE_MODULE_BINDING_SCRIPTS, scripts);
		childContext.set(ExecuteModuleBindingScriptsJob.EXECUTE_MODULE_BINDING_SCRIPTS_NAME, name);
		ExecuteModuleBindingScriptsJob job = ContextInjectionFactory.make(ExecuteModuleBindingScriptsJob.class, context, childContext);
		childContext.dispose();
		return job;
	}
	
	// Abort current execution of Module binding scripts.
	@Override
	public void abortModuleBindingExecution(String name) {
		// IJobManager.cancel takes a family object; which jobs belong to the family named here is
		// decided by the jobs themselves.
		jobManager.cancel(name);
	}
	
	/*
	 * Reaction to workspace changes.
	 */
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceChanged(@EventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		// Reaction when whole workspace changes.
		moduleBindingsStates.clear();
		// With the stored states cleared, every module binding counts as new, so each one gets its
		// state recomputed and an update event.
		computeModuleBindingStates();
	}
		
	// Computes module binding states.
	private void computeModuleBindingStates() {
		// Stores and announces only states that are new or changed. Each announcement is posted
		// inside its own group step, and these steps do not set needEnablementUpdate.
		if (moduleBindings != null) {
			moduleBindings.entrySet().stream().map(entry -> new SimpleEntry<>(entry.getKey(), computeModuleBindingState(entry.getKey())))
											  .filter(entry -> !moduleBindingsStates.containsKey(entry.getKey()) || moduleBindingsStates.
											  						get(entry.getKey()) != entry.getValue())
											  .forEach(entry -> {
												moduleBindingsStates.put(entry.getKey(), entry.getValue());
												// The module binding map keys are used as the event
												// names.
												doGroupUpdateStep(() -> eventBroker.post(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, 
																						 createEventData(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, entry.getKey())));
											  });
		}
	}
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceRepositories(@EventTopic("WORKSPACE/REPOSITORY/*") Map<String, String> event) {
		// Workspace repository events are forwarded as ASE code-update events named after the
		// affected file.
		notifyCodeChange(event, IASEServiceEvents.ASE_REPOSITORY_CODE_UPDATED);
	}
	
	private void notifyCodeChange(Map<String, String> event, String topic) {
		// An event without a "file" entry is ignored; otherwise the file value becomes the event's
		// name field.
		String file = event.get("file");
		if (file != null)
			eventBroker.post(topic, createEventData(topic, file));
	}
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceSnippets(@EventTopic("WORKSPACE/SNIPPET/*") Map<String, String> event) {
		notifyCodeChange(event, IASEServiceEvents.ASE_SNIPPET_CODE_UPDATED);
	}
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceModule(@EventTopic("WORKSPACE/MODULE/*") Map<String, String> event) {
		notifyCodeChange(event, IASEServiceEvents.ASE_MODULE_CODE_UPDATED);
	}
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceFunctions(@EventTopic("WORKSPACE/FUNCTION/*") Map<String, String> event) {
		notifyCodeChange(event, IASEServiceEvents.ASE_FUNCTION_CODE_UPDATED);
	}
	
	@Inject 
	@Optional
	private void subscribeTopicWorkspaceModuleBindings(@EventTopic("WORKSPACE/MODULE_BINDING/*") Map<String, String> event) {
		// Dispatches on the full topic held under the "WORKSPACE" key; other module binding topics
		// fall through with no effect.
		switch (event.get("WORKSPACE")) {
		case "WORKSPACE/MODULE_BINDING/DELETED": {
			// Data structure management.
			String file = event.get("file");
			// The state is removed, and the update event tells listeners that the module binding
			// is gone.
			moduleBindingsStates.remove(file);
			// UI management: enablements & style.
			eventBroker.post(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, createEventData(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, file));
			// The enablement request is sent synchronously, while the update event above is posted
			// asynchronously.
			eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
			break;
		} case "WORKSPACE/MODULE_BINDING/NEW": {
			// Data structure management.
			String file = event.get("file");
			// Requires moduleBindings to already hold an entry under this file, since
			// computeModuleBindingState reads it.
			moduleBindingsStates.put(file, computeModuleBindingState(file));
			// UI management: enablements & style.
			eventBroker.post(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, createEventData(IASEServiceEvents.ASE_MODULE_BINDING_UPDATED, file));
			eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
			break;
		}}
	}
	
	/*
	 * Clean-up.
	 */
	@PreDestroy
	private void onDestroy() {
		// Only the registered IEngine instances are ended; the Nashorn engines created in this
		// class are not in that map.
		closeEngines();
	}

	private void closeEngines() {
		// Null entries are skipped, and end is called on each remaining registered engine.
		if (engines != null)
			engines.values().stream().filter(engine -> engine != null)
									 .forEach(engine -> engine.end());
	}
	
}
