/*
 * Reads and writes the notification preferences (on/off, hour, minute) through Settings, falling
 * back to defaults of on at 10:00 when unset, and turns hour and minute into a Calendar for today.
 */
package com.midevan.kidfolio.util.notification;

import android.content.Context;

import com.midevan.community.util.SlipDateUtils;
import com.midevan.kidfolio.model.settings.Settings;

import java.util.Calendar;
import java.util.Date;

public class KidfolioNotificationInfo {

	/**
	 * Fallbacks passed to Settings whenever a preference has not been stored.
	 */
	private static class Default {
    	public static boolean enabled   = true;
    	public static int     hour      = 10;
    	public static int     minute    = 0;
	}
	
	public static boolean isEnabled(Context context) {
		return Settings.getNotificationEnabled(context,Default.enabled);
	}
	
	public static void setEnabled(Context context, boolean enabled) {
		Settings.setNotificationEnabled(context, enabled);
	}
	
	public static int getHour(Context context) {
		return Settings.getNotificationHour(context,Default.hour);
	}
	
	public static void setHour(Context context, int hour) {
		Settings.setNotificationHour(context, hour);
	}
	
	public static int getMinute(Context context) {
		return Settings.getNotificationMinute(context,Default.minute);
	}
	
	public static void setMinute(Context context, int minute) {
		Settings.setNotificationMinute(context, minute);
	}
	
	public static Calendar getTimeOfDay(Context context) {
		Calendar timeOfDay = SlipDateUtils.getCalendar(context);
		timeOfDay.setTime(new Date());
		// Keeps today's date and swaps in the stored hour and minute; seconds and milliseconds
		// stay those of the current moment.
		timeOfDay.set(timeOfDay.get(Calendar.YEAR), timeOfDay.get(Calendar.MONTH), timeOfDay.get(Calendar.DATE), 
					  getHour(context), getMinute(context));
		return timeOfDay;
	}


}
