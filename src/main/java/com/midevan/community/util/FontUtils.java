/*
 * Loads typefaces from assets by file name and caches them in a static map, so each font is
 * created at most once per process.
 */
package com.midevan.community.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
	private static Map<String, Typeface> sLoadedTypefaces = new HashMap<String, Typeface>();  

	public static Typeface typefaceWithName(Context aContext, String aFontName) {
		Typeface font = null;
		if (sLoadedTypefaces.containsKey(aFontName)) {
			font = sLoadedTypefaces.get(aFontName);
		} else {
			try {
				font = Typeface.createFromAsset(aContext.getAssets(), aFontName);
				sLoadedTypefaces.put(aFontName, font);
			} catch (Throwable e) {
				Log.e("StoryFont", "Cannot load font named " + aFontName);
			}
		}
		return font;
	}
}
