/*
 * Round-trips scripts, categories and module bindings through their command parameter converters
 * and checks that every field comes back, including the concrete class, the order of map entries
 * and set values that share prefixes. The saved form of a Snippet is also read back through
 * IScript.parseScript, with code full of mark-like text, escapes and whitespace. A saved text
 * whose escaped less-than has been put back raw must make the helper throw
 * ParameterValueConverterHelperException.
 */
package brilato.ase.command.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brilato.ase.Function;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Script;
import brilato.ase.Snippet;
import brilato.parametervalueconverterhelper.ParameterValueConverterHelperException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Each item kind through its converter's text and back, and the rules of that text.
 */
class ParameterValueConvertersTest {

	// Classes that inherit their item interface from their superclass.
	static class Note extends Snippet {
	}

	/**
	 * Subclass of Repository; the cast after the round trip checks that the category converter
	 * rebuilds this class and not just Repository.
	 */
	static class Catalogue extends Repository {
	}

	/**
	 * Lists the class and all five Script fields so that one assertEquals compares them together;
	 * Arrays.asList is used because List.of rejects the null description of some scripts.
	 */
	private static List<Object> fields(Script script) {
		return Arrays.asList(script.getClass(), script.getFile(), script.getCategory(), script.getName(), script.getDescription(), script.getCode());
	}

	/**
	 * Fills a script and returns it with its own type, so callers keep Snippet, Function or Note
	 * without a cast; the file path is built from the name.
	 */
	private static <S extends Script> S script(S script, String category, String name, String description, String code) {
		script.setFile("/w/" + name + ".script");
		script.setCategory(category);
		script.setName(name);
		script.setDescription(description);
		script.setCode(code);
		return script;
	}

	@Test
	void scriptConverterKeepsEachScriptsClassAndFields() throws Exception {
		ScriptParameterValueConverter converter = new ScriptParameterValueConverter();
		Snippet snippet = script(new Snippet(), "Demo", "s", "A snippet", "var x = 1;\nx");
		Function function = script(new Function(), "Calc", "f", "A function", "return a;");
		Note note = script(new Note(), "Demo", "n", null, "1");

		// Each round trip goes through the one script converter, so the class in fields checks
		// that the text records which kind of script to rebuild.
		assertEquals(fields(snippet), fields((Snippet) converter.convertToObject(converter.convertToString(snippet))));
		assertEquals(fields(function), fields((Function) converter.convertToObject(converter.convertToString(function))));
		// Note is a Snippet subclass with a null description, so the converter must rebuild Note
		// itself and give the null back.
		assertEquals(fields(note), fields((Note) converter.convertToObject(converter.convertToString(note))));
	}

	@Test
	void categoryConverterKeepsRepositoriesAndModulesWithTheirInputOrder() throws Exception {
		CategoryParameterValueConverter converter = new CategoryParameterValueConverter();
		Repository repository = new Repository();
		repository.setFile("/w/r.category");
		repository.setName("Demo");
		repository.setDescription("Snippets");
		Module module = new Module();
		module.setFile("/w/m.category");
		module.setName("Calc");
		module.setDescription("Functions");
		// The simulation code spans two lines, and the assertion below expects the newline back
		// unchanged.
		module.setSimulationCode("var z = 1;\nvar a = 2;");
		// A LinkedHashMap with keys out of alphabetical order, z, a, m, so comparing entry lists
		// shows the input order survives the text.
		Map<String, String> input = new LinkedHashMap<>();
		input.put("z", "java.lang.Integer");
		input.put("a", "java.lang.Double[]");
		input.put("m", "java.lang.String");
		module.setInput(input);
		module.setOutput("java.lang.Double");

		Repository repositoryBack = (Repository) converter.convertToObject(converter.convertToString(repository));
		assertEquals(List.of("/w/r.category", "Demo", "Snippets"),
				List.of(repositoryBack.getFile(), repositoryBack.getName(), repositoryBack.getDescription()));
		Module moduleBack = (Module) converter.convertToObject(converter.convertToString(module));
		assertEquals(List.of("/w/m.category", "Calc", "Functions", "var z = 1;\nvar a = 2;", "java.lang.Double"), List.of(moduleBack.getFile(),
				moduleBack.getName(), moduleBack.getDescription(), moduleBack.getSimulationCode(), moduleBack.getOutput()));
		// Compared as entry lists rather than as maps, so equal maps in another order would fail.
		assertEquals(List.copyOf(input.entrySet()), List.copyOf(moduleBack.getInput().entrySet()));
		// Only the name is set and the other fields stay null; the round trip must still rebuild a
		// Catalogue with that name.
		Catalogue catalogue = new Catalogue();
		catalogue.setName("Kept");
		assertEquals("Kept", ((Catalogue) converter.convertToObject(converter.convertToString(catalogue))).getName());
	}

