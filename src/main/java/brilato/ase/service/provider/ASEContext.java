package brilato.ase.service.provider;

import brilato.ase.Binding;
import brilato.ase.IASEContext;
import brilato.ase.service.IASEService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * <p>
 * The context every script runs in: binds the names the generated code calls, "ase" (the service) and "adapters",
 * and evaluates the scripts.
 * </p>
 */
public class ASEContext implements IASEContext {

	@Inject
	private IASEService aseService;

	// Binds the service and the adapters, so that every script sees them.
	@PostConstruct
	private void bindNames() {
		// This runs after field injection, so aseService is set here. The two names must match the
		// ones generated code calls.
		aseService.bind(new Binding("ase", aseService));
		aseService.bind(new Binding("adapters", new Adapters()));
	}

	@Override
	public Object eval(ScriptEngine engine, String code) throws ScriptException {
		// A ScriptException from the engine reaches the caller unwrapped.
		return engine.eval(code);
	}

}
