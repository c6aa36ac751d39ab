// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

/**
 * Filters for choosing base data.
 */
public class F7Utils {

	/**
	 * Audited ("C") and enabled ("1") records; a new filter on every call.
	 */
	public static QFilter getCommonStatusFilter() {
		return new QFilter("status", "=", "C").and("enable", "=", "1");
	}
}
