/*
 * Checks rows of an item retail price catalogue before they are saved, and before other operations
 * such as "change". In save, each row must have a create org, currency, channel and item, its SPU
 * must agree with the SPUs found for its item and auxiliary property, and no stored row may
 * already hold the same unique key. In otherOP, stored rows are first fetched by barcode and kept
 * when their currency, channel, item and SPU ids match an incoming row; their prices are then
 * loaded. For "change", each row must match exactly one stored row with the same barcode, and at
 * least one price must differ from it. Each failed check adds a fatal error to that row.
 */
package kd.occ.ocdbd.opplugin.itemsalecontent.positemsalecontent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocdbd.business.handle.SpuHandler;
import kd.occ.ocdbd.common.util.ItemSaleContentUtils;

/**
 * 商品零售价格目录校验器
 */
public class ItemRetailSaleContentValidator extends BatchFastValidator {

	/**
	 * The parent's save checks run first, then each row is checked in a fixed order; the first
	 * failed check adds a fatal error and continue skips that row's later checks, so later steps
	 * never see a zero id.
	 */
	@Override
	public void save(ExtendedDataEntity[] datas) {

		// 父类保存校验
		super.save(datas);

		for (ExtendedDataEntity extendedDataEntity : datas) {
			// 行索引
			int index = extendedDataEntity.getRowIndex();
			DynamicObject data = extendedDataEntity.getDataEntity();
			// 单据实体标识
			String entityNum = data.getDataEntityType().getName();

			// 校验创建组织必录
			Long createorgId = DynamicObjectUtils.getPkValue(data, "createorgid");
			// A zero primary key is treated as an unfilled field.
			if (createorgId.equals(0L)) {
				addFatalErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("第【%1$s】行未填写创建组织", "ItemRetailSaleContentValidator_0",
								"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
				continue;
			}

			// 币别
			Long currencyId = DynamicObjectUtils.getPkValue(data, "currencyid");
			if (currencyId.equals(0L)) {
				addFatalErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("第【%1$s】行未填写币别", "ItemRetailSaleContentValidator_1",
								"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
				continue;
			}

			// 渠道
			Long customerId = DynamicObjectUtils.getPkValue(data, "channelid");
			if (customerId.equals(0L)) {
				// Only the ocdbd_itemsalecontent entity gets the customer label from
				// getValidateCustomerMsg in this message; other entities get the shorter message.
				if ("ocdbd_itemsalecontent".equals(entityNum))
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("【%1$s】未填写%2$s编码",
									"ItemRetailSaleContentValidator_16", "occ-ocdbd-opplugin", new Object[0]),
									new Object[] { String.valueOf(index), ItemSaleContentUtils.getValidateCustomerMsg(entityNum) }));
				else
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("【%1$s】未填写编码",
									"ItemRetailSaleContentValidator_4", "occ-ocdbd-opplugin", new Object[0]),new Object[] { String.valueOf(index)}));
				continue;
			}

