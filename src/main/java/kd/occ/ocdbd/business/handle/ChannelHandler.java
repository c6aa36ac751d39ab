/*
 * Provides two read-only lookups for duplicate checks on channels. queryRepateNameOrCreditCode
 * builds a single name-or-credit-code condition and runs it against each requested entity,
 * returning a key list per entity. querySameNameParter2Channel finds bd_bizpartner records with
 * the exact name and the same isinnerorg flag.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * ClassName: ChannelHandler<br>
 * Function: 渠道业务处理（重名、重复统一社会信用代码及同名商务伙伴查询）。<br>
 */
public class ChannelHandler {

	/**
	 * 按实体查询名称相同，或统一社会信用代码相同（有填写时）的记录id。
	 *
	 * @param name       名称
	 * @param creditCode 统一社会信用代码
	 * @param entities   要查询的实体
	 * @return 实体标识与记录id（可修改的列表）的映射；名称和信用代码都为空时为空列表
	 */
	public static Map<String, List<Object>> queryRepateNameOrCreditCode(String name, String creditCode, String[] entities) {
		Map<String, List<Object>> result = new HashMap<>();
		// A null entities array gives an empty map. An empty array also ends with an empty map
		// after the loop.
		if (entities == null) {
			return result;
		}
		// The filter is built once and reused for every entity. If the name is "A" and the code is
		// blank, only name = A is queried. If both are blank, the filter stays null and every
		// entity maps to an empty list without any query.
		QFilter filter = null;
		if (StringUtils.isNotBlank(name)) {
			filter = new QFilter("name", "=", name);
		}
		if (StringUtils.isNotBlank(creditCode)) {
			QFilter creditCodeFilter = new QFilter("creditcode", "=", creditCode);
			// With both filled in, the two conditions are joined by OR, so a record matching
			// either one is reported.
			filter = filter == null ? creditCodeFilter : filter.or(creditCodeFilter);
		}
		for (String entity : entities) {
			List<Object> idList = new ArrayList<>();
			if (filter != null) {
				List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), "", -1);
				if (pks != null) {
					idList.addAll(pks);
				}
			}
			// Each entity gets its own list, even when nothing matches.
			result.put(entity, idList);
		}
		return result;
	}

	/**
	 * 查询与渠道同名、且是否内部组织与渠道一致的商务伙伴。
	 *
	 * @param name       渠道名称
	 * @param isInnerOrg 是否内部组织
	 * @return 商务伙伴（id,number,name）
	 */
	public static DynamicObjectCollection querySameNameParter2Channel(String name, boolean isInnerOrg) {
		// The name is used as given, without any blank check.
		QFilter filter = new QFilter("name", "=", name);
		filter = filter.and("isinnerorg", "=", isInnerOrg);
		return QueryServiceHelper.query("bd_bizpartner", "id,number,name", filter.toArray());
	}
}
