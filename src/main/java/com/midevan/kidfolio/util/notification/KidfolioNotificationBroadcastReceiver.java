/*
 * Posts a weekly notification about one child, or stops that child's weekly alarm, depending on
 * which broadcast arrives. Each action string is a fixed prefix followed by the child's decimal
 * index, and the index is parsed back out on receipt. The static intent builders are what
 * KidfolioNotificationUtils uses to schedule and cancel alarms, so both sides share the same
 * action strings. A weekly broadcast looks up the child in the cached child list and fills a
 * string resource with the child's name and age. Tapping the notification opens DashTab with the
 * index attached.
 */
package com.midevan.kidfolio.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.midevan.community.model.Child;
import com.midevan.community.util.notification.NotificationUtils;
import com.midevan.kidfolio.Kidfolio;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.DashTab;
import com.midevan.kidfolio.model.ParentingInfo;
import com.midevan.kidfolio.util.KidfolioCache;

import java.util.Date;
import java.util.List;

public class KidfolioNotificationBroadcastReceiver extends BroadcastReceiver  {

	/**
	 * Full action is this prefix plus the index, e.g. "...WEEKLY_3" for the child at index 3.
	 */
	private static final String broadcastIntent_weekly          = "com.midevan.kidfolio.notification.WEEKLY_";
	/**
	 * Neither prefix starts with the other, so an action can match at most one of them.
	 */
	private static final String broadcastIntent_terminate_weekly= "com.midevan.kidfolio.notification.TERMINATE_WEEKLY_";	

	private static final int ALT12_NOTIFICATION_ID              = 666;

	private static final String TAG = "KNotificationBroadcastReceiver";
	private static final boolean LOG_ENABLED=false;
    /**
     * When false, every weekly notification gets a random id and they pile up; when true, they
     * share one fixed id and each new one replaces the last.
     */
    private boolean overwriteExisting = false; 
	
	@Override
    public void onReceive(Context context, Intent incomingIntent) {
    	String action = incomingIntent.getAction();
    	if (action!=null) {
    		// getId returns -1 for a foreign prefix or a suffix that is not a number, so a result
    		// of zero or more selects the branch.
    		int id = getWeeklyId(action);
			if (id>=0) {
				onReceiveWeekly(context,incomingIntent,id);
			} else {
				id = getTerminateWeeklyId(action);
				if (id>=0) {
					onReceiveWeeklyTerminate(context,id);
				}
			}
    	}    	 
    }
    
    private void onReceiveWeeklyTerminate(Context context, int id) {
    	log("onReceiveWeeklyTerminate: "+id);
    	// Rebuilds the action and target class that were used to schedule the weekly alarm, so the
    	// cancel refers to that same alarm.
    	Intent broadcastIntent = getBroadcastIntentWeekly(id);
    	NotificationUtils.cancelRecurring(context, broadcastIntent);
	}

	private void onReceiveWeekly(Context context, Intent incomingIntent, int id) {
    	log("onReceiveWeekly: "+id);


		// The index is a position in the cached list as it stood when scheduled; a list that has
		// since shrunk gives an out-of-range index, which is dropped below.
		List<Child> children = KidfolioCache.getCachedChildren(context);
		if (children == null) {
			log("onReceiveWeekly: child list not cached. Notification ignored");
		} else if (id>=children.size()) {
			log("onReceiveWeekly: child index not in list. Notification ignored");
		} else {
			Child child = children.get(id);
			log("outgoing " + child.getFirstName() + " "+ id);
			Intent outgoingIntent = getOutgoingIntent(context,id);
			// A random request code keeps this PendingIntent distinct from earlier ones, so each
			// carries its own ChildIndex extra.
			PendingIntent contentIntent = PendingIntent.getActivity(context, randomInt(), outgoingIntent, 0);

			Notification notification = getWeeklyNotification(context, contentIntent, child);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationID = getNotificationId();
			manager.notify(notificationID, notification);
    	}
    }


