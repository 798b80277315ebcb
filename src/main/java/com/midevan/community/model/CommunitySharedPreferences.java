/*
 * Gives typed, named access to the app's stored preferences by pairing each private key constant
 * with the matching put or get helper inherited from Prefs. Every getter passes its own default,
 * so callers get 0, -1, false, null, a fixed profile name or a caller-chosen theme when nothing
 * has been stored. The values fall into groups: user identity and token, reload flags, forum id,
 * theme, backup metadata and a location-warning flag. isLoggedIn is derived from the stored
 * username rather than stored on its own.
 */
package com.midevan.community.model;

import android.content.Context;

import com.midevan.community.util.Prefs;

public class CommunitySharedPreferences extends Prefs {
	/**
	 * These key strings are the persisted names; renaming one makes previously saved values
	 * unreachable under the new key.
	 */
	private static final String SHARED_PREFERENCE_USERNAME = "username";
	private static final String SHARED_PREFERENCE_USERID = "userid";
	private static final String SHARED_PREFERENCE_FBUSERID = "fbuserid";
	private static final String SHARED_PREFERENCE_EMAIL = "email";

	/**
	 * The keys mix camel case and snake case and must stay exactly as written for existing stored
	 * data to be read.
	 */
	private static final String SHARED_PREFERENCE_RELOAD_MINE = "ReloadMine";
	private static final String SHARED_PREFERENCE_RELOAD_GROUP = "ReloadGroup";
	private static final String SHARED_PREFERENCE_RELOAD_POST_WITH_REPLIES = "reload_post_with_replies";
	private static final String SHARED_PREFERENCE_RELOAD_MORE_GROUPS = "reload_more_groups";
	private static final String SHARED_PREFERENCE_FORUMID = "forum_id";
	private static final String SHARED_PREFERENCE_THEME_NAME = "CurrentThemeName";

	private static final String SHARED_PREFERENCE_APPLICATION_DATA_LAST_BACKUP_TIME = "applicationDataLastBackupTime";
	private static final String SHARED_PREFERENCE_APPLICATION_DATA_ID = "applicationDataId";
	private static final String SHARED_PREFERENCE_APPLICATION_DATA_NAME = "applicationDataName";
	private static final String SHARED_PREFERENCE_APPLICATION_DATA_JSON = "last_backup_json";
	private static final String SHARED_PREFERENCE_TOKEN= "token";
	private static final String SHARED_PREFERENCE_LOCATION_WARNING = "LocationWarning";


	/**
	 * Backup metadata is kept as four entries: last backup time as a long, id, name and the JSON
	 * text; the time reads back as 0 until set.
	 */
	public static void setApplicationDataLastBackupTime(Context aContext, long aValue) {
		putLong(aContext, SHARED_PREFERENCE_APPLICATION_DATA_LAST_BACKUP_TIME, aValue);
	}

	public static long getApplicationDataLastBackupTime(Context aContext) {
		return getLong(aContext, SHARED_PREFERENCE_APPLICATION_DATA_LAST_BACKUP_TIME, 0L);
	}

	public static void setApplicationDataId(Context aContext, int aValue) {
		putInt(aContext, SHARED_PREFERENCE_APPLICATION_DATA_ID, aValue);
	}

	public static int getApplicationDataId(Context aContext) {
		return getInt(aContext, SHARED_PREFERENCE_APPLICATION_DATA_ID, 0);
	}


	public static void setApplicationDataName(Context aContext, String aValue) {
		putString(aContext, SHARED_PREFERENCE_APPLICATION_DATA_NAME, aValue);
	}

	public static String getApplicationDataName(Context aContext) {
		// Returns the fixed label "Main Profile" when no name has been stored.
		return getString(aContext, SHARED_PREFERENCE_APPLICATION_DATA_NAME, "Main Profile");
	}

	public static void setApplicationDataJson(Context aContext, String aValue) {
		putString(aContext, SHARED_PREFERENCE_APPLICATION_DATA_JSON, aValue);
	}

	public static String getApplicationDataJson(Context aContext) {
		// Null when no backup JSON has been stored, so callers must check before parsing.
		return getString(aContext, SHARED_PREFERENCE_APPLICATION_DATA_JSON, null);
	}

	

	/**
	 * Each reload flag reads false until set to true; the getters leave the stored value
	 * unchanged, so it stays true until it is set back to false.
	 */
	public static void setReloadMine(Context aContext, boolean aValue) {
		putBoolean(aContext, SHARED_PREFERENCE_RELOAD_MINE, aValue);
	}

