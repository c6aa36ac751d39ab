/*
 * Handles the save, delete and price-change operations on retail item catalog entries. It declares
 * the fields to load, adds a validator, and does the real work inside the operation transaction.
 * For save and delete, merged item heads are refreshed only when the publish bill's merge flag is
 * set, and the catalog cache is then cleared for each channel involved. For change, prices from
 * the submitted entries are copied onto stored rows with the same currency, channel, item, SPU and
 * barcode. Those rows are saved, reported as the successful ids and used to refresh the merged
 * heads; if none match, a fatal error is added to the result.
 */
package kd.occ.ocdbd.opplugin.itemsalecontent.positemsalecontent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocdbd.business.handle.ItemSaleContentHandler;
import kd.occ.ocdbd.common.util.PosItemSaleContentUtils;

/**
 * 零售商品目录业务
 */
public class ItemRetailSaleContentOp extends OcBaseOperationServicePlugIn {
    /**
     * Used only to log failures in the save and delete branch before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(ItemRetailSaleContentOp.class);

    /**
     * 操作前参数准备
     *
     * @param e 参数准备事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields read later from the data entities must be listed here to be loaded: publishnumber
        // feeds the publish-bill lookup, channelid the cache keys, and the id and price fields the
        // change matching.
        e.getFieldKeys().add("headid");
        e.getFieldKeys().add("createorgid");
        e.getFieldKeys().add("currencyid");
        e.getFieldKeys().add("channelid");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("spuid");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("memberprice");
        e.getFieldKeys().add("retailprice");
        e.getFieldKeys().add("onlineprice");
        e.getFieldKeys().add("sellingprice");
        e.getFieldKeys().add("barcodeid");
        e.getFieldKeys().add("materielid");
        e.getFieldKeys().add("auxptyid");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("salescope");
        e.getFieldKeys().add("pircechangenumber");
        e.getFieldKeys().add("publishnumber");
    }

    /**
     * 添加校验器
     *
     * @param e 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added here, so it runs before beginOperationTransaction touches any
        // data.
        e.addValidator(new ItemRetailSaleContentValidator());
    }

    /**
     * 开启事务
     *
     * @param e 开启事务事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opkey = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // Switching on a String throws NullPointerException if the operation key is null; keys
        // other than the three handled fall through to default and do nothing.
        switch (opkey) {
            // 保存、删除时更新商品合并项
            case "save":
            case "delete":
                // An empty batch skips both the merged-head update and the cache clearing.
                if (datas.length > 0) {
                    try {
                        // 获取商品刊登单编码
                        String publishBillNo = DynamicObjectUtils.getString(datas[0], "publishnumber");
                        QFilter filter = new QFilter("billno", "=", publishBillNo);
                        DynamicObject publishBill = QueryServiceHelper.queryOne("ocdbd_itemsale_publish", "billno,isgenmergehead", filter.toArray());
                        // When no publish bill has this number, merged heads are left unchanged
                        // but the cache is still cleared below.
                        if (publishBill != null) {
                            // 是否生成商品合并项
                            boolean isGenMergeHead = DynamicObjectUtils.getBoolean(publishBill, "isgenmergehead");
                            if (isGenMergeHead) {
                                PosItemSaleContentUtils.updateItemContentHead(opkey, datas);
                            }
                        }
                        // 清除商品目录相关缓存
                        String[] customerIdStrs = Arrays.stream(datas)
                                .map(m -> String.valueOf(DynamicObjectUtils.getPkValue(m, "channelid")))
                                .distinct().toArray(String[]::new);
                        // The entity name also comes from the first entity, and the channel ids
                        // before it are made distinct. For example, entries on channels 5, 5 and 7
                        // give the cache keys "5" and "7".
                        String entityNum = datas[0].getDataEntityType().getName();
                        ItemSaleContentHandler.clearItemSaleContentCache(entityNum, customerIdStrs);
                    } catch (Exception exception) {
                        // Any exception from the query, the head update or the cache clearing is
                        // logged with the whole batch. It is then rethrown as a business exception
                        // carrying the original message, so the operation fails instead of
                        // half-completing.
                        logger.error("商品合并项更新失败,opKey:" + opkey + "datas:" + Arrays.toString(datas), exception);
                        throw new KDBizException(String.format(ResManager.loadKDString("商品合并项更新失败%s",
                                "ItemRetailSaleContentOp_2", "occ-ocdbd-opplugin"), exception.getMessage()));
                    }
                }

                break;
            // 修改价格
            case "change":
                changePrice(datas);
                break;
            default:
                break;
        }
    }

    /**
     * 修改价格
     *
     * @param datas 待变价的数据
     */
    private void changePrice(DynamicObject[] datas) {
        List<DynamicObject> saveData = new ArrayList<>(datas.length);
        // An empty array returns silently, with no error info added to the result.
        if (ArrayUtils.isEmpty(datas)) {
            return;
        }
        List<Long> existIdList = new ArrayList<>(10);
        List<String> combinedFieldList = new ArrayList<>(10);
        for (DynamicObject data : datas) {
            long currencyId = DynamicObjectUtils.getPkValue(data, "currencyid");
            long customerId = DynamicObjectUtils.getPkValue(data, "channelid");
            long itemId = DynamicObjectUtils.getPkValue(data, "itemid");
            long spuId = DynamicObjectUtils.getPkValue(data, "spuid");
            // The four ids are concatenated with no separator. For example, currency 1, channel
            // 23, item 4 and SPU 5 give the key "12345".
            String combinedField = String.valueOf(currencyId) + customerId + itemId + spuId;
            combinedFieldList.add(combinedField);
        }

        String entityName = datas[0].getDataEntityType().getName();
        List<Long> barcodeIdList = new ArrayList<>(10);
        for (DynamicObject data : datas) {
            long barcodeId = DynamicObjectUtils.getPkValue(data, "barcodeid");
            barcodeIdList.add(barcodeId);
        }
        // Stored rows are first narrowed by barcode alone. The key check below then keeps only
        // those whose currency, channel, item and SPU match a submitted entry.
        QFilter qFilter = new QFilter("barcodeid", "in", barcodeIdList);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                "id,currencyid,channelid,itemid,spuid",qFilter.toArray(), null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            long currencyId = row.getLong("currencyid");
            long customerId = row.getLong("channelid");
            long itemId = row.getLong("itemid");
            long spuId = row.getLong("spuid");
            // 货币+渠道+商品+商品SPU
            String combinedField = String.valueOf(currencyId) + customerId + itemId + spuId;
            // A row is kept if its key equals any submitted key, even one from a different
            // submitted entry. The exact pairing, including barcode, is rechecked later.
            if(combinedFieldList.contains(combinedField)){
                existIdList.add(row.getLong("id"));
            }
        }
        // Closing the data set releases the query. The collected ids are then used to load full
        // objects that can be changed and saved.
        dataSet.close();
        qFilter = new QFilter("id", "in",existIdList);
        // The modifier and modifytime fields are loaded because they are written for every matched
        // row.
        DynamicObject[] dyoS = BusinessDataServiceHelper.load(entityName,
                ORMUtil.appendFieldsToStr("createorgid", "currencyid", "modifier", "modifytime",
                        "channelid", "itemid", "auxptyid", "unitid", "spuid", "headid", "memberprice", "retailprice",
                        "onlineprice", "sellingprice", "pircechangenumber", "barcodeid"),
                qFilter.toArray());
        // The user id is read once, so every updated row gets the same modifier.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject data : datas) {
            long currencyId = DynamicObjectUtils.getPkValue(data, "currencyid");
            long customerId = DynamicObjectUtils.getPkValue(data, "channelid");
            long itemId = DynamicObjectUtils.getPkValue(data, "itemid");
            long spuId = DynamicObjectUtils.getPkValue(data, "spuid");
            long barCodeId = DynamicObjectUtils.getPkValue(data, "barcodeid");

