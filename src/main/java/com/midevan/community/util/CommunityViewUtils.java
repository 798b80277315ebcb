/*
 * Shows an alert whose positive button finishes the calling activity, with a ready-made
 * no-connection variant.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.midevan.community.R;

public class CommunityViewUtils {
	
	private static final String TAG = "CommunityViewUtils";
	

	public static void showNoInternetAlert(final Activity activity) {
		showAlertAndCloseActivity(activity, R.string.cannot_connect, R.string.connect_to_wifi_gprs, R.string.ok);
	}

	/**
	 * The dialog is cancelable, so dismissing it without the button leaves the activity open. A
	 * failure to build or show it is only logged.
	 */
	public static void showAlertAndCloseActivity(
			final Activity activity,
			int titleResId,
			int messageResId,
			int positiveButtonResId) {

		try {
			AlertDialog.Builder builder = Utils.getAlertDialogBuilder(activity);
			builder.setTitle(titleResId);
			builder.setMessage(messageResId);
			builder.setCancelable(true);
			builder.setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

}
