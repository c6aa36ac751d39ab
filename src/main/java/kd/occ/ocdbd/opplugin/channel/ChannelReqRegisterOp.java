/*
 * Opens self-service registration for channel applications. Before the transaction, one
 * channel-person record is built per application, and the whole batch is saved in one save
 * operation. Applications whose person saved are marked registerstatus B and saved. For the
 * others, an error is added to the operation result and the partner referenced by the failed
 * person is deleted. Persons that saved are passed to BizpartnerUserHandler for role and org
 * assignment, and referenced base data is loaded on the applications before saving and again at
 * transaction start.
 */
package kd.occ.ocdbd.opplugin.channel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocdbd.business.handle.BizpartnerUserHandler;
import kd.occ.ocdbd.opplugin.channel.validator.ChannelReqValidator;

/**
 * ClassName: ChannelReqRegisterOp<br>
 * Function: 渠道申请单开通自助注册服务界面操作插件。<br>
 */
public class ChannelReqRegisterOp extends OcBaseOperationServicePlugIn {
    /**
     * 添加操作需要加载的字段。
     *
     * @param e 操作属性值准备事件参数对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // buildBizPartnerUser reads username, email, phone, saleorg and partner from these loaded
        // fields, and registerstatus is set afterwards.
        List<String> fieldKeys = e.getFieldKeys();
        // 申请单号
        fieldKeys.add("number");
        // 申请人姓名
        fieldKeys.add("name");
        // 开通人员账号
        fieldKeys.add("username");
        // 邮箱
        fieldKeys.add("email");
        // 联系电话
        fieldKeys.add("phone");
        // 渠道等级
        fieldKeys.add("channeltype");
        // 组织
        fieldKeys.add("saleorg");
        // 供应商/客户
        fieldKeys.add("partner");
        // 注册状态
        fieldKeys.add("registerstatus");
    }

    /**
     * 添加渠道申请单校验器。
     *
     * @param e 操作校验事件参数类。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // ChannelReqValidator is registered on top of the base plugin's validators.
        super.onAddValidators(e);
        e.addValidator(new ChannelReqValidator());
    }

    /**
     * 操作事务开启前处理。
     *
     * @param e 操作事前事件参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The selected applications go to createBizPartnerUser first; their status is changed only
        // afterwards.
        DynamicObject[] channelReqArray = e.getDataEntities();
        if (channelReqArray != null && channelReqArray.length > 0) {
            // 根据渠道申请单创建商家人员入驻信息。并更新渠道申请单注册状态：开通成功
            long opUserId = UserServiceHelper.getCurrentUserId();
            // The current user and a single timestamp are captured once, so every person in the
            // batch gets the same creator, modifier and time values.
            Date opTime = TimeServiceHelper.now();
            // The local array is replaced by only the applications whose person saved, so failed
            // ones keep their old registerstatus and are not saved here.
            channelReqArray = createBizPartnerUser(channelReqArray, opUserId, opTime);
            // This guard matters because the returned array is empty when every person save
            // failed.
            if (channelReqArray != null && channelReqArray.length > 0) {
                // After the status loop, referenced base data is loaded using the first element's
                // entity type for the whole array, before the save.
                for (final DynamicObject channelReq : channelReqArray) {
                    // 注册状态：开通成功
                    channelReq.set("registerstatus", "B");
                }
                // 加载所有基础资料
                BusinessDataServiceHelper.loadRefence(channelReqArray, channelReqArray[0].getDataEntityType());
                // 保存渠道申请单
                SaveServiceHelper.save(channelReqArray);
            }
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

        DynamicObject[] channelReqArray = e.getDataEntities();
        // References are loaded again at transaction start on the operation's entities, again
        // taking the entity type from the first element.
        if (channelReqArray != null && channelReqArray.length > 0) {
            // 加载所有基础资料
            BusinessDataServiceHelper.loadRefence(channelReqArray, channelReqArray[0].getDataEntityType());
        }
    }

    /**
     * 根据渠道申请单创建商家人员入驻信息。
     *
     * @param channelReqArray 渠道申请单集合。
     * @param opUserId        当前操作用户id。
     * @param opTime          操作时间。
     * @return 渠道人员创建成功的渠道申请单集合（注册状态：开通成功）
     */
    private DynamicObject[] createBizPartnerUser(DynamicObject[] channelReqArray, long opUserId, Date opTime) {
        // 根据渠道申请单集合，创建渠道人员信息。
        int batchSize = channelReqArray.length;
        // Precondition: the array is non-empty, since the first person is indexed below to get the
        // entity type; the only caller checks this.
        List<DynamicObject> bizPartnerUserList = new ArrayList<>(batchSize);
        // 渠道申请单id与渠道申请单信息映射关系
        Map<Long, DynamicObject> channelReqMap = new HashMap<>(batchSize);
        List<DynamicObject> channelReqList = new ArrayList<>(batchSize);
        for (DynamicObject channelReq : channelReqArray) {
            // The id-keyed map lets each person's save outcome be traced back to its application
            // through the person's channelreq field.
            channelReqMap.put(channelReq.getLong("id"), channelReq);
            bizPartnerUserList.add(buildBizPartnerUser(channelReq, opUserId, opTime));
        }

        // 加载所有基础资料
        DynamicObject[] bizPartnerUserArray = bizPartnerUserList.stream().toArray(DynamicObject[]::new);
        // References of the new persons are loaded before saving, using the first person's entity
        // type for all of them.
        BusinessDataServiceHelper.loadRefence(bizPartnerUserArray, bizPartnerUserArray[0].getDataEntityType());
        // 保存商家人员入驻信息
        OperateOption operateOption = CommonUtils.getOperateOption();
        // One save operation covers the whole batch; its successful primary keys decide, person by
        // person, whether the application counts as opened.
        OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", "ocdbd_bizpartneruser", bizPartnerUserArray, operateOption);
        // 待删除的商家id。
        List<Long> deletePartnerIdList = new ArrayList<>(batchSize);
        // The list is rebuilt to hold only persons that saved, since these alone go on to role and
        // org assignment.
        bizPartnerUserList = new ArrayList<>(batchSize);
        for (DynamicObject bizPartnerUser : bizPartnerUserArray) {
            long channelReqId = DynamicObjectUtils.getDynamicObjectLPkValue(bizPartnerUser, "channelreq");
            // Example: of 3 persons, if the 2nd fails to save, applications 1 and 3 are returned
            // and the 2nd gets an error entry.
            if (saveOpResult.getSuccessPkIds().contains(bizPartnerUser.getPkValue())) {
                // 用户成功创建。
                channelReqList.add(channelReqMap.get(channelReqId));
                bizPartnerUserList.add(bizPartnerUser);
            } else {
                // 生成渠道人员出现错误。删除供应商客户数据。
                deletePartnerIdList.add(DynamicObjectUtils.getDynamicObjectLPkValue(bizPartnerUser, "bizpartner"));
                // The error info carries the application id as its primary key, so the failure is
                // reported against that application.
                OperateErrorInfo operateInfo = new OperateErrorInfo("CHANNELREQ_ERROR_CREATEBIZPARTNERUSER", ErrorLevel.Error, channelReqId);
                // The message embeds CommonUtils.getErrDetail of the whole save result, so every
                // failed application gets the same detail text.
                operateInfo.setMessage(String.format(ResManager.loadKDString("开通自助注册服务失败 : 生成渠道人员出现错误（%1$s）。",
                        "ChannelReqRegisterOp_0", "occ-ocdbd-opplugin", new Object[0]),
                        CommonUtils.getErrDetail(saveOpResult)));

                //添加到操作结果中返回。
                getOperationResult().addErrorInfo(operateInfo);
            }
        }

        // 根据渠道人员创建失败的供应商和客户id，删除对应的供应商和客户数据。
        if (!CollectionUtils.isEmpty(deletePartnerIdList)) {
            // The ids collected are the bizpartner keys of persons that failed to save; the entity
            // type comes from a freshly created bd_bizpartner object.
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bd_bizpartner").getDataEntityType(), deletePartnerIdList.toArray());
        }

        // 调用用户授角色授组织。
        if (!CollectionUtils.isEmpty(bizPartnerUserList)) {
            // Only persons that saved are given roles and orgs.
            BizpartnerUserHandler.roleAssignUserOrg(bizPartnerUserList.stream().toArray(DynamicObject[]::new), true);
        }
        // The applications are returned in the order of the person array, which follows the input
        // order.
        return channelReqList.stream().toArray(DynamicObject[]::new);

    }

