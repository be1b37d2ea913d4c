package de.evbenia.runtime;

/**
 * Interface for classes implementing a dynamic framework module.
 * These classes can be started/stopped and are started in a defined
 * order by the platform.
 *
 */
public interface IStartupService {


	/**
	 * Returns the priority for the start order
	 * @return the priority
	 */
	public double getPriorityLevel();

	/**
	 * Called on start of the module. The given String array holds the command line arguments.
	 * Called once at system instantiation.
	 * @param args the command line arguments
	 * @return <code>true</code> if the module has started an application
	 */
	public boolean start(String[] args)  throws Exception;

	/**
	 * Called to shutdown the module. Called once at system exit.
	 * @return Associates an optional exit code to this module, return 0 if not available
	 */
	public int stop()  throws Exception;
}
