// Stand-in for Google Analytics' GoogleAnalytics: gives trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static GoogleAnalytics getInstance(Context aContext) { return new GoogleAnalytics(); }

	public Tracker newTracker(String aTrackingId) { return new Tracker(); }
}
