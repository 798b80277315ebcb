/*
 * Collects username, email, password, birth date, gender and terms agreement, checks them in a
 * fixed order and sends a create-account request. onClick routes each tapped view. The birth-date
 * field opens a DatePickerDialog whose onDateSet stores mSetDate. The gender buttons are kept
 * opposite each other. The create button hides the keyboard and runs areFieldsValid. If that
 * passes, requestCreateUser posts a User through ApiAsyncTask, the returned LoginResponse marks
 * the user signed in, and a verify dialog ends the activity with RESULT_OK. mSetDate survives
 * recreation through the saved instance state as epoch milliseconds.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.User;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.TermsOfUseUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.util.WebUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateAccountActivityRetired extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	private EditText mEtUsername;
	private EditText mEtEmail;
	private EditText mEtEmailRepeat;
	private EditText mEtPassword;
	private EditText mEtPasswordRepeat;
	private EditText mEtBirthDate;
	private RadioButton mBnFemale;
	private RadioButton mBnMale;
	private CheckBox mCbTosAgree;
	
	/**
	 * Holds the picked birth date and stays null until onDateSet accepts a date. areFieldsValid
	 * relies on it, not on the field's text.
	 */
	private Date mSetDate;
	private boolean mGenderFemale;
	private static final int DIALOG_DATE_PICKER = 1;
	private static final String STATE_BIRTH_DATE = "birth_date";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_dropshadow_create_account);
	    fetchReferenceToViews();
	    setListeners();
	    initViews();
	    // Restores the millisecond value written by onSaveInstanceState. Without it, mSetDate
	    // would be null after recreation and areFieldsValid would report missing fields.
	    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_BIRTH_DATE)) {
	    	mSetDate = new Date(savedInstanceState.getLong(STATE_BIRTH_DATE));
	    }
	    // Unconditional, so the email notice is shown again on every onCreate, including after
	    // recreation.
	    showEmailRequiredDialog(this);
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only once a date has been picked, so a missing key means no date.
		if (mSetDate != null) {
			outState.putLong(STATE_BIRTH_DATE, mSetDate.getTime());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	public void onClick(View aView) {
	    if (aView.getId() == R.id.et_birthdate) {
	        // The first showDialog with this id makes the Activity call onCreateDialog to build
	        // the picker.
	        showDialog(DIALOG_DATE_PICKER);
	    } else if (aView.getId() == R.id.bn_female) {
	    	mGenderFemale = true;
	    	setGender(mGenderFemale);
	    } else if (aView.getId() == R.id.bn_male) {
	    	mGenderFemale = false;
	    	setGender(mGenderFemale);
	    } else if (aView.getId() == R.id.tv_create_acc_description) {
	    	TermsOfUseUtils.showTermsOfUse(this);
	    } else if (aView.getId() == R.id.bn_create_account) {
	    	hideSoftInput();
	    	if (areFieldsValid(this)) {
	    		requestCreateUser(this);	
	    	}
	    }
	}
	
	/**
	 * Checks exactly one of the two radio buttons, matching the boolean passed in.
	 */
	private void setGender(boolean aGenderFemale) {
		mBnFemale.setChecked(aGenderFemale);
		mBnMale.setChecked(!aGenderFemale);
	}
	
	private void fetchReferenceToViews() {
		mEtUsername = (EditText) findViewById(R.id.et_username);
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtEmailRepeat = (EditText) findViewById(R.id.et_email_repeat);
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mEtPasswordRepeat = (EditText) findViewById(R.id.et_password_repeat);
		mEtBirthDate = (EditText) findViewById(R.id.et_birthdate);
		mBnFemale = (RadioButton) findViewById(R.id.bn_female);
		mBnMale = (RadioButton) findViewById(R.id.bn_male);
		mCbTosAgree = (CheckBox) findViewById(R.id.cb_tos_agree);
	} 
	
	private void setListeners() {
		mEtBirthDate.setOnClickListener(this);
	    mBnFemale.setOnClickListener(this);
	    mBnMale.setOnClickListener(this);
	    Button bnCreateAccount = (Button) findViewById(R.id.bn_create_account);
	    bnCreateAccount.setOnClickListener(this);  
	    TextView tvTos = (TextView) findViewById(R.id.tv_create_acc_description);
	    tvTos.setOnClickListener(this);
		
	}
	
	
	private void initViews() {
		// The form starts with female selected, and mGenderFemale mirrors that.
		mGenderFemale = true;
		setGender(mGenderFemale);
	}
	
    public final void onDateSet(DatePicker view, int year,
    						    int monthOfYear, int dayOfMonth) {
    	// Date takes years since 1900 and a 0-based month, which matches DatePicker's monthOfYear.
    	// Picking year 1990, month index 2, day 15 gives Date(90, 2, 15). A rejected future date
    	// leaves both mSetDate and the field text at their previous values.
    	Date pickedDate = new Date(year-1900, monthOfYear, dayOfMonth);		
    	if (pickedDate.after(new Date())) {
    		Toast.makeText(this, R.string.invalid_birthday, Toast.LENGTH_SHORT).show();
    	} else {
    		mSetDate = pickedDate;
    		mEtBirthDate.setText(DateFormat.getDateInstance().format(mSetDate));
    	}
    }

    /**
     * Only DIALOG_DATE_PICKER builds a dialog, and every other id returns null. The picker opens
     * on today's date. Calendar.MONTH is 0-based, which matches DatePicker's month index.
     */
    protected final Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        case DIALOG_DATE_PICKER: {
            // Calendar instance.
            final Calendar cal = Calendar.getInstance();
            dialog = new DatePickerDialog(this, this, 
                    				cal.get (Calendar.YEAR),
                    				cal.get (Calendar.MONTH),
                    				cal.get (Calendar.DAY_OF_MONTH));
            break; 
        }
        }
        return dialog;
    }
    
    private boolean areFieldsValid(Activity aContext) {
    	// All six text fields must be non-empty and mSetDate must also be set, so birth-date text
    	// alone does not pass. If any of these fails, the fields-required dialog is shown.
    	if (mEtUsername.length() > 0 &&
    		mEtEmail.length() > 0 &&
    		mEtEmailRepeat.length() > 0 &&
    		mEtPassword.length() > 0 &&
    		mEtPasswordRepeat.length() > 0 &&
    		mEtBirthDate.length() > 0 &&
    		mSetDate != null) {
    		//Check Fields
    		if (!WebUtils.isValidEmailAddress(mEtEmail.getText().toString()) ||
    			!WebUtils.isValidEmailAddress(mEtEmailRepeat.getText().toString())) {
    			showInvalidEmailDialog(aContext);
        		return false;	
        	} else if (!mEtEmail.getText().toString().equalsIgnoreCase(mEtEmailRepeat.getText().toString())) {
        		showEmailMismatchDialog(aContext);
        		return false;
        	} else if (!mEtPassword.getText().toString().equals(mEtPasswordRepeat.getText().toString())) {
        		showPasswordMismatchDialog(aContext);
        		return false;
        	} else if (!WebUtils.isValidUsername(mEtUsername.getText().toString())) {
        		showInvalidUsernameDialog(aContext);
        	    return false;
        	} else {
        		Date currentDate =  new Date();
        		// Builds the same moment 13 years back by subtracting from getYear, which counts
        		// years since 1900. A year value of 124 becomes 111. A birth date after this
        		// cutoff means the user is younger than 13.
        		Date currentDateLess13Years = new Date(currentDate.getYear()-13, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), currentDate.getMinutes(), currentDate.getSeconds());
        		// A birth date exactly at the cutoff is not after it, so it passes.
        		if (mSetDate.after(currentDateLess13Years)) {
        			showAgeUnder13AlertDialog(aContext);
        			return false;
        		} else if (!mCbTosAgree.isChecked()) {
        			showTermsOfServiceDialog(aContext);
        			return false;
        		} else {
        			Date currentDate1 =  new Date();
            		Date currentDateLess18Years = new Date(currentDate1.getYear()-18, currentDate1.getMonth(), currentDate1.getDate(), currentDate1.getHours(), currentDate1.getMinutes(), currentDate1.getSeconds());
            		// A user under 18 gets false here, but the under-18 dialog's OK button calls
            		// requestCreateUser directly. Every earlier check has already passed by this
            		// point.
            		if (mSetDate.after(currentDateLess18Years)) {
            			showAgeUnder18AlertDialog(aContext);
            			return false;
            		} else {
            			return true;
            		}	
        		}
        	}
    	} else {
    		showFieldsRequiredDialog(aContext);
    		return false;
    	}
    }
    
    /**
     * The username, password and email are sent trimmed. Gender is encoded as 0 for female and 1
     * for male.
     */
    private void requestCreateUser(final Activity aContext){
		final User newUser = new User();
		newUser.setUsername(mEtUsername.getText().toString().trim());
		newUser.setPassword(mEtPassword.getText().toString().trim());
		newUser.setEmail(mEtEmail.getText().toString().trim());
		newUser.setGender(mGenderFemale?0:1);
		newUser.setBirthDate(mSetDate);
				
		// doInBackground makes the account call through ApiProxy, and the task is given
		// R.string.creating. On success, onPostSuccess receives the result, which is cast to
		// LoginResponse.
		new ApiAsyncTask(aContext, R.string.creating){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				 return ApiProxy.RESTAccount.create(aContext, newUser); 
			}
			
			@Override
			protected void onPostSuccess(Object aObject){
				LoginResponse response=(LoginResponse)aObject;
				handleCreateUserResponse(aContext, response);
			}
			
			
		}.execute();
	}
    
    private void handleCreateUserResponse(Activity aContext, LoginResponse aLoginResponse) {
    	
    	// Stores the returned user and token before the verify dialog appears, so the sign-in is
    	// recorded even if that dialog is never confirmed.
    	SigninActivity.setLoggedIn(aContext, aLoginResponse.getUser(), aLoginResponse.getToken());
    	showVerifyAccountDialog(aContext);
		
	}
    
    private void hideSoftInput() {
		View activeView = getCurrentFocus();
		// getCurrentFocus returns null when no view has focus, and in that case there is no window
		// token to hide the keyboard from.
		if(activeView != null){
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
		}
	}
    
    private void showVerifyAccountDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.verify_account)
				.setMessage(R.string.verify_account_description)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// This is the only place the activity sets a result, and the activity
						// finishes only when OK is tapped here.
						setResult(RESULT_OK);
						finish();
					}
				})
				.create()
				.show();
    }
    
    /**
     * Like the other notice dialogs below, it has only an OK button with a null listener. Tapping
     * it just closes the dialog and leaves the form as it was.
     */
    private void showFieldsRequiredDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.create_account_error)
				.setMessage(R.string.create_acc_fields_required)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    /**
     * Shown from onCreate before any input, as a notice rather than a validation error.
     */
    private void showEmailRequiredDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.email_required)
				.setMessage(R.string.email_required_note)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showInvalidEmailDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.create_account_error)
				.setMessage(R.string.invalid_email)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showEmailMismatchDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.create_account_error)
				.setMessage(R.string.email_mismatch)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showPasswordMismatchDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.create_account_error)
				.setMessage(R.string.password_mismatch)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showInvalidUsernameDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.create_account_error)
				.setMessage(R.string.create_account_error_invalid_username)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showTermsOfServiceDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.terms_of_service)
				.setMessage(R.string.terms_of_service_description)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    private void showAgeUnder13AlertDialog(Context aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.age)
				.setMessage(R.string.age_description_under_13)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
    }
    
    /**
     * Takes an Activity because its OK button re-submits through requestCreateUser. Cancel only
     * closes the dialog, and nothing is sent.
     */
    private void showAgeUnder18AlertDialog(final Activity aContext) {
    	Utils.getAlertDialogBuilder(aContext)
				.setTitle(R.string.age)
				.setMessage(R.string.age_description_under_18)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						requestCreateUser(aContext);
					}
				})
				.create()
				.show();
    }
}
