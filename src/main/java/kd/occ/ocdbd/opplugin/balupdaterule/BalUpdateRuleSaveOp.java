/*
 * When a balance update rule is saved, asks for its header fields and its dimension, update-data
 * and flow-data entry fields to be loaded, then adds BalUpdateRuleValidator to check those entry
 * rows.
 */
package kd.occ.ocdbd.opplugin.balupdaterule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>Description:余额更新规则-操作插件（保存）</p>
 */
public class BalUpdateRuleSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		
		e.getFieldKeys().add("srcbill");
		e.getFieldKeys().add("balobj");
		e.getFieldKeys().add("updateopval");
		e.getFieldKeys().add("rollbackopval");
		//维度配置明细
		e.getFieldKeys().add("dimvaltype");
		e.getFieldKeys().add("dimbalcol");
		e.getFieldKeys().add("dimbillcol");
		e.getFieldKeys().add("dimfixedvalue");
		//更新数据配置明细
		e.getFieldKeys().add("updatevaltype");
		e.getFieldKeys().add("updatebillcol");
		//流水数据配置明细
		e.getFieldKeys().add("flowvaltype");
		e.getFieldKeys().add("flowbillcol");
		e.getFieldKeys().add("flowfixedvalue");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e)
	{
		e.addValidator(new BalUpdateRuleValidator());
	}
}
