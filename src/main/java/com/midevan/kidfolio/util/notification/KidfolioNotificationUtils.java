/*
 * Sets up alarms for each cached child: a weekly alarm from the next weekly birthday onward while
 * the child is under MAX_AGE, plus a one-shot terminate alarm just past that limit, which the
 * receiver uses to cancel the weekly alarm. reschedule always clears every posted notification and
 * alarm slots 0–19 first, then schedules again only if notifications are enabled. onCreate
 * reschedules only when the app is installed on the SD card. In that case it also listens for
 * external applications becoming available and reschedules each time they do.
 */
package com.midevan.kidfolio.util.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import com.midevan.community.model.Child;
import com.midevan.community.util.DeviceUtils;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.community.util.notification.NotificationUtils;
import com.midevan.kidfolio.util.KidfolioCache;

import java.util.Calendar;
import java.util.List;

public class KidfolioNotificationUtils {

	protected static final String TAG = "KidfolioNotificationUtils";
	
	/**
	 * 7 × 24 × 3600 × 1000 ms.
	 */
	public final static long WEEK = 604800000;
	/**
	 * 52 weeks is 364 days, so MAX_AGE*YEAR is 312 weeks, not six calendar years.
	 */
	public final static long YEAR = WEEK*52;
	public final static long MAX_AGE = 6;

	private static BroadcastReceiver mExternalAppAvailableReceiver;
	/**
	 * Set by registerForExternalAppNotification and preferred over the callback's own context.
	 */
	private static Context mAppContext = null;

    public static void reschedule(Context context) {    	
    	// Clearing first means children who were removed, or a changed time of day, leave no stale
    	// alarms.
    	cancelRecurring(context);
    	boolean enabled = KidfolioNotificationInfo.isEnabled(context);
    	if (enabled) {
	    	List<Child> children = KidfolioCache.getCachedChildren(context);
	    	if (children!=null) {
		    	for (int i=0;i<children.size();i++) {
		    		Child child = children.get(i);
		    		Calendar birthDate = SlipDateUtils.getCalendar(context);
		            birthDate.setTime(child.getBirthDate());
		            Calendar timeOfDay = KidfolioNotificationInfo.getTimeOfDay(context);
		    		// The loop position i becomes the index in the action string, matching the
		    		// receiver's lookup into the same cached list.
		    		scheduleRecurring(context, birthDate, timeOfDay, i);
		    		terminateRecurring(context, birthDate, i);
		    	}
	    	}
    	}
    }

    private static void scheduleRecurring(Context context, Calendar birthDate, Calendar time, int childIndex) {
    	
    	//Only send if born
    	Calendar now = SlipDateUtils.getCalendar(context);
    	// Children with a future birth date get no alarm; being born today still counts.
    	if (!birthDate.after(now)) {
	    	//Make sure its not past the limit    	
	    	long ageMilli = now.getTimeInMillis() - birthDate.getTimeInMillis();
	    	if (ageMilli<(MAX_AGE*YEAR)) {
	    		//Each week after the dob and today        
	    		long ageWeeks = ageMilli/WEEK; 	
	    		long nextWeeklyMill = birthDate.getTimeInMillis()+((1+ageWeeks)*WEEK); 
	    		Calendar nextWeekly = Calendar.getInstance();
	    		nextWeekly.setTimeInMillis(nextWeeklyMill);
	    		// Keeps the date and applies the configured hour and minute with seconds at 0;
	    		// milliseconds remain from nextWeeklyMill.
	    		nextWeekly.set(nextWeekly.get(Calendar.YEAR),nextWeekly.get(Calendar.MONTH),nextWeekly.get(Calendar.DATE),
	    					   time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), 0);
	    		long interval = WEEK;
	    		Intent broadcastIntentWeekly = KidfolioNotificationBroadcastReceiver.getBroadcastIntentWeekly(childIndex);
	    		NotificationUtils.scheduleRecurring(context, broadcastIntentWeekly, nextWeekly, interval);
	    	}    	
    	}
    }
    
    public static void cancelRecurring(Context context) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    	
    	//Assume a maximum
    	int maxChildren = 20;
    	for (int i=0;i<maxChildren;i++) {
    		Intent broadcastIntentWeekly = KidfolioNotificationBroadcastReceiver.getBroadcastIntentWeekly(i);
    		NotificationUtils.cancelRecurring(context, broadcastIntentWeekly);
    		
    		Intent broadcastIntentTerminateWeekly = KidfolioNotificationBroadcastReceiver.getBroadcastIntentWeeklyTerminate(i);
    		NotificationUtils.cancelRecurring(context, broadcastIntentTerminateWeekly);
    	}
    }
    
    private static void terminateRecurring(Context context, Calendar birthDate, int childIndex) {
    	//Only send if born
    	Calendar now = SlipDateUtils.getCalendar(context);
    	if (!birthDate.after(now)) {
    		//Add the limit
    		long lastWeeklyMill = birthDate.getTimeInMillis()+((MAX_AGE*YEAR)+DateUtils.DAY_IN_MILLIS); 
    		Calendar lastWeekly = Calendar.getInstance();
    		lastWeekly.setTimeInMillis(lastWeeklyMill);
    		Intent broadcastIntentWeekly = KidfolioNotificationBroadcastReceiver.getBroadcastIntentWeeklyTerminate(childIndex);
    		NotificationUtils.scheduleOnce(context, broadcastIntentWeekly, lastWeekly);
    	}    	
    }
	
	public static void onCreate(Context context) {
		try {
			boolean isInstalledOnSDCard = DeviceUtils.isInstalledOnSdCard(context);
			if (isInstalledOnSDCard) {
				registerForExternalAppNotification(context);
				reschedule(context);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Re-register alarms from scratch when this application is enabled on external storage
	 */
	public static void registerForExternalAppNotification(final Context appContext) {
        mAppContext = appContext;
        // Each call replaces the stored receiver reference with a new one.
        mExternalAppAvailableReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {	
            	if (mAppContext != null) {
            		KidfolioNotificationUtils.reschedule(mAppContext);
            	} else {
            		KidfolioNotificationUtils.reschedule(context);
            	}
            }
        };
        IntentFilter availFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);        
        // Registered on the stored context; it fires when external applications become available,
        // and reschedules from scratch each time.
        mAppContext.registerReceiver(mExternalAppAvailableReceiver, availFilter);
	}
    
}
