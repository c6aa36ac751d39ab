// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

/**
 * Helpers for select-field lists.
 */
public class ORMUtil {

	/**
	 * The fields joined with ",".
	 */
	public static String appendFieldsToStr(String... fields) {
		return String.join(",", fields);
	}
}
