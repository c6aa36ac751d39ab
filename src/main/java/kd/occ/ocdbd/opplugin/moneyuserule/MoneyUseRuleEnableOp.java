/*
 * Wires the enable operation of money use rules. It has the platform load each rule's number,
 * name, settle org and account types, and registers MoneyUseRuleOpValidator, which reads those
 * fields to refuse enabling a clashing rule.
 */
package kd.occ.ocdbd.opplugin.moneyuserule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * <p>Title:启用</p>
 */
public class MoneyUseRuleEnableOp extends AbstractOperationServicePlugIn{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys match the fields that MoneyUseRuleOpValidator reads from each rule's data
		// entity.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("name");
		fieldKeys.add("settleorgid");
		fieldKeys.add("accounttypeid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new MoneyUseRuleOpValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