			// 商品分录
			Long itemId = DynamicObjectUtils.getPkValue(data, "itemid");
			if (itemId.equals(0L)) {
				addFatalErrorMessage(extendedDataEntity,
						String.format(ResManager.loadKDString("【%1$s】未填写商品", "ItemRetailSaleContentValidator_5",
								"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
				continue;
			} else {

				// A primitive long here, with 0 meaning the row has no SPU.
				long spuId = DynamicObjectUtils.getPkValue(data, "spuid");

				// 判断是否唯一性校验
				// 币别+经营编码+SPU+商品+规格+单位 必须唯一
				// 获取校验必录字段生成过滤器
				QFilter filter = ItemSaleContentUtils.buildUniqueContentKeyQfilter(customerId, currencyId, itemId, spuId);
				Object auxptyId = 0L;
				// 判断单据实体是否为 ocdbd_itemsalecontent
				if ("ocdbd_itemsalecontent".equalsIgnoreCase(entityNum)) {
					Object barcodeId = DynamicObjectUtils.getPkValue(data, "barcodeid");
					DynamicObject barcodeDy = BusinessDataServiceHelper.loadSingleFromCache(barcodeId, "ocdbd_item_barcode", "auxpty");
					auxptyId = DynamicObjectUtils.getPkValue(barcodeDy, "auxpty");
					filter.and("barcodeid", "=", barcodeId);
				} else {
					auxptyId = DynamicObjectUtils.getPkValue(data, "auxptyid");
					filter.and("auxptyid", "=", auxptyId);
					filter.and("unitid", "=", DynamicObjectUtils.getPkValue(data, "unitid"));
				}

				// 判断所属商品和规格下是否存在SPU,并且SPU要一致
				List<DynamicObject> matchSpuByItem = SpuHandler.matchSpuByItem(itemId, auxptyId,"id");
				Set<Long> spuIds = matchSpuByItem.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
				// 商品和规格下有SPU
				if ((spuId == 0 && spuIds.size() > 0) || (spuId != 0 && !spuIds.contains(spuId))) {
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("第【%1$s】行spu与商品+辅助属性不匹配", "ItemRetailSaleContentValidator_6",
									"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
					continue;
				}

				// 判断是否已存在
				boolean exist = QueryServiceHelper.exists(entityNum, filter.toArray());

				// 标记错误(致命错误,不能进行提交)
				if (exist) {
					// These referenced objects are used only to put their numbers into the
					// duplicate message.
					DynamicObject currencyDy = data.getDynamicObject("currencyid");
					DynamicObject customerDy = data.getDynamicObject("channelid");
					DynamicObject itemDy = data.getDynamicObject("itemid");
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("币别【%1$s】+%2$s编码【%3$s】+商品分录【%4$s】存在重复项",
									"ItemRetailSaleContentValidator_17", "occ-ocdbd-opplugin", new Object[0]),
									new Object[] { currencyDy.get("number"), ItemSaleContentUtils.getValidateCustomerMsg(entityNum), customerDy.getString("number"), itemDy.get("number") }));
				}

			}
		}

	}

