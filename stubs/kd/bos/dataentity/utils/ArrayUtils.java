// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.utils;

/**
 * Array helpers.
 */
public class ArrayUtils {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
