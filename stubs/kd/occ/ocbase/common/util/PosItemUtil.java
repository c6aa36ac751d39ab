// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Item look-ups for the retail side.
 */
public class PosItemUtil {

	/**
	 * The ids of the barcodes (ocdbd_item_barcode) of the items that belong to one of the item
	 * classes (ocdbd_iteminfo, itemclassentity.goodsclasssid).
	 */
	public static Set<Long> getBarcodeByClass(Set<Object> classIds) {
		Set<Long> barcodeIds = new HashSet<>();
		if (classIds == null || classIds.isEmpty()) {
			return barcodeIds;
		}
		Set<Long> itemIds = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("ocdbd_iteminfo", "id",
				new QFilter("itemclassentity.goodsclasssid", "in", classIds).toArray())) {
			itemIds.add(row.getLong("id"));
		}
		if (itemIds.isEmpty()) {
			return barcodeIds;
		}
		for (DynamicObject row : QueryServiceHelper.query("ocdbd_item_barcode", "id",
				new QFilter("item", "in", itemIds).toArray())) {
			barcodeIds.add(row.getLong("id"));
		}
		return barcodeIds;
	}
}
