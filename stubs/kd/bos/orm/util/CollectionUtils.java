// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.orm.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
