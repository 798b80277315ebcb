/*
 * Saves and reads the chosen theme's style id in the app's default shared preferences under the
 * key "theme"; getDefaultTheme falls back to R.style.DefaultTheme when nothing has been saved.
 */
package com.midevan.kidfolio.activity.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midevan.kidfolio.R;

public class DBManager {	


	public static void setDefaultTheme(Context aContext, int theme) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("theme", theme);
		// commit writes synchronously, so a getDefaultTheme call right after this returns the new
		// value.
		ed.commit();		
	}
	
	public static int getDefaultTheme(Context aContext) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
		return sp.getInt("theme", R.style.DefaultTheme);
	}

}
