/*
 * Application class that, on process start, keeps the application context in a static field for
 * code without a Context, installs the app's slip configuration and registers a shopping listener
 * with this application.
 */
package com.midevan.kidfolio;

import android.content.Context;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.community.StaticStorageApplication;
import com.midevan.community.util.SlipConfig;
import com.midevan.kidfolio.util.KidfolioSlipConfig;

public class Kidfolio extends StaticStorageApplication {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = this.getApplicationContext();
        // Set for every screen and receiver; Loader's start still does the first-start work
        SlipConfig.setSlipConfig(new KidfolioSlipConfig());
        AmazonShoppingListener.getInstance("YOUR_AMAZON_APP_KEY",this);
    }

    public static Context getStaticApplicationContext() {
        return sAppContext;
    }
}
