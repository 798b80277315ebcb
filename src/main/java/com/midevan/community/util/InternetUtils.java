/*
 * Reports network availability as whether the system has an active default network, without
 * checking whether that network is connected.
 */
package com.midevan.community.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class InternetUtils {
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        
        return (connectivityManager.getActiveNetworkInfo() != null);
    }
}
