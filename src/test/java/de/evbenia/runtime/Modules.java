/*
 * Holds startup modules that each print a fixed line, return fixed stop codes or stop the runtime
 * at set points. Each variant covers one launch case in MainTest.
 */
package de.evbenia.runtime;

/**
 * Startup modules that the tests list in META-INF/services for a launch in a JVM of its own.
 * Main stops new instances of the modules, so no stop relies on the state of an instance.
 */
public class Modules {

	/** Prints its arguments and the install location, starts the application and stops it from a thread of its own. */
	public static class Starter implements IStartupService {
		public double getPriorityLevel() { return 2.0; }

		public boolean start(String[] args) {
			System.out.println("starter " + String.join(",", args) + " " + Main.installLocation);
			// The stop request runs on another thread, so start can return true first.
			new Thread(() -> Main.getDefault().stop()).start();
			return true;
		}

		public int stop() { return 0; }
	}

	/** Prints its arguments and starts no application; its stop returns 3. */
	public static class Early implements IStartupService {
		public double getPriorityLevel() { return 1.0; }

		public boolean start(String[] args) {
			System.out.println("early " + String.join(",", args));
			// Returning false means this module starts no application.
			return false;
		}

		public int stop() { return 3; }
	}

	/** Requests a restart when stopped. */
	public static class Restart extends Early {
		public int stop() { return Main.EXIT_RESTART; }
	}

	/** Fails when stopped. */
	public static class FailingStop extends Early {
		public int stop() { throw new IllegalStateException("stop failed"); }
	}

	/** Stops the runtime while it starts, before the launcher waits. */
	public static class StopInStart extends Early {
		public boolean start(String[] args) {
			// Calls stop before start has returned.
			Main.getDefault().stop();
			return true;
		}
	}

	/** Launches Main from the one string given as its first argument. */
	public static void main(String[] args) {
		// Main gets the whole string in one argument and splits it on spaces.
		Main.main(args[0]);
	}
}
