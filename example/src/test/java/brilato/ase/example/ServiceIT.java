/*
 * Each test writes the shared workspace with Host, runs scripts in the example host through the
 * eval_script command, and checks the printed result lines and ASE events. Scripts reach
 * IASEService through the "ase" binding, so every call goes through the script engine. Scripts in
 * one run share one host, so bindings, variables and selections set by one script are still there
 * for the next. Event counts often use afterStart, which drops what the host printed while the
 * workspace opened; the tests that need the start events search the whole output instead.
 */
package brilato.ase.example;

import static brilato.ase.example.Host.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls of IASEService, made by scripts through the "ase" binding in the host (jobs 1 and 8 to 20).
 */
class ServiceIT {

	@TempDir
	Path folder;

	// What the host printed after the workspace started.
	private static String afterStart(String output) {
		// The output begins with the workspace start, so the first "\ncommand " marks where the
		// scripts begin; events from opening the items fall before it.
		return output.substring(output.indexOf("\ncommand "));
	}

	@Test
	void serviceStart() throws Exception {
		String output = Host.eval(Host.workspace(folder), "[ase.getClass().getName(), ase.getPreloadedClasses(), "
				+ "ase.getBindings().get('ase').getValue() === ase, typeof adapters.toDouble].join(' ')");

		// Three preloaded classes are expected, Greeting among them, in this order.
		assertEquals(List.of("brilato.ase.service.provider.ASEServiceProvider [interface java.lang.Runnable, class java.util.ArrayList, "
				+ "class brilato.ase.example.Greeting] true function"), Host.resultValues(output));
		assertEquals(1, Host.lines(output, event("ASE/BINDING/NEW", "ase")).size());
		// Log entries print lines that start with "!", so the count message is matched as a log
		// line.
		assertEquals(1, Host.lines(output, "!MESSAGE 3 preloaded classes").size());
	}

	@Test
	void workspaceItems() throws Exception {
		Path workspace = Host.workspace(folder);
		// The workspace holds 1 repository, 2 snippets (hello and mathlib), 1 module, 1 function
		// and 1 module binding. getSnippets is keyed by file path, and the lookups by name follow.
		String output = Host.eval(workspace, "[ase.getRepositories().size(), ase.getSnippets().size(), ase.getModules().size(), "
				+ "ase.getFunctions().size(), ase.getModuleBindings().size(), ase.getSnippets().get('" + workspace.resolve("hello.script") + "').getName(), "
				+ "ase.getRepositoryByName('Demo').getName(), ase.getSnippetByName('hello').getCategory(), ase.getModuleByName('Calc').getOutput(), "
				+ "ase.getFunctionByName('add').getCategory(), ase.getModuleBindingByName('sum').getModule(), ase.getSnippetByName('nope'), "
				+ "ase.getRepositorySnippets('Demo'), ase.getModuleFunctions('Calc')].join(' ')");

		// getSnippetByName('nope') gives null, which join prints as empty, hence the two spaces
		// between "Calc" and "[hello]".
		assertEquals(List.of("1 2 1 1 1 hello Demo Demo java.lang.Double Calc Calc  [hello] [add]"), Host.resultValues(output));
	}

