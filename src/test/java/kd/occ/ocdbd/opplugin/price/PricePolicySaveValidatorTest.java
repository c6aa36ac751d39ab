/*
 * Tests the save checks on price policies (entity "ocdbd_pricepolicy"). Each test builds a policy
 * in memory through the helper methods below, runs the "save" operation on it and looks for an
 * expected text in the returned messages, where an empty text means the save passed. Two system
 * properties switch extra checks on: the repeat-pricing check and a per-org strong control. The
 * teardown clears both after each test, so one test's settings cannot change another test's
 * result.
 */
package kd.occ.ocdbd.opplugin.price;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.opplugin.JobTestSupport;

public class PricePolicySaveValidatorTest extends JobTestSupport {
	static final String E = "ocdbd_pricepolicy", REPET = "occ.param.policyrepetcheck";
	/**
	 * Reseeded before each test, so every policy refers to a new org and item.
	 */
	DynamicObject org, item;

	/**
	 * A date the given number of days after the epoch, so the day numbers order the dates: d(2) is
	 * before d(20).
	 */
	static Date d(int day) {
		return new Date(day * 86400000L);
	}

	@BeforeEach
	void seed() {
		org = stored("bos_org");
		// The number "T1" and the name "Tea" are the texts that the repeat-check message quotes.
		item = stored("ocdbd_iteminfo", "name", "Tea", "number", "T1");
	}

	@AfterEach
	void reset() {
		System.clearProperty(REPET);
		System.clearProperty(strong());
	}

	String strong() {
		// The key carries the sale org's pk, so the strong-control setting applies only to this
		// test's org.
		return "occ.param.pricepolicyallowzero." + org.getPkValue();
	}

	/**
	 * Builds a header valid from day 1 to day 30 with channel range "A" and one customer row for
	 * channel 5. It adds one price row for T1 with unit 6 and price 100, valid from day 2 to day
	 * 20. The mode goes to the business type's commoditymode; the tests use "1" and "2".
	 */
	DynamicObject policy(String mode, Object... rowValues) {
		DynamicObject p = fresh(E, "begindate", d(1), "enddate", d(30), "channelrange", "A", "saleorg", org,
				"businesstype", stored("ocdbd_businesstype", "commoditymode", mode));
		row(p, "customers", "channel_id", 5);
		return addRow(p, rowValues);
	}

	DynamicObject addRow(DynamicObject p, Object... rowValues) {
		// The defaults are set first and rowValues after them, so a test can override or clear any
		// default: "unit", null empties the unit that "unit_id" set.
		with(row(p, "priceentry", "item", item, "unit_id", 6, "price", 100, "begindt", d(2), "enddt", d(20)), rowValues);
		return p;
	}

	static String msg(DynamicObject p) {
		return messages(run("save", E, p));
	}

	@Test
	void saveAndSubmitKeepAGoodPolicy() {
		DynamicObject p = policy("1");
		assertTrue(run("save", E, p).isSuccess());
		assertTrue(run("submit", E, p.getPkValue()).isSuccess());
		assertEquals("B", load(p).getString("status"));
	}

	@Test
	void headerDatesAreCheckedAlsoFromTheListPage() {
		assertTrue(msg(with(policy("1"), "begindate", null)).contains("生效日期大于失效日期"));
		assertTrue(msg(with(policy("1"), "enddate", d(0))).contains("生效日期大于失效日期"));
		// On a save from the list page a missing unit no longer fails the save, but a missing
		// header end date still does.
		assertTrue(run("save", E, option("isfromlistpage", "true"), policy("1", "unit", null)).isSuccess());
		assertFalse(run("save", E, option("isfromlistpage", "true"), with(policy("1"), "enddate", null)).isSuccess());
	}

	@Test
	void customerRangeRows() {
		DynamicObject p = policy("1");
		// The new empty row is the second customer row; the message counts rows from 1, hence
		// "分录2".
		row(p, "customers");
		assertTrue(msg(p).contains("分录2渠道为空"));
		p = policy("1");
		row(p, "customers", "channel_id", 5);
		assertTrue(msg(p).contains("存在重复信息"));
		p.getDynamicObjectCollection("customers").clear();
		assertTrue(msg(p).contains("请先维护客户范围信息"));
		// Channel range "C" passes with no customer rows at all, unlike range "A".
		assertEquals("", msg(with(p, "channelrange", "C")));
		with(p, "channelrange", "B");
		// Range "B" accepts a row that gives either a channel group or a province.
		row(p, "customers", "channelgroup_id", 8);
		row(p, "customers", "province_id", 9);
		assertEquals("", msg(p));
		row(p, "customers");
		assertTrue(msg(p).contains("分录3渠道分类跟地址都为空"));
		// Row 3 now has the same channel group as row 2, so the two rows are duplicates.
		with(p.getDynamicObjectCollection("customers").get(2), "channelgroup_id", 8);
		assertTrue(msg(p).contains("存在重复信息"));
	}

	@Test
	void priceRowsNeedUnitOrItemByMode() {
		DynamicObject p = policy("1");
		p.getDynamicObjectCollection("priceentry").clear();
		assertTrue(msg(p).contains("请先维护商品价格信息"));
		assertTrue(msg(policy("1", "unit", null)).contains("分录1计量单位为空"));
		// In mode "2" the unit may be empty, but a row with neither an item nor a brand (see the
		// last test) is refused.
		assertEquals("", msg(policy("2", "unit", null, "discountway", "A")));
		assertTrue(msg(policy("2", "item", null, "discountway", "A")).contains("不允许都为空"));
	}

