// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.model;

/**
 * The outcome of a check: passed, or failed with a message.
 */
public class CheckResult {

	private final boolean success;

	private final String msg;

	private CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, null);
	}

	public static CheckResult returnFalse(String msg) {
		return new CheckResult(false, msg);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
