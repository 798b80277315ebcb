/*
 * Shows the server's terms-of-use and privacy pages in full-screen popups, and records in
 * CommunitySharedPreferences that the user agreed. The flag that marks the terms as viewed is set
 * only by agreedToTermsOfUse.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.widget.CustomPopupDialog;

public class TermsOfUseUtils {
	private static final String TAG = TermsOfUseUtils.class.getName();
	public static final String SHOWED_TERMS_OF_USE = "showedTermsOfUse";
	
	/**
	 * Because showing the popup does not set the flag, it reappears on each call until
	 * agreedToTermsOfUse runs; any error is ignored.
	 */
	public static void showTermsOfUseIfNeverViewed(Activity activity) {
		try {
			boolean alreadyShowedTOS = CommunitySharedPreferences.getBoolean(activity.getApplicationContext(), SHOWED_TERMS_OF_USE, false);
			if (alreadyShowedTOS == false) {
				showTermsOfUse(activity);
			}
		} catch (Exception e) {
			//don't care
		}
	}
	
	public static void showTermsOfUse(Activity activity) {
		try {
			final CustomPopupDialog tosPopup = new CustomPopupDialog(activity, "Terms of Use", "I Agree", SlipConfig.getBaseServerURL() + "tos_mobile?device_type=android", null);
			tosPopup.show();
			// The window is resized to full screen after show().
			tosPopup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void showPrivacyPolicy(Activity activity) {
		try {
			final CustomPopupDialog privacyPopup = new CustomPopupDialog(activity, "Privacy Policy", "I Agree", SlipConfig.getBaseServerURL() + "privacy_mobile?device_type=android", null);
			privacyPopup.show();
			privacyPopup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void agreedToTermsOfUse(Activity activity) {
		try {
			// Sets the flag that showTermsOfUseIfNeverViewed reads.
			CommunitySharedPreferences.putBoolean(activity.getApplicationContext(), TermsOfUseUtils.SHOWED_TERMS_OF_USE, true);
		} catch (Exception e) {
			//don't care
		}
	}
}
