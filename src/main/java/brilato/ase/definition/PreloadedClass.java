package brilato.ase.definition;

/**
 * <p>
 * This interface class represents the preloaded class
 * </p>
 *
 */
public interface PreloadedClass {

	/**
	 * PreloadedClass extension point.
	 */
	public static final String EXTENSION_POINT = "brilato.ase.preloadedclass"; //$NON-NLS-1$

	/** Extension point attribute class. */
	public static final String CLASS = "class"; //$NON-NLS-1$
}
