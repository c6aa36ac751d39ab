// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.enums;

/**
 * How strictly a parameter-driven check is enforced.
 */
public enum ControlType {
	STRONG_CONTROL
}
