// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.logging;

/**
 * A log that writes to standard error.
 */
public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + " " + message);
	}

	public void error(String message) {
		System.err.println("ERROR " + name + " " + message);
	}

	public void error(String message, Throwable error) {
		error(message);
		error.printStackTrace();
	}
}
