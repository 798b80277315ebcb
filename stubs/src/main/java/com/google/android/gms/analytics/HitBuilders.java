// Stand-in for Google Analytics' HitBuilders: builds empty hits (nothing is recorded).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		public EventBuilder setCategory(String aCategory) { return this; }

		public EventBuilder setAction(String aAction) { return this; }

		public EventBuilder setLabel(String aLabel) { return this; }

		public Map<String, String> build() { return new HashMap<String, String>(); }
	}
}
