/*
 * Start-up activity with no UI. It initializes the library with the app's configuration, then
 * opens either the welcome screen or the tabbed dashboard and finishes, so it is left out of the
 * back stack.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.util.SlipConfig;
import com.midevan.kidfolio.util.KidfolioSlipConfig;

public class Loader extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init sliprose config
		SlipConfig.startSliproseWithConfig(getApplicationContext(), new KidfolioSlipConfig());
		
		if(WelcomeActivity.shouldShowWelcomeActivity(Loader.this)) {
			startActivity(new Intent(Loader.this, com.midevan.community.activity.signin.WelcomeActivity.class));
		} else {
			startActivity(new Intent(Loader.this, DashTab.class));
		}
		finish();
	}	
	
}
