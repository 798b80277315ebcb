/*
 * Shows one interstitial ad. The launcher puts the ad into application storage under the
 * InterstitialAd class name; onCreate reads it from there. onCreate records the ad as shown, logs
 * its event, sizes the WebView from the ad's dp dimensions and loads the ad page. It adds one
 * button per JSON entry. The dynamic buttons and the close button share onClick, which opens a
 * non-empty link and then finishes.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midevan.community.R;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.InterstitialAd;
import com.midevan.community.task.WebViewLoaderAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

import org.json.JSONObject;

/**
 * Shows the opened-app interstitial once: its page at its size (dp) and its buttons, each
 * {"text","link"}; a button opens its link, if any, and closes the ad.
 */
public class InterstitialAdActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * All ads share one storage slot, so a second call before this screen reads the slot replaces
	 * the first ad.
	 */
	public static void callInterstitialAdActivity(Context aContext, InterstitialAd aInterstitialAd) {
		((StaticStorage)aContext.getApplicationContext()).setStatic(InterstitialAd.class.getName(), aInterstitialAd);
		aContext.startActivity(new Intent(aContext, InterstitialAdActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the content view is set; Android rejects window feature requests after
		// that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_interstitial_ad_activity);
		InterstitialAd ad = (InterstitialAd)((StaticStorage)getApplication()).getStatic(InterstitialAd.class.getName());
		// Read by StartupMessageUtils.showInterstitialAd, so each ad shows only once.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("HasShown" + ad.getId(), true).commit();
		AnalyticsUtils.logEvent(ad.getEventName());

		float density = getResources().getDisplayMetrics().density;
		WebView webView = (WebView)findViewById(R.id.web_view);
		ViewGroup.LayoutParams lp = webView.getLayoutParams();
		// Converts dp to pixels and truncates. For example, a width of 300 at density 2.0 becomes
		// 600 px; at density 1.5 a width of 301 gives 451.5, which becomes 451.
		lp.width = (int)(ad.getWidth() * density);
		lp.height = (int)(ad.getHeight() * density);
		webView.setLayoutParams(lp);
		WebViewLoaderAsyncTask.loadUrl(this, webView, ad.getUrl(), false);

		LinearLayout llButtons = (LinearLayout)findViewById(R.id.ll_buttons);
		for (JSONObject jsonButton : ad.getButtons()) {
			Button button = new Button(this);
			button.setText(jsonButton.optString("text"));
			// The tag is null when the entry has no "link", so that button only closes the ad.
			button.setTag(jsonButton.optString("link", null));
			button.setOnClickListener(this);
			llButtons.addView(button);
		}
		findViewById(R.id.bn_close).setOnClickListener(this);
	}

	public void onClick(View aView) {
		String link = (String)aView.getTag();
		// A null or empty link skips the view intent, but the ad still closes.
		if (link != null && link.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		finish();
	}
}
