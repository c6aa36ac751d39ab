/*
 * Tests the price-publishing bill ocdbd_itemsale_publish and the catalogue rows
 * ocdbd_itemsalecontent it produces. seed builds a CNY channel ch, a store in class R and one in a
 * child class of R, a USD store in class X, items with barcodes carrying fixed prices, and SPU map
 * rows. Auditing a bill expands its channel entries (single channels or classes) and item entries
 * (single items or an item class) into one catalogue row per channel and barcode. Saving catalogue
 * rows groups them under merged head rows, and change updates the prices of rows that are already
 * published.
 */
package kd.occ.ocdbd.opplugin.itemsalecontent.positemsalecontent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ItemSaleContentJobsTest extends JobTestSupport {

	static final String BILL = "ocdbd_itemsale_publish", CAT = "ocdbd_itemsalecontent", HEAD = "ocdbd_itemsalecontenthead";

	/**
	 * storeA is in class R and storeB in a child class of R. item1 and item2 are in class ic;
	 * item4 has no class and no map row. item2 is mapped to two SPUs.
	 */
	DynamicObject cny, unit, root, other, ch, storeA, storeB, ic, item1, item2, item4, spu1, b1, b2, b4;

	@BeforeEach
	void seed() {
		cny = stored("bd_currency", "number", "CNY");
		unit = stored("bd_measureunits");
		root = stored("ocdbd_channelclass", "number", "R");
		other = stored("ocdbd_channelclass", "number", "X");
		ch = stored("ocdbd_channel", "number", "C1", "status", "C", "enable", "1");
		storeA = shop(root, cny);
		storeB = shop(stored("ocdbd_channelclass", "parent", root), cny);
		// The USD store is the only store in class X, so an X entry brings in a currency other
		// than the bill's CNY.
		shop(other, stored("bd_currency", "number", "USD"));
		ic = stored("ocdbd_itemclass");
		item1 = item(ic, "C");
		item2 = item(ic, "C");
		item4 = item(null, "C");
		spu1 = stored("ocdbd_spu", "number", "S1");
		stored("ocdbd_spu_map", "itemid", item1, "spuid", spu1);
		stored("ocdbd_spu_map", "itemid", item2, "spuid", spu1);
		stored("ocdbd_spu_map", "itemid", item2, "spuid", stored("ocdbd_spu"));
		b1 = barcode(item1);
		b2 = barcode(item2);
		b4 = barcode(item4);
		// This ic item has status "A" and its barcode is never among the audit results below.
		barcode(item(ic, "A"));
	}

	static DynamicObject shop(DynamicObject cls, DynamicObject cur) {
		DynamicObject c = fresh("ocdbd_channel", "status", "C", "enable", "1", "isstore", "1", "currency", cur);
		// One class row links the store to cls; the audit tests reach storeA and storeB only
		// through such rows.
		row(c, "channelclassentity", "channelclass", cls);
		return store(c);
	}

	/**
	 * Every item gets number "I", which is the item text that appears in the duplicate message
	 * later.
	 */
	static DynamicObject item(DynamicObject cls, String status) {
		DynamicObject i = fresh("ocdbd_iteminfo", "status", status, "enable", "1", "number", "I");
		row(i, "itemclassentity", "goodsclasssid", cls);
		return store(i);
	}

	DynamicObject barcode(DynamicObject item) {
		// Barcode prices are member 2, retail 3, online 4 and selling 5. Class-derived catalogue
		// rows copy them.
		return stored("ocdbd_item_barcode", "item", item, "unit", unit, "memberprice", 2, "retailprice", 3, "onlineprice", 4, "sellingprice", 5);
	}

	/**
	 * The entity name decides the column: a channel goes into channelid, anything else into
	 * channelclassid.
	 */
	DynamicObject bill(String no, DynamicObject... channels) {
		DynamicObject b = fresh(BILL, "billno", no, "createorgid", stored("bos_org"), "currencyid", cny);
		for (DynamicObject c : channels) {
			row(b, "channelentry", c.getDataEntityType().getName().equals("ocdbd_channel") ? "channelid" : "channelclassid", c);
		}
		return b;
	}

	/**
	 * The catalogue row is unsaved, carries publishnumber "P9", and sets all four prices to 1.
	 */
	DynamicObject cat(DynamicObject channel, DynamicObject item, DynamicObject spu, DynamicObject barcode) {
		return fresh(CAT, "createorgid", stored("bos_org"), "currencyid", cny, "channelid", channel, "itemid", item, "spuid", spu,
				"barcodeid", barcode, "publishnumber", "P9", "memberprice", 1, "retailprice", 1, "onlineprice", 1, "sellingprice", 1);
	}

	static DynamicObject[] all(String entity) {
		return BusinessDataServiceHelper.load(entity, "", null);
	}

	@Test
	void checksBillOnSaveAndSubmit() {
		// good has ch and R, empty has no channel rows, and bad lists X twice with R between. Only
		// good is saved, and messages has three lines in all. R is never named, because its stores
		// use CNY.
		DynamicObject good = bill("P1", ch, root), empty = bill("P2"), bad = bill("P3", other, root, other);
		OperationResult r = run("save", BILL, good, empty, bad);
		assertEquals(Arrays.asList(good.getPkValue()), r.getSuccessPkIds());
		String m = messages(r);
		assertEquals(3, m.split("\n").length, m);
		assertTrue(m.contains("渠道分录不能为空") && m.contains("渠道分录X下存在币别不是"), m);
		assertFalse(m.contains("分录R"), m);
		// Submit moves good to status "B"; empty was never saved, so submitting it fails.
		assertTrue(run("submit", BILL, good.getPkValue()).isSuccess());
		assertEquals("B", load(good).getString("status"));
		assertFalse(run("submit", BILL, empty).isSuccess());
	}

	@Test
	void auditPublishesCatalogue() {
		DynamicObject bill = bill("P1", ch, root);
		// One entry publishes item4/b4 with retail 7; the other publishes the whole class ic.
		row(bill, "itementry", "itemid", item4, "barcodeid", b4, "retailprice", 7, "salescope", "1");
		row(bill, "itementry", "itemclassid", ic);
		store(with(bill, "status", "B"));
		OperateOption option = option();
		assertTrue(run("audit", BILL, option, bill.getPkValue()).isSuccess());
		// The audit writes its summary into the option variable itemsale_content_result, which is
		// read back as JSON text.
		assertTrue(option.getVariableValue("itemsale_content_result").contains("\"success\":true"));
		DynamicObject[] rows = all(CAT);
		Set<String> expected = new HashSet<>();
		// Expected pairs are the channels ch, storeA and storeB times the barcodes b1 and b4,
		// giving 6 rows. storeB is reached through the child class, and the USD store, b2 and the
		// status-"A" item's barcode are absent.
		for (DynamicObject c : new DynamicObject[]{ch, storeA, storeB}) {
			expected.add(c.getPkValue() + "/" + b1.getPkValue());
			expected.add(c.getPkValue() + "/" + b4.getPkValue());
		}
		assertEquals(6, rows.length);
		assertEquals(expected, Arrays.stream(rows).map(o -> o.getLong("channelid_id") + "/" + o.getLong("barcodeid_id")).collect(Collectors.toSet()));
		for (DynamicObject o : rows) {
			// b1 rows come from the class: item1, spu1, ic, unit, retail 3 and selling 5 from the
			// barcode. b4 rows come from the explicit entry: retail 7 and no SPU, class, unit or
			// selling price.
			boolean one = o.getLong("barcodeid_id") == (Long) b1.getPkValue();
			assertEquals(one ? item1.getPkValue() : item4.getPkValue(), o.getDynamicObject("itemid").getPkValue());
			assertEquals(one ? spu1.getPkValue() : 0L, o.getLong("spuid_id"));
			assertEquals(one ? ic.getPkValue() : 0L, o.getLong("goodsclasssid_id"));
			assertEquals(one ? 3 : 7, o.getBigDecimal("retailprice").intValue());
			assertEquals(one ? 5 : 0, o.getBigDecimal("sellingprice").intValue());
			assertEquals(one ? unit.getPkValue() : 0L, o.getLong("unitid_id"));
			assertEquals("P1", o.getString("publishnumber"));
			assertEquals(cny.getPkValue(), o.getLong("currencyid_id"));
		}
		// again republishes item4 to ch and next publishes the new item5; they are audited
		// together. Only one catalogue row is added (7 in all), and the stored summary reports
		// success false.
		DynamicObject again = bill("P2", ch), next = bill("P3", ch), item5 = item(null, "C");
		row(again, "itementry", "itemid", item4, "barcodeid", b4);
		row(next, "itementry", "itemid", item5, "barcodeid", barcode(item5));
		store(with(again, "status", "B"));
		store(with(next, "status", "B"));
		run("audit", BILL, option, again.getPkValue(), next.getPkValue());
		assertTrue(option.getVariableValue("itemsale_content_result").contains("\"success\":false"));
		assertEquals(7, all(CAT).length);
	}

	@Test
	void savesAndDeletesRowsWithMergedHeads() {
		// The stored bill's billno "P9" equals the publishnumber that cat gives every row.
		stored(BILL, "billno", "P9", "isgenmergehead", true);
		DynamicObject r1 = cat(ch, item1, spu1, b1), r2 = cat(ch, item2, spu1, b2), r3 = cat(ch, item4, null, b4);
		assertTrue(run("save", CAT, r1, r2, r3).isSuccess());
		// r1 and r2 share channel, currency and spu1 and get the same head; r3, without an SPU,
		// gets another. Deleting r1 keeps its head because r2 still uses it, and deleting the rest
		// leaves no heads or rows.
		long h1 = load(r1).getLong("headid_id"), h3 = load(r3).getLong("headid_id");
		assertTrue(h1 != 0 && h3 != 0 && h1 != h3);
		assertEquals(h1, load(r2).getLong("headid_id"));
		assertEquals(2, all(HEAD).length);
		assertTrue(run("delete", CAT, r1.getPkValue()).isSuccess());
		assertEquals(2, all(HEAD).length);
		assertTrue(run("delete", CAT, r2.getPkValue(), r3.getPkValue()).isSuccess());
		assertEquals(0, all(HEAD).length + all(CAT).length);
	}

	@Test
	void refusesIncompleteMismatchedAndDuplicateRows() {
		// The stored ch/item4/b4 row is what the seventh row duplicates.
		store(cat(ch, item4, null, b4));
		// Rows 1 to 4 each miss required fields. Row 5 gives item1 no SPU although it is mapped,
		// and row 6 gives item4 spu1 although it is not. Row 7 repeats the stored row. Each row
		// yields exactly one line, so row 1 reports only the missing org, and nothing is saved.
		OperationResult r = run("save", CAT, with(cat(ch, item4, null, b4), "createorgid", null, "currencyid", null),
				with(cat(ch, item4, null, b4), "currencyid", null), with(cat(ch, item4, null, b4), "channelid", null),
				with(cat(ch, item4, null, b4), "itemid", null), cat(ch, item1, null, b1), cat(ch, item4, spu1, b4),
				cat(ch, item4, null, b4));
		String m = messages(r);
		assertEquals(7, m.split("\n").length, m);
		for (String s : new String[]{"第【1】行未填写创建组织", "第【2】行未填写币别", "【3】未填写渠道编码", "【4】未填写商品",
				"第【5】行spu与商品", "第【6】行spu与商品", "币别【CNY】+渠道编码【C1】+商品分录【I】存在重复项"}) {
			assertTrue(m.contains(s), s);
		}
		assertEquals(1, all(CAT).length);
	}

	@Test
	void changesPricesOfPublishedRows() {
		DynamicObject s = store(cat(ch, item1, spu1, b1));
		// The change carries the same keys as the stored row, so it updates s itself: retail goes
		// to 8 and memberprice stays 1. The change number, a modifier of 1 and a modify time are
		// recorded.
		OperationResult r = run("change", CAT, with(cat(ch, item1, spu1, b1), "retailprice", 8, "pircechangenumber", "CH1"));
		assertTrue(r.isSuccess(), messages(r));
		assertEquals(Arrays.asList(s.getPkValue()), r.getSuccessPkIds());
		DynamicObject d = load(s);
		assertEquals(8, d.getBigDecimal("retailprice").intValue());
		assertEquals(1, d.getBigDecimal("memberprice").intValue());
		assertEquals("CH1", d.getString("pircechangenumber"));
		assertEquals(1L, d.getLong("modifier"));
		assertNotNull(d.getDate("modifytime"));
		// The storeA row was never published, and the ch row already has retail 8, so the run
		// fails with both messages.
		r = run("change", CAT, with(cat(storeA, item1, spu1, b1), "retailprice", 8), with(cat(ch, item1, spu1, b1), "retailprice", 8));
		String m = messages(r);
		assertFalse(r.isSuccess());
		assertTrue(m.contains("没有发布到经营目录") && m.contains("价格无变化"), m);
	}
}
