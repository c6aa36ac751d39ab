// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

/**
 * System parameters, read from Java system properties; off or empty when unset.
 */
public class SysParamsUtil {

	/**
	 * Whether the balance model is enabled ("occ.param.balmodel" = "true").
	 */
	public static boolean isEnableBalModel() {
		return Boolean.parseBoolean(System.getProperty("occ.param.balmodel"));
	}

	/**
	 * The control type of the repeated-channel check ("occ.param.checkrepatecontroltype", "1" or
	 * "2"), null when unset.
	 */
	public static String getCheckRepateControlType() {
		return System.getProperty("occ.param.checkrepatecontroltype");
	}

	/**
	 * Whether price policies are checked for repeats ("occ.param.policyrepetcheck" = "true").
	 */
	public static boolean isPolicyRepetCheck() {
		return Boolean.parseBoolean(System.getProperty("occ.param.policyrepetcheck"));
	}
}
