/*
 * Shows a help overlay inflated from a layout on top of a view of an activity, and records per
 * layout in shared preferences that it was shown. show checks and sets that record through
 * isDisplayed, then posts popupHelp. A static window field is replaced on each popupHelp call.
 * reset clears every record, and setAlwaysOn makes show skip the check.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HelpPopup {

	private static PopupWindow sPopupWindow;
	/**
	 * When true, show pops the help up on every call; it lives only in memory, so it is false
	 * again after the process restarts.
	 */
	private static boolean sAlwaysOn = false;
	
	public static void show(final Activity aContext, final int aRootResIs, final int aLayoutResId) {
		// isDisplayed runs before sAlwaysOn is looked at, so the first call for a layout records
		// it as shown even in always-on mode.
		if (!isDisplayed(aContext, aLayoutResId) || sAlwaysOn) {
			
			// Show the popup slightly delayed rather than immediately.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// popupHelp reads the root view's width and height, which are 0 until it has
					// been laid out, so it runs from a later message on this thread's looper
					// rather than inline.
					popupHelp(aContext, aRootResIs, aLayoutResId);
				}
			}, 100);
		}
	}
	
	/**
	 * Returns the flag as it was before this call, and sets it to true when it was false: for
	 * layout id 7 the first call returns false and writes HelpPrefs_7 = true, and later calls
	 * return true.
	 */
	private static boolean isDisplayed(Context aContext, int aLayoutResId) {
		boolean displayed = HelpPrefs.getHelpDisplayed(aContext,  aLayoutResId);
		if (!displayed) {
			HelpPrefs.setHelpDisplayed(aContext, aLayoutResId,  true);
		}
		return displayed;
	}
	
    public static void reset(Context aContext) {
    	HelpPrefs.reset(aContext);
    }	
    
    public static void setAlwaysOn(boolean aAlwaysOn) {
        sAlwaysOn = aAlwaysOn;
    }
	
	protected static void popupHelp(final Activity aContext, final int aRootResIs, final int aLayoutResId) {
        final View rootView = aContext.findViewById(aRootResIs);
        int rootW = rootView.getWidth();
        int rootH = rootView.getHeight();
        ViewGroup helpLayoutViewGroup = (ViewGroup)aContext.getLayoutInflater().inflate(aLayoutResId, null);
        // Focusable window of exactly the root view's size; the touch listener below reaches it
        // through the static field, so it dismisses whichever popup was created last.
        sPopupWindow = new PopupWindow(helpLayoutViewGroup, rootW, rootH, true);

        sPopupWindow.setOutsideTouchable(true);
        sPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        sPopupWindow.setTouchable(true);
        sPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sPopupWindow.dismiss();
				return false;
			}
		});
        
        // If the popup can't be shown, log the error and don't show it.
        try {
        	// The y offset of -rootH moves the drop-down from below the root view up onto it, so
        	// the popup covers the root view; a root 480 high gives an offset of -480.
        	sPopupWindow.showAsDropDown(rootView, 0, -rootH);
        } catch (Throwable t) {
        	Log.e("HelpPopup", t.getMessage(), t);
        }
	}
	
	private static class HelpPrefs extends Prefs {
		private final static String HELP_PREFIX = "HelpPrefs_";

		public static boolean getHelpDisplayed(Context aContext, int aLayoutId) {
			return getBoolean(aContext, HELP_PREFIX + aLayoutId, false);
		}

		public static void setHelpDisplayed(Context aContext, int aLayoutId, boolean value) {
			putBoolean(aContext, HELP_PREFIX + aLayoutId, value);
		}
		
		public static void setHelpDisplayed(Context aContext, String aKey, boolean value) {
			putBoolean(aContext, aKey, value);
    	}
		
		public static void reset(Context aContext) {
			Map<String,?> map = getAll(aContext);
			Set<String> keySet = map.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// Only keys built by HelpPrefs carry the prefix; matching keys are set to false
				// rather than removed, so the next show treats them as not yet displayed.
				if (key.startsWith(HELP_PREFIX)) {
					setHelpDisplayed(aContext, key, false);
				}
			}
		}
	}
}
