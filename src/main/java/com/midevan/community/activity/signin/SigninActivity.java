/*
 * Runs the username/password sign-in screen, with Facebook sign-in and password reset as
 * alternatives. onCreate inflates the layout and init wires the three buttons to handlers that
 * hide the keyboard, log analytics and start an ApiAsyncTask whose onPostSuccess stores the login.
 * The Facebook path is a chain: getMeRequest, then handleMeResponse parses the reply, then
 * requestFacbookExists asks the server, then either facebookRegisterUserAsync (and later the
 * profile fetch and restartActivity) runs or a register prompt appears. The static helpers launch
 * this screen, persist the Facebook id and show the sign-out confirmation.
 */
package com.midevan.community.activity.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.response.FbUserExistsResponse;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.util.notification.GcmUtils;

import org.json.JSONObject;

public class SigninActivity extends BaseSigninActivity {
	
	private static final String TAG = SigninActivity.class.getName();
	
	private EditText mUsername;
	private EditText mPassword;
	
	/**
	 * Opens WelcomeActivity rather than this screen, so callers land on the sign-in/register
	 * chooser first.
	 */
	public static void callLoginActivityForResult(Activity parentActivity, String loginReason, int requestCode) {
		WelcomeActivity.startActivityForResult(parentActivity, loginReason, requestCode);		
	}

