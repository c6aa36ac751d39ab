// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

/**
 * Value conversions.
 */
public class Convert {

	/**
	 * The value as a long: a number's long value, a text read as a number; null or blank is 0.
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return 0L;
		}
		return new BigDecimal(value.toString().trim()).longValue();
	}
}
