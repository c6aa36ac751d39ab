/*
 * Checks retail-price publish bills before save or submit. Each bill needs at least one channel
 * row. A row that gives a channel class fails if any store linked to that class has a currency
 * other than the bill's. Failures are fatal errors recorded per bill, and submit applies the same
 * checks by calling save.
 */
package kd.occ.ocdbd.opplugin.itemsalecontent.positemsalecontent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocdbd.common.util.PosItemSaleContentUtils;

public class ItemRetailPublishValidator extends BatchFastValidator {

    @Override
    public void save(ExtendedDataEntity[] datas) {
        super.save(datas);
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // The entity number is used only to name the channel entry in error messages.
            String entityNum = PosItemSaleContentUtils.getEntityNum(data.getDynamicObjectType().getName());

            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("channelentry");

            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                // A bill with no channel rows gets one error, and its class checks are skipped.
                addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "%1$s分录不能为空", "ItemRetailPublishValidator_0",
                        "occ-ocdbd-opplugin"),
                        PosItemSaleContentUtils.getValidateCustomerMsg(entityNum)));
                continue;
            }
            // The bill's currency is read once and compared with the currency of stores under each
            // class row.
            DynamicObject currency = DynamicObjectUtils.getDynamicObject(data, "currencyid");

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject customergroupid = DynamicObjectUtils
                        .getDynamicObject(dynamicObject, "channelclassid");
                // Rows that name only a channel are not checked here.
                if (customergroupid != null) {
                    // Matches stores linked to exactly this class whose currency differs from the
                    // bill's. One such store is enough to fail the row, giving one error per
                    // offending row.
                    QFilter filter = new QFilter("channelclassentity.channelclass", "=", customergroupid.getPkValue());
                    filter.and("isstore", "=", "1");
                    filter.and("currency", "!=", currency.getPkValue());
                    boolean exist = QueryServiceHelper.exists("ocdbd_channel", filter.toArray());
                    if (exist) {
                        addFatalErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("%1$s分录%2$s下存在币别不是%3$s的门店",
                                        "ItemRetailPublishValidator_1",
                                        "occ-ocdbd-opplugin"),
                                PosItemSaleContentUtils.getValidateCustomerMsg(entityNum),
                                customergroupid.get("number"),
                                currency.getLocaleString("name")));
                    }
                }
            }
        }
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        super.submit(datas);
        // The base submit runs first, then the same rules as save.
        save(datas);
    }
}
