/*
 * Turns the time since a Date into a count in the largest whole unit, from weeks down to seconds,
 * and formats it as a localized "ago" string. getElapsedTimeFromDate fills a TimeInterval holder,
 * and convertToTimeAgoString reads it, picking the unit word from plural resources and the final
 * text from R.string.time_ago.
 */
package com.midevan.community.util;

import android.content.Context;

import com.midevan.community.R;

import java.util.Date;

public class TimeIntervalUtils {
	//constants
	public enum TimeIntervalUnit {NONE, WEEK, DAY, HOUR, MINUTE, SECOND}
	private static final long SECOND_IN_MILLISECONDS = 1000;
	private static final long MINUTE_IN_MILLISECONDS = 1000 * 60;
	private static final long HOUR_IN_MILLISECONDS = 1000 * 60 * 60;
	private static final long DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
	/**
	 * 604,800,000 fits in an int, so this int product does not overflow before widening to long.
	 */
	private static final long WEEK_IN_MILLISECONDS = 1000 * 60 * 60 * 24 * 7;


	//convert ms to time interval
	public static TimeInterval getElapsedTimeFromDate(Context context, Date date) {

		// A null date returns NONE with 0, which convertToTimeAgoString turns into "".
		TimeInterval timeInterval = new TimeInterval();

		if (date != null) {
			long timeInMilliSeconds = date.getTime();
			long elapsedTimeInMilliSeconds = System.currentTimeMillis() - timeInMilliSeconds;

			// Tries each unit from largest to smallest until the whole count is positive. Example:
			// 90 minutes is 5,400,000 ms, giving weeks 0, days 0, then hours 1, so HOUR with 1.
			timeInterval.mTimeIntervalUnit = TimeIntervalUnit.WEEK;
			timeInterval.mTimeInterval = elapsedTimeInMilliSeconds / WEEK_IN_MILLISECONDS;
			if (timeInterval.mTimeInterval <= 0) {
				timeInterval.mTimeIntervalUnit = TimeIntervalUnit.DAY;
				timeInterval.mTimeInterval = elapsedTimeInMilliSeconds / DAY_IN_MILLISECONDS;
				if (timeInterval.mTimeInterval <= 0) {
					timeInterval.mTimeIntervalUnit = TimeIntervalUnit.HOUR;
					timeInterval.mTimeInterval = elapsedTimeInMilliSeconds / HOUR_IN_MILLISECONDS;
					if (timeInterval.mTimeInterval <= 0) {
						timeInterval.mTimeIntervalUnit = TimeIntervalUnit.MINUTE;
						timeInterval.mTimeInterval = elapsedTimeInMilliSeconds / MINUTE_IN_MILLISECONDS;
						if (timeInterval.mTimeInterval <= 0) {
							timeInterval.mTimeIntervalUnit = TimeIntervalUnit.SECOND;
							timeInterval.mTimeInterval = elapsedTimeInMilliSeconds / SECOND_IN_MILLISECONDS;
							// Under one second, or a future date with negative elapsed time, ends
							// as SECOND with a count of 1.
							if (timeInterval.mTimeInterval <= 0) {
								timeInterval.mTimeInterval = 1;
							}
						}
					}
				}
			}
		}

		return timeInterval;
	}


	//Convert time ago
	public static String convertToTimeAgoString(Context context, TimeInterval timeInterval) {
		String timeAgo = "";

		switch (timeInterval.mTimeIntervalUnit) {
		case WEEK:
			// The count, cast to int, selects the plural form of the unit word.
			timeAgo = context.getResources().getQuantityString(R.plurals.weeks, (int) timeInterval.mTimeInterval);
			break;
		case DAY:
			timeAgo = context.getResources().getQuantityString(R.plurals.days, (int) timeInterval.mTimeInterval);
			break;
		case HOUR:
			timeAgo = context.getResources().getQuantityString(R.plurals.hours, (int) timeInterval.mTimeInterval);
			break;
		case MINUTE:
			timeAgo = context.getResources().getQuantityString(R.plurals.minutes, (int) timeInterval.mTimeInterval);
			break;
		case SECOND:
			timeAgo = context.getResources().getQuantityString(R.plurals.seconds, (int) timeInterval.mTimeInterval);
			break;
		default:
			// NONE yields an empty string and skips the format call.
			return "";
		}

		// time_ago receives the long count first and the unit word second.
		return String.format(context.getString(R.string.time_ago), timeInterval.mTimeInterval, timeAgo);
	}


	/**
	 * Result holder, starting as NONE with 0 until getElapsedTimeFromDate fills it.
	 */
	public static class TimeInterval {
		public TimeIntervalUnit mTimeIntervalUnit = TimeIntervalUnit.NONE;
		public long mTimeInterval = 0;
	}
}
