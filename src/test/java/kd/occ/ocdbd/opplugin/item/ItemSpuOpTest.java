/*
 * Tests the save operation on ocdbd_iteminfo for items linked to an SPU. Saving adds any spec
 * values the item's itemspuentity rows use to the SPU's nested spec entries, and keeps one
 * ocdbd_spu_map row per item. Fixtures hold a color spec with Red and Blue, a size spec with L,
 * two SPUs that each list only color/Red, and one material. Tests check the SPU rows, the map
 * rows' number, name, id JSON and links, map reuse when an item moves, and which items drop out
 * when validation refuses them.
 */
package kd.occ.ocdbd.opplugin.item;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class ItemSpuOpTest extends JobTestSupport {

	/**
	 * red and blue belong to color, l to a separate size spec, and mat is the master material of
	 * every item.
	 */
	DynamicObject color, red, blue, l, spu1, spu2, mat;

	@BeforeEach
	void seed() {
		color = stored("ocdbd_spec", "name", "color");
		red = stored("ocdbd_specvalue", "name", "Red", "group", color);
		blue = stored("ocdbd_specvalue", "name", "Blue", "group", color);
		l = stored("ocdbd_specvalue", "name", "L", "group", stored("ocdbd_spec", "name", "size"));
		spu1 = spu("SPU1");
		spu2 = spu("SPU2");
		mat = stored("bd_material", "number", "M1");
	}

	/**
	 * The SPU starts with one spec row, color, holding one value row, Red. Every other value an
	 * item uses has to be added by the save.
	 */
	DynamicObject spu(String number) {
		DynamicObject spu = fresh("ocdbd_spu", "number", number);
		row(row(spu, "entryentity_spec", "specid", color), "subentryentity_spec", "specvalueid", red);
		return store(spu);
	}

	/**
	 * The item is returned unsaved. Each value adds a row whose spec is the value's group. A null
	 * value gives a row with spec color and no value, which is how the missing-value case is
	 * built.
	 */
	DynamicObject item(DynamicObject spu, DynamicObject... values) {
		DynamicObject item = fresh("ocdbd_iteminfo", "itemspuid", spu, "masterid", mat);
		for (DynamicObject value : values) {
			row(item, "itemspuentity", "spuspecid", value == null ? color : value.get("group"), "spuspecvalueid", value);
		}
		return item;
	}

	static DynamicObject[] maps() {
		return BusinessDataServiceHelper.load("ocdbd_spu_map", "id", null);
	}

	@Test
	void savesItemWithItsSpu() {
		// The save grows spu1 with a second spec row, size, holding L. The map number is the SPU
		// number plus "-1", and the name joins value names with "+" in row order. spumapids lists
		// one {key: spec id, value: value id} pair per row.
		DynamicObject item = item(spu1, red, l);
		assertTrue(run("save", "ocdbd_iteminfo", item).isSuccess());
		assertNotNull(load(item));
		DynamicObject spu = load(spu1);
		assertEquals(2, spu.getDynamicObjectCollection("entryentity_spec").size());
		DynamicObject size = spu.getDynamicObjectCollection("entryentity_spec").get(1);
		assertEquals(l.getPkValue(), size.getDynamicObjectCollection("subentryentity_spec").get(0).get("specvalueid_id"));
		DynamicObject map = maps()[0];
		assertEquals(1, maps().length);
		assertEquals("SPU1-1", map.getString("spumapnumber"));
		assertEquals("Red+L", map.getString("spumapname"));
		assertEquals("[{\"key\":" + color.getPkValue() + ",\"value\":" + red.getPkValue() + "},{\"key\":"
				+ size.get("specid_id") + ",\"value\":" + l.getPkValue() + "}]", map.getString("spumapids"));
		DynamicObject entry = map.getDynamicObjectCollection("entryentity").get(1);
		assertEquals(size.get("specid_id"), entry.get("mapspecid_id"));
		assertEquals(l.getPkValue(), entry.get("mapspecvalueid_id"));
		assertEquals(spu1.getPkValue(), map.get("spuid_id"));
		assertEquals(item.getPkValue(), map.get("itemid_id"));
		assertEquals(mat.getPkValue(), map.get("materielid_id"));
	}

	@Test
	void resaveReusesMapRowAndMoveDropsOldOne() {
		DynamicObject item = item(spu1, red);
		// Saving again with an extra Blue row keeps the same map row and number; only the name
		// changes, to "Red+Blue".
		run("save", "ocdbd_iteminfo", item);
		DynamicObject first = maps()[0];
		DynamicObject again = load(item);
		row(again, "itemspuentity", "spuspecid", color, "spuspecvalueid", blue);
		run("save", "ocdbd_iteminfo", again);
		assertEquals(1, maps().length);
		assertEquals(first.getPkValue(), maps()[0].getPkValue());
		assertEquals("SPU1-1", maps()[0].getString("spumapnumber"));
		assertEquals("Red+Blue", maps()[0].getString("spumapname"));
		// spu2 has a map row without item: it is taken for the moved item
		DynamicObject free = stored("ocdbd_spu_map", "spuid", spu2, "spumapnumber", "FREE");
		// After the move only one map row is left: the old row for spu1 is gone, and the free spu2
		// row is now bound to the item while keeping its number "FREE".
		run("save", "ocdbd_iteminfo", with(load(item), "itemspuid", spu2));
		assertEquals(1, maps().length);
		assertEquals(free.getPkValue(), maps()[0].getPkValue());
		assertEquals("FREE", maps()[0].getString("spumapnumber"));
		assertEquals(item.getPkValue(), maps()[0].get("itemid_id"));
	}

	@Test
	void everyItemOfOneSaveGrowsTheSpuOnce() {
		// m and s share l's size spec. The three items use blue/m, red/s and blue/m again, so
		// color ends with Red and Blue and size with M and S. The repeated blue/m adds nothing a
		// second time.
		DynamicObject m = stored("ocdbd_specvalue", "name", "M", "group", l.get("group")),
				s = stored("ocdbd_specvalue", "name", "S", "group", l.get("group"));
		assertTrue(run("save", "ocdbd_iteminfo", item(spu1, blue, m), item(spu1, red, s), item(spu1, blue, m)).isSuccess());
		DynamicObjectCollection specs = load(spu1).getDynamicObjectCollection("entryentity_spec");
		assertEquals(2, specs.size());
		for (DynamicObject spec : specs) {
			assertEquals(2, spec.getDynamicObjectCollection("subentryentity_spec").size());
		}
	}

	@Test
	void freeMapRowGoesToOneBoundItemOnly() {
		// a and b are new on spu1, and leaver is stored on spu2 and then moved to spu1. There is
		// one free map row on each SPU. The result has four rows: each item is bound once, and
		// FREE2 on spu2 survives.
		DynamicObject a = item(spu1, red), b = item(spu1, red), leaver = store(item(spu2, red));
		stored("ocdbd_spu_map", "spuid", spu1, "spumapnumber", "FREE");
		DynamicObject free = stored("ocdbd_spu_map", "spuid", spu2, "spumapnumber", "FREE2");
		run("save", "ocdbd_iteminfo", a, b, with(load(leaver), "itemspuid", spu1));
		assertEquals(4, maps().length);
		assertNotNull(load(free));
		for (DynamicObject item : new DynamicObject[]{a, b, leaver}) {
			assertTrue(QueryServiceHelper.exists("ocdbd_spu_map", new QFilter("itemid", "=", item.getPkValue()).toArray()));
		}
	}

	@Test
	void refusedItemsDropOutOthersAreSaved() {
		// noRows has no spec rows, noValue has a second row without a value, same uses only Red,
		// plain has no SPU, and grows adds L to spu2.
		DynamicObject noRows = item(spu1), noValue = item(spu1, red, null), same = item(spu1, red),
				plain = fresh("ocdbd_iteminfo"), grows = item(spu2, red, l);
		OperationResult result = run("save", "ocdbd_iteminfo", noRows, noValue, same, plain, grows);
		// Only noRows and noValue are refused, each with one message line in argument order. The
		// map rows belong to same and grows, and spu1 keeps its single spec row.
		assertEquals("商品已关联SPU，SPU规格分录不能为空。\nSPU规格分录第2行未填写规格或规格值。", messages(result));
		assertNull(load(noRows));
		assertNull(load(noValue));
		assertNotNull(load(same));
		assertNotNull(load(plain));
		assertNotNull(load(grows));
		assertEquals(2, maps().length);
		assertEquals(1, load(spu1).getDynamicObjectCollection("entryentity_spec").size());
		assertEquals(2, load(spu2).getDynamicObjectCollection("entryentity_spec").size());
	}

	@Test
	void fromListPageOnlySaves() {
		DynamicObject item = item(spu1, blue);
		// With isfromlistpage set, the item is saved but no map row is written and Blue is not
		// added to spu1.
		assertTrue(run("save", "ocdbd_iteminfo", option("isfromlistpage", "true"), item).isSuccess());
		assertNotNull(load(item));
		assertEquals(0, maps().length);
		assertEquals(1, load(spu1).getDynamicObjectCollection("entryentity_spec").get(0)
				.getDynamicObjectCollection("subentryentity_spec").size());
	}
}
