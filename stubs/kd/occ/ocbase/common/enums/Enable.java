// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.enums;

/**
 * The stored "enable" code of a record.
 */
public enum Enable {
	ENABLE("1");

	private final String code;

	Enable(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