	@Test
	void selectionsClearEachOther() throws Exception {
		// The first script selects the repository, then the snippet twice; the second selects the
		// module, then the function, then the module binding.
		String output = afterStart(Host.eval(Host.workspace(folder),
				"ase.setSelectedRepository(ase.getRepositoryByName('Demo')); ase.setSelectedSnippet(ase.getSnippetByName('hello')); "
						+ "ase.setSelectedSnippet(ase.getSnippetByName('hello')); String(ase.getSelectedRepository()) + ' ' + ase.getSelectedSnippet().getName()",
				"ase.setSelectedModule(ase.getModuleByName('Calc')); ase.setSelectedFunction(ase.getFunctionByName('add')); "
						+ "ase.setSelectedModuleBinding(ase.getModuleBindingByName('sum')); "
						+ "[ase.getSelectedModule(), ase.getSelectedFunction(), ase.getSelectedModuleBinding().getName()].join(',')"));

		// "null hello": selecting a snippet cleared the repository. ",,sum": selecting the binding
		// cleared both the module and the function.
		assertEquals(List.of("null hello", ",,sum"), Host.resultValues(output));
		// Each selection and each clearing is sent once; selecting hello a second time sends no
		// second event.
		for (String selection : List.of(event("ASE/REPOSITORY/SELECTION", "Demo"), event("ASE/REPOSITORY/SELECTION", "null"),
				event("ASE/SNIPPET/SELECTION", "hello"), event("ASE/MODULE/SELECTION", "Calc"), event("ASE/MODULE/SELECTION", "null"),
				event("ASE/FUNCTION/SELECTION", "add"), event("ASE/FUNCTION/SELECTION", "null"), event("ASE/MODULE_BINDING/SELECTION", "sum")))
			assertEquals(1, Host.lines(output, selection).size(), selection);
		// 8 events in all: Demo, its clearing, hello, Calc, its clearing, add, its clearing and
		// sum.
		assertEquals(8, Host.lines(output, "event ASE/").stream().filter(line -> line.contains("/SELECTION")).count());
	}

	@Test
	void bindingsNewUpdatedOrUnchanged() throws Exception {
		// x is bound to 1 twice, then y to 1, then x to 2, so the binding calls hit the new,
		// unchanged and updated cases.
		String output = afterStart(Host.eval(Host.workspace(folder),
				"var B = Java.type('brilato.ase.Binding'); ase.bind(new B('x', 1)); ase.bind(new B('x', 1)); ase.bind(new B('y', 1)); "
						+ "ase.bind(new B('x', 2)); 'bound'",
				"x + ' ' + y + ' ' + ase.getBindings().get('x').getValue()"));

		// In the second script, x and y read 2 and 1 as engine values, and the binding of x holds
		// 2.
		assertEquals(List.of("bound", "2 1 2"), Host.resultValues(output));
		assertEquals(1, Host.lines(output, event("ASE/BINDING/NEW", "x")).size());
		// Binding x to 1 again sends nothing; only the change to 2 sends UPDATED.
		assertEquals(1, Host.lines(output, event("ASE/BINDING/UPDATED", "x")).size());
		// sum names x and y: recomputed once y gives it a valid state, and again when x changes while valid
		assertEquals(2, Host.lines(output, "event ASE/MODULE_BINDING/UPDATED").size());
	}

	@Test
	void librariesCompiledFromTheLibraryRepository() throws Exception {
		Path workspace = Host.workspace(folder);
		// "function (" can't compile, so this library is left out while mathlib still loads.
		Host.snippet(workspace, "broken", "Library", "function (");
		// The "workspace" line reopens the folder after the script, which compiles the libraries
		// again.
		String output = Host.run(workspace, Host.evalLine(workspace, "mathlib.twice(4) + ' ' + ase.getLibraries().keySet()"), "workspace");

		// Only mathlib appears among the libraries, and twice(4) gives 8.
		assertEquals(List.of("8 [mathlib]"), Host.resultValues(output));
		assertTrue(output.contains("!MESSAGE Compilation of library broken failed"));
		// The NEW event for mathlib is searched in the whole output, since it is sent while the
		// workspace starts.
		assertEquals(1, Host.lines(output, event("ASE/LIBRARY/NEW", "mathlib")).size());
		// After the start, the reopen sends mathlib exactly one UPDATED event.
		assertEquals(1, Host.lines(afterStart(output), event("ASE/LIBRARY/UPDATED", "mathlib")).size());
	}

