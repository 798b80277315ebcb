/*
 * Runs a JavaScript expression in a WebView and blocks the caller until page script reports the
 * result. eval clears the volatile mValue and mError, loads a javascript: URL, then polls;
 * evalCallback and evalError, called from the page under the name getInterfaceName returns, fill
 * those fields, and getError shows the last failure after eval returns.
 */
package com.midevan.community.util;

import android.util.Log;
import android.webkit.WebView;

/**
 * Evaluates JavaScript in a WebView and receives the result through callbacks.
 */
public class CallbackJavaScriptInterface {

    private final String TAG = "CallbackJavaScriptInterface";
    private WebView mWebView;
    private volatile String mValue;
    private volatile String mError;

    public CallbackJavaScriptInterface(WebView aWebView) {
        mWebView = aWebView;
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    public String getInterfaceName() {
        return TAG;
    }

    public String stringByEvaluatingJavaScriptFromString(String expression) {
        return eval(expression);
    }

    /**
     * Eval the JS code, and return the results.<br>
     * Code sucks but it works
     * 
     * @param expression
     * @return
     */
    public String eval(String expression) {
        Log.e(TAG, "eval:" + expression);

        mValue = null;
        mError = null;

        // The expression goes inside a double-quoted JS string and is eval'd; appending "" turns
        // the result into text, so 1+1 arrives as "2". On a thrown error evalError runs first,
        // then evalCallback(null).
        String code = "javascript:" + getInterfaceName() + ".evalCallback( (function(){  try{     return eval(\"" + expression
                + "\") +\"\";  } catch (js_eval_err) {     " + getInterfaceName() + ".evalError(  ''+js_eval_err) ;    return null ;   }})());";
        mWebView.loadUrl(code);

        waitForValue();

        return mValue;
    }

    private void waitForValue() {
        // Poll for up to about one second for the callback value
        try {
            // Waits at most 50 × 20 ms, about one second; a timeout or script error leaves eval
            // returning null.
            for (int i = 0; i < 50 && mValue == null; i += 1) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void evalCallback(String aValue) {
        Log.e(TAG, "eval callback:[" + aValue + "]");
        mValue = aValue;
        // Skipped for null so the message evalError just stored survives the following
        // evalCallback(null).
        if (aValue != null) {
            mError = null;
        }
    }

    public void evalError(String aValue) {
        Log.e(TAG, "eval error:[" + aValue + "]");
        mValue = null;
        mError = aValue;
    }

    public String getError() {
        return mError;
    }
}
