// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;

/**
 * Format checks.
 */
public class ValidateUtils {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	private static final Pattern LANDLINE = Pattern.compile("^(0\\d{2,3}-)?\\d{7,8}(-\\d{1,6})?$");

	/**
	 * Passes a mobile number or a landline number (optional area code and extension); anything
	 * else fails with a message.
	 */
	public static CheckResult validPhoneNum(PhoneType type, String phone) {
		if (phone != null && (MOBILE.matcher(phone).matches() || LANDLINE.matcher(phone).matches())) {
			return CheckResult.returnTrue();
		}
		return CheckResult.returnFalse(ResManager.loadKDString("请输入正确的手机号码或固定电话号码。",
				"ValidateUtils_0", "occ-ocbase-common"));
	}
}
