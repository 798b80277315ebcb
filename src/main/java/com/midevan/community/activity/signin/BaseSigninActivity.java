/*
 * Base activity for the sign-in screens that passes every lifecycle callback it overrides (create,
 * pause, resume, destroy, activity result, saved state) on to FacebookSdk3Utils, so subclasses get
 * Facebook session handling without extra code. It also gives subclasses input checks, shared
 * dialogs and the steps that run once sign-in succeeds. On success, handleSigninComplete opens the
 * class named in a "LoginBundle" intent extra if one resolves, and otherwise opens the main class.
 * The static helpers write or clear the stored login state in CommunitySharedPreferences and then
 * refresh the HTTP app parameters. getBundle writes the same keys that handleLoginBundle later
 * reads.
 */
package com.midevan.community.activity.signin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.midevan.community.R;
import com.midevan.community.activity.BaseActivity;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.os.Log;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.notification.GcmUtils;
import com.midevan.community.widget.SliderRelativeLayout;

public class BaseSigninActivity extends BaseActivity {

    /**
     * Analytics event id used by this class and by subclasses such as RegisterActivity.
     */
    public static final String EVENTID = "SignIn";
    private static final String TAG = BaseSigninActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk3Utils.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the themed progress dialog whenever the activity leaves the foreground, so one
        // started by a sign-in request is not left showing over a paused screen.
        Utils.ThemeProgressDialog.dismiss();
        FacebookSdk3Utils.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookSdk3Utils.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FacebookSdk3Utils.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, a Facebook login started from this activity would never receive
        // its result.
        FacebookSdk3Utils.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookSdk3Utils.onSaveInstanceState(this, outState);
    }

    // =================================================================================================================

    public boolean isEmpty(EditText aEditText) {
        // Reads the field's current text and applies the string check below, so a field holding
        // only spaces counts as empty.
        return isEmpty(aEditText.getText().toString());
    }

    public boolean isEmpty(String str) {
        // Null counts as empty, and so does whitespace: "  " trims to length 0 and returns true.
        return (str == null) || (str.trim().length() == 0);
    }

    // -----------------------------------------------------------------------------------------------------------------

    protected void showSigninCompleteDialog(final Activity aActivity, String aUsername) {
        // The OK button runs handleSigninComplete with the activity that was passed in. That
        // activity also supplies the "signed in as" message text.
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.signin_completed)
                .setMessage(aActivity.getString(R.string.signed_in_as, aUsername))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleSigninComplete(aActivity);
                    }
                })
                .create()
                .show();
    }

    protected void handleSigninComplete(final Activity aActivity) {
        // Reports success to analytics and then notifies SlipConfig with a null user, before
        // deciding where to go next.
        AnalyticsUtils.logEvent(EVENTID, "sign_in_update_ui_logged_in", "Signin", "Success");
        SlipConfig.notifyLoggedIn(aActivity, /*user*/null);
        // If the login bundle started a target activity, only this screen is closed. Otherwise the
        // main class is opened with fromLogin=true. Both paths finish this activity, so the
        // sign-in screen does not stay on the back stack.
        if (!handleLoginBundle()) {
            final Intent intent = new Intent(aActivity, SlipConfig.getMainClass());
            intent.putExtra("fromLogin", true);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * getBundle writes these keys and handleLoginBundle reads them, so they must stay in step.
     * This class writes the message resource id but reads only the class name.
     */
    public static final String BUNDLE_NAME = "LoginBundle";
    public static final String BUNDLE_LOGIN_COMPLETE_CLASS = "LoginCompleteClass";
    public static final String BUNDLE_LOGIN_MESSAGE_RESID = "LoginMessageResId";

    /**
     * Returns true only when the intent carries a LoginBundle whose class name resolves through
     * Class.forName and an activity was started for it. A missing intent, bundle or name, or an
     * unknown class (its stack trace is printed), returns false, and the caller then falls back to
     * the main class.
     */
    private boolean handleLoginBundle() {
        boolean loginHandled = false;
        if (getIntent() != null) {
            final Bundle b = getIntent().getBundleExtra(BUNDLE_NAME);
            if (b != null) {
                final String className = b.getString(BUNDLE_LOGIN_COMPLETE_CLASS);
                if (className != null) {
                    Class<?> clazz = null;
                    try {
                        clazz = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (clazz != null) {
                        // SliderRelativeLayout.startActivity is tried first. If it throws anything
                        // at all, the class is started with a plain Intent, and the login still
                        // counts as handled.
                        try {
                            SliderRelativeLayout.startActivity(this, clazz);
                            loginHandled = true;
                        } catch (Throwable e) {
                            // fall back to a plain activity start
                            startActivity(new Intent(this, clazz));
                            loginHandled = true;
                        }
                    }
                }
            }
        }
        return loginHandled;
    }

    protected void showPasswordResetDialog() {
        // This dialog and the three below use a null OK listener, so tapping OK only dismisses
        // them.
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.password_reset)
                .setMessage(R.string.password_reset_description)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    protected void showEmailPasswordRequiredDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.login_error)
                .setMessage(R.string.email_password_required)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    protected void showInvalidEmailDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalid_email)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    protected void showEmailRequiredForPasswordReset() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.email_required_for_pass_reset)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    // -----------------------------------------------------------------------------------------------------------------

    protected static void restartActivity(final Activity aActivity) {
        // Static, so any Activity can return to the main class. The caller is finished after the
        // new activity is started.
        aActivity.startActivity(new Intent(aActivity, SlipConfig.getMainClass()));
        aActivity.finish();
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static Bundle getBundle(Class<?> aOnLoginCompleteClass, int aLoginMessageResId) {
        final Bundle b = new Bundle();
        // Stores the fully qualified class name because handleLoginBundle resolves it again with
        // Class.forName.
        b.putString(BUNDLE_LOGIN_COMPLETE_CLASS, aOnLoginCompleteClass.getName());
        b.putInt(BUNDLE_LOGIN_MESSAGE_RESID, aLoginMessageResId);
        return b;
    }

    public static void setLoggedIn(Activity aContext, User user, String token) {
        // Stores username, email, user id and token. The numeric id is turned into a string by
        // concatenation, for example 42 becomes "42". The same id string goes to analytics
        // demographics. setAppParams is called only after all the preferences are written.
        Log.w(TAG, "Logged in. username=" + user.getUsername() + " email=" + user.getEmail());
        CommunitySharedPreferences.setUsername(aContext, user.getUsername());
        CommunitySharedPreferences.setEmail(aContext, user.getEmail());
        CommunitySharedPreferences.setUserId(aContext, "" + user.getId());
        AnalyticsUtils.storeDemographicsForUserId("" + user.getId());
        CommunitySharedPreferences.setToken(aContext, token);
        CommunityHttpUtils.setAppParams(aContext, true);
    }

    public static void setFbUserId(Activity aContext, String aFbUserId) {
        Log.w(TAG, "setFbUserId:" + aFbUserId);
        // Only the Facebook user id is stored here, and clearLoggedIn below does not reset it.
        CommunitySharedPreferences.setFbUserId(aContext, aFbUserId);
    }

    public static void clearLoggedIn(Activity aContext) {
        Log.w(TAG, "Logged out");
        // Sets each login preference to null, refreshes the app parameters, then registers for GCM
        // again using the application context rather than the activity.
        CommunitySharedPreferences.setUsername(aContext, null);
        CommunitySharedPreferences.setEmail(aContext, null);
        CommunitySharedPreferences.setUserId(aContext, null);
        CommunitySharedPreferences.setToken(aContext, null);
        CommunityHttpUtils.setAppParams(aContext, true);
        GcmUtils.registerForGcm(aContext.getApplicationContext(), true);
    }

}
