/*
 * Contract for an ad backend: refresh an activity's ad view, resume, pause or tear down ads, and
 * apply ad key and frequency lists.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface AdUtilsDelegate {

	public void updateAdView(Activity activity);
	public void resumeAds();
	public void pauseAds();
	public void stopAndDestroyAds();
	
	public void processAdConfig(Context aContext, List<String> adKeys, List<String> adFrequency);
	
}
