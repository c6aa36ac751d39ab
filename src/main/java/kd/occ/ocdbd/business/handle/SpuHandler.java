/*
 * Finds the SPUs that an item belongs to through the ocdbd_spu_map table, then loads those SPUs
 * with the requested fields. Matching on the auxiliary property applies only when both the caller
 * and the map row give one.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.Convert;

/**
 * SPU业务处理
 */
public class SpuHandler {

	/**
	 * 按SPU映射查询商品所属的SPU。辅助属性只在映射记录了辅助属性时参与匹配。
	 *
	 * @param itemId   商品id
	 * @param auxptyId 辅助属性id（0 为不限）
	 * @param fields   SPU加载字段
	 * @return 匹配的SPU（可修改的列表，无匹配时为空列表）
	 */
	public static List<DynamicObject> matchSpuByItem(Object itemId, Object auxptyId, String fields) {
		// A null auxiliary property becomes 0, which matches every map row.
		long auxId = auxptyId == null ? 0L : Convert.toLong(auxptyId);
		QFilter filter = new QFilter("itemid", "=", itemId);
		DynamicObjectCollection spuMapColl = QueryServiceHelper.query("ocdbd_spu_map", "spuid,auxptyid", filter.toArray());
		Set<Long> spuIdSet = new LinkedHashSet<>();
		for (DynamicObject spuMap : spuMapColl) {
			long mapAuxId = spuMap.getLong("auxptyid");
			// 映射记录了辅助属性且与指定的不一致时不匹配
			if (auxId != 0L && mapAuxId != 0L && mapAuxId != auxId) {
				continue;
			}
			long spuId = spuMap.getLong("spuid");
			// A non-positive spuid is ignored. The set makes two map rows pointing at the same SPU
			// load it only once.
			if (spuId > 0) {
				spuIdSet.add(spuId);
			}
		}
		// Returns early with no load query when nothing matched.
		if (spuIdSet.isEmpty()) {
			return new ArrayList<>();
		}
		QFilter spuFilter = new QFilter("id", "in", spuIdSet);
		DynamicObject[] spus = BusinessDataServiceHelper.load("ocdbd_spu", fields, spuFilter.toArray());
		// A new ArrayList is returned in every case, so the caller can modify it.
		return spus == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(spus));
	}
}
