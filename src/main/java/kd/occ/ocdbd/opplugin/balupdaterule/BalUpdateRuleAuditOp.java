/*
 * When a balance update rule is audited, asks for the source bill, balance object and update and
 * rollback operation fields to be loaded. After the transaction has run, it registers the audited
 * rules through ServerServiceRegister.registerService, but only while the balance model system
 * parameter is on.
 */
package kd.occ.ocdbd.opplugin.balupdaterule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdbd.business.bizrule.service.ServerServiceRegister;

/**
 * <p>Description:余额更新规则-操作插件（审核）</p>
 */
public class BalUpdateRuleAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		
		// These keys put the fields into the entities that later events receive, so the
		// registration step can read them from each rule.
		e.getFieldKeys().add("srcbill");
		e.getFieldKeys().add("balobj");
		e.getFieldKeys().add("updateopval");
		e.getFieldKeys().add("rollbackopval");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{
		super.endOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e)
	{
		super.afterExecuteOperationTransaction(e);
		
		boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
		// When the parameter is off, the audit still completes but no service is registered.
		if(isEnableBalModel) {
			ServerServiceRegister serviceRegister = new ServerServiceRegister();
			serviceRegister.registerService(e.getDataEntities());
		}
	}
	
}
