/*
 * Stores app preferences under fixed key names through the static get and put helpers inherited
 * from Prefs, with each typed getter and setter pair bound to one key. The notification getters
 * take the caller's default, while the space-warning and share flags fix their defaults here. The
 * child list is cached as one JSON array string. setCachedChildren serialises each Child with
 * toJSONObject and overwrites the stored value, and getCachedChildren parses it back with
 * Child.fromJSON, so those two Child methods must agree on the format.
 */
package com.midevan.kidfolio.model.settings;

import android.content.Context;
import android.util.Log;

import com.midevan.community.model.Child;
import com.midevan.community.util.Prefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Prefs{

    private static final String TAG = "Settings";

    /**
     * Renaming any of these keys leaves values saved under the old name unread.
     */
    public static final String CACHED_CHILDREN = "cached_children";

    public static final String NOTIFICATION_ENABLED = "notification_enabled";
    public static final String NOTIFICATION_HOUR = "notification_hour";
    public static final String NOTIFICATION_MINUTE = "notification_minute";
    public static final String NOTIFICATION_FIRST_TIME = "notification_first_time";

    public static final String SPACE_WARNING_LEVEL_1 = "space_warning_level_1";
    public static final String SPACE_WARNING_LEVEL_2 = "space_warning_level_2";

    public static final String SHARE_WITH_KIDFOLIO = "share_with_kidfolio";
    public static final String FIRST_SHARE_WITH_KIDFOLIO = "first_share_with_kidfolio";
    public static final String SHARE_WITH_FACEBOOK = "share_with_facebook";
    public static final String SHARE_WITH_TWITTER = "share_with_twitter";

    public static void setCachedChildren(Context context, List<Child> children) {
        // Children are written in list order, and an empty list stores "[]".
        JSONArray childrenJson = new JSONArray();
        Iterator<Child> iter = children.iterator();
        while (iter.hasNext()) {
            Child child = iter.next();
            childrenJson.put(child.toJSONObject());
        }
        putString(context, CACHED_CHILDREN, childrenJson.toString());
    }

    public static List<Child> getCachedChildren(Context context) {
        List<Child> result = new ArrayList<Child>();

        // The "[]" default makes a never-cached list come back empty instead of failing to parse.
        String jsonString = getString(context, CACHED_CHILDREN, "[]");
        try {
            JSONArray children = new JSONArray(jsonString);
            for(int j=0;j<children.length();j++) {
                JSONObject jsonObject = children.getJSONObject(j);
                Child child = Child.fromJSON(jsonObject);
                result.add(child);
            }
        } catch (JSONException e) {
            // On a parse error, the children read before the bad entry are kept and returned, and
            // the rest are dropped with only a warning logged.
            Log.w(TAG, e.getMessage());
        }

        return result;
    }

    public static boolean getNotificationEnabled(Context aContext, boolean aDefValue) {
        return getBoolean(aContext, NOTIFICATION_ENABLED, aDefValue);
    }

    public static void setNotificationEnabled(Context aContext, boolean aValue) {
        putBoolean(aContext, NOTIFICATION_ENABLED, aValue);
    }

    /**
     * Hour and minute are stored as separate ints, and no range is checked here.
     */
    public static int getNotificationHour(Context aContext, int aDefValue) {
        return getInt(aContext, NOTIFICATION_HOUR, aDefValue);
    }

    public static void setNotificationHour(Context aContext, int aValue) {
        putInt(aContext, NOTIFICATION_HOUR, aValue);
    }

    public static int getNotificationMinute(Context aContext, int aDefValue) {
        return getInt(aContext, NOTIFICATION_MINUTE, aDefValue);
    }

    public static void setNotificationMinute(Context aContext, int aValue) {
        putInt(aContext, NOTIFICATION_MINUTE, aValue);
    }

    public static boolean getNotificationFirstTime(Context aContext,
                                                   boolean aDefValue) {
        return getBoolean(aContext, NOTIFICATION_FIRST_TIME, aDefValue);
    }

    public static void setNotificationFirstTime(Context aContext, boolean aValue) {
        putBoolean(aContext, NOTIFICATION_FIRST_TIME, aValue);
    }
    /**
     * Both space-warning flags read false until they are stored.
     */
    public static boolean getSpaceWarningLevel1(Context aContext) {
        return getBoolean(aContext, SPACE_WARNING_LEVEL_1, false);
    }

    public static void setSpaceWarningLevel1(Context aContext, boolean aValue) {
        putBoolean(aContext, SPACE_WARNING_LEVEL_1, aValue);
    }

    public static boolean getSpaceWarningLevel2(Context aContext) {
        return getBoolean(aContext, SPACE_WARNING_LEVEL_2, false);
    }

    public static void setSpaceWarningLevel2(Context aContext, boolean aValue) {
        putBoolean(aContext, SPACE_WARNING_LEVEL_2, aValue);
    }

    /**
     * Share flags read false until they are stored; the first-share flag below is the exception.
     */
    public static boolean getShareWithKidfolio(Context aContext) {
        return getBoolean(aContext, SHARE_WITH_KIDFOLIO, false);
    }

    public static void setShareWithKidfolio(Context aContext, boolean aValue) {
        putBoolean(aContext, SHARE_WITH_KIDFOLIO, aValue);
    }

    /**
     * Unlike the other share flags, this one defaults to true, so it reads true until
     * setFirstShareWithKidfolio stores false.
     */
    public static boolean getFirstShareWithKidfolio(Context aContext) {
        return getBoolean(aContext, FIRST_SHARE_WITH_KIDFOLIO, true);
    }

    public static void setFirstShareWithKidfolio(Context aContext, boolean aValue) {
        putBoolean(aContext, FIRST_SHARE_WITH_KIDFOLIO, aValue);
    }

    public static boolean getShareWithFacebook(Context aContext) {
        return getBoolean(aContext, SHARE_WITH_FACEBOOK, false);
    }

    public static void setShareWithFacebook(Context aContext, boolean aValue) {
        putBoolean(aContext, SHARE_WITH_FACEBOOK, aValue);
    }

    public static boolean getShareWithTwitter(Context aContext) {
        return getBoolean(aContext, SHARE_WITH_TWITTER, false);
    }

    public static void setShareWithTwitter(Context aContext, boolean aValue) {
        putBoolean(aContext, SHARE_WITH_TWITTER, aValue);
    }

}
