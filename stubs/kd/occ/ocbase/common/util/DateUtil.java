// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

	/**
	 * The start (00:00:00.000) or, when start is false, the end (23:59:59.000) of the date's day.
	 */
	public static Date getDataFormat(Date date, boolean start) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
		calendar.set(Calendar.MINUTE, start ? 0 : 59);
		calendar.set(Calendar.SECOND, start ? 0 : 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
