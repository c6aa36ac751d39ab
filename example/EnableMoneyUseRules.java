/*
 * Seeds one org, two account types and three money-use rules, then runs the "enable" operation of
 * ocdbd_moneyuserule on two of them and prints the outcome. R-001 is stored already enabled ("1")
 * for the org and CASH. R-002 shares that org and account type but is stored with "0". R-003 uses
 * REBATE. Reading all three back afterwards shows which stored flags the operation changed, and
 * the errors show which rules it refused.
 */
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part for one job: seeds money-use rules and enables two of them with the
 * "enable" operation of ocdbd_moneyuserule, then prints the result and what was stored.
 */
public class EnableMoneyUseRules {

	public static void main(String[] args) {
		DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"), "number", "ORG-1");
		DynamicObject cash = save(BusinessDataServiceHelper.newDynamicObject("ocdbd_accounttype"), "number", "CASH");
		DynamicObject rebate = save(BusinessDataServiceHelper.newDynamicObject("ocdbd_accounttype"), "number", "REBATE");
		DynamicObject enabled = rule("R-001", org, cash, "1");
		DynamicObject clashing = rule("R-002", org, cash, "0");
		DynamicObject other = rule("R-003", org, rebate, "0");

		// The call passes primary keys, so the operation works on the stored records. R-001 is
		// left out and serves only as the already-enabled baseline.
		OperationResult result = OperationServiceHelper.executeOperate("enable", "ocdbd_moneyuserule",
				new Object[]{clashing.getPkValue(), other.getPkValue()}, OperateOption.create());
		// getSuccessPkIds lists only the keys the operation accepted. Each refusal appears
		// separately in getAllErrorInfo below.
		System.out.println("success: " + result.isSuccess() + ", enabled pks: " + result.getSuccessPkIds());
		for (OperateErrorInfo error : result.getAllErrorInfo()) {
			System.out.println("error: " + error.getMessage());
		}
		for (DynamicObject rule : new DynamicObject[]{enabled, clashing, other}) {
			// Reloads by key and entity type, so the printed flag is the persisted value and not
			// the one set in memory before the operation.
			DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), rule.getDataEntityType());
			System.out.println("stored " + stored.getString("number") + " enable=" + stored.getString("enable"));
		}
	}

	/**
	 * Adds one row to the accounttypeid collection whose fbasedataid points at the account type,
	 * then sets the number and flag through save.
	 */
	private static DynamicObject rule(String number, DynamicObject org, DynamicObject accountType, String enable) {
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocdbd_moneyuserule");
		rule.set("settleorgid", org);
		rule.getDynamicObjectCollection("accounttypeid").addNew().set("fbasedataid", accountType);
		return save(rule, "number", number, "enable", enable);
	}

	/**
	 * Reads values as key/value pairs. For example, ("number","R-001","enable","1") sets two
	 * properties. An odd count fails on the last key. The helper returns the same instance it
	 * saved.
	 */
	private static DynamicObject save(DynamicObject record, String... values) {
		for (int i = 0; i < values.length; i += 2) {
			record.set(values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[]{record});
		return record;
	}
}
