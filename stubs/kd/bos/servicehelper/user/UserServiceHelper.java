// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * User services.
 */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
