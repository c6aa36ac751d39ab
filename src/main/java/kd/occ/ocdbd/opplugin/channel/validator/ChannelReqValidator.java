/*
 * Runs as a platform validator on channel request operations. It checks each record against the
 * current operation key and adds an error for each record that fails. Only the failing records are
 * flagged.
 */
package kd.occ.ocdbd.opplugin.channel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * ClassName: ChannelReqValidator<br>
 * Function: 渠道申请单操作校验器（开通自助注册服务、认证认可）。<br>
 */
public class ChannelReqValidator extends AbstractValidator {

	/**
	 * 按操作校验渠道申请单：已开通或未填写开通人员账号的申请单不能开通自助注册服务；
	 * 已认证认可的申请单不能再次认可。其他操作不校验。
	 */
	@Override
	public void validate() {
		String operateKey = getOperateKey();
		// Without an operation key, nothing is checked.
		if (operateKey == null) {
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject channelReq = extendedDataEntity.getDataEntity();
			switch (operateKey) {
				// 开通自助注册服务
				case "register":
					// 注册状态：开通成功
					if ("B".equals(channelReq.getString("registerstatus"))) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("渠道申请单已开通自助注册服务，不能重复开通。",
								"ChannelReqValidator_0", "occ-ocdbd-opplugin"));
					} else if (StringUtils.isBlank(channelReq.getString("username"))) {
						// 开通人员账号必填
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("开通人员账号为空，不能开通自助注册服务。",
								"ChannelReqValidator_1", "occ-ocdbd-opplugin"));
					}
					break;
				// 认证认可
				case "authsuccess":
					// 认证状态：认可
					if ("B".equals(channelReq.getString("authstatus"))) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("渠道申请单已认证认可，不能重复认可。",
								"ChannelReqValidator_2", "occ-ocdbd-opplugin"));
					}
					break;
				// Any other operation passes without checks.
				default:
					break;
			}
		}
	}
}
