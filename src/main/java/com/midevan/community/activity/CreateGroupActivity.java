/*
 * Runs the screen where a user fills in a new group's name, description, welcome header, welcome
 * message, membership type and photo, then submits it to the server. onCreate inflates the layout,
 * stores view references and only then attaches listeners, because the listener setup uses those
 * references. onClick sends description and welcome-message edits to ComposeMessageActivity and
 * photo picks to a gallery or camera dialog, and onActivityResult writes the returned text or a
 * resized, saved image back into the views and mGroupPhotoFilename. The create button hides the
 * keyboard and validates the form, then builds a Group and runs ApiAsyncTask; on success the new
 * group's id is returned to the caller and the screen finishes.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.BitmapUtils;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * onCancel finishes with RESULT_OK but no data intent, so a caller gets an OK result without a
 * group id.
 */
public class CreateGroupActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener{

	/**
	 * These request codes share one switch with the PhotoUtils codes in onActivityResult, so they
	 * must stay distinct from them; duplicate case values would not compile.
	 */
	public static final int COMPOSE_MESSAGE__REQUEST_CODE__GROUP_DESCRIPTION = 1;
	public static final int COMPOSE_MESSAGE__REQUEST_CODE__WELCOME_MESSAGE = 2;
		
	private EditText mEtGroupName;
	private TextView mTvGroupDescription;
	private TextView mTvWelcomeMessage;
	private EditText mEtWelcomeHeader;
	private CheckBox mCbPublic;
	private CheckBox mCbPrivate;
	private CheckBox mCbSecret;
	private ImageView mIvPhoto;
	/**
	 * Path of the resized photo saved to disk, null until a picture is picked; it is sent as the
	 * group's image filename and is put back to its previous value when loading a new picture
	 * fails.
	 */
	private String mGroupPhotoFilename;
	/**
	 * Bitmap now shown in the preview; it is recycled before being replaced.
	 */
	private Bitmap photoBitmap;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before the content view is inflated so the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));

		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_create_group_activity);
		
		// Must run before setListeners, which registers listeners on mTvGroupDescription,
		// mTvWelcomeMessage and mIvPhoto.
		fetchReferenceToViews();
		setListeners();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        
    	// Any other result code is ignored, so a cancelled picker or compose screen leaves the
    	// form unchanged.
    	if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) 
			{
				// image picked from the gallery
				case PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT:
					Uri selectedImageUri = data.getData();
					if (selectedImageUri != null) {
						try{
							// The filename is delivered through a callback that has its own try
							// block; this outer catch handles failures from the lookup itself.
							FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, selectedImageUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
								public void onFetchedFilename(String imageFilename) {
									// Kept so that a failed resize or save restores the last good
									// photo path instead of leaving a broken one.
									final String previousFilename = mGroupPhotoFilename;
									try{
										mGroupPhotoFilename = imageFilename;
										
										//resize picture
										Bitmap photo = BitmapUtils.getScaledRotatedBitmap(CreateGroupActivity.this,
												mGroupPhotoFilename, 128, 128);
										
										//save resized picture
										mGroupPhotoFilename = Filename.getRotatedImageFilename();
										// The field now points at the resized copy rather than the
										// picked original, so the resized file is what gets
										// uploaded.
										FileSystemUtils.saveBitmapToFile(photo, mGroupPhotoFilename);
										
										updateGroupPhotoPreview(mGroupPhotoFilename);
									}catch(Throwable e){
										mGroupPhotoFilename = previousFilename;
										Utils.ThemeAlertDialog.showError(CreateGroupActivity.this, R.string.error_loading_image_description);
									}
								}
							});
						}catch(Throwable e){
							Utils.ThemeAlertDialog.showError(this, R.string.error_loading_image_description);
						}
					}
					break;
				// image captured with the camera
				case PhotoUtils.USE_CAMERA_ACTIVITY_RESULT:
					// The camera image is read from the fixed capture filename, not from the
					// result intent, then resized and saved the same way as a gallery pick.
					String previousFilename = mGroupPhotoFilename;
					try{
						//resize picture
						mGroupPhotoFilename = Filename.getCaptureImageFilename();
				  		Bitmap photo = BitmapUtils.getScaledRotatedBitmap(CreateGroupActivity.this, mGroupPhotoFilename, 
				  				128, 128);
				  		
				    	//save resized picture
				  		mGroupPhotoFilename = Filename.getRotatedImageFilename();
						FileSystemUtils.saveBitmapToFile(photo, mGroupPhotoFilename);
						
						updateGroupPhotoPreview(mGroupPhotoFilename);
					}catch(Throwable e){
						mGroupPhotoFilename = previousFilename;
						Utils.ThemeAlertDialog.showError(this, R.string.error_loading_image_description);
					}
					break;
				case COMPOSE_MESSAGE__REQUEST_CODE__GROUP_DESCRIPTION:
					// The compose screen returns its text under the "message" extra, which
					// replaces the label's text.
					mTvGroupDescription.setText(data.getStringExtra("message"));
					break;
				case COMPOSE_MESSAGE__REQUEST_CODE__WELCOME_MESSAGE:
					mTvWelcomeMessage.setText(data.getStringExtra("message"));
					break;

			}
    	}
	}
	
	@Override
	protected void onDestroy() {
		mGroupPhotoFilename = null;
		super.onDestroy();
		// Drawables under the root view are unbound after the activity is torn down.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	
	/* 
	 * ==========================================================================================================================
	 * LISTENERS
	 * ==========================================================================================================================
	 */
	public void onCancel(DialogInterface dialog) {
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	public void onClick(View v) {
		if(v.getId() == R.id.bn_info){
			showCreateGroupInfoDialog();
		}else if(v.getId() == R.id.tv_group_description){
			// The current text is passed so the compose screen opens with what the user already
			// wrote.
			ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.description), 
					mTvGroupDescription.getText().toString(), COMPOSE_MESSAGE__REQUEST_CODE__GROUP_DESCRIPTION);
		}else if(v.getId() == R.id.tv_welcome_message){
			ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.welcome_message), 
					mTvWelcomeMessage.getText().toString(), COMPOSE_MESSAGE__REQUEST_CODE__WELCOME_MESSAGE);
		}else if(v.getId() == R.id.ll_public_type_container){
			// The three containers act as a radio group, so a click leaves exactly one box
			// checked.
			mCbPublic.setChecked(true);
			mCbPrivate.setChecked(false);
			mCbSecret.setChecked(false);
		}else if(v.getId() == R.id.ll_private_type_container){
			mCbPublic.setChecked(false);
			mCbPrivate.setChecked(true);
			mCbSecret.setChecked(false);
		}else if(v.getId() == R.id.ll_secret_type_container){
			mCbPublic.setChecked(false);
			mCbPrivate.setChecked(false);
			mCbSecret.setChecked(true);
		}else if(v.getId() == R.id.rl_photo || v.getId() == R.id.tv_photo || v.getId() == R.id.iv_photo){
			PhotoUtils.showPhotoGalleryOptionsDialog(this);
		}else if(v.getId() == R.id.bn_create_group){
			// The keyboard is hidden on every press, whether or not validation then passes.
			hideSoftInput();

			if(areFieldsValid()){
				requestCreateGroupToServer();
			}
		}
	}
	
	
	/* 
	 * ==========================================================================================================================
	 * INITIALIZATION
	 * ==========================================================================================================================
	 */
	private void fetchReferenceToViews() {
		mEtGroupName = (EditText) findViewById(R.id.et_group_name);
		mEtWelcomeHeader = (EditText) findViewById(R.id.et_header);
		mTvGroupDescription = (TextView) findViewById(R.id.tv_group_description);
		mTvWelcomeMessage = (TextView) findViewById(R.id.tv_welcome_message);
		mCbPublic = (CheckBox) findViewById(R.id.cb_public);
		mCbPrivate = (CheckBox) findViewById(R.id.cb_private);
		mCbSecret = (CheckBox) findViewById(R.id.cb_secret);
		mIvPhoto = (ImageView) findViewById(R.id.iv_photo);
	}

	private void setListeners() {
		Button infoButton = (Button) findViewById(R.id.bn_info);
		infoButton.setOnClickListener(this);
		mTvGroupDescription.setOnClickListener(this);
		mTvWelcomeMessage.setOnClickListener(this);
		LinearLayout publicContainer = (LinearLayout) findViewById(R.id.ll_public_type_container);
		publicContainer.setOnClickListener(this);
		LinearLayout privateContainer = (LinearLayout) findViewById(R.id.ll_private_type_container);
		privateContainer.setOnClickListener(this);
		LinearLayout secretContainer = (LinearLayout) findViewById(R.id.ll_secret_type_container);
		secretContainer.setOnClickListener(this);
		RelativeLayout photoContainer = (RelativeLayout) findViewById(R.id.rl_photo);
		photoContainer.setOnClickListener(this);
		TextView photoLabel = (TextView) findViewById(R.id.tv_photo);
		photoLabel.setOnClickListener(this);
		mIvPhoto.setOnClickListener(this);
		Button createGroupButton = (Button) findViewById(R.id.bn_create_group);
		createGroupButton.setOnClickListener(this);
	}
	
	
	/**
	 * Reads the "create_group_info" asset line by line and adds a newline after each line, so "a"
	 * then "b" gives "a\nb\n". On an IOException it returns whatever was read so far, which is an
	 * empty string, and the dialog then shows blank text.
	 */
	private String readCreateGroupInfo(){
		String infoText = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("create_group_info")));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine())!= null) {
				sb.append(line).append('\n');
			}
			infoText = new String(sb);
		} catch (IOException ignored) {
		}finally{
			// The reader is closed in finally, and any error from closing is ignored.
			try{if(br != null)br.close();}catch(Throwable ignored){}
		}
		return infoText;
	}

	/**
	 * Only the name and description are required. length() counts untrimmed text, so a name of
	 * only spaces passes here even though the trimmed value sent to the server is empty.
	 */
	private boolean areFieldsValid() {
		boolean valid = true;
		
		if(mEtGroupName.length() > 0 && mTvGroupDescription.length() > 0){
			valid = true;
		}else{
			valid = false;
			showCreateGroupErrorDialog();
		}
		return valid;
	}

	private void hideSoftInput() {
		// The soft keyboard is hidden through the focused view's window token; if nothing has
		// focus, nothing is done.
		View view = this.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	
	/* 
	 * ==========================================================================================================================
	 * ASYNCHRONOUS REQUEST TO SERVER
	 * ==========================================================================================================================
	 */
	private void requestCreateGroupToServer() {
		// All text fields are trimmed before they are sent.
		final Group createGroup = new Group();
		createGroup.setName(mEtGroupName.getText().toString().trim());
		createGroup.setDescription(mTvGroupDescription.getText().toString().trim());
		createGroup.setWelcomeHeader(mEtWelcomeHeader.getText().toString().trim());
		createGroup.setWelcomeMessage(mTvWelcomeMessage.getText().toString().trim());
		// membership type: 0 = public, 1 = private, 2 = secret
		int membershipType = 0;
		if(mCbPublic.isChecked()){
			membershipType = 0;
		}else if(mCbPrivate.isChecked()){
			membershipType = 1;
		}else{
			membershipType = 2;
		}
		createGroup.setMembershipType(membershipType);
		// This is null when no photo was chosen.
		createGroup.setImageFilename(mGroupPhotoFilename);
		
		ApiAsyncTask task = new ApiAsyncTask(this,R.string.creating)
		{
			@Override
			protected ApiResponse doInBackground(Void... params)
			{
				// Runs off the UI thread; only the ApiResponse is passed back to the task.
				return ApiProxy.RESTGroup.create(createGroup);
			}
			
			@Override
			protected void onPostSuccess(Object a_result)
			{				
				// A successful create result is cast to Group; any other type would throw here.
				Group newGroup = (Group) a_result;
				handleCreateGroupResponse(newGroup);
			}
		};
		task.execute();
	}
	
	
	/* 
	 * ==========================================================================================================================
	 * RESULT FROM ASYNCHRONOUS REQUEST
	 * ==========================================================================================================================
	 */
	private void handleCreateGroupResponse(Group group) {
		// The created event and the reload flag are set before finishing, so group lists can
		// refresh after this screen closes.
		EventManager.send(this, "EVENT_TYPE_GroupCreated");
		CommunitySharedPreferences.setReloadMoreGroups(this, true);
		
    	Intent data = new Intent();
    	// The new group's id goes back to the caller under GroupInfoActivity's key.
    	data.putExtra(GroupInfoActivity.INTENT_EXTRAS_KEY__GROUPID, group.getId());
    	setResult(Activity.RESULT_OK, data);
    	finish();
	}
	
	
	/* 
	 * ==========================================================================================================================
	 * DIALOGS
	 * ==========================================================================================================================
	 */
	private void showCreateGroupInfoDialog(){
		// A plain TextView with a scrolling movement method lets long info text scroll inside the
		// dialog.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView rv = new TextView(this);
		rv.setLayoutParams(lp);
		String infoText = readCreateGroupInfo();
		rv.setText(infoText);
		rv.setTextSize(16);
		rv.setTextColor(rv.getTextColors().getDefaultColor());
		rv.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Utils.getAlertDialogBuilder(this, R.string.create_group_info, rv)
		.setCancelable(true)
		.setPositiveButton(R.string.ok, null)
		.create()
		.show();
	}
	
	/**
	 * Shown by areFieldsValid when the name or description is empty.
	 */
	private void showCreateGroupErrorDialog(){
		Utils.getAlertDialogBuilder(this)
		.setTitle(R.string.cannot_create_group)
		.setMessage(R.string.cannot_create_group_description)
		.setPositiveButton(R.string.ok, null)
		.create()
		.show();
	}
	
	/**
	 * A null filename leaves the preview unchanged. The old bitmap is recycled before the new one
	 * is decoded at a size based on mIvPhoto. The IOException reaches the callers' catch blocks,
	 * which restore the previous filename.
	 */
	private void updateGroupPhotoPreview(String imageFilename) throws IOException {
		if(imageFilename != null){
			//show new picture
			
			//release previous bitmap
			if(photoBitmap != null){
				photoBitmap.recycle();
			}
			
			photoBitmap = BitmapUtils.getScaledBitmap(this, imageFilename, mIvPhoto);
			mIvPhoto.setImageBitmap(photoBitmap);
		}
	}
}
