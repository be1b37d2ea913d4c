package de.evbenia.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * This class is the central point of control in the EVBENIA workbench. It loads and starts the startup modules
 * and logs initial startup messages and errors. The information will be written to a
 * text file and provides useful information in case of problems occurred during EVBENIA platform start-up.
 *
 */

public class Main {
	/** Return code of the {@link #main(String[])} method indicating if EVBENIA is requesting a restart.
	 * <p>
	 *  If the {@link #main(String[])} method returns the system code 99, then a restart of the execution environment is requested.
	 *  The EVBENIA application returns the exit code for a restart request (currently 99).
	 */


	public static int EXIT_RESTART = 99;
	
	/**
	 * Path to the logfile where the logging initial information is stored in case of an error.
	 * null if no logging to file has taken place.
	 */
	public static File logFile = null;
	/**
	 *  BufferedWriter to log the output written to file.
	 * null if no logging to file has taken place.
	 */
	private static BufferedWriter log = null;
	/**
	 * Local variable holding boolean value to decide if a new logging session has been started.
	 */
	private static boolean newSession = true;
	/**
	 * Path to the installation directory of the EVBENIA system.
	 */
	public static URL installLocation;
	/**
	 * The single instance of Main
	 */
	private static Main singleton;
	
	/** 
	 * Highest exit code returned by the modules when they were stopped.
	 */
	private int exitCode = 0;
	
	/** 
	 * Set by {@link #stop()}, so that a stop before the wait in {@link #keepRunning()} is not lost.
	 */
	private boolean stopped = false;
	
	/**
	 * Creates a new Main singleton instance. Throws an internal error if more than
	 * one Main instance should be created in one VM.
	 */
	public Main() {
		// A second construction in the same VM throws InternalError. main(String[]) catches that
		// and exits.
		if (singleton != null)
			throw new InternalError("try to create more than one Main instances in one VM");
		singleton = this;
	}

	
	/**
	 * Starts the EVBENIA system by adding all given arguments to a vector and creates a new String array from this vector
	 * and calls the main method of this class by setting the arguments and returns afterwards.
	 * @param argString The String defining the arguments to EVBENIA.
	 */
	public static void main(String argString) {
		// Splits on single spaces. Runs of spaces yield no empty tokens, so "-a  b" becomes ["-a",
		// "b"].
		Vector<String> list = new Vector<String>(5);
		StringTokenizer tokens = new StringTokenizer(argString, " ");
		while (tokens.hasMoreElements())
			list.addElement(tokens.nextToken());
		main(list.toArray(new String[list.size()]));
	}
	
	/**
	 * Launches a newly created main instance of EVBENIA with the given command line arguments.
	 * @param args The arguments for the EVBENIA system.
	 */
	public static void main(String args[]) {
		int result = 0;
		try {
			// If construction or run throws, result stays 0 and the VM still exits with it.
			Main app = new Main();
			result = app.run(args);
			
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Exiting here ends the VM, including any non-daemon threads that modules started.
			System.exit(result);
		}
	}
	
	/**
	 * Returns the instance of Main created before the call.
	 * @return The instance of the EVBENIA system.
	 */
	public static Main getDefault() {
		return singleton;
	}
	
	/**
	 * Implements a EVBENIA system launcher by starting all implementations of {@link IStartupService}.
	 * @param args The String holding the arguments for the EVBENIA system.
	 * @return the highest exit code returned by the modules when they were stopped, respectively EXIT code 13 if an exception is thrown.
	 * @see de.evbenia.runtime.IStartupService
	 */
	
	public int run(String[] args) {
		String message = null;
		try {
				installLocation = getInstallLocation();
				// Every module is started before the check, so one module returning true is
				// enough.
				if(!initializeModules(args, true)) 
					throw new RuntimeException ("No application module found.");
					
				//Keep the EVBENIA system on stand-by.
				keepRunning();

		} catch (Throwable e) {
				//Log the Initial Error
				log("Exception launching the EVBENIA workbench", e);
				message = "An error has occurred";
				if (logFile == null)
					message = message + " and could not be logged: \n" + e.getMessage();
				else
					message = message + ".  See the log file\n" + logFile.getAbsolutePath();
				// The return here still runs the finally block, so the message is printed before
				// 13 is returned.
			return 13;
		} finally {
			//Print initial error Messge to the command line "console", if this exists.
			if (message != null)
					System.out.println(message);
		}
		return exitCode;
	}
	
