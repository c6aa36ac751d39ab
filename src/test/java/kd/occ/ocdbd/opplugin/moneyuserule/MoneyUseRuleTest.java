/*
 * Tests save and enable on ocdbd_moneyuserule. A rule has a settlement org, account types in the
 * multi-row accounttypeid field, and entryentity condition rows per order channel with a type, a
 * rate and an effective range. Save and enable refuse a rule whose org and account types clash
 * with an enabled rule. A rule without account types clashes with every enabled rule of its org,
 * in either direction. Save also rounds entry dates out to whole days and checks the entry rows
 * against one another. Each message is prefixed by the rule number and names the clashing rules.
 */
package kd.occ.ocdbd.opplugin.moneyuserule;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class MoneyUseRuleTest extends JobTestSupport {

	private static final String RULE = "ocdbd_moneyuserule";

	private DynamicObject org;

	private DynamicObject cash;

	private DynamicObject rebate;

	@BeforeEach
	void seed() {
		org = stored("bos_org", "number", "ORG");
		cash = stored("ocdbd_accounttype", "number", "CASH");
		rebate = stored("ocdbd_accounttype", "number", "REBATE");
	}

	/**
	 * The rule is returned unsaved, with one accounttypeid row per given account type.
	 */
	private DynamicObject rule(String number, String enable, DynamicObject... accountTypes) {
		DynamicObject rule = fresh(RULE, "number", number, "settleorgid", org, "enable", enable);
		for (DynamicObject accountType : accountTypes) {
			row(rule, "accounttypeid", "fbasedataid", accountType);
		}
		return rule;
	}

	/**
	 * GregorianCalendar months are zero-based, so month 2 is the third month, and day(5, 13) is
	 * the 5th of it at 13:30.
	 */
	private static Date day(int day, int hour) {
		return new GregorianCalendar(2024, 2, day, hour, 30).getTime();
	}

	/**
	 * type is "0" or "1", the rate becomes a BigDecimal, and either date may be null.
	 */
	private static DynamicObject entry(DynamicObject rule, long channel, String type, int rate, Date from, Date to) {
		return row(rule, "entryentity", "orderchannel_id", channel, "type", type, "amountrateentry", BigDecimal.valueOf(rate),
				"effectivedate", from, "expirationdate", to);
	}

	@Test
	void saveStoresDayBoundsAndRefusesClashWithEnabledRuleOnly() {
		// E1 is enabled with cash, and D1 is disabled with rebate. E0 is enabled on org2 with no
		// account types.
		store(rule("E1", "1", cash));
		store(rule("D1", "0", rebate));
		DynamicObject org2 = stored("bos_org", "number", "ORG2");
		store(with(rule("E0", "1"), "settleorgid", org2));
		// good shares rebate only with the disabled D1, so it saves. clash adds cash and meets E1.
		// clash2 uses rebate on org2 and meets E0, which has no account types.
		DynamicObject good = rule("N1", "0", rebate);
		entry(good, 7L, "1", 30, day(5, 13), day(9, 8));
		DynamicObject clash = rule("N2", "0", rebate, cash);
		DynamicObject clash2 = with(rule("N3", "0", rebate), "settleorgid", org2);

		OperationResult result = run("save", RULE, good, clash, clash2);

		assertEquals("N2： 存在相同结算组织、相同资金账户的资金使用规则【E1】，不允许保存。\n"
				+ "N3： 存在相同结算组织、相同资金账户的资金使用规则【E0】，不允许保存。", messages(result));
		DynamicObject saved = load(good).getDynamicObjectCollection("entryentity").get(0);
		// The effective date 13:30 on the 5th is cut to midnight, and the expiry 08:30 on the 9th
		// is pushed to 23:59:59.
		assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), saved.getDate("effectivedate"));
		assertEquals(new GregorianCalendar(2024, 2, 9, 23, 59, 59).getTime(), saved.getDate("expirationdate"));
		// Both refused rules keep key 0.
		assertEquals(clash.getPkValue(), clash2.getPkValue());
		assertEquals(0L, clash.getPkValue());

		store(rule("E2", "1", rebate));
		// N4 has no account types, so it meets both E1 and E2, in either order. N5 uses an account
		// type no rule has, so it is absent from the message.
		result = run("save", RULE, rule("N4", "0"), rule("N5", "0", stored("ocdbd_accounttype")));
		assertTrue(messages(result).matches("N4： .*【(E1,E2|E2,E1)】，不允许保存。"), messages(result));
	}

	@Test
	void saveRefusesEntryRowsBreakingTheConditionRules() {
		// Rows are numbered 1 to 14 in order. Row 1 has type "1" with rate 0 and is reported as
		// empty, while type-"0" rows with rate 0 are not. Rows 2 and 3 share a channel but differ
		// in type. Rows 4 and 5 are identical type-"0" rows.
		DynamicObject rule = rule("N1", "0");
		entry(rule, 1L, "1", 0, null, null);
		entry(rule, 2L, "0", 0, null, null);
		entry(rule, 2L, "1", 10, null, null);
		entry(rule, 3L, "0", 0, null, null);
		entry(rule, 3L, "0", 0, null, null);
		entry(rule, 4L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 4L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 5L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 5L, "1", 10, day(5, 0), day(20, 0));
		// Rows 6 and 7 are type "1" with the same dates. Rows 8 and 9 overlap (1 to 10 against 5
		// to 20). Rows 10 and 11 are back to back and accepted. Rows 12 and 13 repeat each other,
		// and row 14 lies after them with no message.
		entry(rule, 6L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 6L, "1", 10, day(11, 0), day(20, 0));
		entry(rule, 7L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 7L, "1", 10, day(1, 0), day(10, 0));
		entry(rule, 7L, "1", 10, day(20, 0), day(30, 0));

		OperationResult result = run("save", RULE, rule);

		assertEquals("“特殊使用条件”第“1”行，订单金额使用比例%不能为空。\n"
				+ "“特殊使用条件”第“2,3”行，存在渠道相同、条件类型不同的数据，不允许保存。\n"
				+ "“特殊使用条件”第“4,5”行，存在渠道、条件类型完全相同的数据，不允许保存。\n"
				+ "“特殊使用条件”第“6,7”行，存在渠道、条件类型、生效时间、失效时间完全相同的数据，不允许保存。\n"
				+ "“特殊使用条件”第“8,9”行，存在渠道、条件类型相同，生效时间范围重叠的数据，不允许保存。\n"
				+ "“特殊使用条件”第“12,13”行，存在渠道、条件类型、生效时间、失效时间完全相同的数据，不允许保存。", messages(result));
		assertEquals(0L, rule.getPkValue());
	}

	@Test
	void enableRefusesClashesWithEnabledAndTogetherEnabledRules() {
		// E1 is enabled with cash. R1 (cash), R2 (rebate) and R3 (rebate) are stored disabled and
		// enabled in one run. R1 meets E1, and R2 and R3 meet each other because they would become
		// enabled together, so neither is enabled.
		store(rule("E1", "1", cash));
		DynamicObject r1 = store(rule("R1", "0", cash));
		DynamicObject r2 = store(rule("R2", "0", rebate));
		DynamicObject r3 = store(rule("R3", "0", rebate));

		OperationResult result = run("enable", RULE, r1.getPkValue(), r2.getPkValue(), r3.getPkValue());

		assertEquals("R1： 存在相同结算组织、相同资金账户的资金使用规则【E1】，不允许启用。\n"
				+ "R2： 存在相同结算组织、相同资金账户的资金使用规则【R3】，不允许启用。\n"
				+ "R3： 存在相同结算组织、相同资金账户的资金使用规则【R2】，不允许启用。", messages(result));
		assertEquals("0", load(r2).getString("enable"));

		// R4 alone meets no enabled rebate rule, so it is enabled.
		DynamicObject free = store(rule("R4", "0", rebate));
		assertTrue(run("enable", RULE, free.getPkValue()).isSuccess());
		assertEquals("1", load(free).getString("enable"));

		// R5 has no account types and meets the enabled rules E1 and R4, but not R1 to R3, which
		// stayed disabled.
		DynamicObject all = store(rule("R5", "0"));
		result = run("enable", RULE, all.getPkValue());
		assertTrue(messages(result).matches("R5： .*【(E1,R4|R4,E1)】，不允许启用。"), messages(result));
	}
}
