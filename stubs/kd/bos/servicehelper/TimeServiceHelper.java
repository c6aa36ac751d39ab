// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * Server time.
 */
public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}
}
