// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.context;

/**
 * The context of the running request; the stand-in runs every request as user 1.
 */
public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return 1L;
	}
}
