/*
 * Checks channel records when they are saved or submitted and attaches error or warning messages
 * to each entity. For each entity, save(DynamicObject) runs a fixed chain of checks: the customer
 * and partner rules, sale-org uniqueness for certain channel types, sale-org entries, a cycle
 * check on the parent channel, and the phone format. The first failure becomes a fatal error, and
 * the remaining checks for that entity are skipped. Entities that pass then get the duplicate name
 * or credit-code check, whose strictness comes from a system parameter, and a warning about
 * business partners with the same name. Submit runs exactly the same rules.
 */
package kd.occ.ocdbd.opplugin.channel.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.ValidateUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocdbd.business.handle.ChannelHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:渠道校验
 *
 */
public class ChannelValidator extends BatchFastValidator {

    @Override
    public void save(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        // The duplicate-control setting is read once per batch and shared by every entity in the
        // loop.
        String checkRepateControlType = SysParamsUtil.getCheckRepateControlType();
        for (ExtendedDataEntity data : datas) {
            result = save(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());
                // An entity that already failed skips the duplicate and partner checks, so it gets
                // at most one fatal message from this loop.
                continue;
            }
            checkRepateNameCreditCode(data, checkRepateControlType);
            checkSameNameBizPartner(data);
        }

    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        // Submit has no rules of its own, so any change to save changes submit too.
        this.save(datas);
    }


    /**
     * Applies the rules that depend on channel property and on whether the record is new; for new
     * records it also clears the sale-channel and order-channel flags on the entity as a side
     * effect.
     */
    private CheckResult checkRelation(DynamicObject data) {
        ChannelProperty customerProperty = ChannelProperty
                .ChannelProperty(data.getString("channelproperty"));
        if (customerProperty != null) {
            switch (customerProperty) {
                case DIRECT_CHANNEL:
                    DynamicObject channelType = data.getDynamicObject("channeltype");
                    if (channelType != null && StringUtils.isEmpty(channelType.getString("typeid"))) {
                        // A referenced channel type may arrive without its typeid loaded, so the
                        // full record is loaded by primary key before the type is read.
                        channelType = BusinessDataServiceHelper.loadSingle(channelType.getPkValue(),
                                channelType.getDynamicObjectType());
                    }
                    ChannelTypeId channelTypeId = ChannelTypeId
                            .ChannelTypeId(channelType == null ? null : channelType.getString("typeid"));
                    // Internal organization and "other" channel types do not require a customer;
                    // without a known type the customer is required.
                    //内部组织 和其它 不校验
                    if (channelTypeId != ChannelTypeId.NEIBUZUZHI && channelTypeId != ChannelTypeId.QITA) {
                        //直接客户和混合客户和对应的渠道关联的客户，必须通过客户关联
                        if (data.getDynamicObject("customer") == null) {
                            return CheckResult.returnFalse(ResManager.loadKDString("当渠道性质={直接渠道，混合渠道}，客户必填！",
                                    "ChannelValidator_0",
                                    "occ-ocdbd-opplugin", new Object[]{}));

                        }

                    }
                    break;
                // A mixed channel needs a customer whatever its channel type, unlike a direct
                // channel, which exempts two types.
                case MIX_CHANNEL: {
                    //直接客户和混合客户和对应的渠道关联的客户，必须通过客户关联
                    if (data.getDynamicObject("customer") == null) {
                        return CheckResult.returnFalse(ResManager.loadKDString("当渠道性质={直接渠道，混合渠道}，客户必填！",
                                "ChannelValidator_0",
                                "occ-ocdbd-opplugin", new Object[]{}));

                    }
                }
                    break;
            }
        }
        //修改状态下则不能修改商务伙伴
        if (DynamicObjectUtils.isNewCreate(data) == false) {
            // For an already saved channel, the stored partner is read from the database and
            // compared with the partner on the entity, e.g. stored 100 and incoming 200 fails,
            // while 100 and 100 passes.
            QFilter fs = new QFilter("id", "=", data.get("id"));
            DynamicObject customerInfo = QueryServiceHelper
                    .queryOne("ocdbd_channel", "partner", fs.toArray());
            long partnerId = customerInfo.getLong("partner");
            if (partnerId != DynamicObjectUtils.getDynamicObjectLPkValue(data, "partner")) {
                return CheckResult.returnFalse(ResManager.loadKDString("已保存过的数据，商务伙伴不能修改", "ChannelValidator_1",
                        "occ-ocdbd-opplugin", new Object[]{}));
            }
        } else {
            //新增的数据：业务组织必填，并取消销售渠道和订货渠道的勾选
            DynamicObject bizGroup = data.getDynamicObject("saleorg");
            if (bizGroup == null) {
                return CheckResult.returnFalse(ResManager.loadKDString("渠道所属业务组织不能为空！", "ChannelValidator_2",
                        "occ-ocdbd-opplugin", new Object[]{}));
            }
            // These flags are reset only on the new-record path, and only when the property rules
            // above have passed.
            data.set("issalechannel", Boolean.FALSE);
            data.set("isorderchannel", Boolean.FALSE);
        }
        return CheckResult.returnTrue();
    }

    /**
     * 检查内部组织和零售门店的唯一性 一个业务组织只能对应一个渠道
     */
    private CheckResult checkSaleOrgUniquenessOnSomeCustomerType(DynamicObject channel) {
        // For the three channel types listed below, only one channel may exist per sale org; other
        // types and channels without a type always pass.
        DynamicObject channelType = channel.getDynamicObject("channeltype");
        if (channelType != null) {
            if (StringUtils.isEmpty(channelType.getString("typeid"))) {
                channelType = BusinessDataServiceHelper.loadSingle(channelType.getPkValue(),
                        channelType.getDynamicObjectType());
            }
            ChannelTypeId channelTypeId = ChannelTypeId
                    .ChannelTypeId(channelType.getString("typeid"));
            if (channelTypeId != null) {
                switch (channelTypeId) {
                    case NEIBUZUZHI://内部组织只能建立一个
                    case ZHIYINGMENDIAN_DULIHESUAN://零售门店独立核算只能建立一家门店
                    case JIAMENGMENDIAN_DULIHESUAN://独立核算加盟店，一个业务组织只能对应一家门店
                        DynamicObject saleOrg = channel.getDynamicObject("saleorg");
                        // A missing sale org or one with id 0 skips the query, so the uniqueness
                        // rule is not enforced until a sale org is set.
                        if (saleOrg != null && saleOrg.getLong("id") > 0) {
                            QFilter fs = new QFilter("channeltype.typeid",
                                    QCP.equals, channelTypeId.toString());
                            fs.and(new QFilter("saleorg", QCP.equals, saleOrg.getLong("id")));
                            if (channel.getLong("id") > 0) {
                                // Excluding the channel's own id keeps an edit from counting
                                // itself as a duplicate.
                                fs.and(new QFilter("id", QCP.not_equals, channel.getLong("id")));
                            }
                            DynamicObjectCollection customers = QueryServiceHelper
                                    .query("ocdbd_channel", "id,number", fs.toArray());
                            boolean isExist = false;
                            // A new channel (id 0) is flagged when any other channel matches; an
                            // existing channel is flagged only when exactly one other channel
                            // matches.
                            if (channel.getLong("id") == 0 && !CollectionUtils.isEmpty(customers)) {
                                isExist = true;
                            } else if (channel.getLong("id") > 0 && customers.size() == 1
                                    && customers.get(0).getLong("id") != channel.getLong("id")) {
                                isExist = true;
                            }
                            if (isExist) {
                                // Internal-organization channels and store channels get different
                                // messages for the same conflict.
                                if (channelTypeId == ChannelTypeId.NEIBUZUZHI) {
                                    return CheckResult.returnFalse(ResManager.loadKDString("该业务组织已经建立了对应的渠道！不允许重复建立！",
                                            "ChannelValidator_3", "occ-ocdbd-opplugin", new Object[]{}));
                                }
                                return CheckResult.returnFalse(ResManager.loadKDString("该门店已经建立了对应的渠道！不允许重复建立！",
                                        "ChannelValidator_4", "occ-ocdbd-opplugin", new Object[]{}));
                            }
                        }
                        break;
                }
            }
        }
        return CheckResult.returnTrue();
    }

    /**
     * Runs the checks in order and returns the first failure, so later checks never see data that
     * failed an earlier one.
     */
    private CheckResult save(DynamicObject data) {
        CheckResult result;
        //渠道关联校验
        result = checkRelation(data);
        if (!result.isSuccess()) {
            return result;
        }
        //内部组织与零售门店的唯一性校验
        result = checkSaleOrgUniquenessOnSomeCustomerType(data);
        if (!result.isSuccess()) {
            return result;
        }
        //销售组织
        result = checkSaleInfo(data);
        if (!result.isSuccess()) {
            return result;
        }
        //不能以自己或其下级作为上级渠道
        String longId = data.getString("longid");
        // A channel with no longid yet skips the cycle check.
        if (StringUtils.isNotEmpty(longId)) {
            DynamicObject parentChannel = data.getDynamicObject("parent");
            String parentLongId =
                    parentChannel == null ? "" : parentChannel.getString("longid");
            // The check is a plain substring test on longid: with its own longid "12" and a parent
            // longid of "1234", the parent is rejected; a missing parent gives "", which never
            // contains a non-empty longid.
            if (parentLongId.contains(longId)) {
                return CheckResult.returnFalse(ResManager.loadKDString("上级渠道不能为自己及其所有下级渠道。",
                        "ChannelValidator_5", "occ-ocdbd-opplugin", new Object[]{}));
            }
        }
        String phone = data.getString("phone");
        // Trimming means a phone made only of spaces is treated as empty and not validated, while
        // null stays null.
        phone = phone == null ? phone : phone.trim();
        if (!StringUtils.isEmpty(phone)) {
            result = ValidateUtils.validPhoneNum(PhoneType.ALL, phone);
            if (!result.isSuccess()) {
                return result;
            }
        }
        // When no phone is given, the result returned is the successful one from checkSaleInfo.
        return result;
    }

    private CheckResult checkSaleInfo(DynamicObject data) {
        // Only null entries in the sale-org collection are rejected; an empty collection passes.
        DynamicObjectCollection saleInfos = data.getDynamicObjectCollection("slaeorginfo");
        for (DynamicObject saleInfo : saleInfos) {
            if (saleInfo == null) {
                return CheckResult.returnFalse(ResManager.loadKDString("销售组织不能为空！",
                        "ChannelValidator_6", "occ-ocdbd-opplugin", new Object[]{}));
            }
        }
        return CheckResult.returnTrue();
    }

    private void checkRepateNameCreditCode(ExtendedDataEntity data, String checkRepateControlType) {
        // A setting of "1" blocks saving with a fatal error, "2" only warns, and any other value
        // skips the check.
        if ("2".equals(checkRepateControlType) || "1".equals(checkRepateControlType)) {
            DynamicObject channel = data.getDataEntity();
            Object channelId = channel.getPkValue();
            String name = channel.getString("name");
            String creditCode = channel.getString("creditcode");
            Map<String, List<Object>> queryResult = ChannelHandler
                    .queryRepateNameOrCreditCode(name, creditCode, new String[]{"ocdbd_channel"});
            List<Object> channelIdList = queryResult.get("ocdbd_channel");
            if (!CollectionUtils.isEmpty(channelIdList)) {
                // The channel's own primary key is removed so that it does not match itself, e.g.
                // matches [5, 9] for channel 5 leave [9] and trigger the message, while [5] alone
                // leaves nothing.
                channelIdList.remove(channelId);
                if (!CollectionUtils.isEmpty(channelIdList)) {
                    if ("2".equals(checkRepateControlType)) {
                        addWarningMessage(data, ResManager.loadKDString("渠道档案已有重复", "ChannelValidator_7",
                                "occ-ocdbd-opplugin", new Object[]{}));

                    } else if ("1".equals(checkRepateControlType)) {
                        addFatalErrorMessage(data,
                                ResManager.loadKDString("渠道档案已有重复记录，不允许保存和提交.", "ChannelValidator_8",
                                        "occ-ocdbd-opplugin", new Object[]{}));
                    }
                }
            }
        }
    }

    private void checkSameNameBizPartner(ExtendedDataEntity data) {
        DynamicObject channel = data.getDataEntity();
        // The check runs only when no partner is selected (primary key 0), and it looks up
        // partners by channel name and by the internal-organization flag.
        if (DynamicObjectUtils.getDynamicObjectLPkValue(channel, "partner") == 0L) {
            DynamicObjectCollection queryPartners = ChannelHandler
                    .querySameNameParter2Channel(channel.getString("name"),channel.getBoolean("isinnerorg"));
            if (queryPartners != null && !queryPartners.isEmpty()) {
                // One match gives a "same enterprise?" warning, and several matches give a
                // different warning; neither blocks the save.
                if (queryPartners.size() == 1) {
                    addWarningMessage(data, ResManager.loadKDString("存在相同名称的商务伙伴，请确认是否同一个企业!", "ChannelValidator_9",
                            "occ-ocdbd-opplugin", new Object[]{}));
                } else {
                    addWarningMessage(data, ResManager.loadKDString("存在多个相同名称的商务伙伴，请确认存在相同企业!", "ChannelValidator_10",
                            "occ-ocdbd-opplugin", new Object[]{}));
                }
            }
        }
    }
}
