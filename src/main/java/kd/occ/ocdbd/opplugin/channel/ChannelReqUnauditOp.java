/*
 * On unaudit of channel applications, sets each selected application's downstream status
 * botpstatus to A inside the operation transaction, after making sure that field is loaded.
 */
package kd.occ.ocdbd.opplugin.channel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * ClassName: ChannelReqUnauditOp<br>
 * Function: 渠道申请单反审核操作插件.<br>
 */
public class ChannelReqUnauditOp extends OcBaseOperationServicePlugIn {
    /**
     * 添加操作需要加载的字段。
     *
     * @param e 操作属性值准备事件参数对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // botpstatus must be in the loaded field keys for the write in the transaction hook to
        // land on a loaded property.
        List<String> fieldKeys = e.getFieldKeys();
        //下游状态
        fieldKeys.add("botpstatus");
    }

    /**
     * 操作事务开启时处理。
     *
     * @param e 操作开启事务事件参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Super runs first, so the base plugin's transaction handling comes before the status
        // change.
        super.beginOperationTransaction(e);
        DynamicObject[] channelReqArray = e.getDataEntities();
        if (channelReqArray != null && channelReqArray.length > 0) {
            // Every application in the batch gets A, whatever its current downstream status.
            for (final DynamicObject channelReq : channelReqArray) {
                // 下游状态：未生效。
                channelReq.set("botpstatus", "A");
            }
        }
    }
}
