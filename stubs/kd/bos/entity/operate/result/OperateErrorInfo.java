// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * One error of an operation, for the record with the given pk.
 */
public class OperateErrorInfo {

	private final String errorCode;

	private final ErrorLevel level;

	private final Object pkValue;

	private String title;

	private String message;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