            // Each submitted entry is compared with each loaded row. If one stored row matches
            // several entries, each entry sets its prices in turn, so the last one's values
            // remain, and the row is added to saveData once per match.
            for (DynamicObject dyo : dyoS) {
                long dyoCurrencyId = DynamicObjectUtils.getPkValue(dyo, "currencyid");
                long dyoCustomerId = DynamicObjectUtils.getPkValue(dyo, "channelid");
                long dyoItemId = DynamicObjectUtils.getPkValue(dyo, "itemid");
                long dyoSpuId = DynamicObjectUtils.getPkValue(dyo, "spuid");
                long dyoBarCodeId = DynamicObjectUtils.getPkValue(dyo, "barcodeid");

                // All five ids, including barcode, must be equal; a matching key with a different
                // barcode is not updated.
                if (currencyId == dyoCurrencyId
                        && customerId == dyoCustomerId
                        && itemId == dyoItemId
                        && spuId == dyoSpuId
                        && barCodeId == dyoBarCodeId) {
                    // 会员价
                    dyo.set("memberprice", DynamicObjectUtils.getBigDecimal(data, "memberprice"));
                    // 零售价
                    dyo.set("retailprice", DynamicObjectUtils.getBigDecimal(data, "retailprice"));
                    // 线上价
                    dyo.set("onlineprice", DynamicObjectUtils.getBigDecimal(data, "onlineprice"));
                    // 销售价
                    dyo.set("sellingprice", DynamicObjectUtils.getBigDecimal(data, "sellingprice"));
                    // 变价单号
                    dyo.set("pircechangenumber", DynamicObjectUtils.getString(data, "pircechangenumber"));
                    // 修改人
                    dyo.set("modifier", userId);
                    // 修改时间
                    dyo.set("modifytime", TimeServiceHelper.now());
                    // Only rows whose prices were overwritten are collected for saving.
                    saveData.add(dyo);
                }
            }

        }
        if (!CollectionUtils.isEmpty(saveData)) {
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
            // The success ids are the stored rows that were saved, not the submitted entries. The
            // merged-head update after this receives the saved objects with the operation key
            // "change".
            operationResult.setSuccessPkIds(saveData.stream().map(s -> s.get("id")).collect(Collectors.toList()));
            // 更新商品合并项
            PosItemSaleContentUtils.updateItemContentHead("change", saveData.toArray(new DynamicObject[0]));
        } else {
            // When nothing matches, a fatal error is added to the operation result rather than
            // thrown, and nothing is saved.
            OperateErrorInfo errorInfo = new OperateErrorInfo("drp.dbd", ErrorLevel.FatalError, 0L);
            errorInfo.setTitle(ResManager.loadKDString("匹配零售目录错误",
                    "ItemRetailSaleContentOp_0", "occ-ocdbd-opplugin"));
            errorInfo.setMessage(ResManager.loadKDString("匹配零售目录为空",
                    "ItemRetailSaleContentOp_1", "occ-ocdbd-opplugin"));
            // The error goes into the shared operationResult, so the caller sees the failure
            // alongside any other results of the operation.
            operationResult.addErrorInfo(errorInfo);
        }
    }
}
