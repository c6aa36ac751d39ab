/*
 * When a balance update rule is unaudited, asks for the same four header fields as the audit
 * plugin. After the transaction has run, it passes the rules to
 * ServerServiceRegister.updateRegisterService instead of registerService, but only while the
 * balance model system parameter is on.
 */
package kd.occ.ocdbd.opplugin.balupdaterule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdbd.business.bizrule.service.ServerServiceRegister;

/**
 * <p>Description:余额更新规则-操作插件（反审核）</p>
 */
public class BalUpdateRuleUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		
		// These keys put the fields into the entities that later events receive, so the update of
		// the registration can read them.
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
		if(isEnableBalModel) {
			ServerServiceRegister serviceRegister = new ServerServiceRegister();
			// This calls updateRegisterService, not the registerService used on audit, on the
			// unaudited rules.
			serviceRegister.updateRegisterService(e.getDataEntities());
		}
	}
	
}
