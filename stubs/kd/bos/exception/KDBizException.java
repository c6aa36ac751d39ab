// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.exception;

/**
 * A business error; thrown by a plug-in it ends the operation as failed with its message.
 */
public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
