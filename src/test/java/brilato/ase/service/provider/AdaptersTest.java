/*
 * Feeds Adapters values a Nashorn engine evaluates, plus plain Java lists and arrays, and checks
 * the Java numbers and typed arrays that come back.
 */
package brilato.ase.service.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

/**
 * The "adapters" binding on the values a Nashorn script gives.
 */
class AdaptersTest {

	/**
	 * getEngineByName returns null when no Nashorn engine is available, and each eval below would
	 * then fail.
	 */
	private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

	private final Adapters adapters = new Adapters();

	@Test
	void numbersOfAnyKindBecomeDoublesOrIntegers() throws Exception {
		assertEquals(3.0, adapters.toDouble(engine.eval("3")));
		assertEquals(2.5, adapters.toDouble(engine.eval("5 / 2")));
		// toInteger goes through intValue, which truncates, so 2.9 gives 2.
		assertEquals(2, adapters.toInteger(engine.eval("2.9")));
		assertEquals(4, adapters.toInteger(engine.eval("Math.pow(2, 2)")));
		assertEquals(7, adapters.toInteger(7L));
	}

	@Test
	void arraysBecomeJavaArraysOfTheNamedType() throws Exception {
		assertArrayEquals(new Double[][] { { 1.0, 2.5 }, { 3.0 } },
				(Double[][]) adapters.toMultidimensionalArray(engine.eval("[[1, 2.5], [3]]"), "java.lang.Double[][]"));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) adapters.toMultidimensionalArray(engine.eval("[1, 2.9]"), "int[]"));
		// An Object[] holding an int[] is read element by element at both levels, and each int is
		// widened to long.
		assertArrayEquals(new long[][] { { 1L, 2L } }, (long[][]) adapters.toMultidimensionalArray(new Object[] { new int[] { 1, 2 } }, "long[][]"));
		// Strings are not numbers, so toElement stores them unchanged.
		assertArrayEquals(new String[] { "a", "b" }, (String[]) adapters.toMultidimensionalArray(List.of("a", "b"), "java.lang.String[]"));
	}

}
