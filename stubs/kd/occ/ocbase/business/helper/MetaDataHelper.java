// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.MemoryStore;

/**
 * Reads what the store knows about an entity's properties.
 */
public class MetaDataHelper {

	/**
	 * The property names of the entity's stored records, "id" always among them.
	 */
	public static List<String> getSelectProperties(String entity) {
		List<String> names = new ArrayList<>(MemoryStore.propertyNames(entity));
		if (!names.contains("id")) {
			names.add(0, "id");
		}
		return names;
	}
}
