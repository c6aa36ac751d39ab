// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.logging;

/**
 * Gives the log of a class.
 */
public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}
}
