/*
 * Shows a package tracking web page. startActivity puts the tracking URL in an intent extra,
 * onCreate reads it back, and initViews loads it into a WebView while a progress dialog is shown.
 * The WebViewClient dismisses that dialog when the page finishes or fails, and shows an error
 * alert on failure.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midevan.community.R;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

/**
 * Activity class to show a package tracking page
 */
public class TrackPackageActivity extends CommerceBaseActivity {
    /**
     * Extra key shared by startActivity, getIntentDummy and onCreate.
     */
    private static final String INTENT_TRACKING_URL = "TrackingUrl";
    
    public static void startActivity(Context context, String aTrackingUrl) {
    	Intent intent = new Intent(context, TrackPackageActivity.class);
    	intent.putExtra(INTENT_TRACKING_URL, aTrackingUrl);
    	context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ViewUtils.setContentView(this, R.layout.commerce_09_track_package);
        AnalyticsUtils.logEvent("Store/MyAccount/ViewOrder/TrackPackage", "track_package");

        String zTrackingUrl = getIntent().getStringExtra(INTENT_TRACKING_URL);
        initViews(zTrackingUrl);
    }
    

    
    /**
     * Initializes all views in widget and fills them with proper data
     * 
     * @param aTrackingUrl	Full tracking package URL
     */
    protected void initViews(String aTrackingUrl) {
        super.initViews();
        
        setNavTitle(R.string.account_track_package);
        
        WebView zWebView = (WebView) findViewById(R.id.commerceTrackPackageWebview);
        // Zero is a fully transparent color, so the layout's background shows until the page
        // draws.
        zWebView.setBackgroundColor(0);
        zWebView.setWebViewClient(webViewClient);
        WebSettings webSettings = zWebView.getSettings();
        // Passwords and form data are not saved, while JavaScript is enabled for the tracking
        // page.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        zWebView.loadUrl(aTrackingUrl);
        
        // The dialog is shown after loadUrl and closes only through one of the client callbacks
        // below.
        Utils.ThemeProgressDialog.show(this, R.string.loading);
    }


    /**
     * The field is initialized at construction, so it already exists when initViews attaches it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
        	Utils.ThemeProgressDialog.dismiss();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
        		String description, String failingUrl)
        {
        	Utils.ThemeProgressDialog.dismiss();
        	Utils.ThemeAlertDialog.showError(TrackPackageActivity.this, "Error loading tracking information");
        }
    };


    /**
     * Builds the same intent as startActivity but with a fixed URL, and returns it instead of
     * starting it.
     */
    public static Intent getIntentDummy(Activity aActivity) {
    	Intent intent = new Intent(aActivity, TrackPackageActivity.class);
    	String zTrackingUrl = "http://wwwapps.ups.com/WebTracking/track?track=yes&trackNums=1Z9590270394651695";
    	intent.putExtra(INTENT_TRACKING_URL, zTrackingUrl);
    	return intent;
    }
        
}
