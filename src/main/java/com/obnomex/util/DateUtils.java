package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static boolean isSameDay(Date a_D1, Date a_D2) {
		Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
		c1.setTime(a_D1);
		c2.setTime(a_D2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Whole calendar days from a_From to a_To (negative when a_To is earlier); daylight saving
	 * shifts don't count.
	 */
	public static int calcDays(Calendar a_From, Calendar a_To) {
		long from = a_From.getTimeInMillis() + a_From.get(Calendar.ZONE_OFFSET) + a_From.get(Calendar.DST_OFFSET);
		long to = a_To.getTimeInMillis() + a_To.get(Calendar.ZONE_OFFSET) + a_To.get(Calendar.DST_OFFSET);
		return (int) (to / 86400000L - from / 86400000L);
	}
}
