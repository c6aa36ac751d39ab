// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.orm.query;

/**
 * Comparison operators of QFilter.
 */
public class QCP {

	public static final String equals = "=";

	public static final String not_equals = "!=";
}
