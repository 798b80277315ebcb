package com.midevan.kidfolio;

import android.content.Context;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.community.StaticStorageApplication;

public class Kidfolio extends StaticStorageApplication {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        // Stays null until onCreate runs, and getStaticApplicationContext returns null before
        // then.
        sAppContext = this.getApplicationContext();
        AmazonShoppingListener.getInstance("YOUR_AMAZON_APP_KEY",this);
    }

    public static Context getStaticApplicationContext() {
        return sAppContext;
    }
}
