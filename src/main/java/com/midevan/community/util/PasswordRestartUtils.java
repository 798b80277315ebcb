/*
 * Decides whether to send the user to the password screen from how long ago an activity was last
 * left, using one timestamp in the default shared preferences. storeExitedActivity writes it when
 * a screen is left and requirePasswordIfNecessary reads it on the next screen, so the prompt
 * appears only after a gap longer than 2 s.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midevan.community.activity.EnterPasswordActivity;

import java.util.Date;

public class PasswordRestartUtils {
    private static final String LAST_EXITED_ACTIVITY_TIME = "lastExitedActivityTime";
    
    private static final long LAST_EXITED_TOLERANCE_IN_MS = 2000;
    private static final long LAST_EXITED_APP_RESTART_TOLERANCE_IN_MS = 1000 * 60 * 2; //2 minutes

    public static void requirePasswordIfNecessary(Context aAppContext, Activity aActivity) {
        if (SlipConfig.requirePassword(aAppContext)) {  
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aAppContext);
            long lastExited = settings.getLong(LAST_EXITED_ACTIVITY_TIME, 0);
            long nowInMillis = new Date().getTime();
                  
            // A missing timestamp reads as 0, so it always prompts; a screen left at T and resumed
            // at T+1500 ms stays, while at T+2500 ms the activity is replaced by the password
            // screen.
            if (nowInMillis - lastExited > LAST_EXITED_TOLERANCE_IN_MS) {        
                    Intent i = new Intent(aActivity, EnterPasswordActivity.class);
                    aActivity.startActivity(i);
                    ViewUtils.overridePendingTransition(aActivity);
                    aActivity.finish();
            }
        }
    }
    
    public static void storeExitedActivity(Context aAppContext, Activity aActivity) {
        if (SlipConfig.requirePassword(aAppContext)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aAppContext);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(LAST_EXITED_ACTIVITY_TIME, new Date().getTime());
            editor.commit();
        }
    }
    
    //Helps to know if the user quit the app long enough to count as an app restart.
    public static boolean isAppRestart(Context aAppContext) {
        // storeExitedActivity writes this value only when a password is required; with no stored
        // value the 0 default makes this return true.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(aAppContext);
        long lastExited = settings.getLong(LAST_EXITED_ACTIVITY_TIME, 0);
        long nowInMillis = new Date().getTime();
              
        return (nowInMillis - lastExited > LAST_EXITED_APP_RESTART_TOLERANCE_IN_MS);
    }
}
