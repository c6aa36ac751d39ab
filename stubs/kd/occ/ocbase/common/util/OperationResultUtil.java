// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Reading operation results.
 */
public class OperationResultUtil {

	/**
	 * The messages of the result's errors, each followed by a line break.
	 */
	public static String getErrorInfoMsg(OperationResult result) {
		StringBuilder messages = new StringBuilder();
		for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
			messages.append(errorInfo.getMessage()).append("\n");
		}
		return messages.toString();
	}
}