	//If overwriteExisting then just create one item eg only 1 notification available until this launches.
	private int getNotificationId() {
		return overwriteExisting ? ALT12_NOTIFICATION_ID : randomInt();
	}

	private Notification getWeeklyNotification(Context context, PendingIntent contentIntent, Child child) {
		String notificationText = getWeeklyNotificationText(context,child.getFirstName(),child.getBirthDate());
		int icon = getNotificationIconResource();
		String appName = getAppName(context);

        // Legacy constructor taking the icon, the ticker text and the event time.
        Notification notif = new Notification(icon, notificationText, System.currentTimeMillis());
        notif.setLatestEventInfo(context, appName , notificationText, contentIntent);
        // Auto-cancel removes the notification once tapped; show-lights enables the LED pattern
        // set below: 2000 ms on, 1000 ms off, in the given ARGB colour.
        notif.flags = notif.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        notif.ledOnMS = 2000;
        notif.ledOffMS = 1000;
        notif.ledARGB = 0xffe20d6c;
        
        return notif;
	}
	
	private Intent getOutgoingIntent(Context context, int id) {
		Intent outgoingIntent = new Intent(context, DashTab.class);
		outgoingIntent.putExtra("ChildIndex", id);
		// NEW_TASK is required to start an activity from a receiver's context; the clear flags
		// start DashTab in a fresh task.
		outgoingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return outgoingIntent;
	}
	
	private String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}
	
	private String getWeeklyNotificationText(Context context, String childName, Date dateOfBirth) {
		String age = ParentingInfo.friendlyBabyAge(context, dateOfBirth);
		String str = context.getResources().getString(R.string.notification_weekly);		
		// Placeholders are replaced literally, name first and then age, in the notification_weekly
		// resource text.
		str = str.replace("CHILD_NAME",childName);
        str = str.replace("AGE",""+age);
		return str;
	}
	
	private int getNotificationIconResource() {
		return R.drawable.notification_icon;
	}

	//Utilities ------------------------------------------------------
	private static Intent getBroadcastIntent(String intentName) {
		// Addressed to this receiver, which the manifest declares with no intent filter
		return new Intent(intentName).setClass(Kidfolio.getStaticApplicationContext(), KidfolioNotificationBroadcastReceiver.class);
	}
	/**
	 * Used both to schedule the weekly alarm and to cancel it, so both sides build identical
	 * intents.
	 */
	public static Intent getBroadcastIntentWeekly(int id) {
		return KidfolioNotificationBroadcastReceiver.getBroadcastIntent(broadcastIntent_weekly+id);
	}
	public static Intent getBroadcastIntentWeeklyTerminate(int id) {
		return KidfolioNotificationBroadcastReceiver.getBroadcastIntent(broadcastIntent_terminate_weekly+id);
	}
	/**
	 * Example: action "...WEEKLY_7" with the weekly prefix gives "7" and returns 7; "...WEEKLY_x"
	 * throws NumberFormatException and falls through to -1.
	 */
	private int getId(String action, String intentName) {		
		if (action.startsWith(intentName)) {
			String idStr = action.substring(intentName.length());
			try {
				return Integer.parseInt(idStr);
			} catch (NumberFormatException e) {
				log("Error in broadcast intent: cant extract id "+action);
			}
		}
		return -1;
	}
	private int getWeeklyId(String action) {
		return getId(action, broadcastIntent_weekly);
	}
	private int getTerminateWeeklyId(String action) {
		return getId(action, broadcastIntent_terminate_weekly);
	}
	
	private void log(String message) {
		if (LOG_ENABLED) {
			Log.d(TAG,message);
		}
	}
	
	private int randomInt() {	
		// Yields 0 up to Integer.MAX_VALUE - 1, so ids and request codes are never negative.
		return (int)(Math.random()*(Integer.MAX_VALUE));			
	}


}
