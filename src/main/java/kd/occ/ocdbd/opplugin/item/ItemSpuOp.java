/*
 * Operation plug-in for item records that, inside the save transaction, keeps each linked SPU's
 * spec table and its SPU-to-item map rows in step with the items being saved.
 * beginOperationTransaction first calls saveItemSpuSpec, which adds missing specs and spec values
 * to the SPUs and returns the items whose SPUs saved or needed no save. It then passes those items
 * to saveItemSpuMap. saveItemSpuMap widens each item's SPU set with its stored SPU via
 * getExistSpuIdSet and writes one map row per current pair through setItemSpuMap. It also deletes
 * loaded rows whose pair is no longer current, and the operation continues with only the returned
 * items.
 */
package kd.occ.ocdbd.opplugin.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.MetaDataHelper;
import kd.occ.ocbase.business.helper.item.ItemSpuHeler;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * 商品操作
 */
public class ItemSpuOp extends OcBaseOperationServicePlugIn {


	/**
	 * Fields listed here are loaded with the entities handed to later events; saveItemSpuSpec,
	 * saveItemSpuMap and setItemSpuMap read itemspuid, spuspecid and spuspecvalueid among them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		//调用父类方法
		super.onPreparePropertys(e);
		//添加字段
		List<String> fieldKeys = e.getFieldKeys();
		
		fieldKeys.add("barcodenumber");
		fieldKeys.add("barcode");
		fieldKeys.add("currency");
		fieldKeys.add("retailprice");
		fieldKeys.add("memberprice");
		fieldKeys.add("onlineprice");
		fieldKeys.add("sellingprice");
		fieldKeys.add("retailunit");
		fieldKeys.add("material");
		fieldKeys.add("materialmasterid");
		fieldKeys.add("number");
		fieldKeys.add("itemspuid");
		fieldKeys.add("spuspecid");
		fieldKeys.add("spuspecvalueid");
		fieldKeys.add("itemclassentity.classstandardid");   //商品分类所属编码体系
		fieldKeys.add("itemclassentity.goodsclasssid");   //商品分类
		
	}

	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e){
		//调用父类方法
		super.onAddValidators(e);
		//添加SPU商品校验器
		e.addValidator(new ItemInfoSpuValidator());

	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 如果是从单据列表保存的，不处理
		if (this.isFromListPage()) {
			return;
		}
		List<DynamicObject> itemDynObjList = DynamicObjectUtils.convertDynamicObjList(e.getDataEntities());
		// The entity set is replaced, so items tied to an SPU that failed to save leave the rest
		// of the operation; saveItemSpuMap runs on the same reduced set, so no map rows are
		// written for them.
		DynamicObject[] successItemDynObjs = saveItemSpuSpec(itemDynObjList);
		saveItemSpuMap(DynamicObjectUtils.convertDynamicObjList(successItemDynObjs));
		e.setDataEntities(successItemDynObjs);
	}
	
	/**
	 * SPU规格
	 */
	private DynamicObject[] saveItemSpuSpec(List<DynamicObject> itemDynObjList) {
		//按spu分组
		Map<Long, List<DynamicObject>> itemDynMap = itemDynObjList.stream().filter(o->DynamicObjectUtils.getPkValue(o, "itemspuid") > 0).collect(Collectors.groupingBy(o->DynamicObjectUtils.getPkValue(o, "itemspuid")));
		// Items whose SPU id is 0 or less stay out of the grouping but remain in the returned
		// array, which starts as the full list.
		Set<Long> spuIdSet = itemDynMap.keySet();
		DynamicObject[] successItemDynObjs = itemDynObjList.toArray(new DynamicObject[itemDynObjList.size()]);
		if(!spuIdSet.isEmpty()) {
			//更新标准商品信息
			DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocdbd_spu");
			// Loaded with the full ocdbd_spu type so spec entries and their sub-entries can be
			// edited and saved back.
			DynamicObject[] spuDynObjs = BusinessDataServiceHelper.load(spuIdSet.toArray(), dataType);
			List<DynamicObject> spuDynObjList = new ArrayList<>(spuDynObjs.length);
			for (DynamicObject spuDynObj : spuDynObjs) {
				List<DynamicObject> dynObjList = itemDynMap.get(spuDynObj.getLong("id"));
				if(CommonUtils.isNull(dynObjList)) {
					continue;
				}
				//标准规格
				DynamicObjectCollection spuSpecColl = spuDynObj.getDynamicObjectCollection("entryentity_spec");
				// Specs of the SPU keyed by spec id; on duplicate spec ids the first row wins, so
				// new values go under that row.
				Map<Long, DynamicObject> specDynObjMap = spuSpecColl.stream().collect(Collectors.toMap(o->DynamicObjectUtils.getPkValue(o, "specid"), o->o, (o1, o2) -> o1));
				List<DynamicObject> specValueList = DynamicObjectUtils.convertSubDynObjList(spuSpecColl, "subentryentity_spec");
				// Value ids gathered across every spec of the SPU; a value counts as present if
				// any spec holds it, and added ids are appended so a value shared by several items
				// is added once.
				List<Long> specValueIdList = specValueList.stream().map(o->DynamicObjectUtils.getPkValue(o, "specvalueid")).collect(Collectors.toList());
				//上传商品
				List<DynamicObject> itemSpuColl = dynObjList.stream().flatMap(o->o.getDynamicObjectCollection("itemspuentity").stream()).collect(Collectors.toList());
				// Marks that this SPU gained a spec or a value, so only changed SPUs are saved.
				boolean isCreate = false;
				for (DynamicObject itemSpuDynObj : itemSpuColl) {
					//标准规格
					long specId = DynamicObjectUtils.getPkValue(itemSpuDynObj, "spuspecid");
					DynamicObject specDynObj = specDynObjMap.get(specId);
					if(CommonUtils.isNull(specDynObj)) {
						// A spec the SPU lacks is appended and put in the map, so later rows with
						// the same spec reuse it.
						specDynObj = new DynamicObject(spuSpecColl.getDynamicObjectType());
						DynamicObjectUtils.setDynamicObjectLPkValue(specDynObj, "specid", specId);
						spuSpecColl.add(specDynObj);
						specDynObjMap.put(specId, specDynObj);
						isCreate = true;
					}
					//标准规格属性
					long specValueId = DynamicObjectUtils.getPkValue(itemSpuDynObj, "spuspecvalueid");
					if(!specValueIdList.contains(specValueId)) {
						DynamicObjectCollection spuSpecValueColl = specDynObj.getDynamicObjectCollection("subentryentity_spec");
						DynamicObject spuSpecValueObj = new DynamicObject(spuSpecValueColl.getDynamicObjectType());
						DynamicObjectUtils.setDynamicObjectLPkValue(spuSpecValueObj, "specvalueid", specValueId);
						spuSpecValueColl.add(spuSpecValueObj);
						specValueIdList.add(specValueId);
						isCreate = true;
					}
				}
				if(isCreate) {
					spuDynObjList.add(spuDynObj);
				}
			}
			//保存
			if(!spuDynObjList.isEmpty()) {
				DynamicObject[] saveSpuDynObjs = spuDynObjList.toArray(new DynamicObject[spuDynObjList.size()]);
				// Saved with a mutex option from CommonUtils; getOperateSuccessDynObjList picks
				// the SPUs that saved, also getting this plug-in's operationResult, and removeAll
				// leaves only the failed ones.
				OperationResult operationResult = SaveServiceHelper.saveOperate("ocdbd_spu", saveSpuDynObjs, CommonUtils.getMutexOperateOption(false));
				List<DynamicObject> spuList = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult, spuDynObjList);
				spuDynObjList.removeAll(spuList);
				List<DynamicObject> successItemList = new ArrayList<>(itemDynObjList);
				// Example: items A and B on SPU 5 and C on SPU 6; if only SPU 6 fails, C is
				// removed and A, B and any item without an SPU are returned.
				for (DynamicObject spuDynObj : spuDynObjList) {
					long spuId = spuDynObj.getLong("id");
					List<DynamicObject> list = itemDynMap.get(spuId);
					if(!CommonUtils.isNull(list)) {
						successItemList.removeAll(list);
					}
				}
				// Only the items of SPUs whose save failed are dropped.
				successItemDynObjs = successItemList.toArray(new DynamicObject[successItemList.size()]);
			}
		}
		return successItemDynObjs;
	}
	
	/**
	 * SPU映射
	 */
	private void saveItemSpuMap(List<DynamicObject> itemDynObjList) {
		if(CommonUtils.isNull(itemDynObjList)) {
			return;
		}
		int size = itemDynObjList.size();
		Set<Long> spuIdSet = new HashSet<>(size);
		Set<Long> itemIdSet = new HashSet<>(size);
		for (DynamicObject itemDynObj : itemDynObjList) {
			long spuId = DynamicObjectUtils.getPkValue(itemDynObj, "itemspuid");
			if(spuId > 0) {
				spuIdSet.add(spuId);
				itemIdSet.add(itemDynObj.getLong("id"));
			}
		}
		//新增SPU映射
		itemIdSet.add(0L);
		if(spuIdSet.isEmpty() || itemIdSet.isEmpty()) {
			return;
		}
		
		// Item id to the SPU ids to handle for it; it starts with the current SPU, and
		// getExistSpuIdSet adds the stored one, which differs when the item has moved to another
		// SPU.
		Map<Long, Set<Long>> itemDynMap = itemDynObjList.stream().filter(o->DynamicObjectUtils.getPkValue(o, "itemspuid") > 0)
				.collect(Collectors.groupingBy(o->o.getLong("id"), 
					Collectors.mapping(o->DynamicObjectUtils.getPkValue(o, "itemspuid"), Collectors.toSet())));
		
		Set<Long> existSpuId = getExistSpuIdSet(itemDynMap);
		
		//只按当前的spuid过滤映射
		QFilter filters = new QFilter("spuid", "in", spuIdSet);
		spuIdSet.addAll(existSpuId);
		filters.and(new QFilter("itemid", "in", itemIdSet));
		List<String> fieldKeyList = MetaDataHelper.getSelectProperties("ocdbd_spu_map");
		DynamicObject[] spuMapDynObjs = BusinessDataServiceHelper.load("ocdbd_spu_map", String.join(",", fieldKeyList), filters.toArray());
		DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocdbd_spu_map");
		// Loaded rows keyed by SPU id and item id, with the first row kept on duplicates;
		// itemDynObjMap uses the same key from each item's current SPU, so a lookup finds an item
		// only for its current pair.
		Map<String,DynamicObject> spuMap  = DynamicObjectUtils.convertDynamicObjList(spuMapDynObjs).stream().collect(
				Collectors.toMap(o->StringUtils.join("_",new Object[]{DynamicObjectUtils.getPkValue(o, "spuid"),DynamicObjectUtils.getPkValue(o, "itemid")}), o->o, (r1,r2)->r1));
		Map<String,DynamicObject> itemDynObjMap = itemDynObjList.stream().collect(
				Collectors.toMap(o->StringUtils.join("_",new Object[]{DynamicObjectUtils.getPkValue(o, "itemspuid"),o.getLong("id")}), o->o, (r1,r2)->r1));
		
		List<DynamicObject> spuMapDynObjList = new ArrayList<>(itemDynObjList.size());
		List<Long> deleteSpuMapIdList = new ArrayList<>(itemDynObjList.size());
		for (Map.Entry<Long, Set<Long>> mapEntry:itemDynMap.entrySet()) {
			long itemId = mapEntry.getKey();
			Set<Long> itemSpuIdSet = mapEntry.getValue();
			for (Long spuId : itemSpuIdSet) {
				String keyStr = StringUtils.join("_",new Object[]{spuId,itemId});
				DynamicObject itemDynObj = itemDynObjMap.get(keyStr);
				//要删除的
				DynamicObject spuMapDynObj = spuMap.get(keyStr);
				if(CommonUtils.isNull(spuMapDynObj) && !CommonUtils.isNull(itemDynObj)) {
					// No row for this exact SPU and item being bound, so the row stored with item
					// id 0 for this SPU is taken, by one item only, and will be bound to it.
					spuMapDynObj = spuMap.remove(StringUtils.join("_",new Object[]{spuId, 0}));
				}
				// No item for this pair means the SPU id came only from stored data, so its row,
				// if loaded, is deleted rather than updated.
				if(CommonUtils.isNull(itemDynObj)) {
					if(!CommonUtils.isNull(spuMapDynObj)) {
						deleteSpuMapIdList.add(spuMapDynObj.getLong("id"));
					}
					continue;
				}
				//不存在的，
				if(CommonUtils.isNull(spuMapDynObj)) {
					// New rows take the type of the loaded rows when any were loaded, else the
					// metadata type.
					if(CommonUtils.isNull(spuMapDynObjs)) {
						spuMapDynObj = new DynamicObject(dataType);
					}else {
						spuMapDynObj = new DynamicObject(spuMapDynObjs[0].getDynamicObjectType());
					}
				}
				spuMapDynObj = setItemSpuMap(spuId, itemDynObj, spuMapDynObj);
				spuMapDynObjList.add(spuMapDynObj);
			}
		}
		
		//保存
		if(!spuMapDynObjList.isEmpty()) {
			DynamicObject[] saveSpuMapDynObjs = spuMapDynObjList.toArray(new DynamicObject[spuMapDynObjList.size()]);
			// References on the rows are loaded before saving, using the type of the first row.
			BusinessDataServiceHelper.loadRefence(saveSpuMapDynObjs, spuMapDynObjList.get(0).getDynamicObjectType());
			SaveServiceHelper.save(saveSpuMapDynObjs);
		}
		//删除的
		if(!deleteSpuMapIdList.isEmpty()) {
			// Deletion runs after the save, by row id against the map type.
			DeleteServiceHelper.delete(dataType, deleteSpuMapIdList.toArray());
		}
	}
	
	
	private DynamicObject setItemSpuMap(long spuId, DynamicObject itemDynObj, DynamicObject spuMapDynObj) {
		// Only rows without a number get one: a single number is requested from ItemSpuHeler for
		// this SPU, and the item id as text is used when none comes back; existing numbers are
		// kept.
		if(CommonUtils.isNull(spuMapDynObj.getString("spumapnumber"))) {
			String[] numbers = ItemSpuHeler.getBatchSpuMapNumber(spuId, 1);
			String number = itemDynObj.getString("id");
			if(!CommonUtils.isNull(numbers)) {
				number = numbers[0];
			}
			spuMapDynObj.set("entryseq", 1);
			spuMapDynObj.set("spumapnumber", number);
		}
		//更新映射规格&属性&名称
		DynamicObjectCollection spuMapEntryColl = spuMapDynObj.getDynamicObjectCollection("entryentity");
		// Entries are rebuilt from the item's itemspuentity rows, so stale spec pairs on a reused
		// row go away.
		spuMapEntryColl.clear();
		StringBuilder mapName = new StringBuilder();
		StringBuilder mapids = new StringBuilder();
		mapids.append("[");
		DynamicObjectCollection spuEntryColl = itemDynObj.getDynamicObjectCollection("itemspuentity");
		for (DynamicObject spuEntryObj : spuEntryColl) {
			
			long specValueId = DynamicObjectUtils.getPkValue(spuEntryObj, "spuspecvalueid");
			mapName.append(DynamicObjectUtils.getString(spuEntryObj.getDynamicObject("spuspecvalueid"),"name")).append('+');
			// The spec id comes from the group of the referenced spec value, not from the row's
			// spuspecid.
			long mapspecId=DynamicObjectUtils.getPkValue(spuEntryObj.getDynamicObject("spuspecvalueid"), "group");
			mapids.append("{\"key\":").append(mapspecId).append(",").append("\"value\":").append(specValueId).append("}").append(",");
			DynamicObject spuMapEntry = spuMapEntryColl.addNew();
			spuMapEntry.set("mapspecid_id", mapspecId);
			spuMapEntry.set("mapspecvalueid_id", specValueId);
			
		}
		// Each trim cuts the separator appended after the last row. Example: values Red (group 11,
		// id 21) and L (group 12, id 22) give the name Red+L and the ids
		// [{"key":11,"value":21},{"key":12,"value":22}].
		mapName.setLength(mapName.lastIndexOf("+"));
		mapids.setLength(mapids.lastIndexOf(","));
		mapids.append("]");
		spuMapDynObj.set("spuid_id", spuId);
		spuMapDynObj.set("spumapids", mapids);
		spuMapDynObj.set("spumapname", mapName);
		spuMapDynObj.set("itemid_id", itemDynObj.getLong("id"));
		spuMapDynObj.set("materielid_id", DynamicObjectUtils.getPkValue(itemDynObj, "masterid"));
		
		return spuMapDynObj;
	}
	
	/**
	 * Queries ocdbd_iteminfo for the given item ids that have an SPU and adds each stored SPU id
	 * into that item's set, so the caller's map changes in place; it returns all stored SPU ids.
	 */
	private Set<Long> getExistSpuIdSet(Map<Long, Set<Long>> itemDynMap) {
		QFilter filters = new QFilter("id","in", itemDynMap.keySet());
		filters.and(new QFilter("itemspuid",">", 0L));
		DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", String.join(",", "itemspuid","id"), filters.toArray());
		for (DynamicObject itemDyn : itemDynColl) {
			Set<Long> set = itemDynMap.get(itemDyn.getLong("id"));
			if(!CommonUtils.isNull(set)) {
				set.add(itemDyn.getLong("itemspuid"));
			}
		}
		return itemDynColl.stream().map(o->o.getLong("itemspuid")).collect(Collectors.toSet());
	}




}
