/*
 * Runs the store's sign-in screen: email/password login, Facebook login, account creation,
 * password reset and the terms of use, all dispatched from onClick. Each server call runs in an
 * ApiAsyncTask, and its onPostSuccess stores the session through SigninActivity.setLoggedIn before
 * moving on. A caller-supplied reason is kept in a static field before launch, shown by initViews
 * and cleared in onDestroy. After email login the screen either starts the class named in the
 * launching intent's login bundle or finishes. Facebook login chains the "me" response, an exists
 * check, an optional username prompt, registration and a profile fetch that opens
 * MyAccountActivity.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.response.FbUserExistsResponse;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.os.Log;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.TermsOfUseUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.util.WebUtils;
import com.midevan.community.widget.SliderRelativeLayout;

import org.json.JSONObject;

public class CommerceLoginActivity extends CommerceBaseActivity implements View.OnClickListener {
    
    private static final String TAG = CommerceLoginActivity.class.getName();

    /**
     * Analytics event name, also reused as the label of the email login event.
     */
    private static final String EVENTID = "Login";
    
    private EditText mLoginEmail;
    private EditText mLoginPassword;

    private EditText mCreateEmail;
    private EditText mCreatePassword;
    private EditText mCreateUserName;
    
    /**
     * Public key under which callers must put the Bundle from getBundle as an intent extra;
     * handleLoginBundle reads it back.
     */
    public  static final String BUNDLE_NAME         = "LoginBundle";
    private static final String BUNDLE_LOGIN_COMPLETE_CLASS  = "LoginCompleteClass";
    /**
     * Written by getBundle; nothing in this class reads it back.
     */
    private static final String BUNDLE_LOGIN_MESSAGE_RESID   = "LoginMessageResId";

    // Reason given by the caller for showing the login screen; cleared on destroy
    private static String mLoginReason = null;
    
    /**
     * The reason goes into the static field rather than the intent, so the new instance's
     * initViews can read it. The intent carries no extras, so handleLoginBundle finds no bundle
     * for screens started this way.
     */
    public static void callLoginActivityForResult(Activity aParentActivity, String aReason, int requestCode) {
        mLoginReason = aReason;
        Intent intent = new Intent(aParentActivity, CommerceLoginActivity.class);
        aParentActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as callLoginActivityForResult but without a result. The reason is still shared through
     * the static field.
     */
    public static void callLoginActivity(Activity aParentActivity, String aReason) {
        mLoginReason = aReason;
        Intent intent = new Intent(aParentActivity, CommerceLoginActivity.class);
        aParentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(Utils.getCurrentTheme(this));
        ViewUtils.setContentView(this, R.layout.commerce_login_activity);
        // View references must be fetched before setListeners, which attaches watchers and click
        // listeners to them.
        fetchReferenceToViews();
        setListeners();
        initViews();
        
        FacebookSdk3Utils.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Clearing here means a later launch that passes a null reason shows no stale dialog.
        mLoginReason = null;
        super.onDestroy();
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
        
        FacebookSdk3Utils.onDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        FacebookSdk3Utils.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        FacebookSdk3Utils.onResume(this);
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request or result code, this screen finishes once the Facebook helper has
        // seen the result.
        FacebookSdk3Utils.onActivityResult(this, requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      FacebookSdk3Utils.onSaveInstanceState(this, outState);
    }    

    @Override
    public void onClick(View v) {
        ViewUtils.hideSoftInput(this);
        // Only the two paths that validate first log analytics. They log only when validation
        // passes. Facebook and terms of use run without checks.
        if (v.getId() == R.id.loginLogInButton) {
            if (validateCredentialsForLogin()) {
                AnalyticsUtils.logEventButton(EVENTID, "store_sign_in", EVENTID);
                requestUserLogin(this);
            }
        } else if (v.getId() == R.id.loginFacebookButton) {
            requestFacebookLogin(this);
        } else if (v.getId() == R.id.loginForgotPassword) {
            if (validateCredentialsForPassswordReset()) {
                AnalyticsUtils.logEventButton(EVENTID, "password_reset", "Password Reset");
                requestPasswordReset(this);
            }
        } else if (v.getId() == R.id.loginCreateAccountButton) {
            if (areFieldsValid(this)) {
                requestCreateUser(this);
            }
        } else if (v.getId() == R.id.loginTosButton) {
            TermsOfUseUtils.showTermsOfUse(this);
        }
    }

    /**
     * Looks up the five input fields. Every validator and request method reads them.
     */
    private void fetchReferenceToViews() {
        mLoginEmail     = (EditText) findViewById(R.id.loginEmailOrUsername);
        mLoginPassword  = (EditText) findViewById(R.id.loginPassword);
        mCreateEmail    = (EditText) findViewById(R.id.loginCreateEmail);
        mCreatePassword = (EditText) findViewById(R.id.loginCreatePassword);
        mCreateUserName = (EditText) findViewById(R.id.loginCreateUserName);
    }

    private void setListeners() {
        TextView titleTextView = (TextView)findViewById(R.id.loginAppName);
        // The title string is formatted with the configured application name.
        titleTextView.setText(getString(R.string.login_log_into, SlipConfig.getApplicationName()));

        // Add underline to Forgot Password
        TextView forgotPassword =(TextView) findViewById(R.id.loginForgotPassword);
        // The span covers the whole current text, from 0 to its length, so the link is underlined
        // end to end.
        SpannableString content = new SpannableString(forgotPassword.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPassword.setText(content);
        
        //listen to each element when text changes
        addTextChangedListener(mLoginEmail);
        addTextChangedListener(mLoginPassword);
        addTextChangedListener(mCreateEmail);
        addTextChangedListener(mCreatePassword);
        addTextChangedListener(mCreateUserName);

        // All five clickable views route to this activity's onClick.
        findViewById(R.id.loginForgotPassword).setOnClickListener(this);
        findViewById(R.id.loginLogInButton).setOnClickListener(this);
        findViewById(R.id.loginFacebookButton).setOnClickListener(this);
        findViewById(R.id.loginCreateAccountButton).setOnClickListener(this);
        findViewById(R.id.loginTosButton).setOnClickListener(this);
    }

  @Override
  protected void initViews() {
      super.initViews();
      setNavTitle(R.string.login);
      // The dialog appears only when a caller supplied a reason through one of the static
      // launchers.
      if (mLoginReason != null) Utils.ThemeAlertDialog.showInfo(this, mLoginReason);
  }

  /**
   * Both trimmed values must be non-empty. A password of three spaces trims to "" and brings up
   * the required dialog. The login field is not format-checked here, unlike the reset path.
   */
  private boolean validateCredentialsForLogin() {
        boolean loginReady = false;
        String email    = mLoginEmail.getText().toString().trim();
        String password = mLoginPassword.getText().toString().trim();
        if (email.length() > 0 && password.length() > 0) {
          loginReady = true;
        } else {
            showEmailPasswordRequiredDialog();
        }
        return loginReady;
    }

    /**
     * Checks run in order and the first failure shows one dialog: empty field, then a lowercased
     * copy tested by isValidEmailAddress. requestPasswordReset re-reads the field and sends it
     * trimmed but in its original case.
     */
    private boolean validateCredentialsForPassswordReset() {
        boolean resetReady = false;
        String email = mLoginEmail.getText().toString().trim();
        if (email.length() <= 0) {
            showEmailRequiredForPasswordReset();
        } else if (!WebUtils.isValidEmailAddress(email.toLowerCase())) { 
            showInvalidEmailDialog();
        } else {
            resetReady = true;
        }
        return resetReady;
    }

    /**
     * The field values are read on the calling thread into finals before the task starts, so
     * doInBackground touches no views. onPostSuccess casts its result to LoginResponse, so the
     * login call's payload must be that type.
     */
    private void requestUserLogin(final Activity aContext) {
        final String email = mLoginEmail.getText().toString().trim();
        final String password = mLoginPassword.getText().toString().trim();
        
        new ApiAsyncTask(aContext, R.string.logging_in) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                return ApiProxy.RESTAccount.login(email, password);
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                LoginResponse loginResponse = (LoginResponse)aObject;
                SigninActivity.setLoggedIn(aContext, loginResponse.getUser(), loginResponse.getToken());
                handleLoginResponse();
            }
        }.execute();
    }
    
    private void handleLoginResponse() {
        SlipConfig.notifyLoggedIn(this,null);

        // When handleLoginBundle has started a follow-up screen, this activity is not finished
        // here.
        if (!handleLoginBundle()) {
            finish();
        }
    }

    private void requestFacebookLogin(final Activity aActivity) {
        Log.w(TAG,"requestFacebookLogin: pressed");
        AnalyticsUtils.logEventButton(EVENTID, "Facebook", "store_sign_in_fb_auth");
        // The listener receives the raw JSON text of the "me" request. handleMeResponse parses it.
        FacebookSdk3Utils.getMeRequest(aActivity, R.string.signing_in, new FacebookSdk3Utils.Listener() {
            @Override
            public void onComplete(String aJsonString) {
                handleMeResponse(aActivity, aJsonString);
            }
        });
    }
    
    /**
     * There are three outcomes. With an "error" object, its "message" is appended after a newline
     * to the failure text. With no "id", the whole raw response is appended. Otherwise the id goes
     * on to the exists check. Null or non-JSON input, or an "error" without "message", lands in
     * the catch and shows only the generic failure text.
     */
    protected static void handleMeResponse(final Activity aContext, String response) {
      try {
          JSONObject jo = new JSONObject(response);
          if (jo.has("error")) {
              JSONObject joError = jo.getJSONObject("error");
              String error = joError.getString("message");
              Log.e(TAG,"handleMeResponse: ERROR: " + error);
              Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, aContext.getString(R.string.login_with_facebook_failed) + "\n" + error);
          } else {
              if (!jo.has("id")) {
                  Log.e(TAG,"handleMeResponse: no id: " + response);
                  Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, aContext.getString(R.string.login_with_facebook_failed) + "\n" + response);
              } else {
                  final String fbUserId = jo.getString("id");
                  requestFacbookExists(aContext, fbUserId);
              }
          }
      } catch (final Exception ex) {
          Log.e(TAG,"handleMeResponse: response json " + response, ex);
          Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, R.string.login_with_facebook_failed);
      }
  }

    /**
     * Uses the ApiAsyncTask constructor without a progress message. The Context is cast to
     * Activity on success, so callers must pass an Activity, as handleMeResponse does. An existing
     * account registers with an empty username. A new one is asked for a name first.
     */
    protected static void requestFacbookExists(final Context aContext, final String aFbUserId) {
        new ApiAsyncTask() {
            @Override
            protected ApiResponse doInBackground(Void... params1) {
                return ApiProxy.RESTFacebook.exists(aContext, aFbUserId);
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                FbUserExistsResponse userExistResponse = (FbUserExistsResponse)aObject;
                if (userExistResponse.getExists()) {
                    facebookRegisterUserAsync((Activity)aContext, aFbUserId, "");
                } else {
                    facebookPromptForUsername((Activity) aContext, aFbUserId);
                }
            }
        }.execute();
    }
    
    private static void facebookPromptForUsername(final Activity aActivity, final String aId) {
        // Closes the progress dialog before the username prompt is shown.
        Utils.ThemeProgressDialog.dismiss();
        aActivity.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(aActivity);
                dialog.setContentView(R.layout.community_login_with_facebook_username);
                dialog.setTitle(R.string.enter_username);
                Button cancel = (Button) dialog.findViewById(R.id.lwfCancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cancelling only closes the prompt. The user is not registered and stays
                        // on this screen.
                        dialog.dismiss();
                    }
                });
                Button ok = (Button) dialog.findViewById(R.id.lwfOK);
                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        EditText tfUsername = (EditText) dialog.findViewById(R.id.et_username);
                        // Unlike the create-account form, the username is trimmed before it is
                        // validated. An invalid name leaves the prompt open behind the error.
                        String username = tfUsername.getText().toString().trim();
                        if (!WebUtils.isValidUsername(username)) {
                            Utils.ThemeAlertDialog.showError(aActivity, R.string.create_account_error_invalid_username);
                        } else {
                            dialog.dismiss();
                            facebookRegisterUserAsync(aActivity, aId, username);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Returns true only when the launching intent holds a BUNDLE_NAME bundle whose class name
     * loads. For example, getBundle(ShopHomeActivity.class, id) stores
     * "com.midevan.commerce.activity.ShopHomeActivity", and Class.forName resolves it. A missing
     * intent, bundle or name, or a ClassNotFoundException, returns false so the caller finishes.
     */
    private boolean handleLoginBundle() {
        boolean restartAndReturn = false;
        Intent i = getIntent();
        if (i != null) {
            Bundle bun = i.getBundleExtra(BUNDLE_NAME);
            if(bun != null) {
                String completeClassName = bun.getString(BUNDLE_LOGIN_COMPLETE_CLASS);
                if(completeClassName != null) {
                    try {
                        Class<?> clazz = Class.forName(completeClassName);
                        SliderRelativeLayout.startActivity(this, clazz);
                        restartAndReturn = true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } 
                }
            }
        }        
        return restartAndReturn;
    }

    /**
     * On success the only effect is an informational dialog. The screen stays open.
     */
    private void requestPasswordReset(final Activity aContext) {
        final String email = mLoginEmail.getText().toString().trim();

        new ApiAsyncTask(aContext, R.string.resetting) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                return ApiProxy.RESTAccount.resetPassword(email);
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                handlePasswordResetResponse();
            }
        }.execute();
        
    }
    
    private void handlePasswordResetResponse() {
        showPasswordResetDialog();
    }

    private void showPasswordResetDialog() {
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.password_reset)
        .setMessage(R.string.password_reset_description)
        .setPositiveButton(R.string.ok, null).create().show();
    }

    private void showEmailPasswordRequiredDialog() {
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.login_error)
        .setMessage(R.string.email_password_required)
        .setPositiveButton(R.string.ok, null)
        .create().show();
    }

    private void showInvalidEmailDialog() {
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.error)
        .setMessage(R.string.invalid_email)
        .setPositiveButton(R.string.ok, null)
        .create().show();
    }

    private void showEmailRequiredForPasswordReset() {
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.error)
        .setMessage(R.string.email_required_for_pass_reset)
        .setPositiveButton(R.string.ok, null)
        .create().show();
    }
        
    /**
     * The user id is read from CommunitySharedPreferences and must be a decimal integer string,
     * because Integer.parseInt throws NumberFormatException on null or non-numeric text. The event
     * is sent before the request starts.
     */
    private static void requestUserProfile(final Activity aContext) {
        final String userId = CommunitySharedPreferences.getUserId(aContext);
        EventManager.send(aContext, "EVENT_TYPE_RequestUserProfile");
        new ApiAsyncTask(aContext) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTUser.getInfo(Integer.parseInt(userId));
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                User user = (User)aObject;
                UserProfile userProfile = user.getUserProfile();
                handleReceivedUserProfile(aContext, userProfile);
            }
        }.execute();
    }

    /**
     * Demographics are stored before MyAccountActivity starts, and the passed activity is then
     * finished.
     */
    private static void handleReceivedUserProfile(Activity mActivity, UserProfile userProfile) {
        // store profile (demographics) for userId
        AnalyticsUtils.storeDemographicsForUserId(userProfile);
        
        // call activity..
        MyAccountActivity.startActivity(mActivity);
        mActivity.finish();
    }


    private static void facebookLoginComplete(final Activity aActivity) {
        requestUserProfile(aActivity);
    }

    /**
     * The access token and expiry are read before the task starts. The expiry is sent as its
     * decimal text, so 12345 becomes "12345". Callers pass "" as the username for accounts that
     * already exist.
     */
    private static void facebookRegisterUserAsync(final Activity aActivity, final String aFbUserId, final String aUsername) {
        final String accessToken = FacebookSdk3Utils.getAccessToken();
        final long   accessExpires = FacebookSdk3Utils.getExpirationDate();
        new ApiAsyncTask(aActivity, R.string.logging_in) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                //register() method returns the data we need to be logged in
                return ApiProxy.RESTFacebook.register(aActivity, accessToken, "" + accessExpires, aFbUserId, aUsername); 
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                LoginResponse loginResponse = (LoginResponse)aObject;
                // The session and the Facebook id are stored before facebookLoginComplete, whose
                // profile request reads the user id from CommunitySharedPreferences.
                SigninActivity.setLoggedIn(aActivity, loginResponse.getUser(), loginResponse.getToken());
                setFbUserId(aActivity, aFbUserId);
                facebookLoginComplete(aActivity);
            }
        }.execute();
    }

    public static void setFbUserId(Activity aContext, String aFbUserId) {
        Log.w(TAG,"setFbUserId:" + aFbUserId);
        CommunitySharedPreferences.setFbUserId(aContext, aFbUserId);
    }

    /**
     * A null class throws a NullPointerException at getName. Callers must put the result under
     * BUNDLE_NAME in the intent that launches this screen.
     */
    public static Bundle getBundle(Class<?> aOnLoginCompleteClass, int aLoginMessageResId) {
        Bundle bun = new Bundle();
        bun.putString(BUNDLE_LOGIN_COMPLETE_CLASS, aOnLoginCompleteClass.getName());
        bun.putInt(BUNDLE_LOGIN_MESSAGE_RESID, aLoginMessageResId);
        return bun;
    }

    /**
     * Trimmed values are sent, while areFieldsValid() checks the untrimmed username and lowercases
     * the trimmed email only for its check. The email is sent in its original case.
     */
    private void requestCreateUser(final Activity aContext) {

        // The User is built from the view values on the calling thread, so the background call
        // only sends data.
        final User newUser = new User();
        
        newUser.setUsername(mCreateUserName.getText().toString().trim());
        newUser.setPassword(mCreatePassword.getText().toString().trim());
        newUser.setEmail   (mCreateEmail.getText().toString().trim());
       
        new ApiAsyncTask(aContext, R.string.creating) {
            @Override
            protected ApiResponse doInBackground(Void... paramses) {
                return ApiProxy.RESTAccount.create(aContext, newUser);
            }
            @Override
            protected void onPostSuccess(Object aObject) {
                handleCreateUserResponse(aContext, (LoginResponse)aObject);
            }
        }.execute();
    }

    private void handleCreateUserResponse(Activity aContext, LoginResponse aLoginResponse) {
        // The new account is logged in at once with the returned token, before the user has
        // confirmed the verification dialog.
        SigninActivity.setLoggedIn(aContext, aLoginResponse.getUser(), aLoginResponse.getToken());
        showVerifyAccountDialog(aContext);
    }

    private void showVerifyAccountDialog(Context aContext) {
      Utils.getAlertDialogBuilder(aContext)
        .setTitle(R.string.verify_account)
        .setMessage(R.string.verify_account_description)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This is the only place the screen sets a result. Callers of
                // callLoginActivityForResult get RESULT_OK only after creating an account. Every
                // other exit leaves Android's default RESULT_CANCELED.
                setResult(RESULT_OK);   // Pass result back up to the Activity that called us
                finish();
            }
        })
        .create()
        .show();
    }
    
    /**
     * Returns true for null or for text that is only whitespace, such as "  ".
     */
    public boolean isEmpty(String aString) {
        return aString == null || aString.trim().length() == 0;
    }
    
    /**
     * The first failing check decides which single dialog appears: any empty field, then the email
     * format, then the username format. The username check runs only after both other fields are
     * filled.
     */
    private boolean areFieldsValid(Activity aContext) {
        boolean fieldsValid = false; 
        if(isEmpty(mCreateUserName) || 
           isEmpty(mCreateEmail) || 
           isEmpty(mCreatePassword)) {
            showFieldsRequiredDialog(aContext);
        } else if (!WebUtils.isValidEmailAddress(mCreateEmail.getText().toString().trim().toLowerCase())) {
          showInvalidEmailDialog(aContext);
        } else if (!WebUtils.isValidUsername(mCreateUserName.getText().toString())) {
          showInvalidUsernameDialog(aContext);
        } else {
            fieldsValid = true;
        }
        return fieldsValid;
    }

    private void showFieldsRequiredDialog(Context aContext) {
        Utils.getAlertDialogBuilder(aContext, R.string.create_account_error, R.string.login_create_fields_required)
        .setPositiveButton(R.string.ok, null)
        .create().show();
    }

    /**
     * Shows the same message as the no-argument showInvalidEmailDialog, but under the
     * create-account error title.
     */
    private void showInvalidEmailDialog(Context aContext) {
      Utils.getAlertDialogBuilder(aContext, R.string.create_account_error, R.string.invalid_email)
      .setPositiveButton(R.string.ok, null)
      .create().show();
    }

    private void showInvalidUsernameDialog(Context aContext) {
        Utils.getAlertDialogBuilder(aContext, R.string.create_account_error, R.string.create_account_error_invalid_username)
        .setPositiveButton(R.string.ok, null)
        .create().show();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the shop home screen instead of returning to whichever screen
        // launched login.
        ShopHomeActivity.callShopHomeActivity(this);
        finish();
    }
    
}
