// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

/**
 * Text helpers.
 */
public class StringUtils {

	/**
	 * The values' texts joined with the separator; a null value gives empty text.
	 */
	public static String join(String separator, Object[] values) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				joined.append(separator);
			}
			if (values[i] != null) {
				joined.append(values[i]);
			}
		}
		return joined.toString();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
