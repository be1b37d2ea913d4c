package de.evbenia.runtime;

import java.util.concurrent.locks.LockSupport;

/**
 * Startup modules that the tests list in META-INF/services for a launch in a JVM of its own.
 * Main stops new instances of the modules, so no stop relies on the state of an instance.
 */
public class Modules {

	/** Prints its arguments and the install location, starts the application and stops it once the launcher waits. */
	public static class Starter implements IStartupService {
		public double getPriorityLevel() { return 2.0; }

		public boolean start(String[] args) {
			System.out.println("starter " + String.join(",", args) + " " + Main.installLocation);
			Thread launcher = Thread.currentThread();
			new Thread(() -> {
				while (launcher.getState() != Thread.State.WAITING)
					LockSupport.parkNanos(1_000_000);
				Main.getDefault().stop();
			}).start();
			return true;
		}

		public int stop() { return 0; }
	}

	/** Prints its arguments and starts no application; its stop returns 3. */
	public static class Early implements IStartupService {
		public double getPriorityLevel() { return 1.0; }

		public boolean start(String[] args) {
			System.out.println("early " + String.join(",", args));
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

	/** Launches Main from the one string given as its first argument. */
	public static void main(String[] args) {
		Main.main(args[0]);
	}
}
