package brilato.ase.service.provider;

import brilato.ase.IASEContext;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * <p>
 * Context function that creates the ASE context once for the context of the ASE service that asks for it.
 * </p>
 */
public class ASEContextContextFunction extends ContextFunction {

	/**
	 * Computes the ASE context and keeps it in the context that asked for it.
	 * 
	 * @param context
	 *            eclipse context
	 * @param contextKey
	 *            eclipse context key
	 * @return the ASE context
	 */
	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		IASEContext aseContext = ContextInjectionFactory.make(ASEContext.class, context);
		// Setting the instance under IASEContext makes later lookups in this context find it
		// directly, so ASEContext is made, and binds its names, once per context.
		context.set(IASEContext.class, aseContext);
		return aseContext;
	}
}
