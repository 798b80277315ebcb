package com.midevan.community.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.midevan.community.util.CommunityHttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * This task is responsible for loading the contents of a URL into a WebView, optionally caching the
 * data of the last loaded URL; see {@link #hasCachedDataForUrl(String)}.
 * 
 * use of this task to load any data into a WebView is handled by calling {@link #loadUrl(android.content.Context, android.webkit.WebView, String)}
 *
 */
public class WebViewLoaderAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "WebViewLoaderAsyncTask";

    private WebView mWebView;

    private boolean mUseCache;

    private String mUrl;

    // some static caching for data, NOTE: this could be VERY VERY BIG
    private static String sData = null;
    /**
     * A single-entry cache shared by every instance, holding only the body of the last URL loaded
     * with caching on.
     */
    private static String sLastUrl = null;

    public WebViewLoaderAsyncTask(Context aContext, WebView aWebView, boolean aUseCache, String aUrl) {
        mWebView = aWebView;
        mUseCache = aUseCache;
        mUrl = aUrl;
    }

    /**
     * use this method to determine whether or not it is necessary to call loadUrl
     *
     * @param aUrl
     * @return true if cached data is available for the requested url
     */
    public static boolean hasCachedDataForUrl(String aUrl) {
        // Also false when the cached fetch returned null, so the caller loads again.
        return (sData != null && sLastUrl != null && sLastUrl.equals(aUrl));
    }

    public static void loadUrl(Context aContext, WebView aWebView, String aUrl) {
        loadUrl(aContext, aWebView, aUrl, true);
    }

    /**
     * loads the resource described by aUrl
     * @param aContext context passed to the task
     * @param aWebView the WebView to populate with the data
     * @param aUrl URL to load, including any query string information
     * @param aUseCache whether to use the cached data of the last loaded url
     */
    public static void loadUrl(Context aContext, WebView aWebView, String aUrl, boolean aUseCache) {
        Log.i(TAG, "loadUrl:" + aUrl);
        WebViewLoaderAsyncTask urlLoader = new WebViewLoaderAsyncTask(aContext, aWebView, aUseCache, aUrl);
        urlLoader.execute();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... urls) {
        String data = null;
        // A null or empty URL passes null data to the WebView.
        if (mUrl != null && !mUrl.equals("")) {
            try {
                data = getData(mUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private String getBaseUrl(String aUrl) {
        String baseUrl = null;
        try {
            URL url = new URL(aUrl);
            baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
        } catch(MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return baseUrl;
    }

    /**
     * gets the data from a specific url, using the cache if enabled
     * @param aUrl
     * @return String
     * @throws IOException
     */
    private String getData(String aUrl) throws IOException {
        String data = null;
        if (mUseCache) {
            // The cache hits only on an exact string match. If readUrl throws, both the old data
            // and the old URL are kept. Uncached loads never touch the cache.
            if (!aUrl.equals(sLastUrl)) {
                sData = CommunityHttpUtils.readUrl(aUrl);
                sLastUrl = aUrl;
            }
            data = sData;
        } else {
            data = CommunityHttpUtils.readUrl(aUrl);
        }
        return data;
    }

    @Override
    protected void onPostExecute(String data) {
        // Runs on the UI thread, and data is null if the fetch failed.
        mWebView.loadDataWithBaseURL(getBaseUrl(mUrl), data, "text/html", "UTF-8", null);
    }
}
