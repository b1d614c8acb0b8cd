package brilato.ase;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * <p>
 * This interface class represents the context every script runs in.
 * </p>
 */
public interface IASEContext {

	/**
	 * Evaluates code in an engine.
	 * 
	 * @param engine
	 *            the engine
	 * @param code
	 *            the code
	 * @return the result of the code
	 * @throws ScriptException
	 *             if the code fails
	 */
	public Object eval(ScriptEngine engine, String code) throws ScriptException;

}
