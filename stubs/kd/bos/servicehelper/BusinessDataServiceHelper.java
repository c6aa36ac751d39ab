// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole stored records (references resolved) and creates new ones.
 */
public class BusinessDataServiceHelper {

	/**
	 * selectProperties is ignored here, so every stored property comes back; the platform loads
	 * only the listed properties.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return MemoryStore.find(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> records = new ArrayList<>(pks.length);
		for (Object pk : pks) {
			DynamicObject record = MemoryStore.load(pk);
			if (record != null) {
				records.add(record);
			}
		}
		return records.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return MemoryStore.load(pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return MemoryStore.load(pk);
	}

	public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
		for (Object dataEntity : dataEntities) {
			MemoryStore.resolve((DynamicObject) dataEntity);
		}
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(new DynamicObjectType(entityName));
	}
}