	public static void callLoginActivity(Activity parentActivity, String loginReason) {
		WelcomeActivity.startActivity(parentActivity, loginReason);		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature and setTheme both run before setContentView; window features cannot
        // be requested once content is set, and the theme must be applied before the layout is
        // inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setTheme(Utils.getCurrentTheme(this));
        setContentView(R.layout.welcome_signin);
        
        // init looks views up by id, so it has to follow setContentView.
        init(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The LoginReason extra set here is what onBackPressed later hands back to WelcomeActivity.
	 */
	public static void startActivity(Activity aActivity,String aLoginReason) {
		Intent zIntent = new Intent(aActivity, SigninActivity.class);
		zIntent.putExtra("LoginReason", aLoginReason);
		aActivity.startActivity(zIntent);
	}

	/**
	 * The bundle is stored under LoginBundle, the same key WelcomeActivity reads when it picks its
	 * layout and forwards to this screen.
	 */
	public static void startActivity(Activity aActivity, Class<?> aClassToInvokeOnLoginSuccess, int aResId) {
		Bundle zBundle = WelcomeActivity.getBundle(aClassToInvokeOnLoginSuccess, aResId);
		Intent zIntent = new Intent(aActivity, SigninActivity.class);
		zIntent.putExtra("LoginBundle", zBundle);
		aActivity.startActivity(zIntent);
	}
	
	public static void startActivity(Activity aActivity, Bundle aBundle) {
		Intent zIntent = new Intent(aActivity, SigninActivity.class);
		zIntent.putExtra("LoginBundle", aBundle);
		aActivity.startActivity(zIntent);
	}
	
	private void init(final Activity aActivity) {

		mUsername = (EditText)findViewById(R.id.welcomeUsername);
		mPassword = (EditText)findViewById(R.id.welcomePassword);

		// Each listener captures aActivity and passes it to its handler.
		findViewById(R.id.welcomeSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickSignIn(aActivity);
			}
		});
		
		findViewById(R.id.welcomeFacebookSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickFacebookSignin(aActivity);
			}
		});
		findViewById(R.id.welcomeForgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickForgotPassword(aActivity);
			}
		});

		ViewUtils.addTextChangedListenerItalics(mUsername);
		ViewUtils.addTextChangedListenerItalics(mPassword);

		// Setting the hint in code replaces any hint given for this field in the layout.
		mUsername.setHint(R.string.welcome_username_or_email);

		// The string resource holds markup, so Html.fromHtml renders it as styled text rather than
		// showing the tags.
		String forgotHtml = getString(R.string.welcome_forgot_password);
		((TextView)findViewById(R.id.welcomeForgotPassword)).setText(Html.fromHtml(forgotHtml));
	}

	@Override
	public void onBackPressed() {
		AnalyticsUtils.logEvent("NewLogin-SignIn-BackPressed", "sign_in_back");
		// WelcomeActivity finishes itself when it opens this screen, so back re-creates it instead
		// of popping the stack. Only the LoginReason string is passed on; when this screen was
		// opened with a LoginBundle, that extra is null and WelcomeActivity picks its layout
		// without a reason.
		WelcomeActivity.startActivity(this, getIntent().getStringExtra("LoginReason"));
		finish();
	}
	
	private void onClickSignIn(Activity aActivity) {
		ViewUtils.hideSoftInput(aActivity);
		AnalyticsUtils.logEvent("NewLogin-SignIn-SignInPressed", "sign_in_pressed");
		// The server call happens only after both fields pass validation; on failure isValidSignIn
		// has already shown a dialog.
		if(isValidSignIn(aActivity)) {			
			AnalyticsUtils.logEvent("NewLogin-SignIn-PassedValidation", "sign_in_validated");
			requestUserLogin(aActivity);
		} else {
			AnalyticsUtils.logEvent("NewLogin-SignIn-FailedValidation", "sign_in_validation_failed");
		}
	}
	
	private void onClickFacebookSignin(Activity aActivity) {
		ViewUtils.hideSoftInput(aActivity);
		AnalyticsUtils.logEvent("NewLogin-SignIn-FacebookPressed", "sign_in_fb_auth");
		requestFacebookLogin(aActivity);
	}
	
	private void onClickForgotPassword(Activity aActivity) {
		ViewUtils.hideSoftInput(aActivity);
		// Reset needs only the username field, so the password may be empty here.
		if(isValidForgotPassword(aActivity)) {
			AnalyticsUtils.logEvent("NewLogin-SignIn-PasswordResetPressed", "password_reset");
			requestPasswordReset(this);
		}
	}
	
	/**
     * This method will validate the username and password fields.  
     */
    private boolean isValidSignIn(Context aContext) {
		boolean valid = true;

		// A single dialog covers both cases, whichever field is empty.
		if (isEmpty(mUsername) || isEmpty(mPassword)) {
			showEmailPasswordRequiredDialog();
			valid = false;
		}

    	return valid;
    }
    
    /**
     * This method will validate the username field.  
     */
    private boolean isValidForgotPassword(Context aContext) {
		boolean valid = true;

		if (isEmpty(mUsername) ) {
			showEmailRequiredForPasswordReset();
			valid = false;
		}

    	return valid;
    }
    
    /**
	 * Sends the entered credentials to the server and shows the sign-in
	 * complete dialog on success.
	 */
	private void requestUserLogin(final Activity aContext) {
		// The values are read on the UI thread and captured as finals, because doInBackground runs
		// off it. The username is trimmed but the password is sent exactly as typed, spaces
		// included.
		final String username = mUsername.getText().toString().trim();
		final String password = mPassword.getText().toString();
		
		new ApiAsyncTask(aContext, R.string.signing_in) {
			
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTAccount.login(username, password);
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				// The cast assumes RESTAccount.login yields a LoginResponse as its success object.
				LoginResponse response = (LoginResponse)aObject;
		    	
	    		// set the new user info
				setLoggedIn(aContext, response.getUser(), response.getToken());

	    		// GCM registration gets the application context, which is not tied to this
	    		// activity's lifetime.
	    		GcmUtils.registerForGcm(aContext.getApplicationContext(), true);

	    		showSigninCompleteDialog(aContext, response.getUser().getUsername());
			}
		}.execute();
		
	}
    
    /**
	 * Sign in with a Facebook account.  
	 */
	private void requestFacebookLogin(final Activity aActivity) {
		Log.w(TAG, "requestFacebookLogin: pressed");
		FacebookSdk3Utils.getMeRequest(aActivity, R.string.signing_in, new FacebookSdk3Utils.Listener() {
			@Override
			public void onComplete(String aJsonString) {
				handleMeResponse(aActivity,aJsonString);
			}
		});
	}
	
	/**
	 * Decides from the Facebook "me" JSON what to do. For example, {"error":{"message":"m"}} shows
	 * the failure text plus "m"; {"name":"n"} with no id shows the failure text plus the raw
	 * reply; {"id":"42"} goes on to requestFacbookExists with "42". Unparsable JSON, or an error
	 * that is not an object or lacks message, throws and ends in the generic failure dialog.
	 */
	protected void handleMeResponse(Activity aContext, String response) {
		try {
			final JSONObject jsonResponse = new JSONObject(response);
			if(jsonResponse.has("error")) {
				JSONObject error = jsonResponse.getJSONObject("error");
				String message = error.getString("message");
				Log.e(TAG, "handleMeResponse: ERROR: "+message);
				Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, aContext.getString(R.string.login_with_facebook_failed)+"\n"+message);
			} else if(!jsonResponse.has("id")) {
				Log.e(TAG, "handleMeResponse: no id: "+response);
				Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, aContext.getString(R.string.login_with_facebook_failed)+"\n"+response);
			} else {
				String fbUserId = jsonResponse.getString("id");
				requestFacbookExists(aContext, fbUserId);
			}
		} catch (Exception ex) {
			Log.e(TAG, "handleMeResponse: response json "+ response,ex);
			Utils.ThemeAlertDialog.showErrorOnUiThread(aContext, R.string.login_with_facebook_failed);
		} 		
	}

	/**
	 * aContext must be an Activity, since onPostSuccess casts it; handleMeResponse passes the
	 * Activity it received. The progress dialog is shown explicitly because this ApiAsyncTask is
	 * built with no arguments.
	 */
	protected void requestFacbookExists(final Context aContext, final String aFbUserId) {
		Utils.ThemeProgressDialog.showOnUiThread(this, R.string.signing_in);
		new ApiAsyncTask() {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTFacebook.exists(aContext, aFbUserId);
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				FbUserExistsResponse response = (FbUserExistsResponse)aObject;
				// An account that exists goes through facebookRegisterUserAsync with an empty
				// username; otherwise the user is offered registration.
				if(response.getExists()) {
					facebookRegisterUserAsync((Activity)aContext, aFbUserId, "");
				} else {
					facebookPromptForRegistration((Activity)aContext);

				}
			}
		}.execute();
	}


	private static void facebookPromptForRegistration(final Activity aActivity) {
		// The progress dialog started in requestFacbookExists is dismissed before the prompt, and
		// the dialog itself is built inside runOnUiThread.
		Utils.ThemeProgressDialog.dismiss();
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = Utils.getAlertDialogBuilder(aActivity, R.string.could_not_login, R.string.cancel_or_register)
					.setPositiveButton(R.string.welcome_register, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									onClickRegister(aActivity);
								}
					}).setNegativeButton(R.string.cancel, null).create();
				dialog.show();
			}
		});
	}
	
	private static void onClickRegister(Activity aActivity) {
		// The cast selects the String overload of RegisterActivity.startActivity; a bare null
		// would also match the Bundle overload and not compile.
		RegisterActivity.startActivity(aActivity, (String)null);
		aActivity.finish();
	}

    
    /**
     * Sends a reset password request to our servers.
     */
	private void requestPasswordReset(final Activity aContext) {
		// The trimmed username is the only identifier sent for the reset.
		final String username = mUsername.getText().toString().trim();
		new ApiAsyncTask(aContext, R.string.resetting) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTAccount.resetPassword(username);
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
	
	// user profile
	
	private void requestUserProfile(final Activity aContext) {
		// Reads the user id stored in preferences; Integer.parseInt runs in doInBackground, so a
		// null or non-numeric id throws on the background thread.
		final String userId = CommunitySharedPreferences.getUserId(aContext);
		EventManager.send(aContext, "EVENT_TYPE_RequestUserProfile");
		
		Utils.ThemeProgressDialog.showOnUiThread(this, R.string.signing_in);
		
		new ApiAsyncTask() {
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

	private void handleReceivedUserProfile(Activity mActivity, UserProfile userProfile) {
		Utils.ThemeProgressDialog.showOnUiThread(this, R.string.signing_in);
		
		// Demographics are stored before restartActivity, which hands off to a fresh activity.
		AnalyticsUtils.storeDemographicsForUserId(userProfile);
		restartActivity(mActivity);
	}

	private void facebookLoginComplete(Activity aActivity) {
		requestUserProfile(aActivity);
	}	
    
	// register
	
	private void facebookRegisterUserAsync(final Activity aActivity, final String aFbUserId, final String aUsername) {
		// Token and expiry are read before the task starts; the expiry long is sent as its decimal
		// text, so 1500 becomes "1500".
		final String accessToken = FacebookSdk3Utils.getAccessToken();
		final long accessExpires = FacebookSdk3Utils.getExpirationDate();
		
		Utils.ThemeProgressDialog.showOnUiThread(aActivity, R.string.signing_in);
		
		new ApiAsyncTask() {	
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTFacebook.register(aActivity, accessToken, ""+accessExpires, aFbUserId, aUsername);
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				LoginResponse response = (LoginResponse)aObject;
				// Same login state as the password path, plus the Facebook id; unlike
				// requestUserLogin there is no GCM call or completion dialog, and the flow moves
				// on to the profile fetch.
				setLoggedIn(aActivity, response.getUser(), response.getToken());
				setFbUserId(aActivity, aFbUserId);
				facebookLoginComplete(aActivity);
			}
		}.execute();
	}
	
	// misc
	
	public static void setFbUserId(Activity aContext, String aFbUserId) {
		Log.w(TAG, "setFbUserId:"+aFbUserId);
		// Persists the id so later code can read it back through CommunitySharedPreferences.
		CommunitySharedPreferences.setFbUserId(aContext, aFbUserId);
	}

	/**
	 * Show the 'sign in' or 'log out' dialog.  This checks to see if the
	 * user is signed in and calls the appropriate dialog with their information.
	 * @param aActivity - the activity launching the dialog
	 */
	public static void showSignInOut(final Activity aActivity) {
		if(CommunitySharedPreferences.isLoggedIn(aActivity)) {
			showLogoutDialog(aActivity);
		} else {
			// launch the login screen
			aActivity.startActivity(new Intent(aActivity, WelcomeActivity.class));
		}
	}

	/**
	 * Shows a dialog asking the user for confirmation on logging out.
	 * @param aActivity - the Activity showing the dialog
	 */
	public static void showLogoutDialog(final Activity aActivity) {
	    final AlertDialog.Builder zDialogBuilder = Utils.getAlertDialogBuilder(aActivity);

		// The stored username fills the signed_in_as format string in the message.
		final String zUserName = CommunitySharedPreferences.getUsername(aActivity);
	    	
    	zDialogBuilder
	    	.setTitle(R.string.sign_out)
	    	.setMessage(aActivity.getString(R.string.signed_in_as, zUserName))
    		.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		AnalyticsUtils.logEvent("NewLogin-SignIn-SignOutPressed", "sign_out_pressed");
			    	// State is cleared before the UpdateUserProfile event is sent, so anything
			    	// reacting to the event sees the signed-out state.
			    	clearLoggedIn(aActivity);
					EventManager.send(aActivity, "EVENT_TYPE_UpdateUserProfile");
			    }
		    })
		    .setNegativeButton(R.string.stay_signed_in, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		             // dismiss
		        }
		    })
		    .create()
		    .show();
	}

}
