// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.utils;

/**
 * String helpers.
 */
public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
