/*
 * Account-registration screen. onCreate inflates the layout, and init wires the Done, birthdate
 * and Facebook buttons plus a WebView of agreement text whose privacy-policy and terms links are
 * caught in code. Done runs isValid, an ordered chain of checks in which some failures open
 * dialogs that carry the flow forward: declining an email suggestion calls onClickDone again, and
 * accepting the under-18 warning calls requestCreateUser directly. A successful create request
 * stores the session, shows a verify-account dialog and registers for GCM. The Facebook button
 * fetches the user's profile and fills in email, name and gender. mSetDate is set only by the date
 * picker and is read by both validation and the request.
 */
package com.midevan.community.activity.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.User;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.os.Log;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.SlipEmailUtils;
import com.midevan.community.util.TermsOfUseUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.util.WebUtils;
import com.midevan.community.util.notification.GcmUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterActivity extends BaseSigninActivity {

    private static final String TAG = RegisterActivity.class.getName();

    /**
     * Used only to show mSetDate in the birthdate TextView. The create request sends the Date
     * object itself, not this text.
     */
    private SimpleDateFormat mBirthdateFormat = new SimpleDateFormat("MM/dd/yyy", Locale.US);
    /**
     * Stays null until a date that is not in the future is picked. isValid rejects a null value.
     */
    private Date mSetDate;

    private EditText mUsername;
    private EditText mPassword;
    private EditText mEmail;
    private EditText mName;
    private RadioGroup mGender;
    private TextView mBirthdate;
    private WebView mAgree;
    /**
     * Taken from the "LoginReason" extra and handed back to WelcomeActivity when Back is pressed.
     */
    private String mLoginReason;

    // =================================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Utils.getCurrentTheme(this));
        setContentView(R.layout.welcome_register);
        AnalyticsUtils.logEvent("NewLogin-SignUp", "sign_up");
        init(this);
    }

    // =================================================================================================================

    public static void startActivity(Activity aActivity, String aLoginReason) {
        // Starts the screen with a login reason and no LoginBundle, so after sign-in
        // handleSigninComplete goes to the main class.
        final Intent zIntent = new Intent(aActivity, RegisterActivity.class);
        zIntent.putExtra("LoginReason", aLoginReason);
        aActivity.startActivity(zIntent);
    }

    public static void startActivity(Activity aActivity, Class<?> aClassToInvokeOnLoginSuccess, int aResId) {
        // Builds a LoginBundle through getBundle, so that after sign-in handleLoginBundle opens
        // aClassToInvokeOnLoginSuccess.
        final Bundle zBundle = getBundle(aClassToInvokeOnLoginSuccess, aResId);
        final Intent zIntent = new Intent(aActivity, RegisterActivity.class);
        zIntent.putExtra(BUNDLE_NAME, zBundle);
        aActivity.startActivity(zIntent);
    }

    public static void startActivity(Activity aActivity, Bundle aBundle) {
        // Passes on a LoginBundle that already exists, for example one received by another sign-in
        // screen.
        final Intent zIntent = new Intent(aActivity, RegisterActivity.class);
        zIntent.putExtra(BUNDLE_NAME, aBundle);
        aActivity.startActivity(zIntent);
    }

    // =================================================================================================================

    private void init(final Activity aActivity) {
        mUsername = (EditText) findViewById(R.id.welcomeUsername);
        mPassword = (EditText) findViewById(R.id.welcomePassword);
        mEmail = (EditText) findViewById(R.id.welcomeEmail);
        mName = (EditText) findViewById(R.id.welcomeName);
        mBirthdate = (TextView) findViewById(R.id.welcomeBirthdate);
        mGender = (RadioGroup) findViewById(R.id.welcomeGender);
        mAgree = (WebView) findViewById(R.id.welcomeAgree);
        // When the screen was started with one of the bundle-only variants, mLoginReason stays
        // null.
        if (getIntent() != null) {
            final Bundle zBundle = getIntent().getExtras();
            if (zBundle != null) {
                mLoginReason = zBundle.getString("LoginReason");
            }
        }

        findViewById(R.id.welcomeRegisterDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone(aActivity);
            }
        });

        findViewById(R.id.welcomeBirthdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBirthdate(aActivity);
            }
        });

        findViewById(R.id.welcomeFacebookProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFacebookProfile(aActivity);
            }
        });

        // Catches the two hrefs injected into the agreement HTML below. Any other URL falls
        // through to the default WebViewClient behaviour.
        mAgree.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                if (url != null && url.equals("privacy_policy")) {
                    AnalyticsUtils.logEventButton(EVENTID, "sign_up_privacy", "Privacy Policy");
                    TermsOfUseUtils.showPrivacyPolicy(aActivity);
                    handled = true;
                }
                else
                if (url != null && url.equals("tos")) {
                    AnalyticsUtils.logEventButton(EVENTID, "sign_up_tos", "TOS");
                    TermsOfUseUtils.showTermsOfUse(aActivity);
                    handled = true;
                }

                if (!handled) {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }

                return handled;
            }
        });

        // Wraps the localized privacy-policy and terms titles inside welcome_agree in anchors
        // whose hrefs match the client above. replaceAll treats its first argument as a regular
        // expression. If a title does not occur in the text, that part stays plain and has no
        // link.
        String welcomeHtml = getString(R.string.welcome_agree);
        welcomeHtml = welcomeHtml.replaceAll(
                getString(R.string.privacy_policy),
                "<a href='privacy_policy' style='color: white'>" + getString(R.string.privacy_policy) + "</a>");
        welcomeHtml = welcomeHtml.replaceAll(
                getString(R.string.terms_of_service),
                "<a href='tos' style='color: white'>" + getString(R.string.terms_of_service) + "</a>");

        // White body text plus the transparent background set next lets the agreement text show
        // directly on the screen background.
        welcomeHtml = "<body style='color: white'>" + welcomeHtml + "</body>";

        mAgree.setBackgroundColor(Color.TRANSPARENT);
        // loadData is given "UTF-16" as the encoding of the HTML string.
        mAgree.loadData(welcomeHtml, "text/html", "UTF-16");
        mAgree.setClickable(true);

        ViewUtils.addTextChangedListenerItalics(mUsername);
        ViewUtils.addTextChangedListenerItalics(mPassword);
        ViewUtils.addTextChangedListenerItalics(mEmail);
        ViewUtils.addTextChangedListenerItalics(mName);

        // Female is preselected, so getGender returns 0 unless the user picks the other button.
        mGender.check(R.id.welcomeGenderFemale);
    }

    @Override
    public void onBackPressed() {
        // Instead of popping the back stack, Back opens WelcomeActivity with the same login reason
        // and closes this screen.
        AnalyticsUtils.logEvent("NewLogin-SignUp-BackPressed", "sign_up_back");
        WelcomeActivity.startActivity(this, mLoginReason);
        finish();
    }

    private void facebookPopulate(final String aEmail, final String aName, final String aGender) {
        // Posted to the root view's message queue so the fields change on the UI thread, whichever
        // thread calls this. Email is replaced only when Facebook supplied one. Name is always
        // set, even to null. Gender "female" selects female, and any other value, null included,
        // selects male.
        mUsername.getRootView().post(new Runnable() {
            public void run() {
                if (aEmail != null) {
                    mEmail.setText(aEmail);
                }
                mName.setText(aName);
                int genderId = R.id.welcomeGenderFemale;
                if ("female".equals(aGender)) {
                    genderId = R.id.welcomeGenderFemale;
                } else {
                    genderId = R.id.welcomeGenderMale;
                }
                mGender.check(genderId);
            }
        });
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Birthdate dialog
    // -----------------------------------------------------------------------------------------------------------------

    private static final int DIALOG_DATE_PICKER = 1;

    private DatePickerDialog.OnDateSetListener birthdateOnDateSet = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Date's constructor takes the year minus 1900 and a zero-based month, which matches
            // DatePicker's zero-based monthOfYear. For example, 5 March of year Y becomes new
            // Date(Y - 1900, 2, 5) at midnight.
            final Date zPickedDate = new Date(year - 1900, monthOfYear, dayOfMonth);
            // Optional check to verify this is a valid date
            if (zPickedDate.after(new Date())) {
                Toast.makeText(RegisterActivity.this, R.string.invalid_birthday, Toast.LENGTH_SHORT).show();
            } else {
                mSetDate = zPickedDate;
                mBirthdate.setText(mBirthdateFormat.format(mSetDate));
            }
        }
    };

    @Override
    protected final Dialog onCreateDialog(int id) {
        // Only DIALOG_DATE_PICKER builds a dialog, and any other id returns null. The picker
        // starts on today's date. Activity keeps a managed dialog after it is first created, so
        // later openings reuse that dialog.
        DatePickerDialog dialog = null;
        switch (id) {
            case DIALOG_DATE_PICKER:
                final Calendar calendar = Calendar.getInstance();
                dialog = new DatePickerDialog(this, birthdateOnDateSet, calendar.get(Calendar.YEAR), calendar
                        .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                if (ViewUtils.isHD89(this)) {
                    dialog.setInverseBackgroundForced(true);
                }

                break;
        }
        return dialog;
    }

    // =================================================================================================================

    private boolean mSkipEmailSuggestion;
    /**
     * mSkipEmailSuggestion is set when the user declines a suggestion, so the next isValid pass
     * skips SlipEmailUtils once and then clears the flag. mLatestEmailSuggestion holds the text
     * that the Replace button writes into the email field.
     */
    private String mLatestEmailSuggestion;

    private void onClickDone(final Activity aActivity) {

        AnalyticsUtils.logEventButton(EVENTID, "Done", null);

        // isValid may open dialogs that continue the flow on their own, so a false result here
        // does not always end the attempt.
        if (isValid(aActivity)) {
            AnalyticsUtils.logEvent("NewLogin-SignUp-Done-PassedValidation", "sign_up_validated");
            requestCreateUser(aActivity);
        }
    }

    private void requestCreateUser(final Activity aActivity) {
        final User newUser = new User();
        // Username and email are trimmed and the password is sent exactly as typed. The gender and
        // mSetDate values used are the ones present when Done passed validation.
        newUser.setUsername(mUsername.getText().toString().trim());
        newUser.setPassword(mPassword.getText().toString());
        newUser.setEmail(mEmail.getText().toString().trim());
        newUser.setGender(getGender());
        newUser.setBirthDate(mSetDate);

        // ApiAsyncTask runs the create call in doInBackground and calls onPostSuccess with the
        // parsed result, which is cast to LoginResponse. getGender and mSetDate are read again at
        // that point.
        new ApiAsyncTask(aActivity, R.string.creating) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTAccount.create(aActivity, newUser);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                handleCreateUserResponse(aActivity, (LoginResponse) aObject, getGender(), mSetDate);
            }

        }.execute();
    }

    private void handleCreateUserResponse(Activity aActivity, LoginResponse aLoginResponse, int gender, Date birthDate) {
        AnalyticsUtils.logEvent(EVENTID, null, "Create", "Success");
        // The session must be stored before the dialog appears, because its OK button runs
        // handleSigninComplete, which assumes the user is logged in.
        setLoggedIn(aActivity, aLoginResponse.getUser(), aLoginResponse.getToken());

        showVerifyAccountDialog(aActivity);
        GcmUtils.registerForGcm(aActivity.getApplicationContext(), true);
    }

    private void showVerifyAccountDialog(final Activity aActivity) {
        Utils.getAlertDialogBuilder(aActivity)
                .setTitle(R.string.verify_account)
                .setMessage(R.string.verify_account_description)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleSigninComplete(aActivity);
                    }
                })
                .create()
                .show();
    }

    private void onClickBirthdate(final Activity aActivity) {
        // showDialog passes this id to onCreateDialog above, which builds the date picker.
        showDialog(DIALOG_DATE_PICKER);
    }

    private void onClickFacebookProfile(final Activity aActivity) {
        AnalyticsUtils.logEventButton(EVENTID, null, "Facebook");
        requestFacebookLogin(aActivity);
    }

    /**
     * Checks run in a fixed order and the first failure wins: required fields, email format, email
     * suggestion, username, birthdate present, at least 13, at least 18. Each failure logs its
     * reason and shows its own message.
     */
    private boolean isValid(final Activity aContext) {
        boolean valid = true;

        if (isEmpty(mUsername) || isEmpty(mPassword) || isEmpty(mEmail)) {
            valid = false;
            AnalyticsUtils
                    .logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Empty username, email, or password");
            Utils.ThemeAlertDialog.showError(aContext, R.string.login_create_fields_required);
        } else if (!isEmpty(mEmail) && !WebUtils.isValidEmailAddress(mEmail.getText().toString().trim().toLowerCase())) {
            valid = false;
            AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Invalid Email");
            Utils.ThemeAlertDialog.showError(aContext, R.string.invalid_email);
        } else {
            if (mSkipEmailSuggestion) {
                mSkipEmailSuggestion = false;
                mLatestEmailSuggestion = null;
            } else {
                // The suggestion is computed from the untrimmed email text. A null result means no
                // change is proposed.
                mLatestEmailSuggestion = SlipEmailUtils.getSuggestion(mEmail.getText().toString());
            }
            if (mLatestEmailSuggestion != null) {
                valid = false;
                AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Suggested Email Change");
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.slipAlertTheme));
                builder.setTitle(R.string.welcome_email_suggestion_title);
                builder.setMessage(getString(R.string.welcome_email_suggestion_message, mEmail.getText().toString(),
                        mLatestEmailSuggestion));
                // "No thanks" sets the skip flag and runs onClickDone again, so validation resumes
                // at the username check without asking about the email again.
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mSkipEmailSuggestion = true;
                        onClickDone(RegisterActivity.this);
                    }
                });
                // "Replace" only updates the field. The user has to tap Done again, which checks
                // for a suggestion on the new text.
                builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mEmail.setText(mLatestEmailSuggestion);
                    }
                });
                builder.create().show();
            } else if (!WebUtils.isValidUsername(mUsername.getText().toString())) {
                valid = false;
                AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Invalid Username");
                Utils.ThemeAlertDialog.showError(aContext, R.string.create_account_error_invalid_username);
            } else if (mSetDate == null) {
                valid = false;
                AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Age Missing");
                // A missing birthdate shows the same under-13 message as an age failure.
                Utils.ThemeAlertDialog.showError(aContext, R.string.age_description_under_13);
            } else {
                final Date currentDate = new Date();
                // The cutoff is this moment's month, day and time, 13 years earlier. getYear and
                // the constructor both count from 1900, so subtracting 13 moves back exactly 13
                // years. A birthdate 12 years ago falls after the cutoff and is rejected. One
                // exactly 13 years ago today (at midnight) is not after the cutoff and passes.
                final Date currentDateLess13Years = new Date(currentDate.getYear() - 13, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), currentDate.getMinutes(), currentDate.getSeconds());
                if (mSetDate.after(currentDateLess13Years)) {
                    valid = false;
                    AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Under 13");
                    Utils.ThemeAlertDialog.showError(aContext, R.string.age_description_under_13);
                } else {
                    final Date currentDate1 = new Date();
                    // Same calculation with 18 years. For someone between 13 and 18, a warning
                    // appears: OK calls requestCreateUser directly without running isValid again,
                    // and Cancel ends the attempt.
                    final Date currentDateLess18Years = new Date(currentDate1.getYear() - 18, currentDate1.getMonth(), currentDate1.getDate(), currentDate1.getHours(), currentDate1.getMinutes(), currentDate1.getSeconds());
                    if (mSetDate.after(currentDateLess18Years)) {
                        valid = false;
                        AnalyticsUtils.logEvent("NewLogin-SignUp-Done-FailedValidation", "sign_up_validation_failed", "Reason", "Between 13 and 18 warning");
                        Utils.getAlertDialogBuilder(aContext).setTitle(R.string.age).setMessage(R.string.age_description_under_18)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestCreateUser(aContext);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }
        }

        return valid;
    }

    private int getGender() {
        // Returns 0 when the female button is checked and 1 for any other checked id, including
        // when nothing is checked.
        int zGender = 0;
        if (mGender.getCheckedRadioButtonId() == R.id.welcomeGenderFemale) {
            zGender = 0;
        } else {
            zGender = 1;
        }
        return zGender;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Facebook
    // -----------------------------------------------------------------------------------------------------------------

    private void requestFacebookLogin(final Activity aActivity) {
        Log.w(TAG, "requestFacebookLogin: pressed");
        AnalyticsUtils.logEventButton(EVENTID, "sign_up_fb", "Facebook");
        // Shows the signing_in progress text while FacebookSdk3Utils fetches the user's profile,
        // and passes the raw JSON string on to onCompleteMeRequest.
        FacebookSdk3Utils.getMeRequest(aActivity, R.string.signing_in, new FacebookSdk3Utils.Listener() {
            public void onComplete(String aJsonString) {
                Log.e(TAG, "yay! " + aJsonString);
                onCompleteMeRequest(aActivity, aJsonString);
            }
        });
    }

    protected void onCompleteMeRequest(final Activity aActivity, String response) {
        try {
            final JSONObject jsonResponse = new JSONObject(response);
            // An "error" object shows its message. A response with no "id" shows the whole
            // response text. Otherwise the profile fields are read.
            if (jsonResponse.has("error")) {
                final String message = jsonResponse.getJSONObject("error").getString("message");
                Log.e(TAG, "handleMeResponse: ERROR: " + message);
                facebookError(aActivity, message);
            } else if (!jsonResponse.has("id")) {
                Log.e(TAG, "handleMeResponse: no id: " + response);
                facebookError(aActivity, response);
            } else {
                String fbEmail = null;
                try {
                    // Email is optional: if getString fails, the error is logged and fbEmail stays
                    // null, so facebookPopulate leaves the email field alone.
                    fbEmail = jsonResponse.getString("email");
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }

                // Name and gender are required. If either is missing, a JSONException reaches the
                // outer catch, which logs it and shows the failure dialog with an empty detail.
                final String fbName = jsonResponse.getString("name");
                final String fbGender = jsonResponse.getString("gender");

                AnalyticsUtils.logEvent(EVENTID, "sign_up_fb_success_get_user_info", "Facebook", "Success");
                facebookPopulate(fbEmail, fbName, fbGender);
            }
        } catch (Exception ex) {
            AnalyticsUtils.logEvent(EVENTID, "sign_up_fb_error", "Facebook", "Error: " + ex.getMessage());
            Log.e(TAG, "handleMeResponse: response json " + response, ex);
            facebookError(aActivity, "");
        }
    }

    protected void facebookError(Activity aActivity, String aMessage) {
        // Shows the localized failure title, a newline and the detail text, using the OnUiThread
        // variant of the error-dialog helper.
        final String completeMessage = aActivity.getString(R.string.login_with_facebook_failed) + "\n" + aMessage;
        Utils.ThemeAlertDialog.showErrorOnUiThread(aActivity, completeMessage);
    }

}