	@Test
	void variablesAddedUpdatedOrUnchanged() throws Exception {
		// v is added as 1, again as 1, then as 2.
		String output = afterStart(Host.eval(Host.workspace(folder),
				"var V = Java.type('brilato.ase.Variable'); ase.addVariable(new V('v', 1)); ase.addVariable(new V('v', 1)); "
						+ "ase.addVariable(new V('v', 2)); 'added'",
				"v + ' ' + ase.getVariables().get('v').getValue()"));

		assertEquals(List.of("added", "2 2"), Host.resultValues(output));
		assertEquals(1, Host.lines(output, event("ASE/VARIABLE/NEW", "v")).size());
		// The repeated value 1 sends nothing; only the change to 2 sends UPDATED.
		assertEquals(1, Host.lines(output, event("ASE/VARIABLE/UPDATED", "v")).size());
	}

	@Test
	void fragmentsCastToTheirOutput() throws Exception {
		// run builds and evaluates a fragment with one variable a. pool counts threads whose names
		// start with "pool-", so the last value shows whether the fragments' threads end.
		String output = Host.eval(Host.workspace(folder), "function run(code, output, a) { "
				+ "return ase.eval(ase.createFragmentBuilder().code(code).output(output).variable('a', a).build()); } "
				+ "function pool() { return Java.from(java.lang.Thread.getAllStackTraces().keySet().toArray())"
				+ ".filter(function (t) { return t.getName().indexOf('pool-') == 0; }).length; } var before = pool(); "
				+ "var d = run('a / 2', 'java.lang.Double', 3).getResult(); var i = run('a * 2', 'java.lang.Integer', 21.7).getResult(); "
				+ "var failed = run('nosuch()', 'java.lang.String', 0); "
				+ "[d.getClass().getSimpleName(), d, i.getClass().getSimpleName(), i, "
				+ "java.util.Arrays.deepToString(run('[[1, a], [3.5]]', 'java.lang.Double[][]', 2).getResult()), "
				+ "java.util.Arrays.toString(run('[1, 2.9]', 'int[]', 0).getResult()), run(\"'x' + a\", 'java.lang.String', 1).getResult(), "
				+ "failed.getResult(), failed.getScriptException() != null, run('a +\\r\\n1', 'java.lang.Integer', 2).getResult(), "
				+ "ase.loadSnippet('hello'), (function () { for (var w = 0; w < 40 && pool() > before; w++) java.lang.Thread.sleep(50); "
				+ "return pool() - before; })()].join(' ')");

		// Traced: 3 / 2 = 1.5 as Double; 21.7 * 2 = 43.4 cut to Integer 43; [[1, 2], [3.5]] as
		// Double[][]; [1, 2.9] as int[] gives [1, 2]; 'x' + 1 = x1; the failed fragment gives an
		// empty result and a script exception; 2 + 1 across "\r\n" gives 3; loadSnippet('hello')
		// gives "Hello, ase 42"; 0 pool threads remain after waiting up to 40 × 50 ms.
		assertEquals(List.of("Double 1.5 Integer 43 [[1.0, 2.0], [3.5]] [1, 2] x1  true 3 Hello, ase 42 0"), Host.resultValues(output));
	}

	@Test
	void enginesAddedByScripts() throws Exception {
		Path workspace = Host.workspace(folder);
		Host.snippet(workspace, "quote", "Demo", "'it' + \"'\" + 's'");
		Host.snippet(workspace, "lines", "Demo", "1 +\r\n2");
		// The engine wraps a Nashorn engine made by the JDK's ScriptEngineManager and is added
		// twice, to test that a second add with the same name is ignored.
		String output = Host.eval(workspace, "var inner = new (Java.type('javax.script.ScriptEngineManager'))().getEngineByName('nashorn'); "
				+ "var engine = new (Java.type('brilato.ase.engine.IEngine'))({ getName: function () { return 'inner'; }, "
				+ "getEngine: function () { return inner; }, eval: function (code) { return inner.eval(code); }, end: function () {} }); "
				+ "ase.addEngine(engine); ase.addEngine(engine); "
				+ "[ase.evalCode('inner', '6 * 7'), ase.evalCode(inner, '1 + 1'), ase.evalSnippet('inner', 'quote'), ase.evalSnippet(inner, 'quote'), "
				+ "ase.evalSnippet('inner', 'lines'), ase.evalCode('unknown', '1'), ase.evalSnippet('inner', 'unknown'), "
				+ "ase.evalCode('inner', 'nosuch()') instanceof Java.type('java.lang.Exception')].join(' | ')");

		// An engine can be given by name or by its ScriptEngine. The quote snippet gives it's, and
		// "1 +\r\n2" gives 3. An unknown engine or snippet joins as empty, and a failing code
		// returns an Exception rather than throwing.
		assertEquals(List.of("42 | 2 | it's | it's | 3 |  |  | true"), Host.resultValues(output));
		// Two adds of the same engine send one NEW event.
		assertEquals(1, Host.lines(output, event("ASE/ENGINE/NEW", "inner")).size());
	}

