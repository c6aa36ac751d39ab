/*
 * Rejects channel applications and switches off the channel persons they produced. The property
 * hook makes sure the status and channel fields are loaded. Inside the operation transaction, each
 * selected application gets auth status C and the batch is saved. The same transaction then
 * collects the ids of the applications and looks up every enabled ocdbd_bizpartneruser record
 * whose channelreq field points at one of them. It then runs the disable operation on those
 * records, so persons created from a rejected application no longer stay enabled.
 */
package kd.occ.ocdbd.opplugin.channel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * ClassName: ChannelReqAuthFalseOp <br>
 * Function: 渠道申请认证拒绝操作插件。<br>
 */
public class ChannelReqAuthFalseOp extends OcBaseOperationServicePlugIn {
    /**
     * 添加操作需要加载的字段。
     *
     * @param e 操作属性值准备事件参数对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calling super first keeps whatever fields the base plugin asks for; the keys below are
        // added on top of them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Fields not listed here are not loaded onto the data entities, so the later write of
        // authstatus and the read of channel depend on these keys.
        fieldKeys.add("registerstatus");
        fieldKeys.add("authstatus");
        fieldKeys.add("channel");
    }

    /**
     * 操作事务开启时处理。
     *
     * @param e 操作开启事务事件参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // These are the applications selected for this operation, carrying the fields prepared
        // above.
        DynamicObject[] channelReqArray = e.getDataEntities();
        if (channelReqArray != null && channelReqArray.length > 0) {
            // Every application in the batch gets the same status; no per-record check is made
            // here.
            for (DynamicObject channelReq : channelReqArray) {
                // 认证状态：拒绝
                channelReq.set("authstatus", "C");
            }

            // 保存单据
            SaveServiceHelper.save(channelReqArray);

            // 对渠道申请单产生的渠道人员进行授权批量停用操作。
            disableBizPartnerUserByChannelReq(channelReqArray);
        }
    }

    /**
     * 对渠道申请单产生的渠道人员进行授权批量停用操作。
     *
     * @param channelReqArray 渠道申请单集合。
     */
    private void disableBizPartnerUserByChannelReq(DynamicObject[] channelReqArray) {
        // Repeats the caller's guard so the method does nothing on a null or empty array; the
        // id-to-channel map built next is only used through its key set, the application ids, for
        // the query filter.
        if (channelReqArray != null && channelReqArray.length > 0) {
            //  渠道申请单id和渠道id映射关系
            Map<Long, Long> channelReqId2ChannelIdMap = Arrays.stream(channelReqArray)
                    .collect(Collectors.toMap(r -> r.getLong("id"), r
                            -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")));

            // 任务查询条件：渠道申请单
            QFilter qFilter = new QFilter("channelreq", "in", channelReqId2ChannelIdMap.keySet());
            // 启用（渠道申请单产生的渠道人员）
            qFilter.and("enable", "=", Enable.ENABLE.toString());
            // 获取渠道申请单产生的渠道人员id
            List<Object> bizPartnerUserIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_bizpartneruser",
                    qFilter.toArray(), "", -1);

            // When no enabled person is linked to these applications, the disable operation is
            // skipped instead of being called with an empty id list.
            if (!CollectionUtils.isEmpty(bizPartnerUserIdList)) {
                // The option object comes from CommonUtils and is passed unchanged to the disable
                // operation.
                OperateOption operateOption = CommonUtils.getOperateOption();
                //  渠道人员执行停用操作。
                OperationServiceHelper.executeOperate("disable", "ocdbd_bizpartneruser",
                        bizPartnerUserIdList.toArray(), operateOption);
            }
        }
    }
}
