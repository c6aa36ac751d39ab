/*
 * Helps with the retail item catalogue. It maps publish bills to catalogue entities, builds and
 * serialises OperationResult objects, and maintains "content head" records that group catalogue
 * rows. updateItemContentHead chooses the path by operation key. Save and change link each row to
 * the head for its channel, currency and either its SPU or its item, create any missing heads,
 * then save the rows. Delete removes the heads that no row outside the deleted set still
 * references. The entity map is immutable and the ObjectMapper is shared by all calls.
 */
package kd.occ.ocdbd.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 零售商品经营目录工具类
 */
public class PosItemSaleContentUtils {

	/**
	 * 商品合并项实体
	 */
	private static final String ENTITY_CONTENT_HEAD = "ocdbd_itemsalecontenthead";

	/**
	 * 发布单实体与其写入的经营目录实体的映射
	 */
	private static final Map<String, String> ENTITY_NUM_MAP;

	static {
		Map<String, String> entityNumMap = new HashMap<>(4);
		// 零售价发布单 -> 商品零售经营目录
		entityNumMap.put("ocdbd_itemsale_publish", "ocdbd_itemsalecontent");
		// Wrapped as unmodifiable, so the mapping read by getEntityNum can't change at runtime.
		ENTITY_NUM_MAP = Collections.unmodifiableMap(entityNumMap);
	}

	/**
	 * JSON 序列化
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * 发布单写入的经营目录实体。
	 *
	 * @param billEntity 发布单实体标识
	 * @return 经营目录实体标识，未知的发布单为 null
	 */
	public static String getEntityNum(String billEntity) {
		// An unmapped publish bill returns null, so callers must check the result.
		return ENTITY_NUM_MAP.get(billEntity);
	}

	/**
	 * 经营目录校验提示中渠道列的名称。
	 *
	 * @param entity 目录实体标识
	 * @return 渠道列名称
	 */
	public static String getValidateCustomerMsg(String entity) {
		// Forwards the entity to ItemSaleContentUtils, so both classes return the same label.
		return ItemSaleContentUtils.getValidateCustomerMsg(entity);
	}

	/**
	 * 按参数构建操作结果。
	 *
	 * @param billCount    单据数
	 * @param successPkIds 成功的主键
	 * @param errorMsgs    错误信息，每条一个错误
	 * @param success      是否成功
	 * @param message      结果信息
	 * @return 操作结果
	 */
	public static OperationResult createOperationResult(int billCount, List<?> successPkIds, List<?> errorMsgs,
			boolean success, String message) {
		OperationResult result = new OperationResult();
		// The keys are copied into a new list, so later changes to the caller's list don't reach
		// the result. A null argument gives an empty list.
		List<Object> pkIds = new ArrayList<>();
		if (successPkIds != null) {
			pkIds.addAll(successPkIds);
		}
		result.setSuccessPkIds(pkIds);
		if (errorMsgs != null) {
			for (Object errorMsg : errorMsgs) {
				// Each message becomes its own Error-level entry with key 0, which ties it to no
				// record. A null element gives a null message.
				OperateErrorInfo errorInfo = new OperateErrorInfo("drp.dbd", ErrorLevel.Error, 0L);
				errorInfo.setMessage(errorMsg == null ? null : errorMsg.toString());
				result.addErrorInfo(errorInfo);
			}
		}
		result.setSuccess(success);
		result.setMessage(message);
		return result;
	}

