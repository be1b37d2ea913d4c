/*
 * Prints the arguments it is started with, then returns at once while a background thread waits
 * for one line of standard input and asks the runtime to stop.
 */
package de.evbenia.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import de.evbenia.runtime.IStartupService;
import de.evbenia.runtime.Main;

/**
 * Prints the command-line arguments it is started with and shuts the runtime down when a line is read
 * from standard input.
 */
public class EchoModule implements IStartupService {

	public double getPriorityLevel() {
		return 1.0;
	}

	public boolean start(String[] args) {
		System.out.println("Started with " + args.length + " argument(s): " + String.join(" ", args));
		System.out.println("Press Enter to stop.");
		new Thread(() -> {
			try {
				new BufferedReader(new InputStreamReader(System.in)).readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This call sits after the catch, so a failed read still stops the runtime, just as
			// Enter does.
			Main.getDefault().stop();
		}).start();
		return true;
	}

	public int stop() {
		System.out.println("Stopped.");
		return 0;
	}
}
