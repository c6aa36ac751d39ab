// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The result of an operation: the pks of the records that came through, its errors and message.
 * Unless set, it is successful while it holds no error above warning level.
 */
public class OperationResult {

	private List<Object> successPkIds = new ArrayList<>();

	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	private Boolean success;

	private String message;

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public boolean isSuccess() {
		if (success != null) {
			return success;
		}
		for (OperateErrorInfo errorInfo : allErrorInfo) {
			if (errorInfo.getLevel() != ErrorLevel.Warning) {
				return false;
			}
		}
		return true;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}
}
