package com.midevan.community.util;

import android.content.Context;

/**
 * Prefs by value type, on the same preferences file.
 */
public class PrefsManager extends Prefs {

    /**
     * The stored string, or null when the key is absent.
     */
    public static String get(Context aContext, String aKey) {
        return getString(aContext, aKey, null);
    }

    public static void put(Context aContext, String aKey, String aValue) {
        putString(aContext, aKey, aValue);
    }

    public static void put(Context aContext, String aKey, int aValue) {
        putInt(aContext, aKey, aValue);
    }

    /**
     * A new instance of the class whose name is stored under the key, or null when none is stored.
     */
    public static Object getClass(Context aContext, String aKey) throws Exception {
        String className = get(aContext, aKey);
        return className == null ? null : Class.forName(className).newInstance();
    }
}
