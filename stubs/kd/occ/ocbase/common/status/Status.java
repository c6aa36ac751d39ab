// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.status;

/**
 * Bill status codes.
 */
public enum Status {
	SAVED("A");

	private final String code;

	Status(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
