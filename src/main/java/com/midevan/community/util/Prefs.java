/*
 * Wraps one SharedPreferences file, named by mName, behind static typed getters and setters that
 * each take a Context. Reads and writes both go through get, so they share the same file and the
 * same open mode, while getAll opens the file with MODE_PRIVATE only. Each put logs the key and
 * value at warning level and then commits, so the value is on disk before the method returns.
 */
package com.midevan.community.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.midevan.community.os.Log;

import java.util.Map;

public class Prefs {

    private static final String TAG = Prefs.class.getSimpleName();
    /**
     * Name of the preferences file used by every method here; it is not final, so changing it
     * redirects all later reads and writes.
     */
    private static String mName = "SlipCommunity";

    public static boolean getBoolean(Context aContext, String aKey, boolean aDefValue) {
        return get(aContext).getBoolean(aKey, aDefValue);
    }

    public static void putBoolean(Context aContext, String aKey, boolean aValue) {
        Log.w(TAG, aKey + ":" + aValue);
        // commit writes synchronously on the calling thread, unlike apply.
        edit(aContext).putBoolean(aKey, aValue).commit();
    }

    public static int getInt(Context aContext, String aKey, int aDefValue) {
        return get(aContext).getInt(aKey, aDefValue);
    }

    public static void putInt(Context aContext, String aKey, int aValue) {
        Log.w(TAG, aKey + ":" + aValue);
        edit(aContext).putInt(aKey, aValue).commit();
    }

    public static long getLong(Context aContext, String aKey, long aDefValue) {
        return get(aContext).getLong(aKey, aDefValue);
    }

    public static void putLong(Context aContext, String aKey, long aValue) {
        Log.w(TAG, aKey + ":" + aValue);
        edit(aContext).putLong(aKey, aValue).commit();
    }

    public static String getString(Context aContext, String aKey, String aDefValue) {
        return get(aContext).getString(aKey, aDefValue);
    }

    public static void putString(Context aContext, String aKey, String aValue) {
        Log.w(TAG, aKey + ":" + aValue);
        edit(aContext).putString(aKey, aValue).commit();
    }

    public static Map<String, ?> getAll(Context aContext) {
        return aContext.getSharedPreferences(mName, Context.MODE_PRIVATE).getAll();
    }

	public static SharedPreferences get(Context aContext) {
        // API level 10 or above?
		if (Build.VERSION.SDK_INT > 9) {
		    // MODE_MULTI_PROCESS makes the platform reload the file if another process has changed
		    // it since it was loaded.
		    return aContext.getSharedPreferences(mName, Context.MODE_MULTI_PROCESS);
		}
		else {
		    return aContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		}
	}

	public static SharedPreferences.Editor edit(Context aContext) {
		return get(aContext).edit();
	}
}
