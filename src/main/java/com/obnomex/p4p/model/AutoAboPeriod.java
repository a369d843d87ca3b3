/*
 * Splits a date range into back-to-back subscription periods, each starting where the previous one
 * ended, and records the calendar length of each in days.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoAboPeriod {
	public final Date start, end;
	public final int days, recurrenceIdx;
	
	protected AutoAboPeriod(Date start, Date end, int days, int recurrenceIdx){
		this.start = start;
		this.end = end;
		this.days = days;
		this.recurrenceIdx = recurrenceIdx;
	}

	/**
	 * The fixed counts step by calendar months or a year, so month lengths vary. 30 days from
	 * January 31 lands on the last day of February. Any other count adds that many days.
	 */
	private static void addPeriod(Calendar cal, int periodDays) {
		switch(periodDays) {
			case 30:
				cal.add(Calendar.MONTH, 1);
				break;

			case 60:
				cal.add(Calendar.MONTH, 2);
				break;

			case 90:
				cal.add(Calendar.MONTH, 3);
				break;

			case 180:
				cal.add(Calendar.MONTH, 6);
				break;

			case 365:
				cal.add(Calendar.YEAR, 1);
				break;

			default:

				cal.add(Calendar.DAY_OF_YEAR, periodDays);

		}
	}
	
	/**
	 * The loop runs while a period's start is at or before end, so the last period can run past
	 * end. From Jan 1 to Feb 15 with 30 you get Jan 1–Feb 1 and Feb 1–Mar 1. A start after end
	 * gives an empty list. periodDays must be positive for the loop to advance.
	 */
	public static List<AutoAboPeriod> calcPeriods(Date start, Date end, int periodDays){
		List<AutoAboPeriod> periods = new ArrayList<AutoAboPeriod>();
		
		Calendar from = Calendar.getInstance(Locale.US);
		from.setTime(start);
		
		Calendar to = Calendar.getInstance(Locale.US);
		
		while (from.getTimeInMillis() <= end.getTime()){
			to.setTime(from.getTime());

			addPeriod(to, periodDays);

			periods.add(new AutoAboPeriod(from.getTime(), to.getTime(), DateUtils.calcDays(from, to), 0));

			from.setTime(to.getTime());
		}
		
		return periods;
	}
}