	@Test
	void moduleBindingConverterTellsApartMarksThatShareAPrefix() throws Exception {
		ModuleBindingParameterValueConverter converter = new ModuleBindingParameterValueConverter();
		ModuleBinding moduleBinding = new ModuleBinding();
		moduleBinding.setFile("/w/b.binding");
		moduleBinding.setName("sum");
		moduleBinding.setModule("Calc");
		// Binding and binding.output share a prefix, and output equals another field's name; each
		// must come back exactly once.
		moduleBinding.setBindings(Set.of("binding", "output", "binding.output"));
		moduleBinding.setSourceEventsBindings(Set.of("clock"));
		// The assertion expects the trailing newline back, so this field must not be trimmed on
		// the way through.
		moduleBinding.setInputConverter("var a = binding;\n");
		moduleBinding.setOutputConverter("mbresult *= 2;");
		moduleBinding.setOutput("java.lang.Integer");

		ModuleBinding back = (ModuleBinding) converter.convertToObject(converter.convertToString(moduleBinding));
		assertEquals(List.of("/w/b.binding", "sum", "Calc", Set.of("binding", "output", "binding.output"), Set.of("clock"), "var a = binding;\n",
				"mbresult *= 2;", "java.lang.Integer"), List.of(back.getFile(), back.getName(), back.getModule(), back.getBindings(),
						back.getSourceEventsBindings(), back.getInputConverter(), back.getOutputConverter(), back.getOutput()));
	}

	@Test
	void savedFormKeepsAnyCharacterTheCodesWhitespaceAndAbsentValues() {
		// The code holds raw less-than, greater-than and ampersand, mark-shaped text, CRLF and
		// outer spaces, and all must come back exactly. The already escaped ampersand is a worked
		// case: escape makes it &amp;amp; and unescape, replacing &amp; last, turns that back into
		// &amp;.
		String code = "  if (a < b && c > 'd') {\r\n\treturn \"</code><code>&amp;\";\n}\n  ";
		// The category is itself mark-shaped text, the name has outer whitespace, and the
		// description is null.
		Snippet snippet = script(new Snippet(), "<name>R&D</name>", "  spaced name \n", null, code);

		Snippet back = (Snippet) IScript.parseScript(snippet.toString());

		// The name comes back trimmed while the code keeps its whitespace, and Arrays.asList
		// allows the expected null description.
		assertEquals(Arrays.asList("<name>R&D</name>", "spaced name", null, code),
				Arrays.asList(back.getCategory(), back.getName(), back.getDescription(), back.getCode()));
	}

	@Test
	void textWithAMarkNeverClosedFailsAtOnce() {
		// The code has a single less-than, in i < a.length, and no greater-than after it.
		String code = "({ mean: function (a) { var s = 0; for (var i = 0; i < a.length; i++) s += a[i]; return s / a.length; } })";
		// Replacing &lt; puts the raw less-than back into the saved text, so a mark opens inside
		// the code and is never closed.
		String text = script(new Snippet(), "Library", "mean", null, code).toString().replace("&lt;", "<");

		assertThrows(ParameterValueConverterHelperException.class, () -> new ScriptParameterValueConverterHelper().convertToObject(text));
	}

}
