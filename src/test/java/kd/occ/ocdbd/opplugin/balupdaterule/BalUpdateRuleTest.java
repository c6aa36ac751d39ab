/*
 * Tests ocdbd_balupdaterule in two areas. The first is save validation of the dimension, update
 * and flow entries. The second is how audit and unaudit write to ocdbd_serviceregister while the
 * system property occ.param.balmodel is set or unset. registers() turns each registration into
 * "rule:srcbill:operation:servicetype" in a sorted set, so the comparisons ignore order.
 */
package kd.occ.ocdbd.opplugin.balupdaterule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdbd.opplugin.JobTestSupport;

class BalUpdateRuleTest extends JobTestSupport {

	private static final String RULE = "ocdbd_balupdaterule";

	@AfterEach
	void balModelOff() {
		// The property is cleared after each test, so a test that turns it on can't leak into the
		// next one.
		System.clearProperty("occ.param.balmodel");
	}

	private static DynamicObject rule(String bill, String rollbackOp) {
		// The update operation is always "audit", and only the rollback operation varies between
		// rules.
		return stored(RULE, "srcbill", bill, "updateopval", "audit", "rollbackopval", rollbackOp);
	}

	private static void audit(DynamicObject... rules) {
		Object[] pks = new Object[rules.length];
		for (int i = 0; i < rules.length; i++) {
			pks[i] = rules[i].getPkValue();
		}
		// Each rule is submitted before it is audited.
		assertTrue(run("submit", RULE, pks).isSuccess());
		assertTrue(run("audit", RULE, pks).isSuccess());
	}

	private static Set<String> registers() {
		Set<String> rows = new TreeSet<>();
		for (DynamicObject r : QueryServiceHelper.query("ocdbd_serviceregister", "rule,srcbill,operation,servicetype", null)) {
			rows.add(r.get("rule") + ":" + r.get("srcbill") + ":" + r.get("operation") + ":" + r.get("servicetype"));
		}
		return rows;
	}

	@Test
	void saveRefusesRowsWithoutTheirColumnOrValue() {
		// The expected messages show which rows fail. Dimension row 2 (type "1" without a bill
		// column) and row 3 (type "4" without a fixed value) fail, while row 4 (type "2") passes.
		// Update row 1 (type "1" without a column) fails. Flow rows 2 (type "1") and 3 (type "2"
		// without a value) fail.
		DynamicObject bad = fresh(RULE, "number", "BAD");
		row(bad, "dimdataentity", "dimvaltype", "1", "dimbillcol", "customer");
		row(bad, "dimdataentity", "dimvaltype", "1");
		row(bad, "dimdataentity", "dimvaltype", "4");
		row(bad, "dimdataentity", "dimvaltype", "2");
		row(bad, "updatedataentity", "updatevaltype", "1");
		row(bad, "flowdataentity", "flowvaltype", "2", "flowfixedvalue", "x");
		row(bad, "flowdataentity", "flowvaltype", "1");
		row(bad, "flowdataentity", "flowvaltype", "2");
		DynamicObject good = fresh(RULE, "number", "GOOD");
		row(good, "dimdataentity", "dimvaltype", "4", "dimfixedvalue", "v");
		row(good, "updatedataentity", "updatevaltype", "1", "updatebillcol", "amount");
		row(good, "flowdataentity", "flowvaltype", "1", "flowbillcol", "billno");

		OperationResult result = run("save", RULE, bad, good);

		assertEquals("维度配置明细第2行,请配置源单字段\n维度配置明细第3行,请配置固定值\n更新数据配置明细1行,请配置源单字段\n"
				+ "流水数据配置明细2行,请配置源单字段\n流水数据配置明细3行,请配置固定值", messages(result));
		// Only GOOD is stored. The failing record is refused as a whole, while the valid one in
		// the same call is saved.
		assertEquals(1, QueryServiceHelper.query(RULE, "number", null).size());
		assertEquals("GOOD", load(good).getString("number"));
	}

	@Test
	void auditRegistersUpdateAndRollbackOnlyUnderBalModel() {
		DynamicObject off = rule("sm_salorder", "unaudit");
		audit(off);
		// While the property is unset, auditing registers nothing.
		assertTrue(registers().isEmpty());

		System.setProperty("occ.param.balmodel", "true");
		DynamicObject a = rule("sm_salorder", "unaudit");
		// The blank rollback operation means b gets only its update registration.
		DynamicObject b = rule("im_saloutbill", "");
		audit(a, b);
		assertEquals(new TreeSet<>(Arrays.asList(a.getPkValue() + ":sm_salorder:audit:update",
				a.getPkValue() + ":sm_salorder:unaudit:rollback", b.getPkValue() + ":im_saloutbill:audit:update")), registers());
	}

	@Test
	void unauditDropsOnlyItsOwnRegistrations() {
		System.setProperty("occ.param.balmodel", "true");
		DynamicObject a = rule("sm_salorder", "unaudit");
		DynamicObject b = rule("im_saloutbill", "unaudit");
		audit(a, b);

		assertTrue(run("unaudit", RULE, a.getPkValue()).isSuccess());

		// Unauditing a removes both of its registrations and leaves b's untouched.
		assertEquals(new TreeSet<>(Arrays.asList(b.getPkValue() + ":im_saloutbill:audit:update",
				b.getPkValue() + ":im_saloutbill:unaudit:rollback")), registers());
		// After unaudit, the stored status is back to "A".
		assertEquals("A", load(a).getString("status"));
	}
}
