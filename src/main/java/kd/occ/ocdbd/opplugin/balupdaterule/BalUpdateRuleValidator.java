/*
 * Checks each balance update rule's dimension, update-data and flow-data entries. A row whose
 * value type selects a source bill field must name that field, and a row whose type selects a
 * fixed value must carry one. Each failing row adds its own error to the owning rule, with the
 * row's seq number formatted into the message, so one rule can collect several errors. Rows of any
 * other type pass without a check.
 */
package kd.occ.ocdbd.opplugin.balupdaterule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * <p>Title:BalUpdateRuleValidator.java</p>
 * <p>Description:余额更新规则-数据校验</p>
 */
public class BalUpdateRuleValidator extends AbstractValidator {

	@Override
	public void validate()
	{
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		
		for(ExtendedDataEntity extendedDataEntity : dataEntities) {
			
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			
			DynamicObjectCollection dimDataEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "dimdataentity");
			// A missing or empty entry collection is skipped, so a rule with no dimension rows
			// passes this part.
			if(dimDataEntities != null && dimDataEntities.size() > 0) {
				for(DynamicObject dimDataEntity : dimDataEntities) {
					
					String dimValType = DynamicObjectUtils.getString(dimDataEntity, "dimvaltype");
					// Dimension rows of type "1" need dimbillcol and rows of type "4" need
					// dimfixedvalue. For example, a row with seq 3, type "4" and an empty fixed
					// value adds the fixed-value message with 3 in place of %d.
					if(StringUtils.equals(dimValType, "1")) {
						
						String dimBillCol = DynamicObjectUtils.getString(dimDataEntity, "dimbillcol");
						if(StringUtils.isEmpty(dimBillCol)) {
							// The checks do not stop at the first failure, so every faulty row in
							// every entry gets reported in a single save.
							this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("维度配置明细第%d行,请配置源单字段",
									"BalUpdateRuleValidator_0", "occ-ocdbd-opplugin"), 
									DynamicObjectUtils.getInt(dimDataEntity, "seq")));
						}
						
					} else if(StringUtils.equals(dimValType, "4")) {
						
						String dimFixedValue = DynamicObjectUtils.getString(dimDataEntity, "dimfixedvalue");
						if(StringUtils.isEmpty(dimFixedValue)) {
							this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("维度配置明细第%d行,请配置固定值",
									"BalUpdateRuleValidator_1", "occ-ocdbd-opplugin"), 
									DynamicObjectUtils.getInt(dimDataEntity, "seq")));
						}
					}
				}
			}
			
			DynamicObjectCollection updateDataEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "updatedataentity");
			// A missing or empty update entry is skipped in the same way.
			if(updateDataEntities != null && updateDataEntities.size() > 0) {
				for(DynamicObject updateDataEntity : updateDataEntities) {
					
					String updateValType = DynamicObjectUtils.getString(updateDataEntity, "updatevaltype");
					// Update rows are checked only when their type is "1", and then updatebillcol
					// must be filled.
					if(StringUtils.equals(updateValType, "1")) {
						
						String updateBillCol = DynamicObjectUtils.getString(updateDataEntity, "updatebillcol");
						if(StringUtils.isEmpty(updateBillCol)) {
							this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("更新数据配置明细%d行,请配置源单字段",
									"BalUpdateRuleValidator_2", "occ-ocdbd-opplugin"), 
									DynamicObjectUtils.getInt(updateDataEntity, "seq")));
						}
					}
				}
			}
			
			DynamicObjectCollection flowDataEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "flowdataentity");
			// A missing or empty flow entry is skipped in the same way.
			if(flowDataEntities != null && flowDataEntities.size() > 0) {
				for(DynamicObject flowDataEntity : flowDataEntities) {
					
					String flowValType = DynamicObjectUtils.getString(flowDataEntity, "flowvaltype");
					// Flow rows use "1" for the source bill field and "2" for the fixed value,
					// whereas dimension rows use "4" for the fixed value. A flow row of type "2"
					// with seq 5 and no flowfixedvalue reports row 5.
					if(StringUtils.equals(flowValType, "1")) {
						
						String flowBillCol = DynamicObjectUtils.getString(flowDataEntity, "flowbillcol");
						if(StringUtils.isEmpty(flowBillCol)) {
							this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("流水数据配置明细%d行,请配置源单字段",
									"BalUpdateRuleValidator_3", "occ-ocdbd-opplugin"), 
									DynamicObjectUtils.getInt(flowDataEntity, "seq")));
						}
					} else if(StringUtils.equals(flowValType, "2")) {
						
						String flowFixedValue = DynamicObjectUtils.getString(flowDataEntity, "flowfixedvalue");
						if(StringUtils.isEmpty(flowFixedValue)) {
							this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("流水数据配置明细%d行,请配置固定值",
									"BalUpdateRuleValidator_4", "occ-ocdbd-opplugin"), 
									DynamicObjectUtils.getInt(flowDataEntity, "seq")));
						}
					}
				}
			}
		}
	}

}
