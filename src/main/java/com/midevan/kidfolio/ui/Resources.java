/*
 * Adds the drawable used as the default child photo to the shared Resources helpers.
 */
package com.midevan.kidfolio.ui;

import com.midevan.kidfolio.R;

public class Resources extends com.midevan.community.util.Resources {
	public static int getDefaultChildPhoto() {
		return R.drawable.default_baby_photo;
	}
}
