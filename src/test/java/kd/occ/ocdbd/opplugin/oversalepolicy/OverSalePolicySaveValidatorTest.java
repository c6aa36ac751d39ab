/*
 * Tests the validators of ococic_oversalepolicy for save, submit and enable. policy builds an
 * unsaved policy with header dates d(1) to d(30), an oversale type and a resource stock, plus one
 * policyentity row for item Tea whose fields can be overridden. msg saves it and returns the
 * joined messages. The cases cover header dates, shop scope, row fields required per oversale
 * type, row dates against the header, duplicate rows, and clashes with rows of another enabled
 * policy.
 */
package kd.occ.ocdbd.opplugin.oversalepolicy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.opplugin.JobTestSupport;

public class OverSalePolicySaveValidatorTest extends JobTestSupport {
	static final String E = "ococic_oversalepolicy";
	DynamicObject stock, item;

	/**
	 * Counts whole days of milliseconds from the epoch, so d(1) is one day after d(0).
	 */
	static Date d(int day) {
		return new Date(day * 86400000L);
	}

	@BeforeEach
	void seed() {
		stock = stored("ococic_resourcestock");
		item = stored("ocdbd_iteminfo", "name", "Tea");
	}

	DynamicObject policy(String type, Object... rowValues) {
		return addRow(fresh(E, "number", "P1", "begindate", d(1), "enddate", d(30), "oversaletype", type, "resoustockid", stock), rowValues);
	}

	/**
	 * Values apply only to the newly added row. The defaults are range d(2) to d(20), expected
	 * arrival d(10), first arrival d(3), quantity 5, period 7 and control on.
	 */
	DynamicObject addRow(DynamicObject p, Object... rowValues) {
		with(row(p, "policyentity", "item", item, "invtype_id", 7, "begindt", d(2), "enddt", d(20), "exparrdate", d(10), "iscontrol", true,
				"alwoversaleqty", 5, "arrperiod", 7, "firarrdate", d(3)), rowValues);
		return p;
	}

	static String msg(DynamicObject p) {
		return messages(run("save", E, p));
	}

	@Test
	void saveAndSubmitKeepAGoodPolicy() {
		DynamicObject p = policy("0");
		assertTrue(run("save", E, p).isSuccess());
		assertTrue(run("submit", E, p.getPkValue()).isSuccess());
		assertEquals("B", load(p).getString("status"));
	}

	@Test
	void headerDatesAreCheckedAlsoFromTheListPage() {
		// Header checks cover a missing begin date, a missing end date, and an end date d(0)
		// before the begin date d(1).
		assertTrue(msg(with(policy("1"), "begindate", null)).contains("表头生效日期不能为空"));
		assertTrue(msg(with(policy("1"), "enddate", null)).contains("表头失效日期不能为空"));
		assertTrue(msg(with(policy("1"), "enddate", d(0))).contains("不能大于"));
		// From the list page a row with no expected arrival date still saves, but a reversed
		// header range is still refused.
		assertTrue(run("save", E, option("isfromlistpage", "true"), policy("1", "exparrdate", null)).isSuccess());
		assertFalse(run("save", E, option("isfromlistpage", "true"), with(policy("1"), "enddate", d(0))).isSuccess());
	}

	@Test
	void shopScopeAndDetailRowsAreRequired() {
		// Shop scope "1" needs shop rows, the same shop twice counts as repeated, and a policy
		// with no detail rows asks for them.
		DynamicObject p = with(policy("1"), "shopscope", "1");
		assertTrue(msg(p).contains("请先维护门店范围信息"));
		DynamicObject shop = stored("ocdbd_channel");
		row(p, "shopscopeentity", "shopid", shop);
		row(p, "shopscopeentity", "shopid", shop);
		assertTrue(msg(p).contains("存在重复信息"));
		p = policy("1");
		p.getDynamicObjectCollection("policyentity").clear();
		assertTrue(msg(p).contains("请维护负卖策略明细信息"));
	}

	@Test
	void rowsAreCheckedByOversaleType() {
		// Type "0" refuses quantity 0 as empty, and with control off it needs daybeforeend, which
		// 2 satisfies. It also asks for the period days when the first arrival date is missing.
		// Type "1" refuses a negative quantity, a missing expected arrival date and a missing
		// item.
		assertTrue(msg(policy("0", "alwoversaleqty", 0)).contains("第1行，允许负卖量不能为空"));
		assertTrue(msg(policy("0", "iscontrol", false)).contains("前？天停止负卖"));
		assertEquals("", msg(policy("0", "iscontrol", false, "daybeforeend", 2)));
		assertTrue(msg(policy("0", "firarrdate", null)).contains("到货周期天数"));
		assertTrue(msg(policy("1", "alwoversaleqty", -1)).contains("大于0的数值"));
		assertTrue(msg(policy("1", "exparrdate", null)).contains("预计到货日期不允许为空"));
		assertTrue(msg(policy("1", "item", null)).contains("分录1商品不允许为空"));
	}

	@Test
	void rowDatesAndDuplicatesAndOnlyTheFirstFailingRow() {
		// Begin d(21) is after end d(20), begin d(0) is before the header begin d(1), and end
		// d(31) is after the header end d(30). A second identical row is reported as a repeat on
		// row 2.
		assertTrue(msg(policy("1", "begindt", d(21))).contains("生效日期大于失效日期"));
		assertTrue(msg(policy("1", "begindt", d(0))).contains("大于等于表头的生效日期"));
		assertTrue(msg(policy("1", "enddt", d(31))).contains("小于等于表头的失效日期"));
		assertTrue(msg(addRow(policy("1"))).contains("第2行，数据重复"));
		// Row 1 lacks its expected arrival date and row 2 lacks item and end date, yet only row 1
		// is reported.
		String m = msg(addRow(policy("1", "exparrdate", null), "item", null, "enddt", null));
		assertTrue(m.contains("第1行") && !m.contains("分录2") && !m.contains("第2行"), m);
	}

	@Test
	void enableRefusesRowsOfAnotherEnabledPolicy() {
		// other is an audited, enabled policy P0 with an enabled row for Tea on the same stock, so
		// enabling own is refused. Moving other to a different stock removes the clash.
		DynamicObject other = store(with(policy("1", "rowenable", "1"), "number", "P0", "status", "C", "enable", "1"));
		DynamicObject own = store(policy("1"));
		assertTrue(messages(run("allenable", E, own.getPkValue())).contains("商品[Tea]已在其它负卖策略中存在了"));
		assertTrue(run("entryenable", E, other.getPkValue()).isSuccess());
		store(with(load(other), "resoustockid", stored("ococic_resourcestock")));
		assertTrue(run("allenable", E, own.getPkValue()).isSuccess());
	}

	@Test
	void saveRefusesAClashOnAnyRow() {
		store(with(policy("1", "rowenable", "1"), "number", "P0", "status", "C", "enable", "1"));
		// The two rows differ only in expected arrival date. The clash is reported whether the
		// changed row comes second or first.
		assertTrue(msg(addRow(policy("1"), "exparrdate", d(11))).contains("商品[Tea]已在其它负卖策略中存在了"));
		assertTrue(msg(addRow(policy("1", "exparrdate", d(11)))).contains("商品[Tea]已在其它负卖策略中存在了"));
	}
}