	/**
	 * Lets the main instance of EVBENIA wait until {@link #stop()} has been called. If the main thread has an {@link InterruptedException}
	 * the wait ends and execution continues.
	 */
	public void keepRunning() {
		synchronized (this) {
			try {
				while (!stopped)
					wait();
			} catch (InterruptedException e) {
				//background was interrupted
			}
		}
	}
	
	/**
	 * Wakes up the main thread and allows the EVBENIA workbench to continue execution. 
	 * In case of an error the {@link #stopModules()} method throws an exception which
	 * will be caught and logged.
	 */
	public void stop() {
		try {
			stopModules();
		} catch (Throwable e) {
			//Log the initial error 
			log("Exception finishing EVBENIA", e);
			String message = "An error has occurred";
			if (logFile == null)
				message = message + " and could not be logged: \n" + e.getMessage();
			else
				message = message + ".  See the log file\n" + logFile.getAbsolutePath();
			//print error message
			System.out.println(message);
		} finally {
			//wake up waiting threads
			synchronized (this) {
				// This is in finally so the thread waiting in keepRunning wakes even when stopping
				// the modules failed.
				stopped = true;
				notifyAll();
			}
		}
	}

	/**
	 * Loads all available modules which implement the IStartupService interface and calls their start method. The modules
	 * will be sorted by their priority levels and then executed.
	 * @return boolean value indicating if an application was started.
	 * @throws Throwable 
	 * @see de.evbenia.runtime.IStartupService#start(String[])
	 */
	private boolean initializeModules(String[] args, boolean start) throws Throwable {
		boolean applicationStarted = false;
		List<IStartupService> services = new ArrayList<IStartupService>();
		for(IStartupService service : ServiceLoader.load(IStartupService.class))
			services.add(service);
		// Modules run in ascending priority, so 1.0 starts before 2.5. The stream sort is stable,
		// so equal priorities keep ServiceLoader order. Double.compareTo places NaN last.
		List<IStartupService> sorted = services.stream().sorted((s1,s2) -> Double.valueOf(s1.getPriorityLevel()).compareTo(Double.valueOf(s2.getPriorityLevel())))
		.collect(Collectors.toList());
		
		for(IStartupService service : sorted)
			applicationStarted |= service.start(args);
		return applicationStarted;
	}
	