	@Test
	void simulationCastsToTheModuleOutput() throws Exception {
		Path workspace = Host.workspace(folder);
		// Ints simulates n = 7.9 and its output is Integer, so trunc's 7.9 becomes 7.
		Host.module(workspace, "Ints", "var n = 7.9;", "java.lang.Integer", "n", "java.lang.Double");
		Host.function(workspace, "trunc", "Ints", "return n;");
		// Grid has no simulation code and no input; grid's nested array must become int[][].
		Host.module(workspace, "Grid", "", "int[][]");
		Host.function(workspace, "grid", "Grid", "return [[1, 2], [3]];");
		// Texts simulates t = 'x', so text gives "x1" as a String.
		Host.module(workspace, "Texts", "var t = 'x';", "java.lang.String", "t", "java.lang.String");
		Host.function(workspace, "text", "Texts", "return t + 1;");
		String output = Host.eval(workspace, "var s = ase.simulateFunction('add').getResult(); var m = ase.simulateModule('Calc'); "
				+ "var i = ase.simulateFunction('trunc').getResult(); "
				+ "[s.getClass().getSimpleName(), s, m.keySet(), m.get('add').getResult(), i.getClass().getSimpleName(), i, "
				+ "java.util.Arrays.deepToString(ase.simulateFunction('grid').getResult()), ase.simulateFunction('text').getResult(), "
				+ "ase.simulateFunction('nope')].join(' ')");

		// add simulates a = 1 and b = 2, so 3; the module's simulation maps each function name to
		// its execution, here only add. An unknown function joins as empty at the end.
		assertEquals(List.of("Double 3 [add] 3 Integer 7 [[1, 2], [3]] x1 "), Host.resultValues(output));
	}

	@Test
	void executionWithParametersAndVariables() throws Exception {
		// Parameters are code evaluated with the given variables: with k = 5, a = 10 and b = 2, so
		// add gives 12; with k = 1 the module gives 2 + 2 = 4.
		String output = Host.eval(Host.workspace(folder), "var P = Java.type('brilato.ase.ParametersBuilder'); "
				+ "var parameters = new P().parameter('a', 'k * 2').parameter('b', 'Math.max(1, 2)').build(); "
				+ "var f = ase.executeFunction('add', parameters, {k: 5}); var m = ase.executeModule('Calc', parameters, {k: 1}); "
				+ "var e = ase.createExecutionBuilder().function('add').parameter('a', 'k').parameter('b', \"'x'.length\").variable('k', 10).run(); "
				+ "var em = ase.createExecutionBuilder().module('Calc').run(); "
				+ "[f.getResult(), m.get('add').getResult(), e.getResult(), em.get('add').getResult(), ase.executeFunction('nope', null)].join(' ')");

		// The builder gives a = k = 10 and b = 'x'.length = 1, so 11. The module run without
		// parameters gives 3, the same as its simulation code's a = 1 and b = 2. The unknown
		// function joins as empty.
		assertEquals(List.of("12 4 11 3 "), Host.resultValues(output));
	}

