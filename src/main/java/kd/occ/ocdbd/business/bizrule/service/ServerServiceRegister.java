/*
 * Keeps ocdbd_serviceregister records for balance update rules. Each rule gets at most two
 * records: one for its update operation and one for its rollback operation. Each record carries
 * the rule id, the source bill, the operation key and the service type. registerService only adds
 * records. updateRegisterService first deletes every record of the given rules and then
 * re-registers only those with status "C". Repeated calls therefore don't pile up duplicates.
 * Records are collected and saved in a single batch.
 */
package kd.occ.ocdbd.business.bizrule.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Description:余额更新规则-服务注册（在源单的更新操作和回滚操作上登记余额更新服务）</p>
 */
public class ServerServiceRegister {

	/**
	 * 服务注册记录实体
	 */
	private static final String ENTITY_SERVICE_REGISTER = "ocdbd_serviceregister";

	/**
	 * 服务类型：更新
	 */
	private static final String SERVICE_TYPE_UPDATE = "update";

	/**
	 * 服务类型：回滚
	 */
	private static final String SERVICE_TYPE_ROLLBACK = "rollback";

	/**
	 * 为每条规则在其源单上登记更新操作服务和回滚操作服务，未配置的操作不登记。
	 *
	 * @param rules 余额更新规则
	 */
	public void registerService(DynamicObject[] rules) {
		if (rules == null || rules.length == 0) {
			return;
		}
		// The capacity is two per rule, because each rule yields at most one update record and one
		// rollback record.
		List<DynamicObject> registerList = new ArrayList<>(rules.length * 2);
		for (DynamicObject rule : rules) {
			// 更新操作
			addRegister(registerList, rule, rule.getString("updateopval"), SERVICE_TYPE_UPDATE);
			// 回滚操作
			addRegister(registerList, rule, rule.getString("rollbackopval"), SERVICE_TYPE_ROLLBACK);
		}
		// Nothing is saved when every operation was blank. For example, a rule with updateopval
		// "audit" and a blank rollbackopval yields exactly one record.
		if (!registerList.isEmpty()) {
			SaveServiceHelper.save(registerList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 按规则当前状态更新服务注册：先删除规则的全部注册记录，再为已审核的规则重新登记。
	 *
	 * @param rules 余额更新规则
	 */
	public void updateRegisterService(DynamicObject[] rules) {
		if (rules == null || rules.length == 0) {
			return;
		}
		List<Object> ruleIdList = new ArrayList<>(rules.length);
		List<DynamicObject> auditedRuleList = new ArrayList<>(rules.length);
		for (DynamicObject rule : rules) {
			ruleIdList.add(rule.getPkValue());
			// 单据状态：已审核
			if ("C".equals(rule.getString("status"))) {
				auditedRuleList.add(rule);
			}
		}
		// 删除规则原有的注册记录
		QFilter filter = new QFilter("rule", "in", ruleIdList);
		// The empty sort string and the limit of -1 ask for every matching key, not just the first
		// page.
		List<Object> registerIdList = QueryServiceHelper.queryPrimaryKeys(ENTITY_SERVICE_REGISTER, filter.toArray(), "", -1);
		if (registerIdList != null && !registerIdList.isEmpty()) {
			// The delete needs the entity type, which is taken from a throwaway new object of the
			// register entity.
			DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(ENTITY_SERVICE_REGISTER).getDataEntityType(),
					registerIdList.toArray());
		}
		// 已审核的规则重新注册
		if (!auditedRuleList.isEmpty()) {
			registerService(auditedRuleList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 构建一条服务注册记录，操作为空时不构建。
	 */
	private void addRegister(List<DynamicObject> registerList, DynamicObject rule, String operation, String serviceType) {
		// A null, empty or whitespace-only operation produces no record, so an unconfigured
		// rollback is skipped silently.
		if (StringUtils.isBlank(operation)) {
			return;
		}
		DynamicObject register = BusinessDataServiceHelper.newDynamicObject(ENTITY_SERVICE_REGISTER);
		// 规则
		DynamicObjectUtils.setDynamicObjectLPkValue(register, "rule", rule.getLong("id"));
		// 源单
		register.set("srcbill", rule.get("srcbill"));
		// 操作
		register.set("operation", operation);
		// 服务类型
		register.set("servicetype", serviceType);
		registerList.add(register);
	}
}
