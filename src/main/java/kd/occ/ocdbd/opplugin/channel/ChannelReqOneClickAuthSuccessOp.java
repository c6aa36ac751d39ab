/*
 * Runs submit, audit and authsuccess in that order on the selected ocdbd_channelreq records, all
 * before this operation's own transaction. Each step works only on the ids the previous step
 * reported as successful, so a record that fails one step drops out of the later ones. Error
 * messages from every failing step are collected in one buffer. If any were collected, a single
 * KDBizException with all of them ends the operation.
 */
package kd.occ.ocdbd.opplugin.channel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * ClassName: ChannelReqOneClickAuthSuccessOp<br>
 * Function: 渠道申请一键提交、审核并认证认可的操作插件。<br>
 */
public class ChannelReqOneClickAuthSuccessOp extends OcBaseOperationServicePlugIn {

    /**
     * 操作事务开启前依次执行提交、审核、认证认可操作。
     *
     * @param e 操作事前事件参数对象。
     */

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The selected applications are read only for their ids; the three operations reload the
        // records themselves by id.
        DynamicObject[] channelReqArray = e.getDataEntities();

        if(channelReqArray != null && channelReqArray.length > 0){
            // 业务异常信息。
            final StringBuilder errorMsg = new StringBuilder();
            // This id list is the working set passed from step to step and is replaced after any
            // partial failure.
            List<Object> channelReqId = new ArrayList<>(channelReqArray.length);
            for(DynamicObject channelReq : channelReqArray){
                channelReqId.add(channelReq.getLong("id"));
            }

            // Submit gets the full id list, so every selected application is attempted at least
            // once.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ocdbd_channelreq", channelReqId.toArray(), CommonUtils.getOperateOption());
            // When every id succeeds the list is kept as is; only on failure is it replaced by the
            // success ids, which may be empty.
            if(!result.isSuccess()){
                errorMsg.append(OperationResultUtil.getErrorInfoMsg(result));
                channelReqId = result.getSuccessPkIds();
            }

            // Guards each later step, so a batch where nothing passed submit skips audit and
            // authsuccess.
            if(!channelReqId.isEmpty()){
                result = OperationServiceHelper.executeOperate("audit", "ocdbd_channelreq", channelReqId.toArray(), CommonUtils.getOperateOption());
                if(!result.isSuccess()){
                    errorMsg.append(OperationResultUtil.getErrorInfoMsg(result));
                    channelReqId = result.getSuccessPkIds();
                }
            }

            if(!channelReqId.isEmpty()){
                // Authsuccess is attempted only on ids that passed both submit and audit.
                result = OperationServiceHelper.executeOperate("authsuccess", "ocdbd_channelreq", channelReqId.toArray(), operateOption);
                if(!result.isSuccess()){
                    channelReqId = result.getSuccessPkIds();
                    errorMsg.append(OperationResultUtil.getErrorInfoMsg(result));
                }
            }

            // The check comes after all three steps, so records that succeeded have already gone
            // through them when the exception carries the combined messages.
            if(errorMsg.length() > 0){
                throw new KDBizException(errorMsg.toString());
            }
        }
    }
}
