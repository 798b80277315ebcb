/*
 * Opens an editing screen preloaded with a title and an optional message, and hands the edited
 * text back to the caller. callComposeMessageActivityForResult puts both strings into the launch
 * Intent. onCreate reads them before the layout is inflated, then binds the views, wires the save
 * button and fills the fields. Pressing save returns the text under the same "message" key with
 * RESULT_OK and closes the screen.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class ComposeMessageActivity extends BaseActivity implements View.OnClickListener{
	
	public static final String INTENT_EXTRA_NAME__TITLE = "title";
	public static final String INTENT_EXTRA_NAME__MESSAGE = "message";
	
	private EditText mEtMessage;
	private String mTitle;
	private String mMessage;
	
	public static void callComposeMessageActivityForResult(Activity aContext, String aTitle, String aMessage, int aRequestCode) {
		Intent composeMessageIntent = new Intent(aContext, ComposeMessageActivity.class);
		composeMessageIntent.putExtra(INTENT_EXTRA_NAME__TITLE, aTitle);
		composeMessageIntent.putExtra(INTENT_EXTRA_NAME__MESSAGE, aMessage);
		aContext.startActivityForResult(composeMessageIntent, aRequestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initViews so that mTitle and mMessage are already set when the title and
		// message fields are filled.
		getIntentInfo();
		// The theme is applied before the content view is set, so the inflated layout picks it up.
		setTheme(Utils.getCurrentTheme(this));
        ViewUtils.setContentViewWithGCRetry(this, R.layout.community_compose_message_activity);
        fetchReferenceToViews();
        setListeners();
        initViews();
	}

	public void onClick(View aView) {
		if (aView.getId() == R.id.bn_save) {
			Intent resultIntent = new Intent();
			// The result reuses the input message key, so the caller reads the edited text back
			// with INTENT_EXTRA_NAME__MESSAGE.
			resultIntent.putExtra(INTENT_EXTRA_NAME__MESSAGE, mEtMessage.getText().toString());
			setResult(RESULT_OK, resultIntent);
			finish();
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
	
	private void fetchReferenceToViews() {
		mEtMessage = (EditText) findViewById(R.id.et_message);
	}
	
	private void setListeners() {
		Button bnSave = (Button) findViewById(R.id.bn_save);
		bnSave.setOnClickListener(this);
	}
	
	private void getIntentInfo() {
		mTitle = getIntent().getStringExtra(INTENT_EXTRA_NAME__TITLE);
		mMessage = getIntent().getStringExtra(INTENT_EXTRA_NAME__MESSAGE);
	}
	
	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(mTitle);
		// When no message was passed, the field keeps whatever the layout gives it.
		if (mMessage != null) {
			mEtMessage.setText(mMessage);
		}
		
	}
}
