/*
 * Tests that saving and deleting a catalogue row through the platform operations removes its
 * channel's cache entry. It seeds a channel and publish bill P0, then places two markers: one
 * under that channel's key and one under channel 0, which must survive.
 */
package kd.occ.ocdbd.business.handle;

import static kd.occ.ocdbd.business.handle.ItemSaleContentHandler.ITEM_SALE_CONTENT_CACHE;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ItemSaleContentHandlerTest extends JobTestSupport {

	@Test
	void catalogueSaveAndDeleteClearTheCacheOfTheirChannels() {
		String cat = "ocdbd_itemsalecontent";
		DynamicObject ch = stored("ocdbd_channel");
		stored("ocdbd_itemsale_publish", "billno", "P0");
		String key = cat + "_" + ch.getPkValue(), other = cat + "_0";
		// The value 1 is only a marker; just the presence of the key is checked.
		ITEM_SALE_CONTENT_CACHE.put(key, 1);
		ITEM_SALE_CONTENT_CACHE.put(other, 1);
		DynamicObject row = fresh(cat, "createorgid", stored("bos_org"), "currencyid", stored("bd_currency"), "channelid", ch,
				"itemid", stored("ocdbd_iteminfo"), "publishnumber", "P0");
		try {
			assertTrue(run("save", cat, row).isSuccess());
			assertFalse(ITEM_SALE_CONTENT_CACHE.containsKey(key));
			assertTrue(ITEM_SALE_CONTENT_CACHE.containsKey(other));
			// Asserts that the save leaves headid unset on the stored row.
			assertNull(load(row).get("headid"));
			// The entry is put back so that the next assertion proves the delete itself clears it.
			ITEM_SALE_CONTENT_CACHE.put(key, 1);
			assertTrue(run("delete", cat, row.getPkValue()).isSuccess());
			assertFalse(ITEM_SALE_CONTENT_CACHE.containsKey(key));
		} finally {
			// The cache is static and shared, so it is emptied even when an assertion fails.
			ITEM_SALE_CONTENT_CACHE.clear();
		}
	}
}