    /**
     * 根据渠道申请单信息，创建渠道人员信息。
     *
     * @param channelReq 渠道申请单信息。
     * @param opUserId   当前操作用户id。
     * @param opTime     操作时间。
     * @return 新创建的渠道人员信息。
     */
    private DynamicObject buildBizPartnerUser(DynamicObject channelReq, long opUserId, Date opTime) {
        // 获取渠道申请单中开通人员账号、邮箱、联系电话
        String userName = channelReq.getString("username");
        String email = channelReq.getString("email");
        String phone = channelReq.getString("phone");
        long channelReqId = channelReq.getLong("id");
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(channelReq, "saleorg");
        // The partner is stored as the person's bizpartner, which createBizPartnerUser later uses
        // to delete the partner if this person fails to save.
        long partnerId = DynamicObjectUtils.getDynamicObjectLPkValue(channelReq, "partner");


        // 账号、邮箱、联系电话、单据id、组织、商家、角色
        DynamicObject bizPartnerUser = BusinessDataServiceHelper.newDynamicObject("ocdbd_bizpartneruser");
        // Account, email and phone are copied from the application unchanged.
        bizPartnerUser.set("username", userName);
        bizPartnerUser.set("email", email);
        bizPartnerUser.set("phone", phone);
        bizPartnerUser.set("username", userName);
        // 注册类型：自助注册。
        bizPartnerUser.set("registertype", "B");
        // channelreq links the person back to its application; the approval and rejection plugins
        // find persons by this field.
        DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "channelreq", channelReqId);
        // The person's org is taken from the application's saleorg.
        DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "org", saleOrgId);
        DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "bizpartner", partnerId);
        // Every person built here gets this one fixed role id in rolescope.
        DynamicObjectUtils.setMultiF7Value(bizPartnerUser, "rolescope", "ocdbd_role", new Object[]{
                1671796626462885888L
        });
        // 访问权限：全部权限
        bizPartnerUser.set("isadmin", Boolean.TRUE);
        bizPartnerUser.set("type", "4");
        // 备注：渠道申请 开通自助注册服务 自动生成 渠道人员
        bizPartnerUser.set("remark", ResManager.loadKDString("渠道申请 开通自助注册服务 自动生成 渠道人员.",
                "ChannelReqRegisterOp_1", "occ-ocdbd-opplugin", new Object[0]));
        // 启用状态：启用
        bizPartnerUser.set("enable", Enable.ENABLE.toString());
        // 单据状态: 暂存
        bizPartnerUser.set("status", Status.SAVED.toString());
        // 创建人、修改人、创建时间、修改时间
        DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "creator", opUserId);
        // Creator, modifier and both times are filled from the values captured once by the caller.
        bizPartnerUser.set("createtime", opTime);
        DynamicObjectUtils.setDynamicObjectLPkValue(bizPartnerUser, "modifier", opUserId);
        bizPartnerUser.set("modifytime", opTime);
        return bizPartnerUser;
    }


}
