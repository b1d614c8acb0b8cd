package brilato.ase.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * <p>
 * Starts Equinox with the platform bundles of the folder "bundles" beside this jar, brilato.ase among them, and this
 * jar as the example bundle, then hands over to the example's Workbench.
 * </p>
 * Usage: java -cp "example/target/*:example/target/lib/*" brilato.ase.example.Launcher WORKSPACE_FOLDER
 */
public class Launcher {

	/**
	 * Starts the host on a workspace folder, reading commands from standard input.
	 * 
	 * @param args
	 *            the workspace folder
	 * @throws Exception
	 *             if the framework can't start
	 */
	public static void main(String[] args) throws Exception {
		// Each thread's output reaches standard output a whole line at a time: an event printed while the log writes an
		// entry doesn't split the entry's lines.
		System.setOut(new PrintStream(new LineOutputStream(new FileOutputStream(FileDescriptor.out)), true));
		// The jar's own location: its folder holds "bundles", and the jar itself is installed as
		// the example bundle.
		File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Map<String, String> configuration = new HashMap<>();
		// A fresh storage folder, cleaned on first init, so no bundle state carries over from an
		// earlier run.
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("ase-host").toString());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		configuration.put("eclipse.consoleLog", "true");
		// Nashorn stands on the class path as a JDK engine would: bundles see it, so scripts can implement their interfaces.
		configuration.put("osgi.parentClassloader", "app");
		configuration.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.openjdk.nashorn.*");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.init();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		// Bundles are installed by reference, so they are read in place rather than copied into
		// the storage folder.
		for (File file : new File(jar.getParentFile(), "bundles").listFiles())
			bundles.add(context.installBundle("reference:" + file.toURI()));
		Bundle example = context.installBundle("reference:" + jar.toURI());
		bundles.add(example);
		// Every bundle is installed before any starts, so the order of listFiles doesn't matter
		// for resolving.
		framework.start();
		for (Bundle bundle : bundles)
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				bundle.start();
		int status = 0;
		try {
			// Loaded through the example bundle so Workbench resolves against its bundle imports.
			// run is static, hence the null target. A missing argument throws here and ends with
			// status 1.
			example.loadClass("brilato.ase.example.Workbench").getMethod("run", String.class).invoke(null, args[0]);
		} catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		framework.stop();
		// Waits up to 10 seconds for the bundles to stop before the exit.
		framework.waitForStop(10000);
		// Ends the host with the status of its run.
		System.exit(status);
	}

	// Holds each thread's bytes until its line ends, then writes the line at once.
	private static class LineOutputStream extends OutputStream {

		private final OutputStream output;

		/**
		 * One buffer per thread, so a thread's partial line never mixes with another's bytes.
		 */
		private final ThreadLocal<ByteArrayOutputStream> lines = ThreadLocal.withInitial(ByteArrayOutputStream::new);

		LineOutputStream(OutputStream output) {
			this.output = output;
		}

		@Override
		public void write(int b) throws IOException {
			ByteArrayOutputStream line = lines.get();
			line.write(b);
			// A line is written only when its '\n' arrives; bytes after the last '\n' stay in the
			// thread's buffer.
			if (b == '\n')
				synchronized (output) {
					line.writeTo(output);
					line.reset();
				}
		}

	}

}
