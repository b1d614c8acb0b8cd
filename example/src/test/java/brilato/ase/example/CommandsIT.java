/*
 * Each test starts the example host as a separate process through Host, with command lines for the
 * commands of brilato.ase.command, and checks what the host printed. Host.results cuts the output
 * into one block per command and drops events and log entries. Item results are parsed back with
 * IScript.parseScript, ICategory.parseCategory or ModuleBinding.parseModuleBinding, so a test
 * compares fields rather than printed text. Within one test, the commands run in order in one
 * host, and a later command sees what earlier ones saved or set.
 */
package brilato.ase.example;

import static brilato.ase.example.Host.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.ase.Function;
import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands of brilato.ase.command run by the host's handler service (jobs 2 to 7 and 21).
 */
class CommandsIT {

	/**
	 * Each prefix gets a file path or URI appended, which the open handler reads as its file
	 * parameter.
	 */
	private static final String OPEN_SCRIPT = "brilato.ase.command.open_script file=";
	private static final String OPEN_CATEGORY = "brilato.ase.command.open_category file=";
	private static final String OPEN_MODULE_BINDING = "brilato.ase.command.open_module_binding file=";

	@TempDir
	Path folder;

	// The item a command printed, read back from its saved form.
	private static String item(String result) {
		// Strips the seven characters of "result ", so it expects a block whose first line is the
		// item's result.
		return result.substring("result ".length());
	}

	@Test
	void openAndSaveScript() throws Exception {
		Path workspace = Files.createDirectories(folder.resolve("workspace"));
		// The code has leading spaces, a tab, quotes and the characters <, > and &, so the test
		// shows they survive opening, saving and opening again unchanged.
		Path file = Host.snippet(workspace, "s", "Demo", "  var x = '<a & b>';\n\tx + \"</code>\"\n");
		Path functionFile = Host.function(workspace, "f", "Calc", "return a;");
		// Five commands run in order: open, save, reopen, open the function by URI, and open a
		// file that doesn't exist; results 0 to 4 follow that order.
		List<String> results = Host.results(Host.run(workspace, OPEN_SCRIPT + file, "brilato.ase.command.save_script script=" + file,
				OPEN_SCRIPT + file, OPEN_SCRIPT + functionFile.toUri(), OPEN_SCRIPT + folder.resolve("missing")));

		Snippet opened = (Snippet) IScript.parseScript(item(results.get(0)));
		assertEquals(List.of(file.toString(), "Demo", "s", "  var x = '<a & b>';\n\tx + \"</code>\"\n"),
				List.of(opened.getFile(), opened.getCategory(), opened.getName(), opened.getCode()));
		String saved = Files.readString(file);
		// The saved text must not hold the item's file, which the opened item carries.
		assertFalse(saved.contains("<file>"));
		assertEquals(opened.getCode(), IScript.parseScript(saved).getCode());
		// The item printed by the reopen equals the first one, so saving changed nothing that
		// reading gives back.
		assertEquals(results.get(0), results.get(2));
		Function function = (Function) IScript.parseScript(item(results.get(3)));
		// A function opened by URI keeps the URI text, not a path, as its file.
		assertEquals(List.of(functionFile.toUri().toString(), "Calc", "f", "return a;"),
				List.of(function.getFile(), function.getCategory(), function.getName(), function.getCode()));
		// Opening a file that doesn't exist prints the message of the handler's innermost
		// exception after "error ".
		assertEquals("error Wrong file", results.get(4));
	}

	@Test
	void openAndSaveCategory() throws Exception {
		Path workspace = Files.createDirectories(folder.resolve("workspace"));
		Path repositoryFile = Host.repository(workspace, "Demo");
		// Input comes in name and type pairs: z is an Integer and a is a Double, in that order.
		Path moduleFile = Host.module(workspace, "Calc", "var z = 1;\nvar a = 2;", "java.lang.Double", "z", "java.lang.Integer", "a", "java.lang.Double");
		// Results 0 to 2 are the opened repository, the save and the reopened module.
		List<String> results = Host.results(Host.run(workspace, OPEN_CATEGORY + repositoryFile,
				"brilato.ase.command.save_category category=" + moduleFile, OPEN_CATEGORY + moduleFile));

		Repository repository = (Repository) ICategory.parseCategory(item(results.get(0)));
		assertEquals(List.of(repositoryFile.toString(), "Demo"), List.of(repository.getFile(), repository.getName()));
		Module module = (Module) ICategory.parseCategory(item(results.get(2)));
		assertEquals(List.of(moduleFile.toString(), "Calc", "var z = 1;\nvar a = 2;", "java.lang.Double"),
				List.of(module.getFile(), module.getName(), module.getSimulationCode(), module.getOutput()));
		// The order z then a must survive the save and the reopen, not only the set of names.
		assertEquals(List.of("z", "a"), List.copyOf(module.getInput().keySet()));
		assertEquals(List.of("java.lang.Integer", "java.lang.Double"), List.copyOf(module.getInput().values()));
		assertFalse(Files.readString(moduleFile).contains("<file>"));
	}

