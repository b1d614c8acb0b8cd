package brilato.ase.engine;

import javax.script.ScriptException;

/**
 * <p>
 * This interface class represents a scripting engine.
 * </p>
 *
 *
 */
public interface IEngine {

	/**
	 * Gets engine name
	 *
	 * @return the engine name
	 */
	public String getName();

	/**
	 * Gets the engine object.
	 *
	 * @return engine object
	 */
	public Object getEngine();

	/**
	 * Eval code in this engine.
	 *
	 * @param code
	 *            to be eval
	 * @return the object result
	 * @throws ScriptException
	 *             if there is an execution error.
	 */
	public Object eval(String code) throws ScriptException;

	/**
	 * Callback to end the engine execution.
	 */
	public void end();

}