	/**
	 * Tries to stop all modules which should be available by calling the stop method of these modules.
	 * @throws Exception calls modules.stop() which is implemented in the concrete Module which is started
	 * @see de.evbenia.runtime.IStartupService#stop()
	 */
	private void stopModules() throws Exception{
		
		
		try {
			// Modules are stopped in ServiceLoader order, not in priority order.
			for (IStartupService service : ServiceLoader.load(IStartupService.class)) {
				int code = service.stop();
				// Only the highest code is kept. Because exitCode starts at 0, negative codes
				// never replace it.
				if(code > exitCode) {
					exitCode = code;
				}
			}
		} catch (NoSuchElementException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns the location where the EVBENIA system is placed in. This information is used for the default log file location and 
	 * can be obtained from the URL set in the protection domain of the EVBENIA main class ({@link Main}).
	 * @return location of the EVBENIA system
	 */
	private static URL getInstallLocation()  {
		ProtectionDomain domain = Main.class.getProtectionDomain();
		CodeSource source = null;
		URL result = null;
		if(domain != null) source = domain.getCodeSource();
		if (source != null) result = source.getLocation();
		if (result == null) return null;
		

		//decode (convert any escape sequences)
		String path = decode(result.getFile());
		
		//normalize to an absolute path with forward slashes and a lower case drive letter on Windows
		File file = new File(path);
		path = file.getAbsolutePath().replace('\\', '/');
		// On Windows the drive letter is lower-cased, so "C:/x" becomes "c:/x".
		if (File.separatorChar == '\\' && Character.isUpperCase(path.charAt(0))) {
			char[] chars = path.toCharArray();
			chars[0] = Character.toLowerCase(chars[0]);
			path = new String(chars);
		}
		//Adjust for Jar files.
		if (path.toLowerCase().endsWith(".jar")){
			// Reduces a jar path to its directory, so "/opt/j/lib/app.jar" becomes "/opt/j/lib/".
			path = path.substring(0, path.lastIndexOf("/") + 1);
		}
		
		try {
			// Protocol, host and port are kept from the code source URL, and only the path is
			// replaced.
			return new URL(result.getProtocol(), result.getHost(), result.getPort(), path);
		} catch (MalformedURLException e) {
			return null;
		}
	}	

	/**
	 * Decodes an encoded URL the standard way or replacing the escape sequences
	 * @param url The URL String which is to be decoded
	 * @return Decoded URL as String or if unable to decode the original url String
	 */
	protected static String decode(String url) {
		//try the most commonly used method.
		try {
			Method method = URLDecoder.class
			.getDeclaredMethod("decode", new Class [] { String.class, String.class });
			// Replace all '+' with their escaped value first
			if (url.indexOf('+') >= 0) {
				int len = url.length();
				StringBuffer buf = new StringBuffer(len);
				for (int i = 0; i < len; i++) {
					char c = url.charAt(i);
					if (c == '+') {
						buf.append("%2B");
					} else
						buf.append(c);
				}
				url = buf.toString();
			}
			Object result = method.invoke(null, new Object[] { url, "UTF-8" });
			if (result != null)
				return (String) result;
		} catch (Exception e) {
			//try the fallback method.
		}

		// Manual percent decoding is used if the URLDecoder call fails or returns null.
		boolean replaced = false;
		byte[] bytes = url.getBytes();
		int encodedLength = bytes.length;
		// Decoding only shrinks the data, so a buffer the size of the input is enough. j counts
		// the bytes actually written.
		byte[] decodedBytes = new byte[encodedLength];
		int j = 0;
		for (int i = 0; i < encodedLength; i++) {
			byte b = bytes[i];
			if (b == '%') {
				// A trailing "%" or "%4" with fewer than two following characters is rejected.
				if (i + 2 >= encodedLength)
					throw new IllegalArgumentException("Malformed URL (\"" + url
							+ "\"): % must be followed by 2 digits.");
				byte c1 = bytes[++i];
				byte c2 = bytes[++i];
				// High nibble, then low nibble: "%41" gives (4 << 4) + 1 = 65.
				b = (byte) ((hexToByte(c1) << 4) +  (hexToByte(c2)));
				replaced = true;
			}
			decodedBytes[j++] = b;
		}
		// Input without any '%' is returned unchanged.
		if (!replaced) {
			return url;
		} else {
			try {
				return new String(decodedBytes, 0, j, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(decodedBytes, 0, j);
			}
		}
	}

	private static int hexToByte(byte b) {
		switch ((char) b) {
			case '0' : return 0;
			case '1' : return 1;
			case '2' :  return 2;
			case '3' :  return 3;
			case '4' :  return 4;
			case '5' :  return 5;
			case '6' :  return 6;
			case '7' :  return 7;
			case '8' :  return 8;
			case '9' :  return 9;
			case 'a' :
			case 'A' :  return 10;
			case 'b' :
			case 'B' :  return 11;
			case 'c' :
			case 'C' :  return 12;
			case 'd' :
			case 'D' :  return 13;
			case 'e' :
			case 'E' :  return 14;
			case 'f' :
			case 'F' :  return 15;
		}
		// Any character other than 0-9, a-f or A-F is rejected.
		throw new IllegalArgumentException ("Switch error decoding URL");
	}
	
	/** Log the given text to the log file.
	 * @param txt The text to be logged.
	 */	
	static synchronized void log(Object txt) {
		log(txt, null);
	}
	
	/** Create a log file for the EVBENIA workbench containing information about possible errors (including a stacktrace).
	 * The log file bears the date and time of the occurrence of an error.
	 * @param txt log message text.
	 */	
	static synchronized void log(Object txt, Throwable error) {
		try {
			openLogFile();
			try {
				// newSession is static, so the headline is written once per VM run, not once per
				// message.
				if (newSession) { //for each log file write the time stamp and the log separator
					String headline = "EVBENIA System error log created: " + SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL).format(new Date());
					log.write(headline);
					log.newLine();
					log.write("------------------------------------------------------------------------------");
					log.newLine();
					newSession = false;
				}
				log.write(txt + ":");
				log.newLine();
				if (error != null) {
					log.newLine();
					error.printStackTrace(new PrintWriter(log));
				}
			} finally {
				// With logFile set, the file writer is closed after every message, and the next
				// call reopens it in append mode.
				if (logFile == null){ //sending to file failed so send to console
					if (log != null) {
						log.flush();
					}
				}else if (log != null) {// send to log file
					log.flush();
					log.close();
				}
			}
		} 
		catch (Exception e) {
		/*Don't call log here to avoid infinite loops.*/
		System.err.println("An exception occurred while writing to the platform log:"); //$NON-NLS-1$
		e.printStackTrace(System.err);
		System.err.println("Logging to the console instead."); //$NON-NLS-1$
		try {
			// System.err is wrapped here but not closed. The finally block below only drops the
			// reference.
			log = logForStream(System.err);
			log.write(txt + ":");
			log.newLine();
			if (error != null)
				error.printStackTrace(new PrintWriter(log));
			log.flush();
			} catch (Exception e2) {
			System.err.println("An exception occurred while logging to the console:"); //$NON-NLS-1$
			e2.printStackTrace(System.err);
			}
		} finally {
			// Clearing the writer forces the next log call to open the file again.
			log = null;
		}
	}
	
	/**
	 * Opens a BufferedWriter to write the log file
	 * @throws IOException Exception if log file has been declared but could not be found
	 */
	private static void openLogFile() throws IOException{
		
		// logFile is null when no install location was found. The exception raised below is caught
		// in log(), which then writes to System.err.
		computeLogFileLocation();
		/*  	Open file in append mode, to prevent errors loosing existing 
  				messages if there are problems with the file. */
		try {
			// Append mode keeps earlier messages that were written to the same file during this
			// run.
			log =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile.getAbsolutePath(), true), "UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
			// Resetting logFile makes the next call compute a new file name.
			logFile = null;
			throw e;
		}
	}
	
	/***	Computes the log file in the parent of the EVBENIA install directory with the name of the actual date and time.
	 * For this Simple Date format is used and the file extension .log is added. 
	 */
	private static void computeLogFileLocation() {
		// The name is computed only once, so every message in a run goes to the same file.
		if(logFile == null) {
			URL installLocation = getInstallLocation();
			if(installLocation == null) return;
			
			
			// The log goes to the parent of the install directory. For "/opt/j/lib/", that is
			// "/opt/j/error_yyyyMMddHHmmss.log".
			File logDir = new File(installLocation.getFile()).getParentFile();
			logDir.mkdirs();

			//Create the date+time extension of the log file.
			logFile = new File(logDir, "error_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) +".log");
				
		}
	}


	
	/**
	 * Creates a new BufferedWriter for a give OutputStream in case of exceptions
	 * @param output OutputStream for which an BufferedWriter should be created.
	 * @return The BufferedWriter for the OutputStream.
	 */
	private static BufferedWriter logForStream(OutputStream output) {
		try {
			// UTF-8 matches the encoding used for the log file. The platform default is used only
			// if UTF-8 is rejected.
			return new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			//Fall back to the default encoding.
			return new BufferedWriter(new OutputStreamWriter(output));
		}
	}
}
