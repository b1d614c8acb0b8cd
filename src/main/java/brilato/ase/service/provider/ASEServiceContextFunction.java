package brilato.ase.service.provider;

import brilato.ase.service.IASEService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

/**
 * <p>
 * Class that represents the context function to create the ASE service that is accessible from Eclipse platform
 * context.
 * It also create the module used by APPEASE Scripting Engine (ASE) Eclipse plugin to address scripting capabilities.
 * </p>
 * 
 *
 */
public class ASEServiceContextFunction extends ContextFunction {

	/**
	 * Constructor not parametrized
	 */
	public ASEServiceContextFunction() {
		super();
	}

	/**
	 * Computes the value to inject to the context.
	 * It adds ASE service to the application context.
	 * 
	 * @param context
	 *            eclipse context
	 * @param contextKey
	 *            eclipse context key
	 * @return object ASE service
	 */
	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// create the module with its references injected.
		IASEService aseService = ContextInjectionFactory.make(ASEServiceProvider.class, context);
		// add ASE service to application context.
		MApplication application = context.get(MApplication.class);
		// The service is stored in the application context, not only returned, so later lookups
		// from any child context get this same instance.
		IEclipseContext applicationContext = application.getContext();
		// Stored under the interface type, so anyone injecting IASEService gets the
		// ASEServiceProvider built above.
		applicationContext.set(IASEService.class, aseService);

		return aseService;
	}
}
