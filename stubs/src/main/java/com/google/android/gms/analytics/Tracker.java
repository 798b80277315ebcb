// Stand-in for Google Analytics' Tracker: records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {}

	public void setUseSecure(boolean aUseSecure) {}

	public void enableAutoActivityTracking(boolean aEnabled) {}

	public void send(Map<String, String> aHit) {}
}
