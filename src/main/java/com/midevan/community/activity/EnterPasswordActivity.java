/*
 * Gate screen that asks for the password held by SlipConfig. The typed text, trimmed, must equal
 * it exactly before SlipConfig.onEnteredPassword takes over; otherwise a toast reports the
 * failure, and a second button shows a support message.
 */
package com.midevan.community.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.midevan.community.R;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class EnterPasswordActivity extends BaseActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setTheme(Utils.getCurrentTheme(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Normal-density tablets get the xlarge layout. Both layouts must define pwd, ent_btn and
        // forgot_pwd_btn, because the lookups below are used without null checks.
        if (ViewUtils.isNormalDensityTablet(this)){
        	ViewUtils.setContentViewWithGCRetry(this, R.layout.community_main_password_xlarge);
        } else {
        	ViewUtils.setContentViewWithGCRetry(this, R.layout.community_main_password);
        }

        final EditText pwdEditText = (EditText) findViewById(R.id.pwd);
        Button enterBtn = (Button) findViewById(R.id.ent_btn);
        enterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input, such as "   ", shows a prompt and skips the
				// comparison.
				if (pwdEditText.getText().toString() == null || pwdEditText.getText().toString().trim().equals("")){
					Toast toast = Toast.makeText(EnterPasswordActivity.this, EnterPasswordActivity.this.getString(R.string.enter_valid_password),
							Toast.LENGTH_SHORT);
					toast.show();					

				} else {
					String password = SlipConfig.getRequiredPassword(getApplicationContext());
					String enteredPassword = pwdEditText.getText().toString().trim();
					// The comparison is exact and case-sensitive, and only the typed value is
					// trimmed: "Secret " matches "Secret" but "secret" does not.
					if (enteredPassword.equals(password)){
						SlipConfig.onEnteredPassword(getApplicationContext(), EnterPasswordActivity.this);
					} else {
						Toast toast = Toast.makeText(EnterPasswordActivity.this, EnterPasswordActivity.this.getString(R.string.invalid_password),Toast.LENGTH_SHORT);
						toast.show();	
					}
				}
			}});
        
        Button forgotPwdBtn = (Button) findViewById(R.id.forgot_pwd_btn);
        forgotPwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Only shows the support message. OK or back closes the dialog without doing
				// anything else.
				AlertDialog.Builder alert = Utils.getAlertDialogBuilder(EnterPasswordActivity.this);
				alert.setTitle(EnterPasswordActivity.this.getString(R.string.forgot_password));
				alert.setMessage(EnterPasswordActivity.this.getString(R.string.generic_support));
				alert.setCancelable(true);
				alert.setPositiveButton(EnterPasswordActivity.this.getString(R.string.ok), null);
				alert.show();
			}});
        
    }
}
