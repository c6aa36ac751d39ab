// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.enums;

/**
 * The enable status of a record, with its stored value.
 */
public enum EnableStatusEnum {
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
