/*
 * Maps a chosen app store, held in one static field, to a store page for a package and opens that
 * page. getAppStoreLink builds a link string, while goToAppPackageInMarket launches the page and
 * shows a toast when the store cannot be opened. Only the google and amazon values get
 * store-specific handling.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.midevan.community.R;

public class AppStoreUtils {

	public static final String APP_STORE_AMAZON = "amazon";
	public static final String APP_STORE_ANDROID_MARKET = "google";
	public static final String APP_STORE_ARVATO = "arvato";
	public static final String APP_STORE_BINATONE = "binatone";
	public static final String APP_STORE_VERIZON = "verizon";
	public static final String APP_STORE_VODAFONE = "vodafone";
	public static final String APP_STORE_FUHU = "fuhu";
	public static final String APP_STORE_NOOK = "nook";
	public static final String APP_STORE_DEUTSCHE_TELEKOM_PREINSTALL = "dtpreinstall";

	/**
	 * Defaults to google, and setAppStore replaces it for every caller; a null value makes both
	 * link methods throw on equals.
	 */
	public static String mAppStore = APP_STORE_ANDROID_MARKET;

	public static String getAppStore() {
		return mAppStore;
	}
	
	public static String getAppStoreLink(Context aContext) {
		String link = null;
		
		String packageName = aContext.getPackageName();
		if (mAppStore.equals(APP_STORE_ANDROID_MARKET)) { 
			link = "market://details?id=" + packageName;
		} else if (mAppStore.equals(APP_STORE_AMAZON)) {
			link = "amzn://apps/android?p=" + packageName;
		} else {
			link = "market://details?id=" + packageName;
		}
		
		return link;
	}

	public static void goToAppPackageInMarket(Activity aActivity, String packageName) {
		// Unlike getAppStoreLink, stores other than google and amazon get no fallback link here,
		// only the could-not-launch toast.
		if (getAppStore().equals(APP_STORE_ANDROID_MARKET)) { 
			try {
				final Intent marketIntent = new Intent (Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				aActivity.startActivity(marketIntent);
			} catch (final ActivityNotFoundException anfe) {
				// there is no market installed on this device?
				showUnableToLaunchMarketAlert(aActivity);
			} catch (Exception e) {
				showUnableToLaunchMarketAlert(aActivity);
			}
		} else if (getAppStore().equals(APP_STORE_AMAZON)) { 
			try {
				final Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
				aActivity.startActivity(intent);
			} catch (final ActivityNotFoundException anfe) {
				showUnableToLaunchMarketAlert(aActivity);
			} catch (Exception e) {
				showUnableToLaunchMarketAlert(aActivity);
			}
		} else {
			showUnableToLaunchMarketAlert(aActivity);
		}

	}
	
	protected static void showUnableToLaunchMarketAlert(final Activity aActivity) {
		Toast.makeText(aActivity, aActivity.getString(R.string.could_not_launch_store), Toast.LENGTH_LONG).show();
	}

	public static void setAppStore(String appStore) {
		mAppStore = appStore;
	}

}