	@Test
	void codeGenerationAndSnippetLoad() throws Exception {
		Path workspace = Host.workspace(folder);
		Host.snippet(workspace, "quote", "Demo", "'it' + \"'\" + 's'");
		String output = Host.eval(workspace,
				"[ase.generateFunctionCode('add'), ase.loadSnippet('quote'), ase.generateFunctionCode('nope'), ase.loadSnippet('nope')].join('|')");

		String result = Host.results(output).get(0);
		// The generated code starts with a comment header naming the module, the function, each
		// parameter with its type and the return type, then a function whose name begins with
		// "ase_function_".
		assertTrue(result.startsWith("state FINISHED\nresult //\n// Module: Calc\n// Function: add\n//\n// Description: Not available\n//\n"
				+ "// @param a java.lang.Double\n// @param b java.lang.Double\n//\n// @return java.lang.Double\n//\nfunction ase_function_"), result);
		// The function takes a and b and holds the function's code; then come "it's" from loading
		// quote and two empties for the unknown names.
		assertTrue(result.contains("(a, b) {\n\treturn a + b;\n}\n|it's||\n"), result);
	}

	@Test
	void moduleBindingsRunWhileTheirBindingsHaveValues() throws Exception {
		Path workspace = Host.workspace(folder);
		Host.module(workspace, "Slow", "", "java.lang.Integer");
		// spin runs for about 100 × 50 ms = 5 s, long enough to abort it partway.
		Host.function(workspace, "spin", "Slow", "for (var i = 0; i < 100; i++) java.lang.Thread.sleep(50); return 1;");
		Host.moduleBinding(workspace, "slow", "Slow", Set.of(), "", "", "java.lang.Integer");
		// Module binding states are keyed by the binding's file path.
		String sum = workspace.resolve("sum.binding").toString();
		// Traced: with no values, executing sum gives an empty Optional. After x alone the state
		// is false; after y too it is true. Then a = 1.5 + 2 = 3.5, and the output converter makes
		// it 35. Binding y to null makes the state false again.
		String output = Host.eval(workspace, "var B = Java.type('brilato.ase.Binding'); var before = ase.executeModuleBinding('sum').get('add'); "
				+ "ase.bind(new B('x', 1.5)); var s1 = ase.getModuleBindingStates().get('" + sum + "'); ase.bind(new B('y', 2)); "
				+ "var s2 = ase.getModuleBindingStates().get('" + sum + "'); var r = ase.executeModuleBinding('sum').get('add').get().getResult(); "
				+ "ase.bind(new B('y', null)); [before.isPresent(), s1, s2, r.getClass().getSimpleName(), r, "
				+ "ase.getModuleBindingStates().get('" + sum + "'), ase.executeModuleBinding('sum').get('add').isPresent()].join(' ')",
				"var r; var t = new java.lang.Thread(function () { r = ase.executeModuleBinding('slow'); }); var t0 = Date.now(); t.start(); "
						+ "java.lang.Thread.sleep(500); ase.abortModuleBindingExecution('slow'); t.join(); "
						+ "r.get('spin').get().getState() + ' ' + (Date.now() - t0 < 4000)",
				"var B = Java.type('brilato.ase.Binding'); ase.bind(new B('y', 2)); var results; "
						+ "var listener = new (Java.extend(Java.type('org.eclipse.core.runtime.jobs.JobChangeAdapter'), { done: function (e) { "
						+ "if (e.getJob().belongsTo('sum')) results = e.getJob().getResults(); } }))(); var manager = Java.type('org.eclipse.core.runtime.jobs.Job').getJobManager(); "
						+ "manager.addJobChangeListener(listener); ase.executeModuleBinding('sum'); "
						+ "for (var w = 0; w < 40 && results == null; w++) java.lang.Thread.sleep(50); manager.removeJobChangeListener(listener); "
						+ "results.keySet() + ' ' + results.get('add').getResult()");

		// The three lines trace the values above: no result without bindings, 35 when both are
		// bound, ABORTED for the slow binding, and 35 again from the job.
		assertEquals(List.of("false false true Double 35 false false", "ABORTED true", "[add] 35"), Host.resultValues(output));
	}

