// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

/**
 * Removes records from the store directly.
 */
public class DeleteServiceHelper {

	public static int delete(DynamicObjectType type, Object[] pks) {
		int count = 0;
		for (Object pk : pks) {
			if (MemoryStore.delete(pk)) {
				count++;
			}
		}
		return count;
	}
}
