package brilato.ase.service;

import brilato.ase.Binding;
import brilato.ase.ExecutionBuilder;
import brilato.ase.Fragment;
import brilato.ase.FragmentBuilder;
import brilato.ase.Function;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.RunnableFragment;
import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.Variable;
import brilato.ase.engine.IEngine;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * <p>
 * This interface class represents the ASE eclipse service.
 * </p>
 * 
 *
 */
public interface IASEService {

	/**
	 * ASE services context
	 */
	public static final String CONTEXT = "ase.context";

	/**
	 * ASE repositories context
	 */
	public static final String REPOSITORIES = "ase.repositories";

	/**
	 * ASE snippets context
	 */
	public static final String SNIPPETS = "ase.snippets";

	/**
	 * ASE modules context
	 */
	public static final String MODULES = "ase.modules";

	/**
	 * ASE functions context
	 */
	public static final String FUNCTIONS = "ase.functions";

	/**
	 * ASE module bindings context
	 */
	public static final String MODULE_BINDINGS = "ase.module.bindings";

	/**
	 * Set to active/desactive group updates.
	 * 
	 * @param active
	 */
	public void groupUpdatesActive(boolean active);

	/**
	 * Return if group updates are active or not.
	 * 
	 * @return if group updates are active
	 */
	public boolean groupUpdatesStatus();

	/**
	 * Gets the engines map.
	 * 
	 * @return
	 */
	public Map<String, IEngine> getEngines();

	/**
	 * Add a new engine.
	 * 
	 * @param engine
	 */
	public void addEngine(IEngine engine);

	/**
	 * Gets the repositories map.
	 * 
	 * @return repositories map
	 */
	public Map<String, Repository> getRepositories();

	/**
	 * Gets repository by name.
	 * 
	 * @param name
	 * @return repository by name
	 */
	public Repository getRepositoryByName(String name);

	/**
	 * Gets the snippets map.
	 * 
	 * @return snippets map
	 */
	public Map<String, Snippet> getSnippets();

	/**
	 * Gets snippet by name.
	 * 
	 * @param name
	 * @return snippet by name
	 */
	public Snippet getSnippetByName(String name);

	/**
	 * Gets list of names of snippets that belong to a repository
	 * 
	 * @param repositoryName
	 *            to filter by repository
	 * @return snippets for a repository
	 */
	public List<String> getRepositorySnippets(String repositoryName);

	/**
	 * Gets the modules map.
	 * 
	 * @return modules map
	 */
	public Map<String, Module> getModules();

	/**
	 * Gets a module by name.
	 * 
	 * @param name
	 * @return module by name
	 */
	public Module getModuleByName(String name);

	/**
	 * Gets function names of a module
	 * 
	 * @param moduleName
	 * @return list of function names
	 */
	public List<String> getModuleFunctions(String moduleName);

	/**
	 * Gets the functions map.
	 * 
	 * @return functions map
	 */
	public Map<String, Function> getFunctions();

	/**
	 * Gets a function by name.
	 * 
	 * @param name
	 * @return function by name
	 */
	public Function getFunctionByName(String name);

	/**
	 * Gets the module bindings map.
	 * 
	 * @return module bindings map
	 */
	public Map<String, ModuleBinding> getModuleBindings();

	/**
	 * Gets a module binding by name.
	 * 
	 * @param name
	 * @return module binding by name
	 */
	public ModuleBinding getModuleBindingByName(String name);

	/**
	 * Sets the selected repository.
	 * 
	 * @param selectedRepository
	 */
	public void setSelectedRepository(Repository selectedRepository);

	/**
	 * Gets the selected repository.
	 * 
	 * @return selected repository
	 */
	public Repository getSelectedRepository();

	/**
	 * Sets the selected snippet.
	 * 
	 * @param selectedSnippet
	 */
	public void setSelectedSnippet(Snippet selectedSnippet);

	/**
	 * Gets the selected snippet.
	 * 
	 * @return selected snippet
	 */
	public Snippet getSelectedSnippet();

	/**
	 * Sets the selected module.
	 * 
	 * @param selectedModule
	 */
	public void setSelectedModule(Module selectedModule);

	/**
	 * Gets the selected module.
	 * 
	 * @return selected module
	 */
	public Module getSelectedModule();

	/**
	 * Sets the selected function.
	 * 
	 * @param selectedFunction
	 */
	public void setSelectedFunction(Function selectedFunction);

	/**
	 * Gets the selected function.
	 * 
	 * @return the selected function
	 */
	public Function getSelectedFunction();

	/**
	 * Gets the selected module binding.
	 * 
	 * @return selected module binding
	 */
	public ModuleBinding getSelectedModuleBinding();

	/**
	 * Sets the module binding selected.
	 * 
	 * @param moduleBinding
	 */
	public void setSelectedModuleBinding(ModuleBinding moduleBinding);

	/**
	 * Gets the list of preloaded classes.
	 * 
	 * @return list of preloaded classes
	 */
	public List<Class<?>> getPreloadedClasses();