	public static boolean getReloadMine(Context aContext) {
		return getBoolean(aContext, SHARED_PREFERENCE_RELOAD_MINE, false);
	}

	public static void setReloadGroup(Context aContext, boolean aValue) {
		putBoolean(aContext, SHARED_PREFERENCE_RELOAD_GROUP, aValue);
	}

	public static boolean getReloadGroup(Context aContext) {
		return getBoolean(aContext, SHARED_PREFERENCE_RELOAD_GROUP, false);
	}

	public static void setReloadPostWithReplies(Context aContext, boolean aValue) {
		putBoolean(aContext, SHARED_PREFERENCE_RELOAD_POST_WITH_REPLIES, aValue);
	}

	public static boolean getReloadPostWithReplies(Context aContext) {
		return getBoolean(aContext, SHARED_PREFERENCE_RELOAD_POST_WITH_REPLIES, false);
	}

	public static void setReloadMoreGroups(Context aContext, boolean aValue) {
		putBoolean(aContext, SHARED_PREFERENCE_RELOAD_MORE_GROUPS, aValue);
	}

	public static boolean getReloadMoreGroups(Context aContext) {
		return getBoolean(aContext, SHARED_PREFERENCE_RELOAD_MORE_GROUPS, false);
	}

	/**
	 * Identity values are stored as strings and read back as null when absent.
	 */
	public static void setEmail(Context context, String emailId) {
		putString(context, SHARED_PREFERENCE_EMAIL, emailId);
	}

	public static String getEmail(Context context) {
		return getString(context, SHARED_PREFERENCE_EMAIL, null);
	}

	public static void setUsername(Context context, String username) {
		putString(context, SHARED_PREFERENCE_USERNAME, username);
	}

	public static String getUsername(Context context) {
		return getString(context, SHARED_PREFERENCE_USERNAME, null);
	}

	public static void setUserId(Context context, String userId) {
		putString(context, SHARED_PREFERENCE_USERID, userId);
	}

	public static String getUserId(Context context) {
		return getString(context, SHARED_PREFERENCE_USERID, null);
	}

	
	public static void setFbUserId(Context context, String fBUserId) {
		putString(context, SHARED_PREFERENCE_FBUSERID, fBUserId);
	}

	public static String getFbUserId(Context context) {
		return getString(context, SHARED_PREFERENCE_FBUSERID, null);
	}
	
	public static void setToken(Context context, String token) {
		putString(context, SHARED_PREFERENCE_TOKEN, token);
	}

	public static String getToken(Context context) {
		return getString(context, SHARED_PREFERENCE_TOKEN, null);
	}

	/**
	 * Logged in means a non-empty username is stored; user id, email and token are not checked.
	 * For example, an empty string saved by setUsername counts as logged out.
	 */
	public static boolean isLoggedIn(Context context) {
		String username = getUsername(context);
		if (username == null || username.length() <= 0)
			return false;
		return true;
	}

	/**
	 * Get the forum Id.
	 *
	 * @param context
	 * @return -1 if not found
	 */
	public static int getForumId(Context context) {
		// The -1 default keeps an unset forum apart from a stored id of 0.
		return getInt(context, SHARED_PREFERENCE_FORUMID, -1);
	}

	/**
	 * Sets the forum id
	 *
	 * @param context
	 * @param forum_id
	 */
	public static void setForumId(Context context, int forum_id) {
		putInt(context, SHARED_PREFERENCE_FORUMID, forum_id);
	}


	public static String getCurrentTheme(Context context, String aDefaultTheme) {
		// The default comes from the caller, so different callers can see different fallbacks
		// while nothing is stored.
		return getString(context, SHARED_PREFERENCE_THEME_NAME, aDefaultTheme);
	}

	public static void setCurrentTheme(Context aContext, String aThemeName) {
		putString(aContext, SHARED_PREFERENCE_THEME_NAME, aThemeName);
	}
	
	
	public static boolean isSeenLocationWarning(Context aContext)
	{
		// Reads false until setSeenLocationWarning is called with true.
		return getBoolean(aContext, SHARED_PREFERENCE_LOCATION_WARNING, false);
	}
	
	public static void setSeenLocationWarning(Context aContext, boolean aSeen)
	{
		putBoolean(aContext, SHARED_PREFERENCE_LOCATION_WARNING, aSeen);
	}
	
}
