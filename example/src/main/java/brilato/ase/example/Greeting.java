package brilato.ase.example;

/**
 * <p>
 * A class the example contributes to brilato.ase.preloadedclass: scripts use it by its simple name.
 * </p>
 */
public class Greeting {

	/**
	 * Greets someone.
	 * 
	 * @param name
	 *            who is greeted
	 * @return the greeting
	 */
	public static String hello(String name) {
		// A null name gives "Hello, null", since string concatenation writes null as text.
		return "Hello, " + name;
	}

}
