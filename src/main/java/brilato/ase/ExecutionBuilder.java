package brilato.ase;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * <p>
 * Builder that configures and runs an execution: of a function or of all the functions of a module, with its
 * parameters and its variables.
 * </p>
 */
public class ExecutionBuilder {

	@Inject
	private IASEService aseService;

	private String function;

	private String module;

	private ParametersBuilder parameters;

	private final Map<String, Object> variables = new HashMap<>();

	/**
	 * Sets the function to execute.
	 * 
	 * @param name
	 *            function name
	 * @return this builder
	 */
	public ExecutionBuilder function(String name) {
		// Setting a function clears the module, and module() does the reverse, so the later of the
		// two calls decides what run executes.
		function = name;
		module = null;
		return this;
	}

	/**
	 * Sets the module whose functions are executed.
	 * 
	 * @param name
	 *            module name
	 * @return this builder
	 */
	public ExecutionBuilder module(String name) {
		module = name;
		function = null;
		return this;
	}

	/**
	 * Adds a parameter. Without parameters, the module's simulation code gives the input.
	 * 
	 * @param name
	 *            input name
	 * @param expression
	 *            expression passed for it
	 * @return this builder
	 */
	public ExecutionBuilder parameter(String name, String expression) {
		// Created only on the first parameter, so a builder with no parameters hands null text to
		// the service.
		if (parameters == null)
			parameters = new ParametersBuilder();
		parameters.parameter(name, expression);
		return this;
	}

	/**
	 * Adds a variable.
	 * 
	 * @param name
	 *            variable name
	 * @param value
	 *            variable value
	 * @return this builder
	 */
	public ExecutionBuilder variable(String name, Object value) {
		variables.put(name, value);
		return this;
	}

	/**
	 * Runs the execution.
	 * 
	 * @return the RunnableScript of the function, or the map of function name -> RunnableScript of the module
	 */
	public Object run() {
		// Null when no parameter was added; then the module's simulation code gives the input.
		String text = parameters != null ? parameters.build() : null;
		// A set function wins; otherwise the module is run, which is null if neither was set. The
		// builder's own variables map is handed on every call.
		return function != null ? aseService.executeFunction(function, text, variables)
				: aseService.executeModule(module, text, variables);
	}

}
