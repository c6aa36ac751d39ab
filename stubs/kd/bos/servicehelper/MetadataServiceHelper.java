// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Entity types; the stand-in's types carry only their key.
 */
public class MetadataServiceHelper {

	public static DynamicObjectType getDataEntityType(String entityName) {
		return new DynamicObjectType(entityName);
	}
}