	@Test
	void openAndSaveModuleBinding() throws Exception {
		Path workspace = Files.createDirectories(folder.resolve("workspace"));
		Path file = Host.moduleBinding(workspace, "sum", "Calc", Set.of("x", "y"), "var a = x;\nvar b = y;", "mbresult *= 10;", "java.lang.Double[]");
		// The binding is saved first and then opened, so the reopened binding is result 1.
		List<String> results = Host.results(Host.run(workspace, "brilato.ase.command.save_module_binding module.binding=" + file,
				OPEN_MODULE_BINDING + file));

		ModuleBinding moduleBinding = ModuleBinding.parseModuleBinding(item(results.get(1)));
		// Source event bindings come back empty because Host never sets them.
		assertEquals(List.of(file.toString(), "sum", "Calc", Set.of("x", "y"), Set.of(), "var a = x;\nvar b = y;", "mbresult *= 10;", "java.lang.Double[]"),
				List.of(moduleBinding.getFile(), moduleBinding.getName(), moduleBinding.getModule(), moduleBinding.getBindings(),
						moduleBinding.getSourceEventsBindings(), moduleBinding.getInputConverter(), moduleBinding.getOutputConverter(),
						moduleBinding.getOutput()));
		assertFalse(Files.readString(file).contains("<file>"));
	}

	@Test
	void evalScript() throws Exception {
		// Three scripts run in one host: the first creates, changes and removes variables, the
		// second updates and deletes them and then fails, and the third reports what is left.
		String output = Host.eval(Host.workspace(folder), "var created = 1; changed = 1; removed = 1; 'first'",
				"changed = 2; delete removed; nosuch()",
				"[ase.getEvals().size(), ase.getVariables().get('changed').getValue(), ase.getVariables().containsKey('removed'), created].join(' ')");
		List<String> results = Host.results(output);

		assertEquals("state FINISHED\nresult first\nscriptException null\nunexpectedException null", results.get(0));
		// The undefined call fails the second script, so its result is null and a ReferenceError
		// is its script exception.
		assertTrue(results.get(1).contains("result null\nscriptException javax.script.ScriptException: ReferenceError: \"nosuch\" is not defined"));
		// Read in order: ase.getEvals().size() is 2, changed is 2, removed is gone, and created is
		// still 1.
		assertTrue(results.get(2).contains("result 2 2 false 1"));
		for (String name : List.of("created", "changed", "removed"))
			assertEquals(1, Host.lines(output, event("ASE/VARIABLE/NEW", name)).size());
		assertEquals(1, Host.lines(output, event("ASE/VARIABLE/UPDATED", "changed")).size());
		assertEquals(1, Host.lines(output, event("ASE/VARIABLE/REMOVED", "removed")).size());
		// Each script adds one eval, including the one that failed, so there are 3.
		assertEquals(3, Host.lines(output, "event ASE/EVAL/NEW").size());
	}

	@Test
	void removeVariable() throws Exception {
		Path workspace = Host.workspace(folder);
		String output = Host.run(workspace, Host.evalLine(workspace, "gone = 5; 'set'"), "brilato.ase.command.remove_variable name=gone",
				"brilato.ase.command.remove_variable name=unknown",
				Host.evalLine(workspace, "typeof gone + ' ' + ase.getVariables().containsKey('gone')"));

		// Both remove commands print "result null", and the last script finds gone neither in the
		// engine nor among the variables.
		assertEquals(List.of("set", "null", "null", "undefined false"), Host.resultValues(output));
		// Only one REMOVED event, so removing a name that isn't there sends none.
		assertEquals(1, Host.lines(output, "event ASE/VARIABLE/REMOVED").size());
	}

	@Test
	void typedParameterReachesTheHandlerWithEqualFields() throws Exception {
		Path workspace = Files.createDirectories(folder.resolve("workspace"));
		// s is "<&>" plus a single quote, 4 characters, so the code holds characters that must
		// survive the typed parameter's conversion.
		Path file = Host.function(workspace, "f", "Calc", "var s = '<&>' + \"'\";\n\ts + ' ' + s.length");

		// The script parameter is a file that the host opens and sends through the converter's
		// text; the result "<&>' 4" shows the code reached the handler unchanged.
		assertEquals(List.of("<&>' 4"), Host.resultValues(Host.run(workspace, Host.EVAL + file)));
	}

	@Test
	void preloadedClassesInScriptsAndFragments() throws Exception {
		String output = Host.eval(Host.workspace(folder), "Greeting.hello('x') + ' ' + new ArrayList().size() + ' ' + "
				+ "ase.eval(ase.createFragmentBuilder().code('Greeting.hello(n)').output('java.lang.String').variable('n', 'f').build()).getResult()",
				// a thread of the script's own resolves through the engine, with no bundle of its own on the stack
				"var found; var thread = new java.lang.Thread(function () { found = new (Java.type('brilato.ase.Binding'))('t', 1).getName(); }); "
						+ "thread.start(); thread.join(); found");

		// Greeting and ArrayList work by simple name in the script and in the fragment (n = 'f'
		// gives "Hello, f"), and the thread finds the Binding class and gets "t".
		assertEquals(List.of("Hello, x 0 Hello, f", "t"), Host.resultValues(output));
	}

}
