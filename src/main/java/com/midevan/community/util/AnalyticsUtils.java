/*
 * Sends app analytics to Flurry and Google Analytics through static helpers that share one
 * process-wide tracker and a flag recording whether Flurry has been configured. startFromContext
 * or startSession must run before events reach Google Analytics, because each send is skipped
 * while the tracker is null; Flurry calls go straight to the agent. The logEvent overloads
 * converge on two map-taking variants, and the key/value and button helpers wrap their pair in a
 * one-entry map. Most third-party calls are wrapped so that a throwable is logged rather than
 * passed back to the caller.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;

import com.midevan.community.model.UserProfile;
import com.midevan.community.os.Log;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {

	private static final String TAG = AnalyticsUtils.class.getName();

	/**
	 * Set before the Flurry options are applied, so they are applied at most once per process even
	 * if applying them throws.
	 */
	private static boolean sHasSetFlurryConfig = false;
	/**
	 * Created lazily and shared by every logEvent overload; until it exists, Google Analytics
	 * sends are skipped.
	 */
	private static Tracker sGoogleAnalyticsTracker;

	public static final String EVENT_BANNER_AD_UPSELL_PRESSED = "banner_ad_upsell_pressed";
	public static final String EVENT_REMOTE_NOTIFICATION = "remote_notification";
	public static final String EVENT_LOCAL_NOTIFICATION = "local_notification";
	public static final String EVENT_REGISTERED_FOR_REMOTE_NOTIFICATIONS = "remote_notifications_registered";
	public static final String EVENT_REMOTE_NOTIFICATION_FAILED_TO_REGISTER = "remote_notifications_failed_to_register";
	public static final String EVENT_STORE_SLIDER = "store_slider";
	public static final String EVENT_LEFT_SLIDER = "left_slider";
	public static final String EVENT_CATEGORIZED_GROUPS = "categorized_groups";
	public static final String EVENT_MORE_GROUPS = "more_groups";
	public static final String EVENT_COMMUNITY_FEED = "community_feed";
	public static final String EVENT_SIGN_IN_BACK = "sign_in_back";
	public static final String EVENT_MEMORY_WARNING = "memory_warning";
	public static final String EVENT_APP_START_REMOTE_NOTIFICATION = "app_start_remote_notification";
	public static final String EVENT_APP_DID_BECOME_ACTIVE = "app_did_become_active";
	public static final String EVENT_APP_OPEN_FB = "app_open_fb";

	protected static void configureFlurry() {
		if (!sHasSetFlurryConfig) {
			sHasSetFlurryConfig = true;

			try {
				FlurryAgent.setUseHttps(true);
				FlurryAgent.setReportLocation(true);
				FlurryAgent.setLogEvents(true);
			} catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
			}
		}
	}
	
	protected static void startAmazonMobileAnalytics(Context aContext) {
	}
	
	private static void startGoogleAnalyticsTracker(Context aContext) {
		try {
			// Only the first successful call builds the tracker, and later calls such as each
			// startSession reuse it; if creation throws before assignment, the field stays null
			// and the next call tries again.
			if (sGoogleAnalyticsTracker == null) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(aContext);
				sGoogleAnalyticsTracker = analytics.newTracker(SlipConfig.getGoogleAnalyticsKey(aContext));
				sGoogleAnalyticsTracker.setUseSecure(true);
				sGoogleAnalyticsTracker.enableAutoActivityTracking(true);
			}
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
	
	/**
	 * Application-level start: applies the Flurry options and creates the tracker without opening
	 * a Flurry session, which startSession does for each activity.
	 */
	public static void startFromContext(Context aContext) {
		AnalyticsUtils.configureFlurry();
		AnalyticsUtils.startGoogleAnalyticsTracker(aContext);
		AnalyticsUtils.startAmazonMobileAnalytics(aContext);
	}
	
	public static void onPause(Activity activity) {
	}
	
	public static void onResume(Activity activity) {
	}

	public static void startSession(Activity activity) {
		try {
			// The Flurry options are applied before the session opens; the flag makes repeat calls
			// cost nothing.
			configureFlurry();
			String apiKey = SlipConfig.getFlurryAPIKey(activity);
			FlurryAgent.onStartSession(activity, apiKey);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
		
		// Passes the application context, so the shared tracker is built from a context that
		// outlives this activity.
		AnalyticsUtils.startGoogleAnalyticsTracker(activity.getApplicationContext());
	}
	
	public static void endSession(Activity activity) {
		try {
			// Stop the Flurry session
			FlurryAgent.onEndSession(activity);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
	

	public static void logEvent(String event) {
		
		// A null event sends nothing to either service.
		if(event != null)
		{
	Log.e(TAG, event );
	try {
			FlurryAgent.logEvent(event);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
    	
	try {
		if (sGoogleAnalyticsTracker != null) {
			// Sent under the fixed category CustomEvent, with the event name as the action and no
			// label.
			sGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
    	    .setCategory("CustomEvent")
    	    .setAction(event)
    	    .build());
		}
	} catch (Throwable t) {
		Log.e(TAG, t.getMessage(), t);
	}
		}
	}
	
	
	public static void logEvent(String event, String screen) {
		
		
		Log.e(TAG, event );
	try {
			FlurryAgent.logEvent(event);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
    	
	try {
		if (sGoogleAnalyticsTracker != null) {
			sGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
    	    .setCategory("CustomEvent")
    	    .setAction(event)
    	    .build());
		}
	} catch (Throwable t) {
		Log.e(TAG, t.getMessage(), t);
	}
	}

	
	/**
	 * Formats collections for log lines. The separator and arrow are static, so constructing a
	 * helper changes them for every instance and for the static Map formatter. For example, a list
	 * holding 1 and 2 prints as (1,2) and a set prints as {1,2}.
	 */
	public static class ToStringHelper {
		
		private static String separator = ",";
		private static String arrow = "=>";

		public ToStringHelper(String separator, String arrow) {
			ToStringHelper.separator = separator;
			ToStringHelper.arrow = arrow;
		}

		public String toString(List<?> l) {
			String s;
			if (l == null) {
				s = "null";
			} else {
				StringBuilder sb = new StringBuilder("(");
				String sep = "";
				for (Object object : l) {
					sb.append(sep).append(object.toString());
					sep = separator;
				}
				s = sb.append(")").toString();
			}
			return s;
		}

		/**
		 * Static, so logEvent can call it without an instance. A null map prints as null, and each
		 * entry renders as key=>value in the map's own iteration order, so a map of a=1 and b=2
		 * gives [a=>1,b=>2]; values go through string concatenation, so a null value prints as
		 * null.
		 */
		public static String toString(Map<?, ?> m) {
			String s;
			if (m == null) {
				s = "null";
			} else {
				StringBuilder sb = new StringBuilder("[");
				String sep = "";
				for (Object object : m.keySet()) {
					sb.append(sep).append(object.toString()).append(arrow).append("" + m.get(object));
					sep = separator;
				}
				s = sb.append("]").toString();
			}
			return s;
		}

		public String toString(Set<?> s) {
			String s1;
			if (s == null) {
				s1 = "null";
			} else {
				StringBuilder sb = new StringBuilder("{");
				String sep = "";
				for (Object object : s) {
					sb.append(sep).append(object.toString());
					sep = separator;
				}
				s1 = sb.append("}").toString();
			}
			return s1;
		}
	}

	public static void logEvent(String event, Map<String, String> eventArgs) {
		if (event != null) {
			Log.e(TAG, event + " : " + ToStringHelper.toString(eventArgs));
			try {
				FlurryAgent.logEvent(event, eventArgs);
			} catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
			}
	    	
			try {
				if (sGoogleAnalyticsTracker != null) {
					String label = null;
					// Google Analytics gets only a label, taken from the first key in the map's
					// iteration order, and the values are not sent there. For the one-entry map
					// built by the key/value overloads, for example Button=>Share, the label is
					// Button.
					if (eventArgs != null && eventArgs.keySet() != null && eventArgs.keySet().size() > 0) {
						label = eventArgs.keySet().toArray()[0].toString();
					}
					sGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
			    	    .setCategory("CustomEvent")
			    	    .setAction(event)
			    	    .setLabel(label)
			    	    .build());
				}
			} catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
			}
		}
	}

	public static void logEvent(String event, String screen, Map<String, String> eventArgs) {
	Log.e(TAG, event + " : " + ToStringHelper.toString(eventArgs));
	try {
			// Log the event information
			FlurryAgent.logEvent(event, eventArgs);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
    	
	try {
		if (sGoogleAnalyticsTracker != null) {
			String label = null;
			if (eventArgs != null && eventArgs.keySet() != null && eventArgs.keySet().size() > 0) {
				label = eventArgs.keySet().toArray()[0].toString();
			}
			sGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
    	    .setCategory("CustomEvent")
    	    .setAction(event)
    	    .setLabel(label)
    	    .build());
		}
	} catch (Throwable t) {
		Log.e(TAG, t.getMessage(), t);
	}
	}

	
	public static void logEvent(String event, String key, String value) {
		// Wraps a single pair so it goes through the map-based path; the capacity is 1 because
		// only one entry is stored.
		Map<String, String> eventArgs = new HashMap<String, String>(1);
		eventArgs.put(key, value);
		AnalyticsUtils.logEvent(event, eventArgs);
	}

	public static void logEvent(String event, String screen, String key, String value) {
		Map<String, String> eventArgs = new HashMap<String, String>(1);
		eventArgs.put(key, value);
		AnalyticsUtils.logEvent(event, screen, eventArgs);
	}
	
	/**
	 * Appends " Button Pressed" to the event and records the title under the key Button. For
	 * example, (Share, Post) logs "Share Button Pressed" with Button=>Post, which Google Analytics
	 * receives with the label Button.
	 */
	public static void logEventButton(String event, String buttonTitle) {
		AnalyticsUtils.logEvent(event + " Button Pressed", "Button", buttonTitle);
	}
	
	
	public static void logEventButton(String event, String screen, String buttonTitle) {
		AnalyticsUtils.logEvent(event + " Button Pressed", screen, "Button", buttonTitle);
	}
	
	/**
	 * Reports the profile's age and gender to Flurry and mirrors them into a local JSON object.
	 */
	public static void storeDemographicsForUserId(UserProfile user) {
		// Setup the demographic params
		JSONObject dem = new JSONObject();
		
		// Age
		if (user.getBirthDate() > 0) {
			// The birth date is treated as epoch seconds: the current milliseconds are divided by
			// 1000, and the difference is divided by 31536000, the seconds in a 365-day year, then
			// truncated. For example, a gap of 946,080,000 seconds gives 30. A birth date of zero
			// or less skips the age entirely.
			long now = System.currentTimeMillis() / 1000;
			int age = (int)((now - user.getBirthDate()) / 31536000);
			FlurryAgent.setAge(age);
			
			try {
				dem.put("age", age);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		// Gender
		try {
			// Only the value 1 counts as male; any other value is reported as female, and Flurry
			// receives 1 or 0 to match.
			if (user.getGender() == 1) {
				dem.put("gender", "M");
			} else {
				dem.put("gender", "F");
			}
			FlurryAgent.setGender(user.getGender() == 1 ? (byte)1 : (byte)0);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}	
	}
	
	
	public static void storeDemographicsForUserId(String userId) {
		
	}

}
