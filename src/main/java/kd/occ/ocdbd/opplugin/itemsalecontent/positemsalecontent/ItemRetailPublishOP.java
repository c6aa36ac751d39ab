/*
 * Publishes retail-price bills on audit: each bill's item rows are turned into sale-content
 * records of a target entity, one per barcode and channel. onPreparePropertys registers the fields
 * that savePublish and the validator read. onAddValidators attaches ItemRetailPublishValidator.
 * endOperationTransaction calls savePublish only for the "audit" operation. savePublish resolves
 * the channels and item rows of each bill and saves that bill's records through the "save"
 * operation. The combined outcome is stored as JSON on the operation option under
 * "itemsale_content_result".
 */
package kd.occ.ocdbd.opplugin.itemsalecontent.positemsalecontent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.ChannelUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocdbd.business.handle.SpuHandler;
import kd.occ.ocdbd.common.util.PosItemSaleContentUtils;

/**
 * 零售价发布操作插件
 */
public class ItemRetailPublishOP extends OcBaseOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ItemRetailPublishOP.class);

    /**
     * The operation loads only registered fields onto the bills, so every field read later in
     * savePublish or the validator is listed here, including the entry fields of channelentry and
     * itementry.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("createorgid");
        e.getFieldKeys().add("currencyid");
        e.getFieldKeys().add("channelentry");
        e.getFieldKeys().add("channelclassid");
        e.getFieldKeys().add("channelid");
        e.getFieldKeys().add("itementry");
        e.getFieldKeys().add("barcodeid");
        e.getFieldKeys().add("spuid");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("auxptyid");
        e.getFieldKeys().add("materielid");
        e.getFieldKeys().add("memberprice");
        e.getFieldKeys().add("retailprice");
        e.getFieldKeys().add("onlineprice");
        e.getFieldKeys().add("sellingprice");
        e.getFieldKeys().add("salescope");

        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");

        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");

        e.getFieldKeys().add("type");
        e.getFieldKeys().add("itemclassid");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator requires each bill to have channel rows, and it rejects a channel class
        // that holds a store whose currency differs from the bill's.
        e.getValidators().add(new ItemRetailPublishValidator());
    }

    /**
     * Runs after the operation's transaction work; other operation keys pass through without
     * publishing.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String opString = e.getOperationKey();
        DynamicObject[] objs = e.getDataEntities();
        if ("audit".equals(opString)) {
            savePublish(objs);
        }
    }

    /**
     * For each bill, finds the channels and the item rows, then builds one record per unique
     * barcode and channel pair. Each bill's records are saved separately, so a failing bill does
     * not stop the bills after it.
     */
    private void savePublish(DynamicObject[] objs) {
        // 查询有效的商品
        QFilter qFilter = F7Utils.getCommonStatusFilter();
        // Ids of items that pass the common status filter; rows whose barcode belongs to any other
        // item are dropped before records are built.
        DynamicObjectCollection enableItem = QueryServiceHelper.query(
                "ocdbd_iteminfo", "id", qFilter.toArray());
        List<Object> enableItemIds = enableItem.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        // Default result, kept only if no bill reaches the save step. Each bill that does replaces
        // it, so the stored result reflects the last bill processed, unless a bill failed: the
        // result is then failed with the messages of the failed bills.
        OperationResult result = PosItemSaleContentUtils.createOperationResult(0, new ArrayList<>(),
                new ArrayList<>(), true, ResManager.loadKDString("无匹配经营目录",
                        "ItemRetailPublishOP_0", "occ-ocdbd-opplugin"));
        List<String> failMessages = new ArrayList<>();
        // Proceeds only when the result so far is successful and there is at least one bill;
        // otherwise the else branch reports an empty publish.
        if (operationResult.isSuccess() && objs.length > 0) {
            // The target entity comes from the first bill's type and is used for every bill in the
            // batch.
            String entityNum = PosItemSaleContentUtils.getEntityNum(objs[0].getDynamicObjectType().getName());
            // Holds one bill's records at a time; it is emptied in the finally block after each
            // bill.
            List<DynamicObject> data = new ArrayList<>();
            for (DynamicObject obj : objs) {
                // Organisation and currency are read without a null check, so every bill must have
                // both set.
                Object createOrgId = obj.getDynamicObject("createorgid").getPkValue();
                Object currencyId = obj.getDynamicObject("currencyid").getPkValue();
                DynamicObjectCollection customerEntry = (DynamicObjectCollection) obj.get("channelentry");
                DynamicObjectCollection itemEntry = (DynamicObjectCollection) obj.get("itementry");

                // Channels named directly on the channel rows; rows that give only a class add
                // nothing here.
                Set<Object> customerIds = customerEntry.stream()
                        .filter(m -> m.getDynamicObject("channelid") != null)
                        .map(m -> m.getDynamicObject("channelid").getPkValue())
                        .collect(Collectors.toSet());
                // Stores are looked up when no row names a channel or when the set is smaller than
                // the row count. For example, rows with channels 88 and 89 plus a row with class 7
                // give a set of size 2 against 3 rows, so stores under class 7 are added.
                if (CollectionUtils.isEmpty(customerIds) || customerIds.size() != customerEntry.size()) {
                    Set<Long> classCollection = customerEntry.stream()
                            .filter(m -> m.getDynamicObject("channelclassid") != null)
                            .map(m -> DynamicObjectUtils.getPkValue(m.getDynamicObject("channelclassid")))
                            .collect(Collectors.toSet());
                    // Adds the classes returned by ChannelUtil.getAllChannelClass for the classes
                    // on the rows, so stores linked to those classes are found too.
                    classCollection.addAll(ChannelUtil.getAllChannelClass(classCollection));
                    QFilter filter = F7Utils.getCommonStatusFilter();
                    filter.and("channelclassentity.channelclass", "in", classCollection);
                    // Only channels flagged as stores and passing the common status filter are
                    // taken.
                    filter.and("isstore", "=", "1");
                    DynamicObjectCollection collection = QueryServiceHelper.query(
                            "ocdbd_channel", "id", new QFilter[]{filter});
                    Set<Object> storeCustomerIds = collection.stream()
                            .map(m -> m.getString("id"))
                            .collect(Collectors.toSet());
                    // With no directly named channel, the store ids become the whole channel set;
                    // otherwise they are merged into it.
                    if (CollectionUtils.isEmpty(customerIds)) {
                        customerIds = storeCustomerIds;
                    } else {
                        customerIds.addAll(storeCustomerIds);
                    }
                }
                // Collects rows expanded from item-class rows; the bill's own item rows are
                // appended later.
                DynamicObjectCollection entryEntity = new DynamicObjectCollection();
                for (DynamicObject entry : itemEntry) {
                    DynamicObject itemClass = entry.getDynamicObject("itemclassid");
                    // A row with an item class but no item stands for every barcode of that class;
                    // rows that name an item are not expanded.
                    if (itemClass != null && entry.getDynamicObject("itemid") == null) {
                        Set<Object> itemClasses = new HashSet<>();
                        itemClasses.add(itemClass.getLong("id"));
                        Set<Long> itemBarcodes = PosItemUtil.getBarcodeByClass(itemClasses);
                        QFilter fFilter = new QFilter("id", "in", itemBarcodes);
                        DynamicObject[] barcodeArray = BusinessDataServiceHelper.load("ocdbd_item_barcode",
                                selectFields(), fFilter.toArray());
                        for (DynamicObject barcode : barcodeArray) {
                            // Each barcode becomes a new row of the same entry type, so the
                            // record-building code reads it like a user-entered row.
                            DynamicObject newEntry = new DynamicObject(entry.getDynamicObjectType());
                            long auxPtyId = DynamicObjectUtils.getPkValue(barcode, "auxpty");
                            List<DynamicObject> spuList = SpuHandler.matchSpuByItem(barcode.getDynamicObject("item").getPkValue(), auxPtyId,
                                    ORMUtil.appendFieldsToStr(new String[]{"name", "number"}));
                            // A barcode whose item and aux property match more than one SPU is
                            // skipped. No match gives an SPU id of 0, and exactly one match gives
                            // that SPU's id.
                            if (!CollectionUtils.isEmpty(spuList) && spuList.size() != 1) {
                                continue;
                            }
                            long spuId = CollectionUtils.isEmpty(spuList) ? 0L : (Long) spuList.get(0).getPkValue();
                            newEntry.set("itemid", barcode.getDynamicObject("item"));
                            newEntry.set(DynamicObjectUtils.append_Id("spuid"), spuId);
                            newEntry.set("memberprice", barcode.getBigDecimal("memberprice"));
                            newEntry.set("retailprice", barcode.getBigDecimal("retailprice"));
                            newEntry.set("onlineprice", barcode.getBigDecimal("onlineprice"));
                            newEntry.set("sellingprice", barcode.getBigDecimal("sellingprice"));
                            newEntry.set("barcodeid", barcode);
                            newEntry.set("materielid", barcode.getDynamicObject("materiel"));
                            newEntry.set("auxptyid", barcode.getDynamicObject("auxpty"));
                            newEntry.set("unitid", barcode.getDynamicObject("unit"));
                            // Sale scope and item class come from the class row that was expanded.
                            newEntry.set("salescope", entry.get("salescope"));
                            newEntry.set("itemclassid", entry.get("itemclassid"));
                            entryEntity.add(newEntry);
                        }
                    }
                }
                // Key is barcode id and channel id as text. For example, barcode 5001 and channel 88
                // give "5001_88". Each pair yields at most one row per bill.
                Set<String> checkSet = new HashSet<>();
                for (Object customerId : customerIds) {
                    // This runs once per channel, so entryEntity gains another copy of the bill's
                    // item rows on each pass. The barcode-channel key below keeps the repeats from
                    // producing extra records.
                    entryEntity.addAll(itemEntry);
                    // Keeps rows whose barcode's item is among the enabled item ids found at the
                    // start.
                    List<DynamicObject> entryArray = entryEntity.stream().filter(s -> enableItemIds
                            .contains(DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(DynamicObjectUtils
                                    .getDynamicObject(s, "barcodeid"), "item")))).collect(Collectors.toList());
                    for (DynamicObject barcodeEntry : entryArray) {
                        Long barcode = DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("barcodeid"));
                        String checkString = barcode + "_" + customerId.toString();
                        // The first row seen for a barcode wins. Because expanded class rows come
                        // before the bill's own rows, their prices are used when both carry the
                        // same barcode.
                        if (checkSet.contains(checkString)) {
                            continue;
                        }
                        checkSet.add(checkString);
                        // A row with no item creates no record, although its key is still marked
                        // as seen.
                        if (barcodeEntry.getDynamicObject("itemid") != null) {
                            DynamicObject item = barcodeEntry.getDynamicObject("itemid");
                            // Reference fields are set through their id columns, using the primary
                            // key values of the row's objects.
                            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityNum);
                            object.set(DynamicObjectUtils.append_Id("createorgid"), createOrgId);
                            object.set(DynamicObjectUtils.append_Id("currencyid"), currencyId);
                            object.set(DynamicObjectUtils.append_Id("channelid"), customerId);
                            object.set(DynamicObjectUtils.append_Id("itemid"), DynamicObjectUtils.getPkValue(item));
                            object.set(DynamicObjectUtils.append_Id("spuid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry, "spuid"));
                            object.set("memberprice", barcodeEntry.get("memberprice"));
                            object.set("onlineprice", barcodeEntry.get("onlineprice"));
                            object.set("retailprice", barcodeEntry.get("retailprice"));
                            object.set("sellingprice", barcodeEntry.get("sellingprice"));
                            // Creator is the current user and creation time is the server's
                            // current time. Every new record starts enabled.
                            object.set(DynamicObjectUtils.append_Id("creator"), RequestContext.get().getCurrUserId());
                            object.set("createtime", TimeServiceHelper.now());
                            object.set("enable", Enable.ENABLE);
                            object.set("salescope", barcodeEntry.get("salescope"));
                            // The source bill's number is stored on each record.
                            object.set("publishnumber", obj.getString("billno"));
                            object.set(DynamicObjectUtils.append_Id("barcodeid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("barcodeid")));
                            object.set(DynamicObjectUtils.append_Id("materielid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("materielid")));
                            object.set(DynamicObjectUtils.append_Id("auxptyid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("auxptyid")));
                            object.set(DynamicObjectUtils.append_Id("unitid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("unitid")));
                            object.set("number", DynamicObjectUtils.getString(item, "number"));
                            object.set("name", DynamicObjectUtils.getString(item, "name"));
                            object.set(DynamicObjectUtils.append_Id("goodsclasssid"),
                                    DynamicObjectUtils.getPkValue(barcodeEntry.getDynamicObject("itemclassid")));
                            object.set(DynamicObjectUtils.append_Id("itembrands"),
                                    DynamicObjectUtils.getPkValue(item, "itembrands"));

                            data.add(object);
                        }
                    }
                }
                try {
                    if (!CollectionUtils.isEmpty(data)) {
                        // Fills the referenced objects behind the id columns before the save
                        // operation runs.
                        BusinessDataServiceHelper.loadRefence(data.toArray(),
                                data.get(0).getDataEntityType());
                        // Runs the target entity's "save" operation for this bill's records only.
                        // The returned result replaces the previous bill's result.
                        result = OperationServiceHelper.executeOperate("save",
                                entityNum, data.toArray(new DynamicObject[]{}), OperateOption.create());
                        if (!result.isSuccess()) {
                            // On a failed save, the message is logged and wrapped in the localized
                            // failure text.
                            logger.error(String.format("发布商品经营目录失败%s", result.getMessage()));
                            result.setSuccess(false);
                            result.setMessage(String.format(ResManager.loadKDString("发布商品经营目录失败%s",
                                    "ItemRetailPublishOP_1",
                                    "occ-ocdbd-opplugin"),
                                    result.getMessage()));
                        } else {
                            result.setSuccess(true);
                            result.setMessage(ResManager.loadKDString("发布商品经营目录成功",
                                    "ItemRetailPublishOP_2",
                                    "occ-ocdbd-opplugin"));
                        }
                    } else {
                        // A bill that yields no records still counts as a success, with 0 in its
                        // message.
                        result.setSuccess(true);
                        result.setMessage(String.format(ResManager.loadKDString("发布商品经营目录%s成功",
                                "ItemRetailPublishOP_3",
                                "occ-ocdbd-opplugin"), 0));
                    }
                } catch (Exception e) {
                    // An exception fails only this bill; the loop goes on with the next bill.
                    logger.error("发布商品经营目录失败", e);
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString("发布商品经营目录失败%s",
                            "ItemRetailPublishOP_1", "occ-ocdbd-opplugin"),
                            e.getMessage()));
                } finally {
                    // Emptied in every case so the next bill's records do not include this bill's.
                    data.clear();
                }
                if (!result.isSuccess()) {
                    // Keeps the failure message of each failed bill, in bill order.
                    failMessages.add(result.getMessage());
                }
            }
            if (!failMessages.isEmpty()) {
                // If any bill failed, the final result is a failure that lists those messages
                // separated by newlines.
                result.setSuccess(false);
                result.setMessage(String.join("\n", failMessages));
            }
        } else {
            // Reached when there are no bills or the result was already unsuccessful before
            // publishing.
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("发布经营目录为空",
                    "ItemRetailPublishOP_4", "occ-ocdbd-opplugin"));
        }
        String resultStr = PosItemSaleContentUtils.operationResult2JsonStr(result);
        // The outcome is passed on only as this JSON text in the option variable; savePublish does
        // not throw on failure.
        this.operateOption.setVariableValue("itemsale_content_result", resultStr);
    }

    /**
     * Lists each barcode field read while expanding class rows. A field read there but missing
     * from this list would not be loaded on the barcodes.
     */
    private String selectFields() {
        return String.join(",", "auxpty", "item", "memberprice", "retailprice", "onlineprice", "sellingprice", "materiel", "unit");
    }
}