	/**
	 * 添加其他校验
	 * 
	 * @param opKey
	 * @param datas
	 */
	@Override
	public void otherOP(String opKey, ExtendedDataEntity[] datas) {

		// 存在当前操作数据的 Id
		List<Long> existIdList = new ArrayList<>(10);
		// 组合字段集合
		List<String> combinedFieldList = new ArrayList<>(10);
		// Builds one key per row by joining the four ids as text. For example, currency 1, channel
		// 23, item 4 and SPU 0 give "12340". The barcode is not part of this key.
		for (ExtendedDataEntity extendedDataEntity : datas) {
			DynamicObject data = extendedDataEntity.getDataEntity();
			// 币别
			long currencyId = DynamicObjectUtils.getPkValue(data, "currencyid");
			// 渠道(客户)
			long customerId = DynamicObjectUtils.getPkValue(data, "channelid");
			// 商品
			long itemId = DynamicObjectUtils.getPkValue(data, "itemid");
			// spu
			long spuId = DynamicObjectUtils.getPkValue(data, "spuid");
			// 组合字段
			String combinedField = String.valueOf(currencyId) + customerId + itemId + spuId;
			// 组合字段集合赋值
			combinedFieldList.add(combinedField);

		}

		// 单据实体标识
		String entityName = datas[0].getDataEntity().getDataEntityType().getName();

		// 获取商品规格条码集合
		List<Long> barcodeIdList = new ArrayList<>(10);
		// The entity name above comes from datas[0], so this method expects a non-empty array
		// whose rows all share one entity. Every row's barcode id is collected, including 0 when
		// none is set.
		for (ExtendedDataEntity extendedDataEntity : datas) {
			DynamicObject data = extendedDataEntity.getDataEntity();
			// 获取商品规格条码
			long barcodeId = DynamicObjectUtils.getPkValue(data, "barcodeid");
			barcodeIdList.add(barcodeId);
		}

		// 构建查询条件
		QFilter qFilter = new QFilter("barcodeid", "in", barcodeIdList);
		// Fetches the stored rows that carry any of the incoming barcodes. Only those whose joined
		// key appears in combinedFieldList have their id kept.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
				"id,currencyid,channelid,itemid,spuid", qFilter.toArray(), null);
		// 遍历取出存在当前操作数据的 Id
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long currencyId = row.getLong("currencyid");
			long customerId = row.getLong("channelid");
			long itemId = row.getLong("itemid");
			long spuId = row.getLong("spuid");
			// Must join the fields in the same order as the key built from the incoming rows, or
			// nothing will match.
			String combinedField = String.valueOf(currencyId) + customerId + itemId + spuId;
			if (combinedFieldList.contains(combinedField)) {
				existIdList.add(row.getLong("id"));
			}
		}
		// Closes the data set once it has been read, to release it.
		dataSet.close();

		// 查询已存在的数据
		qFilter = new QFilter("id", "in", existIdList);
		// Reloads the matched ids with the four prices and the key fields, so that each row can be
		// compared field by field below.
		DynamicObjectCollection existCollection = QueryServiceHelper.query(entityName, ORMUtil.appendFieldsToStr(
				new String[] { "memberprice", "retailprice", "onlineprice", "sellingprice", "currencyid", "channelid", "itemid","spuid","barcodeid" }),
				qFilter.toArray());

		// 判断为调整操作
		if ("change".equalsIgnoreCase(opKey)) {
			// Only the "change" operation checks rows; for any other opKey the queries above run
			// but no error is added.
			for (ExtendedDataEntity extendedDataEntity : datas) {
				// 行索引
				int index = extendedDataEntity.getRowIndex();
				DynamicObject data = extendedDataEntity.getDataEntity();
				// 单据实体标识
				String entityNum = data.getDataEntityType().getName();

				// 校验创建组织必录
				Long createorgId = DynamicObjectUtils.getPkValue(data, "createorgid");
				// Same required-field order as in save, and each failure again skips the rest of
				// the row.
				if (createorgId.equals(0L)) {
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("第【%1$s】行未填写创建组织", "ItemRetailSaleContentValidator_0",
									"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
					continue;
				}

				// 校验币别必录
				Long currencyId = DynamicObjectUtils.getPkValue(data, "currencyid");
				if (currencyId.equals(0L)) {
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("【%1$s】未填写币别", "ItemRetailSaleContentValidator_9",
									"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
					continue;
				}

				// 校验渠道(客户)必录
				Long customerId = DynamicObjectUtils.getPkValue(data, "channelid");
				// Here the format arguments are passed as separate varargs rather than an Object
				// array; the effect is the same.
				if (customerId.equals(0L)) {
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("【%1$s】未填写%2$s编码",
									"ItemRetailSaleContentValidator_16", "occ-ocdbd-opplugin", new Object[0]),String.valueOf(index),ItemSaleContentUtils.getValidateCustomerMsg(entityNum)));
					continue;
				}

				// 判断商品必录
				long itemId = DynamicObjectUtils.getPkValue(data, "itemid");
				// itemId is a primitive long, so it is compared with 0 directly.
				if (itemId == 0) {
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("【%1$s】未填写商品分录", "ItemRetailSaleContentValidator_10",
									"occ-ocdbd-opplugin", new Object[0]), new Object[] { String.valueOf(index) }));
					continue;
				}

				// 获取行spu
				long spuId = DynamicObjectUtils.getPkValue(data, "spuid");

				// 获取商品规格条码
				Object barcodeId = DynamicObjectUtils.getPkValue(data, "barcodeid");
				// Stays null when no loaded record matches this row on all five fields.
				DynamicObjectCollection exist = null;
				// 循环查询集合判断是否存在当前操作数据
				for (DynamicObject existCol : existCollection) {
					// Unlike the joined-text key used in the query step, this compares each id as
					// a number and adds the barcode, so the text key only narrows the candidates.
					long dyoCurrencyId = DynamicObjectUtils.getLong(existCol, "currencyid");
					long dyoCustomerId = DynamicObjectUtils.getLong(existCol, "channelid");
					long dyoItemId = DynamicObjectUtils.getLong(existCol, "itemid");
					long dyoSpuId = DynamicObjectUtils.getLong(existCol, "spuid");
					long dyoBarCodeId = DynamicObjectUtils.getLong(existCol, "barcodeid");
					// 判断是否存在当前操作的数据
					if (currencyId == dyoCurrencyId && customerId == dyoCustomerId
							&& itemId == dyoItemId && spuId == dyoSpuId && (long) barcodeId == dyoBarCodeId) {
						// Every matching stored row is collected; the price check below runs only
						// when exactly one matches.
						exist = exist == null ? new DynamicObjectCollection() : exist;
						exist.add(existCol);
					}
				}

				// These referenced objects supply the numbers shown in the messages below.
				DynamicObject currencyDy = data.getDynamicObject("currencyid");
				DynamicObject customerDy = data.getDynamicObject("channelid");
				DynamicObject barcodeDy = data.getDynamicObject("barcodeid");
				DynamicObject itemDy = data.getDynamicObject("itemid");
				DynamicObject spuDy = data.getDynamicObject("spuid");
				// When the row has no SPU, the message shows a localized placeholder instead of an
				// SPU number.
				String spuNum = spuDy == null ? ResManager.loadKDString("空", "ItemRetailSaleContentValidator_11",
						"occ-ocdbd-opplugin", new Object[0]) : spuDy.getString("number");

				// 判断是否存在 不存在 则操作不对
				if (exist == null) {
					// No stored record matches, so there is nothing published to adjust.
					addFatalErrorMessage(extendedDataEntity, String.format(
							ResManager.loadKDString("币别【%1$s】+%2$s编码【%3$s】+商品分录【%4$s】+spu分录【%5$s】没有发布到经营目录",
									"ItemRetailSaleContentValidator_18", "occ-ocdbd-opplugin", new Object[0]),
							new Object[] { currencyDy.get("number"), ItemSaleContentUtils.getValidateCustomerMsg(entityNum),
									customerDy.getString("number"), itemDy.get("number"), spuNum }));

				}
				// 条数不对 则数据存在重复的
				else if (exist.size() != 1) {
					OperateErrorInfo errorInfo = new OperateErrorInfo("drp.dbd", ErrorLevel.FatalError, data.getPkValue());
					errorInfo.setTitle(ResManager.loadKDString("匹配零售目录错误", "ItemRetailSaleContentValidator_13",
							"occ-ocdbd-opplugin", new Object[0]));
					// 判断单据实体是否为 ocdbd_itemsalecontent
					if ("ocdbd_itemsalecontent".equalsIgnoreCase(entityNum)) {
						// For ocdbd_itemsalecontent, the fourth message argument is the barcode
						// value instead of the item number, since that entity is keyed by barcode.
						addFatalErrorMessage(extendedDataEntity, String.format(
								ResManager.loadKDString("币别【%1$s】+%2$s编码【%3$s】+商品分录【%4$s】+spu分录【%5$s】匹配数目不对",
										"ItemRetailSaleContentValidator_19", "occ-ocdbd-opplugin", new Object[0]),
								new Object[] { currencyDy.get("number"), ItemSaleContentUtils.getValidateCustomerMsg(entityNum),customerDy.getString("number"),
										barcodeDy.get("barcode"),spuNum }));
					} else {
						addFatalErrorMessage(extendedDataEntity, String.format(
								ResManager.loadKDString("币别【%1$s】+%2$s编码【%3$s】+商品分录【%4$s】+spu分录【%5$s】匹配数目不对",
										"ItemRetailSaleContentValidator_19", "occ-ocdbd-opplugin", new Object[0]),
								new Object[] { currencyDy.get("number"),ItemSaleContentUtils.getValidateCustomerMsg(entityNum),customerDy.getString("number"),
										itemDy.get("number"),spuNum }));
					}
				}
				// 新 老 价格 无变化 不允许进行调整
				else if (DynamicObjectUtils.getBigDecimal(exist.get(0), "memberprice")
						.compareTo(DynamicObjectUtils.getBigDecimal(data, "memberprice")) == 0
						&& DynamicObjectUtils.getBigDecimal(exist.get(0), "retailprice")
								.compareTo(DynamicObjectUtils.getBigDecimal(data, "retailprice")) == 0
						&& DynamicObjectUtils.getBigDecimal(exist.get(0), "onlineprice")
								.compareTo(DynamicObjectUtils.getBigDecimal(data, "onlineprice")) == 0
						&& DynamicObjectUtils.getBigDecimal(exist.get(0), "sellingprice")
								.compareTo(DynamicObjectUtils.getBigDecimal(data, "sellingprice")) == 0) {
					// Reached only when exactly one stored record matches and all four prices are
					// equal to it by compareTo, so 10.0 and 10.00 count as unchanged. A difference
					// in any one price lets the row pass.
					addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("币别【%1$s】+%2$s编码【%3$s】+商品分录【%4$s】+spu【%5$s】价格无变化,无法调整",
									"ItemRetailSaleContentValidator_20", "occ-ocdbd-opplugin", new Object[0]),
									new Object[] { currencyDy.get("number"), ItemSaleContentUtils.getValidateCustomerMsg(entityNum),
											customerDy.getString("number"), itemDy.get("number"),spuNum }));
				}
			}
		}
	}
}
