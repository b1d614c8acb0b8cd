package brilato.ase.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Script;
import brilato.ase.Snippet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs the example host (the README's start command) on a workspace the tests write, and writes its item files.
 */
final class Host {

	static final String EVAL = "brilato.ase.command.eval_script script=";

	private Host() {
	}

	/** Starts the host on a workspace, feeds it command lines and gives all it printed. */
	static String run(Path workspace, String... lines) throws Exception {
		// Paths are relative to the working directory, which must be the example module's folder.
		String classPath = Path.of("target", "*") + File.pathSeparator + Path.of("target", "lib", "*");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath, "brilato.ase.example.Launcher", workspace.toString()).redirectErrorStream(true).start();
		// Closing the input ends the host's command loop, and the host then exits.
		try (Writer input = new OutputStreamWriter(process.getOutputStream(), UTF_8)) {
			for (String line : lines)
				input.write(line + "\n");
		}
		// Read until the host closes its output, before waiting, so a full pipe never blocks the
		// host.
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		// After 2 minutes the host is killed; whatever it printed is still returned.
		if (!process.waitFor(2, TimeUnit.MINUTES))
			process.destroyForcibly();
		return output;
	}

	/** Starts the host on a workspace and evaluates each code as a script of its own, in order. */
	static String eval(Path workspace, String... codes) throws Exception {
		String[] lines = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			lines[i] = evalLine(workspace, codes[i]);
		return run(workspace, lines);
	}

	/** The command line that evaluates a code, written as a snippet beside the workspace. */
	static String evalLine(Path workspace, String code) throws IOException {
		// Beside the workspace, not in it, so these snippets never open as workspace items.
		Path scripts = Files.createDirectories(workspace.resolveSibling("scripts"));
		// Named by the count of files already there: "script0", then "script1", so each call
		// writes a new file.
		return EVAL + snippet(scripts, "script" + scripts.toFile().list().length, null, code);
	}

	/** What the host printed for each command, in order, without events and log entries. */
	static List<String> results(String output) {
		// Block 0 is the output before the first command. Each later block starts with the echoed
		// command, which is skipped, and empty, log and event lines are dropped.
		return Arrays.stream(output.split("\ncommand ")).skip(1)
				.map(block -> block.lines().skip(1)
						.filter(line -> !line.isEmpty() && !line.startsWith("!") && !line.startsWith("event "))
						.collect(Collectors.joining("\n")))
				.toList();
	}

	/** The result line of each command, without its "result " prefix. */
	static List<String> resultValues(String output) {
		return lines(output, "result ").stream().map(line -> line.substring("result ".length())).toList();
	}

	/** The line the host prints for an ASE event with a name. */
	static String event(String topic, String name) {
		// The form the host prints for event data with keys ASE and name, in that order.
		return "event " + topic + " {ASE=" + topic + ", name=" + name + "}";
	}

	/** Writes the workspace of the tests: repository Demo with snippet hello, library mathlib, module Calc with function add and module binding sum. */
	static Path workspace(Path folder) throws IOException {
		Path workspace = Files.createDirectories(folder.resolve("workspace"));
		repository(workspace, "Demo");
		snippet(workspace, "hello", "Demo", "Greeting.hello('ase') + ' ' + mathlib.twice(21)");
		snippet(workspace, "mathlib", "Library", "({ twice: function (x) { return 2 * x; } })");
		module(workspace, "Calc", "var a = 1; var b = 2;", "java.lang.Double", "a", "java.lang.Double", "b", "java.lang.Double");
		function(workspace, "add", "Calc", "return a + b;");
		moduleBinding(workspace, "sum", "Calc", Set.of("x", "y"), "var a = x; var b = y;", "mbresult = mbresult * 10;", "java.lang.Double");
		return workspace;
	}

	static Path repository(Path folder, String name) throws IOException {
		Repository repository = new Repository();
		repository.setName(name);
		return write(folder.resolve(name + ".category"), repository);
	}

	static Path snippet(Path folder, String name, String repository, String code) throws IOException {
		return script(folder, new Snippet(), name, repository, code);
	}

	static Path function(Path folder, String name, String module, String code) throws IOException {
		return script(folder, new Function(), name, module, code);
	}

	private static Path script(Path folder, Script script, String name, String category, String code) throws IOException {
		script.setName(name);
		script.setCategory(category);
		script.setCode(code);
		return write(folder.resolve(name + ".script"), script);
	}

	/** Writes a module; input gives each parameter's name and type, in order. */
	static Path module(Path folder, String name, String simulationCode, String output, String... input) throws IOException {
		Module module = new Module();
		module.setName(name);
		module.setSimulationCode(simulationCode);
		module.setOutput(output);
		Map<String, String> parameters = new LinkedHashMap<>();
		// input alternates name and type: ("a", "java.lang.Double") gives a of type Double. An odd
		// count throws.
		for (int i = 0; i < input.length; i += 2)
			parameters.put(input[i], input[i + 1]);
		module.setInput(parameters);
		return write(folder.resolve(name + ".category"), module);
	}

	static Path moduleBinding(Path folder, String name, String module, Set<String> bindings, String inputConverter,
			String outputConverter, String output) throws IOException {
		ModuleBinding moduleBinding = new ModuleBinding();
		moduleBinding.setName(name);
		moduleBinding.setModule(module);
		moduleBinding.setBindings(bindings);
		moduleBinding.setInputConverter(inputConverter);
		moduleBinding.setOutputConverter(outputConverter);
		moduleBinding.setOutput(output);
		return write(folder.resolve(name + ".binding"), moduleBinding);
	}

	private static Path write(Path file, Object item) throws IOException {
		// The file holds the item's toString text, which the parse methods read back.
		return Files.writeString(file, item.toString());
	}

	/** The lines of an output that start with a prefix. */
	static List<String> lines(String output, String prefix) {
		return output.lines().filter(line -> line.startsWith(prefix)).toList();
	}

}
