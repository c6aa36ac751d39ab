// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Keeps the up/down shelf state of items for a channel.
 */
public class ItemBusinessHelper {

	private static final String ENTITY = "ocdbd_itemchannelupmanage";

	/**
	 * Sets the flag on the channel's record of each item (one stored record per channel and item,
	 * created when missing) and saves them.
	 */
	public static void updateItemChannelUpManage(long channelId, List<Long> itemIds, String flag) {
		if (itemIds == null || itemIds.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("channel", "=", channelId).and("item", "in", itemIds);
		Map<Long, DynamicObject> byItem = new LinkedHashMap<>();
		for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "channel,item,upflag", filter.toArray())) {
			byItem.putIfAbsent(DynamicObjectUtils.getPkValue(record, "item"), record);
		}
		Map<Long, DynamicObject> toSave = new LinkedHashMap<>();
		for (Long itemId : itemIds) {
			DynamicObject record = byItem.get(itemId);
			if (record == null) {
				record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
				DynamicObjectUtils.setDynamicObjectLPkValue(record, "channel", channelId);
				DynamicObjectUtils.setDynamicObjectLPkValue(record, "item", itemId);
				byItem.put(itemId, record);
			}
			record.set("upflag", flag);
			toSave.put(itemId, record);
		}
		List<DynamicObject> records = new ArrayList<>(toSave.values());
		SaveServiceHelper.save(records.toArray(new DynamicObject[records.size()]));
	}
}
