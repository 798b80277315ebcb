/*
 * Base activity that ties each lifecycle step to shared app services. It re-registers itself as
 * the active activity with ViewUtils and refreshes HTTP app params on create, start and resume. It
 * starts and ends analytics sessions on start and stop, and on resume it refreshes ads and the
 * background, activates Facebook app events and runs the password check. On pause and stop it
 * records itself as the exited activity for that check. Failures from analytics sessions, param
 * setup and app events are logged and swallowed, so the lifecycle call still finishes.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.midevan.community.R;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.PasswordRestartUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.facebook.AppEventsLogger;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.setActiveActivity(this);
		// Empties the shared image-load queue each time any activity based on this class is
		// created.
		CommonLib.ImageViewUtils.Queue.clear();
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e("BaseActivity", e.getMessage(), e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ViewUtils.setActiveActivity(this);
		try {
			AnalyticsUtils.startSession(this);
		} catch(Exception e) {
			Log.e("BaseActivity", e.getMessage(), e);
		}
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e("BaseActivity", e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtils.onResume(this);
		ViewUtils.setActiveActivity(this);
		ViewUtils.updateAdView(this);
		ViewUtils.fixBackgroundTile(this);
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e("BaseActivity", e.getMessage(), e);
		}
    	// Catches Throwable, not just Exception, so errors from the Facebook SDK cannot abort
    	// onResume.
    	try{
    		AppEventsLogger.activateApp(getApplicationContext(), SlipConfig.getFacebookApiKey());
    	} catch (Throwable e) {
			Log.e("BaseActivity", e.getMessage(), e);
    	}
		PasswordRestartUtils.requirePasswordIfNecessary(getApplicationContext(), this);
	}

	@Override
	protected void onStop()
	{
	   super.onStop();
	   // Recorded on both onPause and onStop, so the stored exited activity reflects whichever ran
	   // last.
	   PasswordRestartUtils.storeExitedActivity(getApplicationContext(), this);
	   try {
		   AnalyticsUtils.endSession(this);
	   } catch(Exception e) {
		   Log.e("BaseActivity", e.getMessage(), e);
	   }
	}
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtils.onPause(this);
		PasswordRestartUtils.storeExitedActivity(getApplicationContext(), this);
	}
	@Override
	protected void onDestroy() {
		Utils.ThemeProgressDialog.dismiss();
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

}