	@Test
	void workspaceEvents() throws Exception {
		Path workspace = Host.workspace(folder);
		// other needs no bindings and is written outside the workspace, so it enters only when
		// moved in.
		Path other = Host.moduleBinding(Files.createDirectories(folder.resolve("new")), "other", "Calc", Set.of(), "", "", "java.lang.Double");
		Path sum = workspace.resolve("sum.binding");
		// Four commands run in order: print the states, delete sum and move other into the
		// workspace, reopen the folder, then print the states again.
		String output = Host.run(workspace, Host.evalLine(workspace, "String(ase.getModuleBindingStates())"),
				Host.evalLine(workspace, "new java.io.File('" + sum + "').delete() && new java.io.File('" + other + "').renameTo(new java.io.File('"
						+ workspace.resolve("other.binding") + "'))"),
				"workspace", Host.evalLine(workspace, "String(ase.getModuleBindingStates())"));

		// At the start, each item's CODE event carries its file path as name; it is searched in
		// the whole output.
		for (String code : List.of("ASE/REPOSITORY/CODE Demo.category", "ASE/SNIPPET/CODE hello.script", "ASE/MODULE/CODE Calc.category",
				"ASE/FUNCTION/CODE add.script"))
			assertEquals(1, Host.lines(output, event(code.split(" ")[0], workspace.resolve(code.split(" ")[1]).toString())).size(), code);
		// sum is false with no values bound; after the reopen, only other is left, and it is true
		// because it names no bindings.
		assertEquals(List.of("{" + sum + "=false}", "true", "{" + workspace.resolve("other.binding") + "=true}"), Host.resultValues(output));
		String reopened = output.substring(output.indexOf("\ncommand workspace"));
		// The reopen sends an UPDATED event for the deleted sum binding.
		assertTrue(reopened.contains(event("ASE/MODULE_BINDING/UPDATED", sum.toString())));
	}

	@Test
	void groupUpdates() throws Exception {
		// Grouping is turned on, then a variable is added and a repository selected while grouped;
		// the last part turns grouping off and reads the status.
		String output = afterStart(Host.eval(Host.workspace(folder), "ase.groupUpdatesActive(true); "
				+ "ase.addVariable(new (Java.type('brilato.ase.Variable'))('g', 1)); ase.setSelectedRepository(ase.getRepositoryByName('Demo')); "
				+ "ase.groupUpdatesStatus() + ' ' + (ase.groupUpdatesActive(false) || ase.groupUpdatesStatus())"));

		// The status is true while grouped and false once grouping is turned off.
		assertEquals(List.of("true false"), Host.resultValues(output));
		String opened = "event ASE/GROUP_UPDATES {ASE=ASE/GROUP_UPDATES, grouped=true}";
		String closed = "event ASE/GROUP_UPDATES {ASE=ASE/GROUP_UPDATES, grouped=false}";
		String enablement = "event org/eclipse/e4/ui/renderer/requestEnablementUpdate ALL";
		// Exactly one open and one close of the group are printed, in that order.
		assertEquals(List.of(opened, closed), Host.lines(output, "event ASE/GROUP_UPDATES"));
		List<String> events = Host.lines(output, "event ");
		// The events printed between the open and the close of the group.
		List<String> inside = events.subList(events.indexOf(opened), events.indexOf(closed));
		// Selection events are still printed inside the group, but no enablement update is.
		assertTrue(inside.contains(event("ASE/REPOSITORY/SELECTION", "Demo")) && !inside.contains(enablement), inside.toString());
		// Keeps only the close event and the enablement updates, in printed order, and requires
		// the second of them to be an enablement update.
		assertEquals(enablement, events.stream().filter(line -> line.equals(closed) || line.equals(enablement)).toList().get(1));
		// The variable added inside the group still sends its NEW event.
		assertTrue(events.contains(event("ASE/VARIABLE/NEW", "g")));
	}

}