	/**
	 * 将操作结果序列化为 JSON：success、message、successPkIds、errors（错误信息）。
	 *
	 * @param result 操作结果
	 * @return JSON 字符串
	 */
	public static String operationResult2JsonStr(OperationResult result) {
		// The LinkedHashMap keeps the keys in the order success, message, successPkIds, errors in
		// the JSON. The errors value holds only the message texts.
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("success", result.isSuccess());
		json.put("message", result.getMessage());
		json.put("successPkIds", result.getSuccessPkIds());
		List<String> errors = new ArrayList<>();
		List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
		if (errorInfos != null) {
			for (OperateErrorInfo errorInfo : errorInfos) {
				errors.add(errorInfo.getMessage());
			}
		}
		json.put("errors", errors);
		try {
			return OBJECT_MAPPER.writeValueAsString(json);
		} catch (JsonProcessingException e) {
			// The checked Jackson exception is rethrown as a KDBizException carrying its message.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 维护经营目录行的商品合并项（渠道 + 币别 + SPU 一个合并项，无SPU的按商品）。
	 * 保存、调价：每行关联其合并项，缺少时新建，然后保存这些行；
	 * 删除：删除这些行后不再有行关联的合并项。
	 *
	 * @param opKey 操作标识
	 * @param rows  经营目录行
	 */
	public static void updateItemContentHead(String opKey, DynamicObject[] rows) {
		// A null key or no rows does nothing. Keys other than save, change and delete fall to the
		// default branch and are ignored.
		if (opKey == null || rows == null || rows.length == 0) {
			return;
		}
		switch (opKey) {
			case "save":
			case "change":
				linkContentHead(rows);
				break;
			case "delete":
				deleteContentHead(rows);
				break;
			default:
				break;
		}
	}

	/**
	 * 每行关联其合并项，缺少时新建，然后保存这些行。
	 */
	private static void linkContentHead(DynamicObject[] rows) {
		// 本次已找到或新建的合并项：键 -> 合并项id
		Map<String, Long> headIdMap = new HashMap<>(rows.length);
		// headIdMap caches heads within this call. Rows sharing a key then reuse one head without
		// another query.
		for (DynamicObject row : rows) {
			long channelId = DynamicObjectUtils.getPkValue(row, "channelid");
			long currencyId = DynamicObjectUtils.getPkValue(row, "currencyid");
			long spuId = DynamicObjectUtils.getPkValue(row, "spuid");
			// The item is zeroed when an SPU is present, so all items of one SPU share a head. For
			// example, channel 1, currency 2, SPU 30 and item 400 give "1_2_30_0", while item 400
			// without an SPU gives "1_2_0_400".
			long itemId = spuId > 0 ? 0L : DynamicObjectUtils.getPkValue(row, "itemid");
			String key = channelId + "_" + currencyId + "_" + spuId + "_" + itemId;
			Long headId = headIdMap.get(key);
			if (headId == null) {
				headId = findOrCreateHead(channelId, currencyId, spuId, itemId);
				headIdMap.put(key, headId);
			}
			DynamicObjectUtils.setDynamicObjectLPkValue(row, "headid", headId);
		}
		// The rows are saved here, after headid is set, for save and for change alike.
		SaveServiceHelper.save(rows);
	}

	/**
	 * 按键查询合并项，不存在时新建并保存。
	 */
	private static Long findOrCreateHead(long channelId, long currencyId, long spuId, long itemId) {
		QFilter filter = new QFilter("channelid", "=", channelId);
		filter = filter.and("currencyid", "=", currencyId);
		// The query mirrors the key. A head without an SPU must have spuid 0, so it never matches
		// a head that groups an SPU.
		if (spuId > 0) {
			filter = filter.and("spuid", "=", spuId);
		} else {
			filter = filter.and("spuid", "=", 0L);
			filter = filter.and("itemid", "=", itemId);
		}
		DynamicObject head = QueryServiceHelper.queryOne(ENTITY_CONTENT_HEAD, "id", filter.toArray());
		if (head != null) {
			return head.getLong("id");
		}
		DynamicObject newHead = BusinessDataServiceHelper.newDynamicObject(ENTITY_CONTENT_HEAD);
		DynamicObjectUtils.setDynamicObjectLPkValue(newHead, "channelid", channelId);
		DynamicObjectUtils.setDynamicObjectLPkValue(newHead, "currencyid", currencyId);
		if (spuId > 0) {
			DynamicObjectUtils.setDynamicObjectLPkValue(newHead, "spuid", spuId);
		} else {
			// A new head stores only the spuid or the itemid, which is what the query above looks
			// for next time.
			DynamicObjectUtils.setDynamicObjectLPkValue(newHead, "itemid", itemId);
		}
		SaveServiceHelper.save(new DynamicObject[]{newHead});
		return newHead.getLong("id");
	}

	/**
	 * 删除这些行后不再有行关联的合并项。
	 */
	private static void deleteContentHead(DynamicObject[] rows) {
		Set<Object> rowIdSet = new HashSet<>(rows.length);
		Set<Long> headIdSet = new HashSet<>(rows.length);
		for (DynamicObject row : rows) {
			// The rows being deleted are collected so that they can't keep their own head alive in
			// the reference check below.
			rowIdSet.add(row.getLong("id"));
			long headId = DynamicObjectUtils.getPkValue(row, "headid");
			if (headId > 0) {
				headIdSet.add(headId);
			}
		}
		// Rows without a head leave nothing to clean up, and the query is skipped.
		if (headIdSet.isEmpty()) {
			return;
		}
		// Every row is checked as the entity of the first row.
		String entity = rows[0].getDataEntityType().getName();
		// 仍被其他行关联的合并项
		QFilter filter = new QFilter("headid", "in", headIdSet);
		DynamicObjectCollection linkedRows = QueryServiceHelper.query(entity, "id,headid", filter.toArray());
		for (DynamicObject linkedRow : linkedRows) {
			// Example: heads {10,11} are checked. Stored rows are the deleted r1→10 and a
			// remaining r5→11. Head 11 is kept and head 10 is deleted.
			if (!rowIdSet.contains(linkedRow.getLong("id"))) {
				headIdSet.remove(linkedRow.getLong("headid"));
			}
		}
		if (!headIdSet.isEmpty()) {
			DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(ENTITY_CONTENT_HEAD).getDataEntityType(),
					headIdSet.toArray());
		}
	}
}
