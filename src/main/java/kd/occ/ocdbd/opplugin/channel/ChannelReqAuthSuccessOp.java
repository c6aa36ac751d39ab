/*
 * Approves channel applications in two phases. Before the transaction, the channel-person records
 * created from the selected applications are loaded. Each gets registration type A, its
 * application's channel and one fixed role, and the records are saved, submitted and then audited.
 * Inside the transaction, each application's auth status becomes B and the applications are saved.
 * ChannelReqValidator is registered for the operation, and the field list makes channel, customer
 * and both status fields available to these phases.
 */
package kd.occ.ocdbd.opplugin.channel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocdbd.opplugin.channel.validator.ChannelReqValidator;

/**
 * ClassName: ChannelReqAuthSuccessOp<br>
 * Function: 渠道申请确认认可操作插件。<br>
 */
public class ChannelReqAuthSuccessOp extends OcBaseOperationServicePlugIn {
    /**
     * 添加操作需要加载的字段。
     *
     * @param e 操作属性值准备事件参数对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calling super first keeps the base plugin's field keys; the keys below add what the two
        // phases read and write.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 渠道
        fieldKeys.add("channel");
        // 客户
        fieldKeys.add("customer");
        // 注册状态
        fieldKeys.add("registerstatus");
        // 认证状态
        fieldKeys.add("authstatus");
    }

    /**
     * 添加渠道申请单校验器。
     *
     * @param e 操作校验事件参数类。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Besides the base plugin's validators, ChannelReqValidator is registered so it checks the
        // selected applications as part of this operation.
        super.onAddValidators(e);
        e.addValidator(new ChannelReqValidator());
    }

    /**
     * 操作事务开启前处理。
     *
     * @param e 操作事前事件参数对象。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The persons are synced before the transaction starts, so by the time the auth status is
        // set, the submit and audit operations on them have already been called.
        DynamicObject[] channelReqArray = e.getDataEntities();
        if (channelReqArray != null && channelReqArray.length > 0) {
            // 同步渠道申请单到商家人员入驻信息中（修改注册类型与渠道）
            synBizPartnerUserByChannelReq(channelReqArray);
        }
    }


    /**
     * 操作事务开启时处理。
     *
     * @param e 操作开启事务事件参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The same selected applications are marked and saved here, separately from the person
        // sync done before the transaction.
        DynamicObject[] channelReqArray = e.getDataEntities();
        if (channelReqArray != null && channelReqArray.length > 0) {
            for (final DynamicObject channelReq : channelReqArray) {
                // 认证状态：认可
                channelReq.set("authstatus", "B");
            }
            // 保存渠道申请单
            SaveServiceHelper.save(channelReqArray);
        }
    }

    /**
     * 同步渠道申请单到商家人员入驻信息中（修改注册类型与渠道）。
     *
     * @param channelReqArray 渠道申请单集合。
     */
    private void synBizPartnerUserByChannelReq(DynamicObject[] channelReqArray) {
        // Builds a map from each application id to its channel's primary key; Collectors.toMap
        // throws IllegalStateException if one application id appears twice in the batch.
        if (channelReqArray != null && channelReqArray.length > 0) {
            // 渠道申请单id和渠道id映射关系
            Map<Long, Long> channelReqId2ChannelIdMap = Arrays.stream(channelReqArray)
                    .collect(Collectors.toMap(r -> r.getLong("id"),
                            r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")));

            // 根据渠道申请单，获取渠道人员入驻信息
            QFilter qFilter = new QFilter("channelreq", "in", channelReqId2ChannelIdMap.keySet());
            // Only these four fields are loaded, so any other person field must be added here
            // before it can be read or set below.
            String selectProperties = String.join(",", "channelreq", "registertype", "orderchannelid", "rolescope");
            DynamicObject[] bizPartnerUserArray = BusinessDataServiceHelper.load("ocdbd_bizpartneruser",
                    selectProperties, qFilter.toArray());

            // If no person record refers to these applications, nothing is saved, submitted or
            // audited.
            if (bizPartnerUserArray != null && bizPartnerUserArray.length > 0) {
                for (DynamicObject bizPartnerUser : bizPartnerUserArray) {
                    // The person's channelreq id is the key into the map; for example, a person
                    // linked to application 100 whose channel is 7 gets orderchannelid 7.
                    long channelReqId = DynamicObjectUtils.getDynamicObjectLPkValue(bizPartnerUser, "channelreq");

                    // 注册类型：渠道申请
                    bizPartnerUser.set("registertype", "A");

                    // 渠道设置
                    DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "orderchannelid",
                            channelReqId2ChannelIdMap.get(channelReqId));

                    // 角色范围
                    DynamicObjectUtils.setMultiF7Value(bizPartnerUser, "rolescope", "ocdbd_role",
                            new Object[]{
                                    1252179574154954752L
                            });
                }
                // 保存所有渠道人员入驻信息。
                SaveServiceHelper.save(bizPartnerUserArray);

                // 将渠道人员入驻信息提交和审核。
                Object[] bizPartnerUserIdArray = Arrays.stream(bizPartnerUserArray).map(DataEntityBase::getPkValue).toArray();
                // One option object is shared by the submit and audit calls below.
                OperateOption operateOption = CommonUtils.getOperateOption();
                // 执行提交操作
                OperationResult submitOpResult = OperationServiceHelper.executeOperate("submit",
                        "ocdbd_bizpartneruser", bizPartnerUserIdArray, operateOption);
                // Audit runs only on ids that passed submit; for example, if 3 of 5 submit, only
                // those 3 are audited and the other 2 stay saved, with no error raised here.
                if (!CollectionUtils.isEmpty(submitOpResult.getSuccessPkIds())) {
                    // 执行审核操作
                    OperationServiceHelper.executeOperate("audit",
                            "ocdbd_bizpartneruser", submitOpResult.getSuccessPkIds().toArray(), operateOption);
                }
            }
        }
    }
}
