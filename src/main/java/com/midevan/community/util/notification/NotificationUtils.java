/*
 * Schedules, reschedules and cancels broadcast alarms through AlarmManager, and posts a status-bar
 * notification built from a message bundle. Each alarm method wraps the given Intent in a
 * broadcast PendingIntent with request code 0 and FLAG_CANCEL_CURRENT. Intents that compare equal
 * under Intent.filterEquals therefore share one slot, and building a new PendingIntent replaces
 * the previous one. sendNotification makes the tap open either a server URL or the main class.
 */
package com.midevan.community.util.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.midevan.community.util.SlipConfig;

import java.util.Calendar;

public class NotificationUtils {

    public static void rescheduleRecurring(Context aContext, Intent aIntent, Calendar aTime, long aInterval) {
        // Cancelling first removes any alarm set for an equal Intent before the new start time and
        // interval take effect.
        cancelRecurring(aContext, aIntent);
        scheduleRecurring(aContext, aIntent, aTime, aInterval);
    }

    public static void scheduleRecurring(Context aContext, Intent aIntent, Calendar aTime, long aInterval) {
        PendingIntent alaramIntent = PendingIntent.getBroadcast(aContext, 0, aIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        // The first broadcast fires 5000 ms after aTime, then repeats every aInterval
        // milliseconds, waking the device if it is asleep.
        am.setRepeating(AlarmManager.RTC_WAKEUP, aTime.getTimeInMillis() + 5000, aInterval, alaramIntent);
    }

    public static void scheduleOnce(Context aContext, Intent aIntent, Calendar aTime) {
        PendingIntent alaramIntent = PendingIntent.getBroadcast(aContext, 0, aIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, aTime.getTimeInMillis(), alaramIntent);
    }

    public static void cancelRecurring(Context aContext, Intent aIntent) {
        PendingIntent intent = PendingIntent.getBroadcast(aContext, 0, aIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes alarms whose PendingIntent matches this one's Intent by
        // filterEquals, so the extras in aIntent need not match the scheduled ones.
        am.cancel(intent);
    }

    public static void sendNotification(Context aContext, Bundle aBundle) {
        String msg = aBundle.getString("message");
        NotificationManager mNotificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent;

        // A non-null "url" extra makes the tap open a VIEW intent for that path on the server.
        // Otherwise the main class is started with the whole bundle as its extras.
        if (aBundle.containsKey("url") && aBundle.getString("url") != null) {
            // The base URL loses its final character before the path is appended, so a base ending
            // in "/" plus a path "/posts" yields a single slash.
            String baseUrl = SlipConfig.getBaseServerURL().substring(0, SlipConfig.getBaseServerURL().length() - 1);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + aBundle.getString("url")));
        } else {
            intent = new Intent(aContext, SlipConfig.getMainClass());
            intent.putExtras(aBundle);
        }

        // The random id, from 0 to 9999, is also the PendingIntent request code, so each
        // notification keeps its own intent and extras under FLAG_UPDATE_CURRENT.
        int notificationId = (int) (Math.random() * 10000);
        PendingIntent notifyIntent = PendingIntent.getActivity(aContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(aContext).setSmallIcon(
                SlipConfig.getAppIconResourceId()).setContentTitle(SlipConfig.getApplicationName()).setStyle(
                new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

        mBuilder.setContentIntent(notifyIntent);

        // Using a random number here so that each notification stacks
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

}
