// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * An error found by a validator, for the record at the given index of the operation.
 */
public class ValidationErrorInfo extends OperateErrorInfo {

	private final int dataEntityIndex;

	public ValidationErrorInfo(String id, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		super(errorCode, level, pkValue);
		this.dataEntityIndex = dataEntityIndex;
		setTitle(title);
		setMessage(message);
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}
}
