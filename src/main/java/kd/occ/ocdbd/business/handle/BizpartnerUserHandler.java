/*
 * Builds role-assignment records (ocdbd_bizuserrole) for channel staff. Each user gets one record
 * per distinct role in its rolescope collection, and each record is tagged with the user's org.
 * When isReplace is true, every existing record of the passed users is deleted before the new ones
 * are saved, so the stored assignments equal the current scope. When it is false, the new records
 * are added next to the existing ones.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * ClassName: BizpartnerUserHandler<br>
 * Function: 渠道人员业务处理（用户授角色、授组织）。<br>
 */
public class BizpartnerUserHandler {

	/**
	 * 渠道人员角色分配记录实体
	 */
	private static final String ENTITY_BIZUSERROLE = "ocdbd_bizuserrole";

	/**
	 * 按渠道人员的角色范围，在其所属组织下为其分配角色，每个角色一条分配记录。
	 *
	 * @param users     渠道人员
	 * @param isReplace 是否替换：是则先删除该人员原有的分配记录
	 */
	public static void roleAssignUserOrg(DynamicObject[] users, boolean isReplace) {
		if (users == null || users.length == 0) {
			return;
		}
		List<Object> userIdList = new ArrayList<>(users.length);
		List<DynamicObject> userRoleList = new ArrayList<>(users.length);
		for (DynamicObject user : users) {
			long userId = user.getLong("id");
			userIdList.add(userId);
			// 组织
			long orgId = DynamicObjectUtils.getDynamicObjectLPkValue(user, "org");
			// 角色范围
			Set<Long> roleIdSet = new LinkedHashSet<>(DynamicObjectUtils.getBaseDataIds(user.getDynamicObjectCollection("rolescope")));
			// A role id of 0 never yields a record.
			roleIdSet.remove(0L);
			for (Long roleId : roleIdSet) {
				DynamicObject userRole = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZUSERROLE);
				DynamicObjectUtils.setDynamicObjectLPkValue(userRole, "user", userId);
				DynamicObjectUtils.setDynamicObjectLPkValue(userRole, "role", roleId);
				DynamicObjectUtils.setDynamicObjectLPkValue(userRole, "org", orgId);
				userRoleList.add(userRole);
			}
		}
		// 删除人员原有的分配记录
		if (isReplace) {
			QFilter filter = new QFilter("user", "in", userIdList);
			List<Object> userRoleIdList = QueryServiceHelper.queryPrimaryKeys(ENTITY_BIZUSERROLE, filter.toArray(), "", -1);
			if (userRoleIdList != null && !userRoleIdList.isEmpty()) {
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZUSERROLE).getDataEntityType(),
						userRoleIdList.toArray());
			}
		}
		// 保存分配记录
		if (!userRoleList.isEmpty()) {
			// The new records are saved only after the delete. Saving first would let the delete
			// remove them again.
			SaveServiceHelper.save(userRoleList.toArray(new DynamicObject[0]));
		}
	}
}
