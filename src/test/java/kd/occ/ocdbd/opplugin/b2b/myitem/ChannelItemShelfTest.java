/*
 * Tests the download and upload operations of ocdbd_iteminfo, with a channelid option, by reading
 * the ocdbd_itemchannelupmanage rows they leave behind.
 */
package kd.occ.ocdbd.opplugin.b2b.myitem;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ChannelItemShelfTest extends JobTestSupport {

	/**
	 * Reads every row, asserts that each row belongs to the given channel, and renders them as
	 * "item=flag" separated by spaces, in query order. An empty table gives "".
	 */
	private static String flags(long channel) {
		StringBuilder s = new StringBuilder();
		DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_itemchannelupmanage", "channel,item,upflag", null);
		for (DynamicObject r : rows) {
			assertEquals(channel, r.getLong("channel"));
			s.append(r.getLong("item")).append('=').append(r.getString("upflag")).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void downloadThenUpload() {
		Object a = stored("ocdbd_iteminfo").getPkValue(), b = stored("ocdbd_iteminfo").getPkValue();
		String c = String.valueOf(stored("ocdbd_channel").getPkValue());
		assertTrue(run("download", "ocdbd_iteminfo", option("channelid", c), a, b).isSuccess());
		// After download, both items have flag 1.
		assertEquals(a + "=1 " + b + "=1", flags(Long.parseLong(c)));
		assertTrue(run("upload", "ocdbd_iteminfo", option("channelid", c), a, b).isSuccess());
		// After upload, the same two items show 0 and no extra rows appear, so upload changes the
		// existing rows.
		assertEquals(a + "=0 " + b + "=0", flags(Long.parseLong(c)));
	}

	@Test
	void emptySelectionStoresNothing() {
		// With no keys selected, the operation still succeeds and stores nothing.
		assertTrue(run("download", "ocdbd_iteminfo", option("channelid", "7")).isSuccess());
		assertEquals("", flags(7));
	}
}
