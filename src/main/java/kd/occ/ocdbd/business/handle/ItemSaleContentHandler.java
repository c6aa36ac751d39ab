/*
 * Holds a process-wide catalogue cache keyed by entity and channel, and removes the entries of
 * given channels. The concurrent map allows reads and removals from different threads.
 */
package kd.occ.ocdbd.business.handle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 商品经营目录业务处理（目录缓存）
 */
public class ItemSaleContentHandler {

	/**
	 * 按目录实体和渠道缓存的经营目录，键为 实体标识 + "_" + 渠道id，由各模块读取目录时写入。
	 */
	static final Map<String, Object> ITEM_SALE_CONTENT_CACHE = new ConcurrentHashMap<>();

	/**
	 * 清除目录实体下这些渠道的经营目录缓存。
	 *
	 * @param entity     目录实体标识
	 * @param channelIds 渠道id
	 */
	public static void clearItemSaleContentCache(String entity, String[] channelIds) {
		if (channelIds == null) {
			return;
		}
		for (String channelId : channelIds) {
			// Builds the key as entity, underscore and channel id, for example
			// "ocdbd_itemsalecontent_42". Other entities and channels are left alone.
			ITEM_SALE_CONTENT_CACHE.remove(entity + "_" + channelId);
		}
	}
}
