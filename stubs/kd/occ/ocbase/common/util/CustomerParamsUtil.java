// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import kd.occ.ocbase.common.enums.ControlType;

/**
 * Organisation-level parameters, read from Java system properties.
 */
public class CustomerParamsUtil {

	/**
	 * How a zero price in a channel price policy is controlled for the organisation: the
	 * ControlType named by "occ.param.pricepolicyallowzero.<orgId>", null when unset or unknown.
	 */
	public static ControlType getChannelPricePolicyAllowZeroControl(long orgId) {
		String value = System.getProperty("occ.param.pricepolicyallowzero." + orgId);
		if (value == null) {
			return null;
		}
		for (ControlType type : ControlType.values()) {
			if (type.name().equals(value.trim())) {
				return type;
			}
		}
		return null;
	}
}
