// Stand-in for the Facebook SDK 3 AppEventsLogger: records nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context aContext, String aApplicationId) {}
}
