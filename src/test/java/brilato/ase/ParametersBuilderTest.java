/*
 * Writes three named expressions with ParametersBuilder, reads them back with aseParse and
 * compares the entries in order, then checks that a null text gives null.
 */
package brilato.ase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Parameters written by the builder and read back by aseParse, as executeFunction reads them.
 */
class ParametersBuilderTest {

	@Test
	void parametersReadBackInOrderWithTheirExpressions() {
		String parameters = new ParametersBuilder().parameter("z", "f(a, b)").parameter("a", "'x, y' + \"q\"")
				.parameter("m", "(a < b) && (c > d) ? 1 : 2").build();

		// The expressions hold commas, quotes and angle brackets that reading must not split on,
		// and entries are compared as a list so the order z, a, m must survive.
		assertEquals(List.of(Map.entry("z", "f(a, b)"), Map.entry("a", "'x, y' + \"q\""), Map.entry("m", "(a < b) && (c > d) ? 1 : 2")),
				List.copyOf(ParametersBuilder.aseParse(parameters).entrySet()));
		assertNull(ParametersBuilder.aseParse(null));
	}

}
