// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.status;

/**
 * Which kinds of phone number a check accepts.
 */
public enum PhoneType {
	ALL
}
