/*
 * Registers the device with Google Cloud Messaging and sends the resulting token to the server
 * through ApiProxy. It caches the token and the app version code in Prefs. registerForGcm decides
 * whether a registration is needed, and register does the network work on an AsyncTask background
 * thread. getVersion supplies the version code for both the check and the saved value. A
 * registration is repeated when no token is cached or when the app version has changed since the
 * last successful save.
 */
package com.midevan.community.util.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.Prefs;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmUtils {

    private static final String TAG = GcmUtils.class.getName();

    private static final String GCM_REGISTRATION_ID = "GcmRegistrationId";
    private static final String GCM_REGISTERED_WITH_APP_VERSION = "GcmRegisteredWithAppVersion";

    public static void registerForGcm(Context aContext) {
        registerForGcm(aContext, false);
    }

    /**
     * With aForceSave true the cache is ignored and registration always runs. Otherwise it runs
     * only when needed: for example, a cached version of 12 and a current version of 13 triggers a
     * new registration.
     */
    public static void registerForGcm(Context aContext, boolean aForceSave) {
        if (aForceSave) {
            register(aContext);
        } else {
            String gcmRegistrationId = Prefs.getString(aContext, GCM_REGISTRATION_ID, null);
            int gcmRegisteredWithAppVersion = Prefs.getInt(aContext, GCM_REGISTERED_WITH_APP_VERSION, 0);
            int currentAppVersion = getVersion(aContext);

            if (gcmRegistrationId == null || currentAppVersion != gcmRegisteredWithAppVersion) {
                register(aContext);
            }
        }
    }

    private static void register(final Context aContext) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(aContext);
                String registrationId;

                try {
                    registrationId = gcm.register(aContext.getString(R.string.gcm_project_number));

                    ApiResponse apiResponse = ApiProxy.GCMManagement.storeNotificationDeviceToken(aContext, registrationId);

                    // Prefs are written only after the server accepts the token, so a rejected
                    // upload leaves the cache unchanged and the next check registers again.
                    if (apiResponse.isStatusSuccess()) {
                        Prefs.putString(aContext, GCM_REGISTRATION_ID, registrationId);
                        Prefs.putInt(aContext, GCM_REGISTERED_WITH_APP_VERSION, getVersion(aContext));
                    }
                }
                catch (IOException e) {
                    // An IOException is only logged, and nothing is cached, so a later call
                    // retries.
                    Log.e(TAG, e.getMessage(), e);
                }

                return null;
            }
        }.execute(null, null, null);
    }


    /**
     * Returns the installed package's versionCode, or 0 when the lookup throws
     * NameNotFoundException.
     */
    private static int getVersion(Context aContext) {
        int version = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}

        return version;
    }

}
