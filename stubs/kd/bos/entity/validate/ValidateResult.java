// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors that the validators of one operation found.
 */
public class ValidateResult {

	private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

	public void addErrorInfo(ValidationErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}
}
