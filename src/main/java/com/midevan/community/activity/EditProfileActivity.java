/*
 * Shows and edits the signed-in user's community profile. On each resume, when the network is
 * reachable, it fetches the user whose id is stored in shared preferences, keeps the returned
 * UserProfile in mUserProfile and redraws every field from it in updateViews. Clicks on the
 * photo-source, privacy and preference checkboxes write into that same object, text fields are
 * copied in on editor actions and again before saving, and the save button posts the whole
 * profile. A picked or captured photo is scaled to 128 by 128, saved to a file and uploaded; the
 * returned thumbnail URL marks the profile as using an uploaded photo and triggers another save.
 * Most handlers do nothing until the profile has arrived, because mUserProfile starts null.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.response.UserProfilePhotoResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.BitmapUtils;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.Resources;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.XCheckBox;

import java.io.IOException;

/**
 * Registers itself as the click and editor-action listener for the controls wired in initUI, so
 * onClick and onEditorAction tell their sources apart by view id.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		View.OnLongClickListener, DialogInterface.OnCancelListener {

	private static final String TAG = EditProfileActivity.class.getSimpleName();

	/**
	 * Null until the first fetch succeeds. Every edit handler and save reads and mutates this one
	 * object, and updateViews redraws the form from it.
	 */
	private UserProfile mUserProfile = null;

	private final static String EVENTID = "Profile Tab";

	// UI
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mSlogan;
	private EditText mLocation;
	private LinearLayout mLinearChildrenLayout;
	private TextView mTVEditNotifications;
	private TextView mChildrenHeaderTextView;

	private Button mBnSave;
	private ImageView mProfileImg;
	private CheckedTextView mCTVUseDefaultPhoto;
	private CheckedTextView mCTVUseUploadedPhoto;
	private CheckedTextView mCTVUseFacebookPhoto;

	private CheckedTextView mCTVShowFirstLastName;
	private CheckedTextView mCTVShowExpectedDueDate;
	private CheckedTextView mCTVShowLocation;
	private CheckedTextView mCTVShowSlogon;

	private CheckedTextView mCTVLockProtrait;
	private CheckedTextView mCTVReverseReplies;
	private CheckedTextView mCTVModeratorsPm;

	/**********
	 * LIFECYCLE MANAGEMENT
	 *********/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.logEvent("Profile Tab - Edit Profile Pressed",
		 		"edit_profile");

		// The theme is set before the layout is inflated so that the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_edit_profile_activity);

		if(InternetUtils.isInternetAvailable(this)) {
			initUI();
		} else {
			initUI();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The profile is fetched on every resume, not only on creation, and a successful response
		// replaces mUserProfile. Offline, the form keeps whatever it last showed, or stays empty.
		if(InternetUtils.isInternetAvailable(this)) {
			requestUserProfile(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	/**
	 * Looks up every view once and makes this activity their listener. It must run after the
	 * content view is set and before updateViews, which dereferences these fields. The
	 * notifications link gets its listener later, in updateViews.
	 */
	private void initUI() {
		mCTVUseDefaultPhoto = (CheckedTextView) findViewById(R.id.ctv_use_default_photo);
		mCTVUseUploadedPhoto = (CheckedTextView) findViewById(R.id.ctv_use_uploaded_photo);
		mCTVUseFacebookPhoto = (CheckedTextView) findViewById(R.id.ctv_use_facebook_photo);
		mCTVShowFirstLastName = (CheckedTextView) findViewById(R.id.ctv_show_first_last_name);
		mCTVShowExpectedDueDate = (CheckedTextView) findViewById(R.id.ctv_show_expected_due_date);
		mCTVShowLocation = (CheckedTextView) findViewById(R.id.ctv_show_location);
		mCTVShowSlogon = (CheckedTextView) findViewById(R.id.ctv_show_slogon);
		mCTVLockProtrait = (CheckedTextView) findViewById(R.id.ctv_lock_portrait);
		mCTVReverseReplies = (CheckedTextView) findViewById(R.id.ctv_reverse_replies);
		mCTVModeratorsPm = (CheckedTextView) findViewById(R.id.ctv_moderators_pm);
		mTVEditNotifications = (TextView) findViewById(R.id.tv_edit_notifications);
		mChildrenHeaderTextView = (TextView) findViewById(R.id.children_header_text_view);

		mLinearChildrenLayout = (LinearLayout) findViewById(R.id.l_children_layout);

		mProfileImg = (ImageView) findViewById(R.id.im_profile);
		mFirstName = (EditText) findViewById(R.id.tv_first_name);
		mLastName = (EditText) findViewById(R.id.tv_last_name);
		mSlogan = (EditText) findViewById(R.id.tv_slogan);
		mLocation = (EditText) findViewById(R.id.tv_location);
		mBnSave = (Button) findViewById(R.id.bn_save);

		// Editor actions copy the field's trimmed text into the profile; see onEditorAction.
		mFirstName.setOnEditorActionListener(this);
		mLastName.setOnEditorActionListener(this);
		mSlogan.setOnEditorActionListener(this);
		mLocation.setOnEditorActionListener(this);

		mProfileImg.setOnClickListener(this);

		mCTVUseDefaultPhoto.setOnClickListener(this);
		mCTVUseUploadedPhoto.setOnClickListener(this);
		mCTVUseFacebookPhoto.setOnClickListener(this);

		mCTVShowFirstLastName.setOnClickListener(this);
		mCTVShowExpectedDueDate.setOnClickListener(this);
		mCTVShowLocation.setOnClickListener(this);
		mCTVShowSlogon.setOnClickListener(this);

		mCTVLockProtrait.setOnClickListener(this);
		mCTVReverseReplies.setOnClickListener(this);
		mCTVModeratorsPm.setOnClickListener(this);

		mBnSave.setOnClickListener(this);
	}

	/**
	 * Redraws the whole form from mUserProfile and does nothing while it is null. The children
	 * list and its header are cleared and hidden on every call. The three photo checkboxes act as
	 * a radio group driven by the photo type: for example, type 1 checks only the uploaded option
	 * and loads the thumbnail URL into the image.
	 */
	private void updateViews() {
		if (mUserProfile != null) {
			mLinearChildrenLayout.removeAllViews();
            mLinearChildrenLayout.setVisibility(View.GONE);
            mChildrenHeaderTextView.setVisibility(View.GONE);

            mCTVUseFacebookPhoto.setEnabled(true);

			// The type is compared with the constants declared below. Any other value leaves the
			// checkboxes and the image as they were.
			if(mUserProfile.getUserPhotoType() == PHOTO_TYPE_DEFAULT) {
				mCTVUseDefaultPhoto.setChecked(true);
				mCTVUseUploadedPhoto.setChecked(false);
				mCTVUseFacebookPhoto.setChecked(false);
				Log.w(TAG, "PHOTO_TYPE_DEFAULT:");
				mProfileImg.setImageResource(Resources.getDefaultUserPhoto());
			} else if(mUserProfile.getUserPhotoType() == PHOTO_TYPE_UPLOADED) {
				mCTVUseDefaultPhoto.setChecked(false);
				mCTVUseUploadedPhoto.setChecked(true);
				mCTVUseFacebookPhoto.setChecked(false);
				Log.w(TAG, "PHOTO_TYPE_UPLOADED: url=" + mUserProfile.getUserPhotoThumbnailUrl());

				CommonLib.ImageViewUtils.setViewImage(this, mProfileImg, mUserProfile.getUserPhotoThumbnailUrl());
			} else if(mUserProfile.getUserPhotoType() == PHOTO_TYPE_FB) {
				mCTVUseDefaultPhoto.setChecked(false);
				mCTVUseUploadedPhoto.setChecked(false);
				mCTVUseFacebookPhoto.setChecked(true);

	            String fbUserId = CommunitySharedPreferences.getFbUserId(this);

	            // Without a stored Facebook id the image is left unchanged. With one, the id is
	            // substituted into the placeholder of the Graph picture URL.
	            if(fbUserId != null) {
	            	String url = "http://graph.facebook.com/FB_USER_ID/picture";
	            	url = url.replace("FB_USER_ID", fbUserId);

	            	CommonLib.ImageViewUtils.setViewImage(this, mProfileImg, url);
	            }
			}

			mProfileImg.setTag(mUserProfile);

			// Focus is switched off while the text is replaced and switched back on afterwards, in
			// touch mode too, so the fields stay editable after each redraw.
			mFirstName.setFocusable(false);
			mLastName.setFocusable(false);
			mLocation.setFocusable(false);
			mSlogan.setFocusable(false);

			mFirstName.setText(mUserProfile.getFirstName());
			mLastName.setText(mUserProfile.getLastName());
			mLocation.setText(mUserProfile.getLocationDescription());
			mSlogan.setText(mUserProfile.getSlogan());

			mFirstName.setFocusable(true);
			mFirstName.setFocusableInTouchMode(true);
			mLastName.setFocusable(true);
			mLastName.setFocusableInTouchMode(true);
			mLocation.setFocusable(true);
			mLocation.setFocusableInTouchMode(true);
			mSlogan.setFocusable(true);
			mSlogan.setFocusableInTouchMode(true);

			// Puts the cursor at the end of each restored value. The null checks are needed
			// because calling length() on a missing value would throw.
			if (mUserProfile.getFirstName() != null) {
				mFirstName.setSelection(mUserProfile.getFirstName().length());
			}
			if (mUserProfile.getLastName() != null) {
				mLastName.setSelection(mUserProfile.getLastName().length());
			}
			if (mUserProfile.getLocationDescription() != null) {
				mLocation.setSelection(mUserProfile.getLocationDescription().length());
			}
			if (mUserProfile.getSlogan() != null) {
				mSlogan.setSelection(mUserProfile.getSlogan().length());
			}

			mCTVShowFirstLastName.setChecked(mUserProfile.isShowFullName());
			mCTVShowExpectedDueDate.setChecked(mUserProfile.isShowDueDate());
			mCTVShowLocation.setChecked(mUserProfile.isShowLocation());
			mCTVShowSlogon.setChecked(mUserProfile.isShowSlogan());

			mCTVModeratorsPm.setChecked(mUserProfile.isOnlyModeratorsCanSendPms());
			mCTVReverseReplies.setChecked(mUserProfile.isReverseRead());

			// The listener is attached only here, so the notifications link does nothing until a
			// profile has been loaded. It is recreated on every redraw.
			mTVEditNotifications.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NotificationsActivity.callNotificationsActivity(EditProfileActivity.this);
				}
			});
		}

	}

	/**
	 * Stored in the profile through setUserPhotoType and compared with getUserPhotoType in
	 * updateViews.
	 */
	private static final int PHOTO_TYPE_DEFAULT = 0;
	private static final int PHOTO_TYPE_UPLOADED = 1;
	private static final int PHOTO_TYPE_FB = 2;

	/**********
	 * NETWORK
	 *********/

	private void requestUserProfile(Context aContext) {
		// The stored id is a string. A value that cannot be parsed, null included, throws
		// NumberFormatException and skips the fetch silently: "42" requests user 42, while "abc"
		// requests nothing.
		int userId;
		try {
			userId = Integer.parseInt(CommunitySharedPreferences.getUserId(aContext));
		} catch(NumberFormatException e) {
			return;
		}

		new ApiAsyncTask(this) {
			@Override
			protected ApiResponse doInBackground(Void... params){
				return ApiProxy.RESTUser.getInfo(userId);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// The success object is cast to User, and only its nested profile is kept.
				User user = (User) aObject;

				UserProfile userProfile = user.getUserProfile();

				handleReceivedUserProfile(userProfile);
			}

		}.execute();
	}

	/**********
	 * EVENT HANDLERS
	 *********/

	@Override
	public void onClick(View view) {
		// XCheckBox views are routed by type first, before any id is compared.
		if(view instanceof XCheckBox) {
			onClickNotification((XCheckBox) view);
		} else {
			int viewId = view.getId();
			if(viewId == R.id.ctv_use_default_photo ||
					viewId == R.id.ctv_use_uploaded_photo ||
					viewId == R.id.ctv_use_facebook_photo ||

					viewId == R.id.ctv_show_first_last_name ||
					viewId == R.id.ctv_show_expected_due_date ||
					viewId == R.id.ctv_show_location ||
					viewId == R.id.ctv_show_slogon ||

					viewId == R.id.ctv_lock_portrait ||
					viewId == R.id.ctv_reverse_replies ||
					viewId == R.id.ctv_moderators_pm) {

				// Toggles the box, then passes it to all three processors. Each processor runs for
				// every one of these ids: the privacy and preference processors flip the box
				// whatever its id, and all three end in updateViews, which resets the checkboxes
				// from the profile.
				CheckedTextView ctv = (CheckedTextView) view;
				ctv.toggle();

				processCommnunityProfilePhoto(view);
				processPreferenceChange(view);
				processPrivacyChange(view);

	        } else if(viewId == R.id.cb_private_message || viewId == R.id.cb_email) {

				XCheckBox ctv = (XCheckBox) view;
				requestUpdateProfileNotification((String)ctv.getTag(), ctv.isChecked());

			} else if(viewId == R.id.ll_profile_container || viewId == R.id.tv_profile || viewId == R.id.im_profile) {
				// Opens the gallery or camera choice. The chosen image comes back through
				// onActivityResult.
				PhotoUtils.showPhotoGalleryOptionsDialog(this);
			} else if(viewId == R.id.bn_save) {
				requestUpdateProfile();
			}
		}
	}

	private void onClickNotification(XCheckBox aXCheckBox) {
		requestUpdateProfileNotification((String)aXCheckBox.getTag(), aXCheckBox.isChecked());
	}

	/**
	 * Flips the checkbox and copies its new state into the matching show flag. For example, a
	 * checked show-location box becomes unchecked and setShowLocation(false) is called. Any other
	 * id changes only the box before the redraw. Does nothing before the profile has loaded.
	 */
	private void processPrivacyChange(View view) {
		if (mUserProfile != null) {
			CheckedTextView ctv = (CheckedTextView) view;
			ctv.setChecked(!ctv.isChecked());

			if(view.getId() == R.id.ctv_show_first_last_name) {
				mUserProfile.setShowFullName(ctv.isChecked());
			} else if(view.getId() == R.id.ctv_show_expected_due_date) {
				mUserProfile.setShowDueDate(ctv.isChecked());
			} else if(view.getId() == R.id.ctv_show_location) {
				mUserProfile.setShowLocation(ctv.isChecked());
			} else if(view.getId() == R.id.ctv_show_slogon) {
				mUserProfile.setShowSlogan(ctv.isChecked());
			}
			updateViews();
		}
	}

	/**
	 * Same pattern as processPrivacyChange, covering only the reverse-replies and
	 * moderators-only-messages flags. Changes stay local until the profile is saved.
	 */
	private void processPreferenceChange(View view) {
		if (mUserProfile != null) {
			CheckedTextView ctv = (CheckedTextView) view;
			ctv.setChecked(!ctv.isChecked());

			if(view.getId() == R.id.ctv_reverse_replies) {
				mUserProfile.setReverseRead(ctv.isChecked());
			} else if(view.getId() == R.id.ctv_moderators_pm) {
				mUserProfile.setOnlyModeratorsCanSendPms(ctv.isChecked());
			}
			updateViews();
		}
	}
	/**
	 * Maps the three photo options to types 0, 1 and 2 on the local profile. Nothing is sent to
	 * the server until the next save. Any other id just triggers a redraw.
	 */
	private void processCommnunityProfilePhoto(View view) {
		if (mUserProfile != null) {

			if(view.getId() == R.id.ctv_use_default_photo) {
				mUserProfile.setUserPhotoType(PHOTO_TYPE_DEFAULT);
			} else if(view.getId() == R.id.ctv_use_uploaded_photo) {
				mUserProfile.setUserPhotoType(PHOTO_TYPE_UPLOADED);
			} else if(view.getId() == R.id.ctv_use_facebook_photo) {
				mUserProfile.setUserPhotoType(PHOTO_TYPE_FB);
			}
			updateViews();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**********
	 * LOGIC
	 *********/

	private void handleReceivedUserProfile(UserProfile aUserProfile) {
		// Replaces the previous object, so any unsaved edits made to it are dropped. Analytics
		// receives the new profile only after the form has been redrawn.
		mUserProfile = aUserProfile;

		updateViews();

		AnalyticsUtils.storeDemographicsForUserId(mUserProfile);
	}

	/***************************************
	* LIFECYCLE - EVENTS ROUTING
	***************************************/

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Expects mUserProfile to be non-null; its one caller in this file checks that first. Values
	 * are trimmed, so " Ann " is stored as "Ann".
	 */
	protected void updateUserProfileFromTextFields() {
		mUserProfile.setFirstName(mFirstName.getText().toString().trim());
		mUserProfile.setLastName(mLastName.getText().toString().trim());
		mUserProfile.setSlogan(mSlogan.getText().toString().trim());
		mUserProfile.setLocationDescription(mLocation.getText().toString().trim());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Profile not loaded yet
		if (mUserProfile == null) {
			return false;
		}

		// The cast holds because only the four EditTexts registered in initUI use this listener.
		// Any other id changes nothing.
		EditText ed = (EditText) v;
		String text = ed.getText().toString().trim();

		if(v.getId() == R.id.tv_first_name) {
			mUserProfile.setFirstName(text);
		} else if(v.getId() == R.id.tv_last_name) {
			mUserProfile.setLastName(text);
		} else if(v.getId() == R.id.tv_slogan) {
			mUserProfile.setSlogan(text);
		} else if(v.getId() == R.id.tv_location) {
			mUserProfile.setLocationDescription(text);
		}

		// Returning false leaves the action unconsumed, so the keyboard's default behaviour for
		// the action still runs.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}


	/**
	 * Pulls in the current text fields, logs the save, records demographics, announces the change,
	 * and then posts the whole profile. The change is announced once before the request and again
	 * when it succeeds. Does nothing while the profile is not loaded.
	 */
	private void requestUpdateProfile() {
		if (mUserProfile != null) {
			updateUserProfileFromTextFields();

			AnalyticsUtils.logEvent("Profile Tab - Edit Profile Saved",
					"edit_profile_saved");

			AnalyticsUtils.storeDemographicsForUserId(mUserProfile);

			SlipConfig.notifyProfileChanged(this, null);

			new ApiAsyncTask(this, R.string.updating) {
				@Override
				protected ApiResponse doInBackground(Void... params) {
					return ApiProxy.updateUserProfile(mUserProfile);
				}

				@Override
				protected void onPostSuccess(Object aObject) {
					SlipConfig.notifyProfileChanged(EditProfileActivity.this, null);
				}

			}.execute();
		}
	}

	/**
	 * Uploads the processed image file. On success it stores the returned URL and the uploaded
	 * type, then saves the full profile and redraws. If the profile never loaded, both follow-up
	 * calls do nothing.
	 */
	private void requestUpdateProfilePhoto(String aImageFilename) {
		new ApiAsyncTask(this, R.string.updating) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.updateUserProfilePhoto(aImageFilename);
			}
			@Override
			protected void onPostSuccess(Object aObject) {
				UserProfilePhotoResponse response = (UserProfilePhotoResponse) aObject;
				String url = response.getUrl();
				if (mUserProfile != null) {
					mUserProfile.setUserPhotoType(PHOTO_TYPE_UPLOADED);
					mUserProfile.setUserPhotoThumbnailUrl(url);
				}

				requestUpdateProfile();
				updateViews();
			}
		}.execute();
	}

	/**
	 * The notification name comes from the clicked checkbox's tag and the value from its checked
	 * state. Unlike the full save, there is no null check on mUserProfile before the request is
	 * sent.
	 */
	private void requestUpdateProfileNotification(final String notification, final Boolean value) {
		AnalyticsUtils.logEvent("Profile Tab - Profile Notifications Saved",
				"edit_profile_notifications_saved");

		SlipConfig.notifyProfileChanged(this, null);

		new ApiAsyncTask(this, R.string.updating) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.updateUserProfileNotification(mUserProfile, notification, value);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				SlipConfig.notifyProfileChanged(EditProfileActivity.this, null);
			}

		}.execute();
	}

	/**
	 * Convenience launcher for this screen; it passes no extras.
	 */
	public static void startActivity(Context aContext) {
		aContext.startActivity(new Intent(aContext, EditProfileActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The gallery branch needs result data. A resultCode of 0 (RESULT_CANCELED) means the user
		// backed out, and nothing happens.
		if (requestCode == PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT && data != null) {
			// Test if user cancelled
			if (resultCode == 0) {
			} else {
				Uri selectedImageUri = data.getData();

				if (selectedImageUri != null) {

					try {
						// The callback receives the file path for the chosen content URI. The
						// outer catch covers failures in that lookup, and the inner catch covers
						// decoding and saving.
						FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, selectedImageUri,
								new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
							@Override
							public void onFetchedFilename(String imageFilename) {
								try {
									// The bitmap is scaled and rotated within 128 by 128. It is
									// then saved under the rotated-image filename, which replaces
									// imageFilename, so the upload sends the processed copy rather
									// than the original.
									Bitmap photo = BitmapUtils.getScaledRotatedBitmap(EditProfileActivity.this, imageFilename, 128, 128);
	
									imageFilename = Filename.getRotatedImageFilename();
									FileSystemUtils.saveBitmapToFile(photo, imageFilename);
	
									// The preview changes at once, before the upload finishes. The
									// server URL arrives later in requestUpdateProfilePhoto.
									mProfileImg.setImageDrawable(new BitmapDrawable(photo));
	
									requestUpdateProfilePhoto(imageFilename);
								} catch(Throwable e) {
									Utils.ThemeAlertDialog.showError(EditProfileActivity.this, R.string.error_loading_image_description);
								}
							}
						});
					} catch(Throwable e) {
						Utils.ThemeAlertDialog.showError(EditProfileActivity.this, R.string.error_loading_image_description);
					}
				}
			}
		} else if (requestCode == PhotoUtils.USE_CAMERA_ACTIVITY_RESULT) {
			// A camera result carries no data. The photo is read from the fixed capture filename
			// and goes through the same scale, save, preview and upload steps as a gallery pick.
			// Only IOException is caught here.
			if (resultCode != 0) {
				try {
					String imageFilename = Filename.getCaptureImageFilename();

					Bitmap photo = BitmapUtils.getScaledRotatedBitmap(EditProfileActivity.this, imageFilename, 128, 128);

					imageFilename = Filename.getRotatedImageFilename();
					FileSystemUtils.saveBitmapToFile(photo, imageFilename);

					mProfileImg.setImageDrawable(new BitmapDrawable(photo));

					requestUpdateProfilePhoto(imageFilename);
				} catch(IOException e) {
					Utils.ThemeAlertDialog.showError(EditProfileActivity.this, R.string.error_loading_image_description);
				}


			}
		}
	}
}