	/**
	 * Gets the bindings map.
	 * 
	 * @return
	 */
	public Map<String, Binding> getBindings();

	/**
	 * Add a new binding.
	 * 
	 * @param binding
	 */
	public void bind(Binding binding);

	/**
	 * Gets the libraries map
	 * 
	 * @return the libraries map
	 */
	public Map<String, Object> getLibraries();

	/**
	 * Gets the variables map.
	 * 
	 * @return variables map
	 */
	public Map<String, Variable> getVariables();

	/**
	 * Adds a variable to the variables map.
	 * 
	 * @param variable
	 */
	public void addVariable(Variable variable);

	/**
	 * Removes a variable from the variables map.
	 * 
	 * @param variable
	 */
	public void removeVariable(Variable variable);

	/**
	 * Returns a builder for that allows to conigure a new Fragment.
	 * @return
	 */
	public FragmentBuilder createFragmentBuilder();

	/**
	 * Evaluates a code fragment.
	 * 
	 * @param fragment
	 *            to be evaluated.
	 */
	public RunnableFragment eval(Fragment fragment);

	/**
	 * Evaluates a script.
	 * 
	 * @param script
	 *            to be evaluated.
	 */
	public RunnableScript eval(IScript script);

	/**
	 * Evaluates a code.
	 * 
	 * @param engineName
	 *            to evaluate.
	 * @param code
	 *            for be evaluated.
	 * @return
	 */
	public Object evalCode(String engineName, String code);

	/**
	 * Evaluates a code.
	 * 
	 * @param engine
	 *            to evaluate.
	 * @param code
	 *            for be evaluated.
	 * @return
	 */
	public Object evalCode(Object engine, String code);

	/**
	 * Evaluates a snippet.
	 * 
	 * @param engineName
	 *            to evaluate.
	 * @param snippetName
	 *            for be evaluated.
	 * @return
	 */
	public Object evalSnippet(String engineName, String snippetName);

	/**
	 * Evaluates a snippet.
	 * 
	 * @param engine
	 *            to evaluate.
	 * @param snippetName
	 *            for be evaluated.
	 * @return
	 */
	public Object evalSnippet(Object engine, String snippetName);

	/**
	 * Gets the evaluations map.
	 * 
	 * @return the evaluation map.
	 */
	public Map<Long, RunnableScript> getEvals();

	/**
	 * Run a subthread simulating de model. Return the evaluation.
	 * 
	 * @param functionName
	 *            to be simulated.
	 */
	public RunnableScript simulateFunction(String functionName);

	/**
	 * Run a subthread simulating de model. Return the evaluation.
	 * 
	 * @param moduleName
	 *            to be simulated.
	 */
	public Map<String, RunnableScript> simulateModule(String moduleName);

	/**
	 * Returns a builder for creating a simulation run.
	 * @return
	 */
	public ExecutionBuilder createExecutionBuilder();

	/**
	 * Execute a function. Return the evaluation.
	 * 
	 * @param functionName
	 *            to be executed.
	 * @param parameters
	 *            to call the function with.
	 * @param variables
	 *            to be set in engine before execution
	 */
	public RunnableScript executeFunction(String functionName, String parameters, Map<String, Object> variables);

	/**
	 * Run an execute. Return the evaluation.
	 * 
	 * @param functionName
	 *            to be executed.
	 * @param parameters
	 *            to call the function with.
	 */
	public RunnableScript executeFunction(String functionName, String parameters);

	/**
	 * Execute a model. Return the evaluations.
	 * 
	 * @param moduleName
	 *            to be executed.
	 * @param parameters
	 *            to call its functions with.
	 */
	public Map<String, RunnableScript> executeModule(String moduleName, String parameters);

	/**
	 * Execute a model. Return the evaluations.
	 * 
	 * @param moduleName
	 *            to be executed.
	 * @param parameters
	 *            to call its functions with.
	 * @param variables
	 *            to set before execution
	 */
	public Map<String, RunnableScript> executeModule(String moduleName, String parameters,
			Map<String, Object> variables);

	/**
	 * Generate code for function.
	 * 
	 * @param functionName
	 *            to be evaluated
	 * @return the code generated
	 */
	public String generateFunctionCode(String functionName);

	/**
	 * Load a snippet in its engine runtime.
	 * 
	 * @param snippetName
	 * @return
	 */
	public Object loadSnippet(String snippetName);

	/**
	 * Gets the module binding execution states
	 * 
	 * @return the module binding execution states
	 */
	public Map<String, Boolean> getModuleBindingStates();

	/**
	 * Execute a module binding. Return the evaluations.
	 * 
	 * @param moduleBindingName
	 *            to be executed.
	 */
	public Map<String, Optional<RunnableScript>> executeModuleBinding(String moduleBindingName);

	/**
	 * Aborts the module binding execution.
	 * 
	 * @param moduleBindingName
	 *            to be aborted.
	 */
	public void abortModuleBindingExecution(String moduleBindingName);

}
