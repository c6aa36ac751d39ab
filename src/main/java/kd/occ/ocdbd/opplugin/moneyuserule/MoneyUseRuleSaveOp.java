/*
 * Runs the save operation of money use rules. It registers the entry checks of
 * MoneyUseRuleSaveValidator and the settle org and account type check of MoneyUseRuleOpValidator.
 * Inside the transaction it then rewrites the effective and expiration date of every entry row of
 * every rule through DateUtil.getDataFormat.
 */
package kd.occ.ocdbd.opplugin.moneyuserule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * <p>Title:保存</p>
 */
public class MoneyUseRuleSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new MoneyUseRuleSaveValidator());
		e.addValidator(new MoneyUseRuleOpValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 有效期处理：生效日期按起始时间、失效日期按结束时间格式化
		DynamicObject[] dynObjs = e.getDataEntities();
		for (DynamicObject dynObj : dynObjs) {
			DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryDynObj : entryColl) {
				Date effectiveDate = entryDynObj.getDate("effectivedate");
				// Null dates stay null, since only a date that is set is passed to
				// DateUtil.getDataFormat.
				if(effectiveDate != null) {
					entryDynObj.set("effectivedate", DateUtil.getDataFormat(effectiveDate, true));
				}
				
				Date expirationDate = entryDynObj.getDate("expirationdate");
				if(expirationDate != null) {
					entryDynObj.set("expirationdate", DateUtil.getDataFormat(expirationDate, false));
				}
			}
		}
	}
}
