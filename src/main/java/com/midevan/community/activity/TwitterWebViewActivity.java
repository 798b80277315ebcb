/*
 * Shows a web page for composing a post, optionally prefilled with a message, and covers the load
 * with a progress dialog. The static starter puts the message into the intent. onCreate reads it
 * back, URL-encodes it into the text query parameter, loads the page and calls showDialog(1).
 * onCreateDialog builds that dialog on demand, and the inner client keeps link navigation inside
 * the same WebView and dismisses dialog 1 when a page finishes.
 */
package com.midevan.community.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midevan.community.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterWebViewActivity extends BaseActivity {

	private static final String TAG = TwitterWebViewActivity.class.getName();
	private static final String INTENT_MESSAGE 	= "message";
	
	/**
	 * When msg is null the extra is left out, so onCreate then loads the page with no text
	 * parameter.
	 */
	public static void startTwitterWebView(Activity aActivity, String msg) {
		Intent intent = new Intent(aActivity, TwitterWebViewActivity.class);
		if (msg != null) {
			intent.putExtra(INTENT_MESSAGE, msg);
		}
		aActivity.startActivity(intent);
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.twitter_web_view);
    
        final WebView wv = (WebView) findViewById(R.id.web_view);
    	wv.getSettings().setLoadsImagesAutomatically(true);
    	wv.getSettings().setJavaScriptEnabled(true);
    	String url = "https://twitter.com/intent/tweet";
    	
    	String msg = getIntent().getStringExtra(INTENT_MESSAGE);
    	if (msg != null) {
    		try {
    			// URLEncoder turns spaces into '+' and escapes reserved characters, so "hi there &
    			// bye" becomes ?text=hi+there+%26+bye. If encoding fails, the error is only logged
    			// and the page loads with no text.
    			url += "?text=" + URLEncoder.encode(msg, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			Log.e(TAG, e.getMessage(), e);
    		}
    	}
    	
		wv.loadUrl(url);
        wv.setWebViewClient(new TwitterWebViewClient());
        
        
        // Id 1 is the only id onCreateDialog builds. TwitterWebViewClient.onPageFinished dismisses
        // it.
        showDialog(1);
	}


	class TwitterWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the URL in the same view and returning true keeps links and redirects inside
	        // this activity instead of handing them to another app.
	        view.loadUrl(url);
	        return true; 
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	try {
	    		// onPageFinished also fires for later pages. The catch stops a failing dismiss
	    		// from crashing the callback.
	    		dismissDialog(1);
	    	} catch(Exception e) {
	    		
	    	}
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog loadingDialog = null;
		if (id == 1) {
		    ProgressDialog pDialog = new ProgressDialog(this);
		    pDialog.setMessage(getString(R.string.loading_data));
		    pDialog.setIndeterminate(true);
		    // The dialog is cancelable, so Back removes the spinner while the page keeps loading.
		    pDialog.setCancelable(true);
		    pDialog.setTitle(getString(R.string.loading));
		    loadingDialog = pDialog;
		}

		// Any id other than 1 returns null.
		return loadingDialog;
	}
}
