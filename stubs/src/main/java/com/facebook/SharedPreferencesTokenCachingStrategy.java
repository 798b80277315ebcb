// Stand-in for the Facebook SDK 3 SharedPreferencesTokenCachingStrategy: the preferences file where
// the stand-in Session keeps its token.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesTokenCachingStrategy {
	final SharedPreferences mPrefs;

	public SharedPreferencesTokenCachingStrategy(Context aContext, String aCacheName) {
		mPrefs = aContext.getSharedPreferences(aCacheName, Context.MODE_PRIVATE);
	}
}
