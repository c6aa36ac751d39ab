/*
 * Validates over-sale policy bills for save, submit and the two enable operations, and reports
 * each failing bill through addFatalErrorMessage. Save and submit send each bill through
 * commonCheck. commonCheck tests the header dates and, unless the operation came from the list
 * page, the shop scope rows and the policy detail rows. The enable keys run only the cross-bill
 * conflict lookup. Detail-row problems are collected as strings, and getStringByList joins them
 * into one message. Both paths share checkItemAndExpireDate, which queries other policies with the
 * same item, expected arrival date, inventory type and resource stock.
 */
package kd.occ.ocdbd.opplugin.oversalepolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;

/**
 * @className: OverSalePolicySaveValidator
 * @Desc: 负卖策略的校验类
 */
public class OverSalePolicySaveValidator extends BatchFastValidator {
    /**
     * Runs the base validation first, then adds the conflict lookup only for the allenable and
     * entryenable keys; any other key gets nothing more from this method.
     */
    @Override
    public void validate() {
        super.validate();

        String key = getOperateKey();
        ExtendedDataEntity[] datas = getDataEntities();

        switch (key) {
            case "allenable":
            case "entryenable":
                audit(datas);
                break;
            default:
                break;
        }
    }

    /**
     * Checks each bill with commonCheck and flags only the failing bill, so one bad bill does not
     * stop the others from being checked.
     */
    @Override
    public void save(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity data : datas) {
            CheckResult result = save(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());
            }
        }
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        super.submit(datas);
        // From the list page the whole check is skipped, header dates included; the isFromListPage
        // branch inside commonCheck therefore always sees false on this path.
        if (isFromListPage()) {
            return;
        }
        CheckResult result = null;
        for (ExtendedDataEntity data : datas) {
            result = save(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());
            }
        }
    }

    /**
     * Entry point for the enable keys; each bill's errors become a single fatal message on that
     * bill.
     */
    public void audit(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity data : datas) {
            CheckResult result = audit(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());
            }
        }
    }

    /**
     * @Description 其他操作校验
     */
    private CheckResult audit(DynamicObject data) {
        // No header or row field checks run here, so every row must already have item and invtype
        // set, because checkItemAndExpireDate reads the invtype id directly; resoustockid must be
        // set too.
        CheckResult result = CheckResult.returnTrue();

        DynamicObjectCollection policyEntity = data.getDynamicObjectCollection("policyentity");
        List<String> errors = new ArrayList<>();
        //负卖类型
        String type = data.getString("oversaletype");
        Long resourceStockId = data.getDynamicObject("resoustockid").getLong("id");
        // Every row is queried before deciding, so one message can name conflicts found on several
        // rows.
        for (DynamicObject entry : policyEntity) {
            checkItemAndExpireDate(data, entry, errors, resourceStockId);
        }
        if (errors.size() > 0) {
            return CheckResult.returnFalse(getStringByList(errors));
        }
        return result;
    }

    /**
     * @Desc: 保存校验
     */
    private CheckResult save(DynamicObject data) {
        // Save and submit apply the same rules through commonCheck.
        return commonCheck(data);
    }

    /**
     * @Desc: 通用校验
     */
    private CheckResult commonCheck(DynamicObject data) {
        //表头生效日期
        Date beginDate = data.getDate("begindate");
        //表头失效日期
        Date endDate = data.getDate("enddate");

        // Header checks stop at the first failure; equal begin and end dates pass, because only a
        // begin date after the end date is rejected.
        if (beginDate == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("表头生效日期不能为空。", "OverSalePolicySaveValidator_0", "occ-ocdbd-opplugin"));
        }
        if (endDate == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("表头失效日期不能为空。", "OverSalePolicySaveValidator_1", "occ-ocdbd-opplugin"));
        }
        if (beginDate.compareTo(endDate) > 0) {
            return CheckResult.returnFalse(ResManager.loadKDString("表头生效日期不能大于失效日期。", "OverSalePolicySaveValidator_2", "occ-ocdbd-opplugin"));
        }
        //列表页发起的操作不做门店范围和明细校验
        if (!isFromListPage()) {
            //判断门店范围表是否已维护
            CheckResult result = checkShopScopeData(data);
            // Shop scope is checked before the detail rows, so a bill failing both reports only
            // the shop scope message.
            if (!result.isSuccess()) {
                return result;
            }
            //判断负卖策略明细表是否已维护，和各行数据正确性，数据重复性判断
            result = checkEntryData(data);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return CheckResult.returnTrue();
    }


    /**
     * @Desc: 校验门店范围表
     */
    private CheckResult checkShopScopeData(DynamicObject data) {
        CheckResult result = CheckResult.returnTrue();
        //门店范围
        String shopScope = data.getString("shopscope");
        // Rows are required only when shopscope is "1"; any other value, null included, skips the
        // table.
        if ("1".equals(shopScope)) {
            DynamicObjectCollection shopScopeEntity = data.getDynamicObjectCollection("shopscopeentity");
            if (shopScopeEntity.size() == 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("请先维护门店范围信息。", "OverSalePolicySaveValidator_3", "occ-ocdbd-opplugin"));
            }
            Set<Object> shopIds = new HashSet<>(16);
            DynamicObject dynamicObject = null;
            DynamicObject entry = null;
            // Shop primary keys are tracked in a set and the first repeat ends the check; for rows
            // with shops A, B, A the third row fails.
            for (int i = 0; i < shopScopeEntity.size(); i++) {
                entry = shopScopeEntity.get(i);
                dynamicObject = entry.getDynamicObject("shopid");
                Object shopId = dynamicObject.getPkValue();
                if (shopIds.contains(shopId)) {
                    return CheckResult.returnFalse(ResManager.loadKDString("门店范围表中存在重复信息。", "OverSalePolicySaveValidator_4", "occ-ocdbd-opplugin"));
                } else {
                    shopIds.add(shopId);
                }
            }
        }
        return result;
    }

    /**
     * @Desc: 校验负卖策略明细表
     */
    private CheckResult checkEntryData(DynamicObject data) {
        CheckResult result = CheckResult.returnTrue();
        DynamicObjectCollection policyEntity = data.getDynamicObjectCollection("policyentity");
        // A null or empty detail table fails at once, before any row is read.
        if (policyEntity == null || policyEntity.size() == 0) {
            return CheckResult.returnFalse(ResManager.loadKDString("请维护负卖策略明细信息。", "OverSalePolicySaveValidator_27", "occ-ocdbd-opplugin"));
        }
        DynamicObject entry = null;
        List<String> errors = new ArrayList<>();
        //负卖类型
        String type = data.getString("oversaletype");
        Long resourceStockId = data.getDynamicObject("resoustockid").getLong("id");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < policyEntity.size(); i++) {
            //明细行信息
            entry = policyEntity.get(i);
            //判断非空情况
            if (entry.get("item") == null) {
                errors.add(String.format(ResManager.loadKDString("负卖策略明细分录%1$s商品不允许为空。", "OverSalePolicySaveValidator_6", "occ-ocdbd-opplugin"), i + 1));
            }
            if (entry.get("invtype") == null) {
                errors.add(String.format(ResManager.loadKDString("负卖策略明细分录%1$s库存类型不允许为空。", "OverSalePolicySaveValidator_7", "occ-ocdbd-opplugin"), i + 1));
            }
            if (entry.get("begindt") == null) {
                errors.add(String.format(ResManager.loadKDString("负卖策略明细分录%1$s生效日期不允许为空。", "OverSalePolicySaveValidator_8", "occ-ocdbd-opplugin"), i + 1));
            }
            if (entry.get("enddt") == null) {
                errors.add(String.format(ResManager.loadKDString("负卖策略明细分录%1$s失效日期不允许为空。", "OverSalePolicySaveValidator_9", "occ-ocdbd-opplugin"), i + 1));
            }
            //是否控制数量
            boolean isControl = entry.getBoolean("iscontrol");
            switch (type) {
                //周期性到货
                case "0":
                    // With iscontrol the allowed quantity is required; without it daybeforeend is
                    // required, so exactly one of the two is checked for each row.
                    if (isControl) {
                        // A quantity of zero fails just like a missing one, because anything not
                        // above zero is rejected.
                        if (entry.get("alwoversaleqty") == null || entry.getBigDecimal("alwoversaleqty").compareTo(BigDecimal.ZERO) <= 0) {
                            errors.add(String.format(ResManager.loadKDString("当控制数量时，负卖策略明细分录第%1$s行，允许负卖量不能为空。", "OverSalePolicySaveValidator_18", "occ-ocdbd-opplugin"), i + 1));
                        }
                    } else {
                        if (entry.get("daybeforeend") == null || entry.getInt("daybeforeend") <= 0) {
                            errors.add(String.format(ResManager.loadKDString("当不控制数量时，负卖策略明细分录第%1$s行，前？天停止负卖不能为空。", "OverSalePolicySaveValidator_19", "occ-ocdbd-opplugin"), i + 1));
                        }
                    }
                    //周期性到货判断
                    if (entry.get("arrperiod") == null || (entry.getInt("arrperiod") <= 0 || entry.get("firarrdate") == null)) {
                        errors.add(String.format(ResManager.loadKDString("周期性到货时，负卖策略明细分录第%1$s行，到货周期天数、首期到货日期不允许为空。", "OverSalePolicySaveValidator_20", "occ-ocdbd-opplugin"), i + 1));
                    }
                    break;
                //指定日期到货
                case "1":
                    // For type "1" the quantity rule applies only with iscontrol, while exparrdate
                    // is required in every case.
                    if (isControl) {
                        if (entry.get("alwoversaleqty") == null || entry.getBigDecimal("alwoversaleqty").compareTo(BigDecimal.ZERO) <= 0) {
                            errors.add(String.format(ResManager.loadKDString("当控制数量时，负卖策略明细分录第%1$s行，允许负卖量必须输入大于0的数值。", "OverSalePolicySaveValidator_21", "occ-ocdbd-opplugin"), i + 1));
                        }
                    }
                    if (entry.get("exparrdate") == null) {
                        errors.add(String.format(ResManager.loadKDString("指定日期到货时，负卖策略明细分录第%1$s行，预计到货日期不允许为空。", "OverSalePolicySaveValidator_22", "occ-ocdbd-opplugin"), i + 1));
                    }
                    break;
                // Any other type value adds no type-specific rule.
                default:
                    break;
            }
            //负卖策略明细表的生效日期需要大于等于表头的生效日期
            if (entry.get("begindt") != null && entry.get("enddt") != null) {
                if (entry.getDate("begindt").compareTo(entry.getDate("enddt")) > 0) {
                    errors.add(String.format(ResManager.loadKDString("负卖策略明细分录第%1$s行，生效日期大于失效日期。", "OverSalePolicySaveValidator_23", "occ-ocdbd-opplugin"), i + 1));
                }
            }
            if (entry.get("begindt") != null && entry.get("enddt") != null) {
                if (entry.getDate("begindt").compareTo(data.getDate("begindate")) < 0) {
                    errors.add(String.format(ResManager.loadKDString("负卖策略明细分录第%1$s行，生效日期需要大于等于表头的生效日期。", "OverSalePolicySaveValidator_24", "occ-ocdbd-opplugin"), i + 1));
                }
            }
            if (entry.get("begindt") != null && entry.get("enddt") != null) {
                if (entry.getDate("enddt").compareTo(data.getDate("enddate")) > 0) {
                    errors.add(String.format(ResManager.loadKDString("负卖策略明细分录第%1$s行，失效日期需要小于等于表头的失效日期。", "OverSalePolicySaveValidator_25", "occ-ocdbd-opplugin"), i + 1));
                }
            }
            //生效日期  date / 失效日期 date / 商品  Long / 库存类型 Long / 预计到货时间 date
            String strSum = String.join("_", entry.getString("item"), entry.getString("exparrdate"), entry.getString("invtype"), entry.getString("begindt"), entry.getString("enddt"));
            if (keys.contains(strSum)) {
                errors.add(String.format(ResManager.loadKDString("负卖策略明细分录第%1$s行，数据重复。", "OverSalePolicySaveValidator_26", "occ-ocdbd-opplugin"), i + 1));
            } else {
                keys.add(strSum);
            }
            // Returning here ends validation at the first row with any error, so the message lists
            // every problem of that row and later rows are not examined.
            if (errors.size() > 0) {
                return CheckResult.returnFalse(getStringByList(errors));
            }
        }
        // The database lookup runs only after every row has passed the checks above, so item and
        // invtype are non-null on each row here.
        for (DynamicObject row : policyEntity) {
            checkItemAndExpireDate(data, row, errors, resourceStockId);
        }
        if (errors.size() > 0) {
            return CheckResult.returnFalse(getStringByList(errors));
        }
        return result;
    }

    /**
     * @Desc: 校验商品+预计到货日期+库存类型是否已在其他单据中存在
     */
    private void checkItemAndExpireDate(DynamicObject data, DynamicObject entry, List<String> errors, Long resourceStockId) {
        // The bill's own number is used to drop its own rows from the query result, so saving a
        // bill that already matches the filter does not conflict with itself.
        String number = data.getString("number");
        QFilter filter = new QFilter("policyentity.item", "=", DynamicObjectUtils.getPkValue(entry.getDynamicObject("item")));
        filter.and("policyentity.exparrdate", "=", entry.getDate("exparrdate"));
        filter.and("policyentity.invtype", "=", entry.getDynamicObject("invtype").getLong("id"));
        filter.and("resoustockid", "=", resourceStockId);
        // Only policies with status C, enable 1, row rowenable 1 and the same resource stock count
        // as conflicts.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("policyentity.rowenable", "=", "1");
        // The query returns one row per matching detail row, so an item name can appear more than
        // once in the list.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ococic_oversalepolicy", "policyentity.item item, policyentity.item.name itemname, number, policyentity.exparrdate", filter.toArray());
        if (dynamicObjects.size() > 0) {
            ArrayList<String> arrayList = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!dynamicObject.getString("number").equals(number)) {
                    arrayList.add(dynamicObject.getString("itemname"));
                }
            }
            if (!arrayList.isEmpty()) {
                // The names are formatted through the list's toString, giving bracketed,
                // comma-separated names such as [X, Y] in a single message for this row.
                errors.add(String.format(ResManager.loadKDString("商品%1$s已在其它负卖策略中存在了。", "OverSalePolicySaveValidator_17", "occ-ocdbd-opplugin"), arrayList));
            }
        }
    }

    private String getStringByList(List<String> errors) {
        // Each error is followed by a newline, the last one included; an empty list yields an
        // empty string.
        if (errors.size() == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String error : errors) {
            stringBuilder.append(error).append('\n');
        }
        return stringBuilder.toString();
    }
}
