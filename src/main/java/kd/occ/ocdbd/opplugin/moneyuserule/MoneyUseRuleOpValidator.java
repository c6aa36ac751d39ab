/*
 * Refuses saving or enabling a money use rule when another enabled rule has the same settle org
 * and shares an account type. validate sends the save and enable keys to verifyUseRuleUnique, and
 * other keys pass with no check. verifyUseRuleUnique calls queryUseRuleByFilter to fetch the
 * stored rules of the batch's settle orgs, then compares each batch rule with those rows in
 * memory. A rule with no account type counts as covering every type, whether it is the stored rule
 * or the one being checked.
 */
package kd.occ.ocdbd.opplugin.moneyuserule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pagemodel.occba.OcdbdMoneyuserule;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;

/**
 * <p>
 * Title:操作校验器
 * </p>
 */
public class MoneyUseRuleOpValidator extends BatchFastValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		ExtendedDataEntity[] datas = this.getDataEntities();
		switch (operateKey) {
		case "save": // 保存
		case "enable": // 启用
			verifyUseRuleUnique(datas, operateKey);
			break;
		default:
			break;
		}
	}
	
	/**
	 * <p>组装条件查询过滤条件,获取数据集合</p>
	 * 
	 * @param datas 数据集合
	 * 
	 * @return DynamicObjectCollection 数据集合
	 */
	private DynamicObjectCollection queryUseRuleByFilter(ExtendedDataEntity[] datas) {
		int size = datas.length;
		
		Set<Long> settleOrgIdSet = new HashSet<>(size);
		Set<Long> accountTypeIdSet = new HashSet<>(size);
		boolean hasNoAccountType = false;
		Map<Long,List<ExtendedDataEntity>> extEntityMap = new HashMap<>(size);
		for (ExtendedDataEntity dataEntity : datas) {
			DynamicObject dataDynObj = dataEntity.getDataEntity();
			long settleOrgId = DynamicObjectUtils.getPkValue(dataDynObj, "settleorgid");
			settleOrgIdSet.add(settleOrgId);
			
			// 获取资金账户类型
			DynamicObjectCollection accountTypeColl = dataDynObj.getDynamicObjectCollection("accounttypeid");
			accountTypeIdSet.addAll(DynamicObjectUtils.getBaseDataIds(accountTypeColl));
			// The flag is set as soon as any batch rule has an empty account type list, and it
			// drops the account type condition below.
			hasNoAccountType |= accountTypeColl.isEmpty();
			
			// 将结算组织相同单据分为一组
			if(!extEntityMap.containsKey(settleOrgId)) {
				List<ExtendedDataEntity> extEntityList = new ArrayList<>(size);
				extEntityList.add(dataEntity);
				extEntityMap.put(settleOrgId, extEntityList);
			} else {
				extEntityMap.get(settleOrgId).add(dataEntity);
			}
		}
		
		// 根据结算组织集合，查询已存在的资金使用规则信息
		String selectFields = String.join(",", "id","number","name","enable","settleorgid",OcdbdMoneyuserule.MF_accounttypeid_fbasedataid);
		QFilter qFilter = new QFilter("settleorgid", "in", settleOrgIdSet);
		// When a rule of the batch has no account type, only the settle org limits the query, so
		// every rule of those orgs is returned, as that rule clashes with every type. Otherwise
		// rules with no account type are kept too, because they clash with every type.
		if(!accountTypeIdSet.isEmpty() && !hasNoAccountType) {
			QFilter filter = new QFilter(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid,"in",accountTypeIdSet);
			filter.or(new QFilter(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid, "is null", null));
			qFilter = qFilter.and(filter);
		}
		
		return QueryServiceHelper.query("ocdbd_moneyuserule", selectFields, qFilter.toArray());
	}
	
	/**
	 * <p>
	 * 判断资金使用规则“结算组织、资金账户”组合唯一性
	 * </p>
	 * 
	 * @param datas 数据集合
	 * @param operateKey 操作标识
	 * 
	 */
	private void verifyUseRuleUnique(ExtendedDataEntity[] datas, String operateKey) {
		// 获取数据集合并校验数据有效性
		DynamicObjectCollection useRuleColl = queryUseRuleByFilter(datas);
		// If CommonUtils.isNull flags the query result, every rule of the batch passes without a
		// check.
		if(CommonUtils.isNull(useRuleColl)){
			return;
		}
		int size = datas.length;
		
		// 若是启用操作，先将本次要启用规则状态更新
		if("enable".equals(operateKey)) {
			// 将本次要启用规则状态更新（启用），方便后面判断时不会混淆
			for (DynamicObject ruleDynObj : useRuleColl) {
				// Marking these rows lets rules enabled in the same batch see each other as
				// enabled. If disabled rules A and B share an org and a type and are enabled at
				// once, both rows now count as enabled and both rules get an error. A rule's own
				// rows are still dropped later by the id filters.
				for (ExtendedDataEntity dataEntity : datas) {
					DynamicObject dynObj = dataEntity.getDataEntity();
					if(dynObj.getLong("id") == ruleDynObj.getLong("id")) {
						ruleDynObj.set("enable", EnableStatusEnum.ENABLE.getValue());
						break;
					}
				}
			}
		}
		
		// {0} takes the checked rule's number and {1} the comma-joined numbers of the rules it
		// clashes with. The two texts differ only in naming save or enable.
		String tipMsg = "save".equals(operateKey) ? ResManager.loadKDString("{0}： 存在相同结算组织、相同资金账户的资金使用规则【{1}】，不允许保存。","MoneyUseRuleOpValidator_0","occ-ocdbd-opplugin",new Object[0])
				: ResManager.loadKDString("{0}： 存在相同结算组织、相同资金账户的资金使用规则【{1}】，不允许启用。","MoneyUseRuleOpValidator_1","occ-ocdbd-opplugin",new Object[0]);
		for (ExtendedDataEntity dataEntity : datas) {
			DynamicObject dynObj = dataEntity.getDataEntity();
			DynamicObjectCollection accountTypeColl = dynObj.getDynamicObjectCollection("accounttypeid");
			
			List<DynamicObject> useRuleList = new ArrayList<>(size);
			// Stored rows of the same settle org with no account type clash with any rule there;
			// the rule's own rows are left out by id.
			List<DynamicObject> noAccountTypeRuleList = useRuleColl.stream().filter(o -> o.getLong("settleorgid") == DynamicObjectUtils.getPkValue(dynObj, "settleorgid"))
					.filter(o -> o.getLong(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid) == 0L)
					.filter(o -> o.getLong("id") != dynObj.getLong("id")).collect(Collectors.toList());
			if (!CommonUtils.isNull(noAccountTypeRuleList)) {
				useRuleList.addAll(noAccountTypeRuleList);
			}
			
			List<Long> accountTypeIdList = DynamicObjectUtils.getBaseDataIds(accountTypeColl);
			// A batch rule with no account types takes every account type in the query result. For
			// example, if rows carry types 5 and 6, both enter the list, so the rule clashes with
			// each typed rule of its org.
			if(CommonUtils.isNull(accountTypeIdList)) {
				accountTypeIdList.addAll(useRuleColl.stream().map(o -> o.getLong(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid)).collect(Collectors.toSet()));
			}
			
			// These are stored rows of the same org whose type is in the rule's list; a rule with
			// types 5 and 7 matches rows of type 5 or 7, not 6.
			List<DynamicObject> sameAccountTypeRuleList = useRuleColl.stream().filter(o -> o.getLong("settleorgid") == DynamicObjectUtils.getPkValue(dynObj, "settleorgid"))
					.filter(o -> o.getLong(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid) > 0L)
					.filter(o -> o.getLong("id") != dynObj.getLong("id"))
					.filter(o -> accountTypeIdList.contains(o.getLong(OcdbdMoneyuserule.MF_accounttypeid_fbasedataid)))
					.collect(Collectors.toList());
			if (!CommonUtils.isNull(sameAccountTypeRuleList)) {
				useRuleList.addAll(sameAccountTypeRuleList);
			}
			
			// 获取已启用规则
			useRuleList = useRuleList.stream().filter(o -> o.getLong("id") != dynObj.getLong("id")) 
			.filter(o -> EnableStatusEnum.ENABLE.getValue().equals(o.getString("enable"))).collect(Collectors.toList());
			
			// 若存在已启用的规则
			if(!useRuleList.isEmpty()) {
				// The set drops a number repeated once per matched type row. For example, rule R1
				// of org 10 with type 5, checked against enabled R2 (type 5), R3 (no type) and R4
				// (type 6), gets one error naming R2 and R3.
				Set<String> numberSet = useRuleList.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
				this.addErrorMessage(dataEntity, MessageFormat.format(tipMsg,
						dynObj.getString("number"), String.join(",", numberSet)));
			}
		}
		
	}
}