	@Test
	void discountWayRulesDependOnStrongControl() {
		assertTrue(msg(policy("2", "discountway", "B", "discount", 5)).contains("折扣方式必填且"));
		assertEquals("", msg(policy("2", "discountway", "A")));
		// Without strong control a zero price in mode "1" passes; a discount of 101 above the
		// price of 100 is refused.
		assertEquals("", msg(policy("1", "price", 0)));
		assertEquals("", msg(policy("1", "discountway", "A")));
		assertTrue(msg(policy("1", "discountway", "B", "discount", 101)).contains("折扣需小于单价"));
		System.setProperty(strong(), "STRONG_CONTROL");
		// Under strong control the same mode-"2" row that passed above now needs a discount.
		assertTrue(msg(policy("2", "discountway", "A")).contains("折扣方式跟折扣必填"));
		assertTrue(msg(policy("1", "price", 0)).contains("单价跟折扣方式和折扣不能都为空"));
		assertTrue(msg(policy("1", "discountway", "A")).contains("折扣方式不为空则折扣必填"));
		assertTrue(msg(policy("1", "discountway", "B")).contains("折扣和单价必填"));
		// A discount of 100, equal to the price, passes under strong control.
		assertEquals("", msg(policy("1", "discountway", "B", "discount", 100)));
	}

	@Test
	void lowestPriceNotAboveDiscountedPrice() {
		// On price 100 the tests expect discount 10 with way "A" to give 90 and discount 30 with
		// way "B" to give 70. A lowest price equal to that result passes and one unit above it
		// fails.
		assertTrue(msg(policy("1", "discountway", "A", "discount", 10, "lowestprice", 91)).contains("第1行，最低限价不能高于折后单价"));
		assertEquals("", msg(policy("1", "discountway", "A", "discount", 10, "lowestprice", 90)));
		assertTrue(msg(policy("1", "discountway", "B", "discount", 30, "lowestprice", 71)).contains("最低限价"));
		assertEquals("", msg(policy("1", "discountway", "B", "discount", 30, "lowestprice", 70)));
		// With no discount the bound is the price itself, 100.
		assertTrue(msg(policy("1", "lowestprice", 101)).contains("最低限价"));
	}

	@Test
	void rowDatesQuantitiesAndSubEntryPrices() {
		assertTrue(msg(policy("1", "begindt", d(21))).contains("分录1生效日期大于失效日期"));
		assertTrue(msg(policy("1", "qtyfrom", 20, "qtyto", 10)).contains("销售数量范围有问题"));
		// With no upper quantity only a lower bound is set, and that passes.
		assertEquals("", msg(policy("1", "qtyfrom", 20)));
		DynamicObject p = policy("1");
		// With pricing way "2", the sub-rows give 30×2 + 40×1 = 100, which matches the row price
		// of 100.
		DynamicObject sub = row(p.getDynamicObjectCollection("priceentry").get(0), "subentryentity", "pricingway", "2", "combinprice", 30, "subqty", 2);
		row(p.getDynamicObjectCollection("priceentry").get(0), "subentryentity", "pricingway", "2", "combinprice", 40, "subqty", 1);
		assertEquals("", msg(p));
		with(sub, "subqty", 1);
		// A sub-quantity of 1 makes the total 30 + 40 = 70, not 100.
		assertTrue(msg(p).contains("组合总价要和子件的总价相等"));
		with(sub, "combinprice", 0);
		assertTrue(msg(p).contains("存在为0价格"));
	}

	@Test
	void repeatCheckRefusesOverlappingRows() {
		// Row 2 (days 19 to 25) overlaps row 1 (days 2 to 20), but this is refused only once the
		// repeat check is on.
		DynamicObject p = addRow(policy("1"), "begindt", d(19), "enddt", d(25));
		assertEquals("", msg(p));
		System.setProperty(REPET, "true");
		assertTrue(msg(p).contains("以下商品存在重复定价，保存失败\n第1,2行，商品编码：T1,名称：Tea"));
		// A row that starts on day 20, the day row 1 ends, does not count as an overlap.
		assertEquals("", msg(addRow(policy("1"), "begindt", d(20), "enddt", d(25))));
		// A different unit makes the rows different prices, not a repeat.
		assertEquals("", msg(addRow(policy("1"), "unit_id", 9)));
		assertEquals("", msg(addRow(policy("1", "qtyfrom", 1, "qtyto", 10), "qtyfrom", 11, "qtyto", 20)));
		// The ranges 1–10 and 10–20 share the quantity 10, so the rows overlap, while 1–10 and
		// 11–20 do not.
		assertTrue(msg(addRow(policy("1", "qtyfrom", 1, "qtyto", 10), "qtyfrom", 10, "qtyto", 20)).contains("第1,2行"));
		assertTrue(msg(addRow(policy("1", "qtyfrom", 1, "qtyto", 10), "qtyfrom", 5)).contains("第1,2行"));
		// A range with no upper bound overlaps any range above its lower bound.
		assertTrue(msg(addRow(policy("1", "qtyfrom", 5), "qtyto", 10)).contains("第1,2行"));
		// Row 1 has no begin date and row 2 has no end date, so both are open and overlap.
		assertTrue(msg(addRow(policy("1", "begindt", null), "enddt", null)).contains("第1,2行"));
		// Row 1 ends on day 5 and row 2 runs from day 10 to day 20, so the rows do not overlap.
		assertEquals("", msg(addRow(policy("1", "begindt", null, "enddt", d(5)), "begindt", d(10))));
		// Rows that name only a brand are compared too; with no item, the message shows an empty
		// code and name.
		assertTrue(msg(addRow(policy("2", "item", null, "brand_id", 7, "discountway", "A"), "item", null, "brand_id", 7, "discountway", "A"))
				.contains("第1,2行，商品编码：,名称："));
	}
}
