/*
 * Tests Main by launching it in a JVM of its own for each case. A temporary directory goes on the
 * child's class path, holding a META-INF/services file that lists the startup modules to load.
 * Each launch waits up to 60 seconds, stores the exit code in exitCode and returns the merged
 * console output. Tests compare that output with expected lines or read the error log whose path
 * it names. Only the single-instance and decode tests call Main inside the test JVM itself.
 */
package de.evbenia.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main ends the VM and allows one instance per VM, so each launch runs in a JVM of its own, with the
 * given modules listed in META-INF/services.
 */
class MainTest {

	@TempDir
	Path services;

	/**
	 * Set by the latest launch and read right after it; JUnit's default per-method lifecycle gives
	 * each test a fresh instance.
	 */
	private int exitCode;

	/** Runs the main class with the modules on the class path and returns what it printed. */
	private String launch(Class<?> mainClass, List<Class<?>> modules, String... args) throws Exception {
		Path file = services.resolve("META-INF/services/" + IStartupService.class.getName());
		Files.createDirectories(file.getParent());
		List<String> names = new ArrayList<>();
		for (Class<?> module : modules)
			names.add(module.getName());
		// One class name per line, in list order; the first test shows that priority, not this
		// order, decides which module starts first.
		Files.write(file, names);
		// Runs the same java binary as the test JVM, with the relative target paths resolved
		// against the working directory; the temp directory comes last so the services file is
		// found.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", String.join(File.pathSeparator, "target/classes", "target/test-classes", services.toString()), mainClass.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets tests see the error-log message in the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the launcher did not end");
		exitCode = process.exitValue();
		return new String(process.getInputStream().readAllBytes());
	}

	/** Reads and deletes the log file that the console message names. */
	private static String readLog(String output) throws IOException {
		String marker = "An error has occurred.  See the log file\n";
		assertTrue(output.contains(marker), output);
		// The log path is the first line after the marker.
		Path log = Path.of(output.substring(output.indexOf(marker) + marker.length()).lines().findFirst().get());
		assertTrue(log.getFileName().toString().matches("error_\\d{14}\\.log"), log.toString());
		// The log must be written to the absolute target directory.
		assertEquals(new File("target").getAbsoluteFile().toPath(), log.getParent());
		String text = Files.readString(log);
		// Deleting the log leaves later tests with only their own log file.
		Files.delete(log);
		return text;
	}

	@Test
	void launchStartsModulesInPriorityOrderWithArgumentsAndInstallLocation() throws Exception {
		String output = launch(Main.class, List.of(Modules.Starter.class, Modules.Early.class), "-a", "b");
		String location = "file:" + new File("target/classes").getAbsolutePath();
		// Early, at priority 1.0, prints before Starter, at 2.0, although it is listed second;
		// Starter also prints the location as "file:" plus the absolute path of target/classes.
		assertEquals("early -a,b\nstarter -a,b " + location + "\n", output);
		// Early's stop returns 3 and Starter's returns 0, so the exit code is 3.
		assertEquals(3, exitCode, "the highest code of the modules' stop");
	}

	@Test
	void launchFromOneStringSplitsOnSpaces() throws Exception {
		// Modules.main passes "a  b c" as one argument, and the double space yields no empty
		// argument: a,b,c.
		String output = launch(Modules.class, List.of(Modules.Early.class, Modules.Starter.class), "a  b c");
		assertTrue(output.startsWith("early a,b,c\nstarter a,b,c "), output);
	}

	@Test
	void restartRequestExits99() throws Exception {
		// Restart's stop returns EXIT_RESTART while Early's returns 3, and the test expects
		// EXIT_RESTART as the exit code.
		launch(Main.class, List.of(Modules.Early.class, Modules.Restart.class, Modules.Starter.class));
		assertEquals(Main.EXIT_RESTART, exitCode);
	}

	@Test
	void stopBeforeTheLauncherWaitsEndsIt() throws Exception {
		// The module stops the runtime inside its own start; the launch must still end, with the 3
		// from its inherited stop.
		launch(Main.class, List.of(Modules.StopInStart.class));
		assertEquals(3, exitCode);
	}

	@Test
	void startupFailureIsLoggedAndExits13() throws Exception {
		// Early's start returns false, so no module starts an application and the launch fails
		// with code 13.
		String log = readLog(launch(Main.class, List.of(Modules.Early.class)));
		assertEquals(13, exitCode);
		assertTrue(log.startsWith("EVBENIA System error log created: "), log);
		assertTrue(log.contains("\n------------------------------------------------------------------------------\n"
				+ "Exception launching the EVBENIA workbench:\n"), log);
		assertTrue(log.contains("java.lang.RuntimeException: No application module found."), log);
	}

	@Test
	void failureWhileStoppingIsLoggedAndTheLauncherEnds() throws Exception {
		// Starter's stop returns 0 and FailingStop's stop throws; the failure is logged and the
		// exit code is still 0.
		String log = readLog(launch(Main.class, List.of(Modules.FailingStop.class, Modules.Starter.class)));
		assertEquals(0, exitCode);
		assertTrue(log.contains("Exception finishing EVBENIA:"), log);
		assertTrue(log.contains("java.lang.IllegalStateException: stop failed"), log);
	}

	@Test
	void secondMainInOneVmThrows() {
		// Runs in the test JVM, so the first Main becomes the default and a second constructor
		// call throws.
		Main first = new Main();
		assertSame(first, Main.getDefault());
		assertThrows(InternalError.class, Main::new);
	}

	@Test
	void decodeKeepsPlusAndDecodesEscapes() {
		// %20 and %41 decode to a space and A, while '+' is kept as is rather than read as a
		// space; a truncated escape throws.
		assertEquals("/a b+c/A", Main.decode("/a%20b+c/%41"));
		assertThrows(IllegalArgumentException.class, () -> Main.decode("/a%4"));
	}
}
