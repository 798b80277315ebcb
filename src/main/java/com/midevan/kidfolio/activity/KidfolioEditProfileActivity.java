/*
 * Lets the signed-in user edit their community profile: names, slogan, location, photo choice,
 * privacy and reading options, and the list of children. Each resume fetches the profile from the
 * server into mKidfolioUserProfile, and updateViews copies that model into the widgets and
 * rebuilds the children list. Click handlers change the same model object, then redraw it, send it
 * back through requestUpdateProfile, or both; the photo, privacy, preference and editor handlers
 * return early while no profile has arrived. Gallery and camera results are scaled, saved to a
 * file and uploaded, and the returned thumbnail URL is stored and saved with the profile.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.NotificationsActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Child;
import com.midevan.community.model.CommunitySharedPreferences;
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
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.XCheckBox;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.ui.Resources;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioEventManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

@SuppressWarnings("unused")
public class KidfolioEditProfileActivity extends BaseKidfolioActivity implements View.OnClickListener, TextView.OnEditorActionListener, View.OnLongClickListener, DialogInterface.OnCancelListener {
	/**
	 * Prefix for analytics event names, so the creation event is logged as "Profile Tab - Edit
	 * Profile Pressed".
	 */
	private static final String EVENTID = "Profile Tab";
	private static final String TAG = KidfolioEditProfileActivity.class.getSimpleName();
	/**
	 * The FB_USER_ID token is swapped for the stored Facebook user id in updateViews, and only
	 * when the Facebook photo type is active.
	 */
	private static final String FB_USER_PHOTO_URL = "http://graph.facebook.com/FB_USER_ID/picture";
	
	private TextView mTVEditNotifications;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mSlogan;
	private EditText mLocation; 
	private CheckedTextView mCTVUseDefaultPhoto;
	private CheckedTextView mCTVUseUploadedPhoto;
	private CheckedTextView mCTVUseFacebookPhoto;
	private CheckedTextView mCTVShowFirstLastName;
	private CheckedTextView mCTVShowExpectedDueDate;
	private CheckedTextView mCTVShowLocation;
	private CheckedTextView mCTVShowSlogon;
	private CheckedTextView mCTVLockProtrait;
	private LinearLayout mLinearChildrenLayout;
	private Button mBnSave;
	private ImageView mProfileImg;
	private TextView mProfileText;
	private LinearLayout mProfileRow;
	private CheckedTextView mCTVReverseReplies;
	private CheckedTextView mCTVModeratorsPm;
	
	// Member Variables
	private KidfolioUserProfile mKidfolioUserProfile = null;
	
	/**
	 * Formats child birth dates for the list rows: abbreviated month, two-digit day, a comma with
	 * no space, then the four-digit year.
	 */
	private SimpleDateFormat sp = new SimpleDateFormat( "MMM dd,yyyy" );
	
	/**
	 * Compared against UserProfile.getUserPhotoType() and written back by
	 * processCommnunityProfilePhoto; any other value leaves the three photo checkmarks as they
	 * were.
	 */
	private static final int PHOTO_TYPE_DEFAULT  = 0;
	private static final int PHOTO_TYPE_UPLOADED = 1;
	private static final int PHOTO_TYPE_FB = 2;
	
	/**
	 * View id given to the add-child row built in buildChildView, so onClick can tell that row
	 * apart from the layout's resource ids.
	 */
	private final int ADD_CHILD_ID = 111;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		AnalyticsUtils.logEvent( EVENTID + " - Edit Profile Pressed", "edit_profile" );
		
		// The theme is applied before the content view is inflated so the layout picks up the
		// current theme.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_edit_profile_activity);
		
		// Check internet
		if ( InternetUtils.isInternetAvailable( this ) ) {
			
			// Initiate UI
			initUI();
		} else {
			
			// Initiate UI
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
		
		// Reloads the profile each time the screen comes to the front, for example after
		// AddChildActivity or the photo picker closes; any local edits not yet sent are replaced
		// by the fetched copy.
		requestKidfolioUserProfile( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the drawables held by every view under the root once the activity is torn down.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	/**
	 * Looks up each widget once and wires listeners only; values are filled in later by
	 * updateViews once the profile arrives.
	 */
	private void initUI() {
		mCTVUseDefaultPhoto 	  = (CheckedTextView)findViewById(R.id.ctv_use_default_photo);
		mCTVUseUploadedPhoto	  = (CheckedTextView)findViewById(R.id.ctv_use_uploaded_photo);
		mCTVUseFacebookPhoto	  = (CheckedTextView)findViewById(R.id.ctv_use_facebook_photo);
		mCTVShowFirstLastName	  = (CheckedTextView)findViewById(R.id.ctv_show_first_last_name);
		mCTVShowExpectedDueDate   = (CheckedTextView)findViewById(R.id.ctv_show_expected_due_date);
		mCTVShowLocation 		  = (CheckedTextView)findViewById(R.id.ctv_show_location);
		mCTVShowSlogon 			  = (CheckedTextView)findViewById(R.id.ctv_show_slogon);
		mCTVLockProtrait 		  = (CheckedTextView)findViewById(R.id.ctv_lock_portrait);
		mCTVReverseReplies        = (CheckedTextView)findViewById(R.id.ctv_reverse_replies);
		mCTVModeratorsPm		  = (CheckedTextView)findViewById(R.id.ctv_moderators_pm);
		
		mTVEditNotifications       = (TextView)findViewById(R.id.tv_edit_notifications);
		mLinearChildrenLayout	  = (LinearLayout)findViewById(R.id.l_children_layout);
		mProfileImg 			  = (ImageView)findViewById(R.id.im_profile);
		mFirstName				  = (EditText)findViewById(R.id.tv_first_name);
		mLastName 				  = (EditText)findViewById(R.id.tv_last_name);
		mSlogan 				  = (EditText)findViewById(R.id.tv_slogan);
		mLocation 				  = (EditText)findViewById(R.id.tv_location);
		mBnSave					  = (Button)findViewById(R.id.bn_save);
		
		// Keyboard actions in any of the four fields go to onEditorAction, which copies all four
		// fields into the model at once.
		mFirstName.setOnEditorActionListener( this );
		mLastName.setOnEditorActionListener( this );
		mSlogan.setOnEditorActionListener( this );
		mLocation.setOnEditorActionListener( this );
		
		mProfileImg.setOnClickListener( this );
		mCTVUseDefaultPhoto.setOnClickListener( this );
		mCTVUseUploadedPhoto.setOnClickListener( this );
		mCTVUseFacebookPhoto.setOnClickListener( this);
		mCTVShowFirstLastName.setOnClickListener( this );
		mCTVShowExpectedDueDate.setOnClickListener( this );
		mCTVShowLocation.setOnClickListener( this );
		mCTVShowSlogon.setOnClickListener( this );
		mCTVLockProtrait.setOnClickListener( this );
		mCTVReverseReplies.setOnClickListener( this );
		mCTVModeratorsPm.setOnClickListener( this );
		
		mProfileText = (TextView)findViewById(R.id.tv_profile);
		mProfileText.setOnClickListener(this);
		
		// The image, its caption and the surrounding row all open the same photo source dialog in
		// onClick.
		mProfileRow = (LinearLayout)findViewById(R.id.ll_profile_container);
		mProfileRow.setOnClickListener(this);
		
		mBnSave.setOnClickListener( this );
	}
	
	/**
	 * Redraws the widgets from mKidfolioUserProfile, which must be non-null; it is called after
	 * each fetch and after each local change, so the checkmarks show the model's values rather
	 * than their own toggled state.
	 */
	private void updateViews() {

		// Clearing first keeps repeated calls from stacking duplicate child rows.
		mLinearChildrenLayout.removeAllViews();
		
		UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile();
		List<Child> childList =  mKidfolioUserProfile.getChildren();

		mCTVUseFacebookPhoto.setEnabled(true); // Enable Facebook photo option
		
		// For each known type exactly one photo option is checked, and the image comes from a
		// bundled drawable, the uploaded thumbnail URL, or the Facebook picture URL.
		if ( mUserProfile.getUserPhotoType() == PHOTO_TYPE_DEFAULT ) {
			
			mCTVUseDefaultPhoto.setChecked( true );
            mCTVUseUploadedPhoto.setChecked( false );
            mCTVUseFacebookPhoto.setChecked( false );
			
            Log.w(TAG, "PHOTO_TYPE_DEFAULT:");
            
			mProfileImg.setImageResource( Resources.getDefaultUserPhoto() );
		} else if ( mUserProfile.getUserPhotoType() == PHOTO_TYPE_UPLOADED ) {
			mCTVUseDefaultPhoto.setChecked( false );
            mCTVUseUploadedPhoto.setChecked( true );
            mCTVUseFacebookPhoto.setChecked( false );
            
            Log.w(TAG, "PHOTO_TYPE_UPLOADED: url=" + mUserProfile.getUserPhotoThumbnailUrl());

            CommonLib.ImageViewUtils.setViewImage(this, mProfileImg, mUserProfile.getUserPhotoThumbnailUrl());
		} else if ( mUserProfile.getUserPhotoType() == PHOTO_TYPE_FB ) {
			mCTVUseDefaultPhoto.setChecked( false );
            mCTVUseUploadedPhoto.setChecked( false );
            mCTVUseFacebookPhoto.setChecked( true );
            
            // Update the photo, incase they are logged to FB
            String fbUserId = CommunitySharedPreferences.getFbUserId(this);
            // Without a stored Facebook id the image keeps whatever it showed before.
            if (fbUserId != null) {
            	String url = FB_USER_PHOTO_URL.replace("FB_USER_ID", fbUserId);
            	
            	CommonLib.ImageViewUtils.setViewImage(this, mProfileImg, url);
            }
		}
		
		// The tag holds the profile object itself, not a copy.
		mProfileImg.setTag( mKidfolioUserProfile.getUserProfile() );
		
		// The fields are made non-focusable while their text is replaced, then focusable again,
		// including in touch mode.
		mFirstName.setFocusable( false );
		mLastName.setFocusable( false );
		mLocation.setFocusable( false );
		mSlogan.setFocusable( false );
		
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
		
		// Places the cursor after the last character, so a first name of "Anna" gives selection 4;
		// a null value skips this so no length is taken on null.
		if(mUserProfile.getFirstName() != null) {
			mFirstName.setSelection(mUserProfile.getFirstName().length());
		}
		
		if(mUserProfile.getLastName() != null) {
			mLastName.setSelection(mUserProfile.getLastName().length());
		}
		
		if(mUserProfile.getLocationDescription() != null) {
			mLocation.setSelection( mUserProfile.getLocationDescription().length());
		}
		
		if(mUserProfile.getSlogan() != null) {
			mSlogan.setSelection(mUserProfile.getSlogan().length());
		}
		
		// Each child adds two views, its row and a 1-pixel divider, and buildChildView appends the
		// add row last; two children give five views: row, divider, row, divider, add row.
		for(Child child: childList) {
			
			mLinearChildrenLayout.addView(getChildView(child));
			
			View view = new View(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			view.setLayoutParams(param);
			view.setBackgroundColor(getResources().getColor(R.color.community_dark_brown_2));
			
			mLinearChildrenLayout.addView(view);
		}
		
		buildChildView();
		
		// These options are read back from the model; the lock portrait checkmark is not set here
		// and keeps its own state.
		mCTVShowFirstLastName.setChecked(mUserProfile.isShowFullName());
		mCTVShowExpectedDueDate.setChecked(mUserProfile.isShowDueDate());
		mCTVShowLocation.setChecked(mUserProfile.isShowLocation());
		mCTVShowSlogon.setChecked(mUserProfile.isShowSlogan());
		mCTVModeratorsPm.setChecked(mUserProfile.isOnlyModeratorsCanSendPms());
		mCTVReverseReplies.setChecked(mUserProfile.isReverseRead());
		
		// A fresh listener replaces the previous one on every redraw and opens the notifications
		// screen.
		mTVEditNotifications.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				NotificationsActivity.callNotificationsActivity(KidfolioEditProfileActivity.this);
			}
		});
	}


	
	/**
	 * Request to get user profile data
	 */
	private void requestKidfolioUserProfile( Context aContext ) {
		
		Log.w(TAG, "requestKidfolioUserProfile");
		
		// The stored user id picks whose profile is fetched.
		String userId = CommunitySharedPreferences.getUserId( aContext );
		
		// Only the success path is overridden; it casts the result to KidfolioUserProfile and
		// hands it to handleReceivedKidfolioUserProfile.
		new KidfolioApiProxy.KidfolioUserProfileTask(aContext, userId) {

			@Override
			protected void onPostSuccess( Object aObject ) {
				handleReceivedKidfolioUserProfile( (KidfolioUserProfile) aObject );
			}

		}.execute();
	}
	
	@Override
	public void onClick( View v ) {
		
		// XCheckBox clicks are tested first and never reach the id switch; their tag carries the
		// notification name.
		if (v instanceof XCheckBox) {
			onClickNotification((XCheckBox)v);
		} else {
		
			switch (v.getId()) {
				// Matches the id that buildChildView assigns to the add row.
				case ADD_CHILD_ID:
					AddChildActivity.startActivity(KidfolioEditProfileActivity.this);
					break;
				case R.id.bn_save:
					onEditorAction(null, 0, null);	// the typed text goes out with the save
					requestUpdateProfile();
					break;
				case R.id.im_profile:
				case R.id.tv_profile:
				case R.id.ll_profile_container:
					PhotoUtils.showPhotoGalleryOptionsDialog(this);
					break;
				case R.id.ctv_use_default_photo:
				case R.id.ctv_use_uploaded_photo:
				case R.id.ctv_use_facebook_photo:
					processCommnunityProfilePhoto(v);
					break;
				case R.id.ctv_show_first_last_name:
				case R.id.ctv_show_expected_due_date:
				case R.id.ctv_show_location:
				case R.id.ctv_show_slogon:
					processPrivacyChange(v);
					break;
				case R.id.ctv_lock_portrait:
				case R.id.ctv_reverse_replies:
				case R.id.ctv_moderators_pm:
					processPreferenceChange(v);
					break;
				// Child rows inflated by getChildView are matched here and carry their Child as
				// tag, so a tap opens the edit screen for that child.
				case R.id.profileChildListItem: {
					Child child = (Child) v.getTag();
					AddChildActivity.startActivity(KidfolioEditProfileActivity.this, child);
					break;
				}
			}
		}
	}
	
	/**
	 * The checkbox tag is the notification name and its checked state the new value; both go to
	 * the server at once.
	 */
	private void onClickNotification(XCheckBox aXCheckBox) {
		
		requestUpdateProfileNotification((String)aXCheckBox.getTag(), new Boolean(aXCheckBox.isChecked()));
	}
	
	/**
	 * Toggles the tapped option, writes it into the model, sends the whole profile, then redraws.
	 * Because the toggle comes first, tapping a row that shows checked stores false.
	 */
	private void processPrivacyChange( View v ) {
		
		if ( mKidfolioUserProfile == null ) {
			return;    // Don't want to do anything if we don't have a profile
		}
		
		CheckedTextView ctv = (CheckedTextView)v;
		ctv.toggle();
		
		UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile();
		
		switch ( v.getId() ) {
        	case R.id.ctv_show_first_last_name:
        		
        		mUserProfile.setShowFullName( ctv.isChecked() );
                requestUpdateProfile();
        		
        		break;
        	case R.id.ctv_show_expected_due_date:
        		
        		mUserProfile.setShowDueDate( ctv.isChecked() );
                requestUpdateProfile();
        		
        		break;
        	case R.id.ctv_show_location:
        		
        		mUserProfile.setShowLocation( ctv.isChecked() );
                requestUpdateProfile();
        		
        		break;
        	case R.id.ctv_show_slogon:
        		
        		mUserProfile.setShowSlogan( ctv.isChecked() );
                requestUpdateProfile();
        		
        		break;
		}
		
		updateViews();
	}

	/**
	 * Unlike the privacy options, these changes stay in the local model until Save or another
	 * change calls requestUpdateProfile. The lock portrait row only toggles its checkmark, since
	 * no model field is matched for it.
	 */
	private void processPreferenceChange(View v) {
		
		if ( mKidfolioUserProfile == null ) {
			return;    // Don't want to do anything if we don't have a profile
		}
		
		UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile(); 			
		CheckedTextView ctv = (CheckedTextView)v;
		ctv.toggle();

		switch ( v.getId() ) {
			case R.id.ctv_reverse_replies:
    			mUserProfile.setReverseRead(ctv.isChecked());
    			break;
    		case R.id.ctv_moderators_pm:
    			mUserProfile.setOnlyModeratorsCanSendPms(ctv.isChecked());
    			break;
		}

		updateViews();
	}
	
	/**
	 * Stores the chosen type without toggling; updateViews then checks the matching option and
	 * unchecks the other two, so tapping the option that is already active changes nothing.
	 * Nothing is sent until the profile is next saved.
	 */
	private void processCommnunityProfilePhoto( View v ) {
		
		if ( mKidfolioUserProfile == null ) {
			return;    // Don't want to do anything if we don't have a profile
		}
		
		UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile(); 
		
		switch ( v.getId() ) {
		
        	case R.id.ctv_use_default_photo:
        		mUserProfile.setUserPhotoType( PHOTO_TYPE_DEFAULT );
        		break;
        	case R.id.ctv_use_uploaded_photo:
				mUserProfile.setUserPhotoType( PHOTO_TYPE_UPLOADED );
				break;
        	case R.id.ctv_use_facebook_photo:
				mUserProfile.setUserPhotoType( PHOTO_TYPE_FB );
				break;
		}
		
		updateViews();
	}
	
	/**
	 * Appends the tappable row that starts AddChildActivity; its height of 50 is in pixels, since
	 * LayoutParams take raw pixel sizes.
	 */
	private void buildChildView() {
		TextView addAChild = new TextView(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
		addAChild.setLayoutParams(param);
		addAChild.setId(ADD_CHILD_ID);
		addAChild.setGravity(Gravity.CENTER_VERTICAL);
		addAChild.setText(R.string.tapToApp);
		addAChild.setTextColor(getResources().getColor(R.color.community_dark_brown_2));
		addAChild.setOnClickListener(this);
		
		mLinearChildrenLayout.addView(addAChild);
	}
	
	/**
	 * Inflates one child row with full name, formatted birth date and thumbnail, falling back to
	 * the bundled child photo when the thumbnail URL is null or empty.
	 */
	private View getChildView(Child childObj) {
		
		View view = LayoutInflater.from(this).inflate(R.layout.kidfolio_profile_child_list_item, null);
		TextView childName = (TextView)view.findViewById(R.id.tv_child_name);
		TextView childBday = (TextView)view.findViewById(R.id.tv_bday);
		ImageView childImg = (ImageView)view.findViewById(R.id.iv_baby);

		
		childName.setText(childObj.getFirstName() + " " + childObj.getLastName());
		// The birthDay string resource is used as a format pattern that receives the formatted
		// date as its argument.
		childBday.setText(String.format( getString(R.string.birthDay), sp.format(childObj.getBirthDate())));
		
        if ( childObj.getThumbUrl() != null && childObj.getThumbUrl().length() != 0 ) {
			
			CommonLib.ImageViewUtils.setViewImage(this, childImg, childObj.getThumbUrl());
		} else {
			childImg.setImageResource( Resources.getDefaultChildPhoto() );
		}

		childImg.setBackgroundResource( R.drawable.bg_photo_nine );
		
		// The tag lets onClick and onLongClick recover the child for this row.
		view.setTag(childObj);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		return view;
	}

	@Override
	public boolean onLongClick( View view ) {
		
		// Only views tagged with a Child show the options; every long click is reported as
		// consumed either way.
		Object tagObj = view.getTag();
		
		if ( tagObj instanceof Child ) {
			showChildLongClickOptions( (Child) tagObj );
		}
		
		// The long click is reported as consumed.
		return true;
	}
	
	/**
	 * Item 0 of the options list opens the child in AddChildActivity; item 1 asks for
	 * confirmation, naming the child by first name, before requestDeleteChild runs.
	 */
	private void showChildLongClickOptions( final Child child ) {
		new AlertDialog.Builder( this ).setTitle( child.getFirstName() )
									   .setItems( R.array.child_long_click_options_list
											    , new DialogInterface.OnClickListener() {

						                             @Override
						                             public void onClick(DialogInterface dialog, int which) {
						                            	 
						                            	 switch ( which ) {
						                            	 
						                            	 	case 0:
						                            	 		
						                            	 		AddChildActivity.startActivity( KidfolioEditProfileActivity.this, child );
									                    		break;
						                            	 	case 1:
						                            	 		
						                            	 		new AlertDialog.Builder( KidfolioEditProfileActivity.this )
						                            	 					   .setTitle( R.string.delete_child_question )
						                            	 					   .setMessage( String.format( getString(R.string.delete_child_confirmation_message ) , child.getFirstName() ) )
						                            	 					   .setNegativeButton( R.string.cancel, null )
						                            	 					   .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
																													@Override
																													public void onClick( DialogInterface dialog, int which ) {
																														requestDeleteChild( KidfolioEditProfileActivity.this, child );
																													}
																											 } )
																		   .create().show();
						                            	 		
									                    		break;
						                            	 }
						                             }
						                         } )
						                         .create().show();
	}
	
	/**
	 * Deletes the child on a background task with a deleting message shown; on success it
	 * broadcasts the profile-updated event and shows a notice.
	 */
	private void requestDeleteChild( Activity aContext, final Child aChild ) {
		new ApiAsyncTask( aContext, R.string.deleting ) {
			
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return KidfolioApiProxy.RESTChild.delete( aChild );
			}
			
			@Override
			protected void onPostSuccess( Object aObject ) {
				KidfolioEventManager.send(KidfolioEditProfileActivity.this, "EVENT_TYPE_UpdateUserProfile");
				handleDeletedChild();
			}
		}.execute();
	}

	/**
	 * Listener that gets called if an alert dialog is cancelled
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Do nothing
	}
	
	/**
	 * The children list is rebuilt only after the user taps OK here, since that refetch goes
	 * through handleReceivedKidfolioUserProfile and updateViews.
	 */
	private void handleDeletedChild() {
		new AlertDialog.Builder( KidfolioEditProfileActivity.this )
					   .setTitle( R.string.child_deleted_title )
					   .setMessage( R.string.child_deleted_message )
					   .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestKidfolioUserProfile( KidfolioEditProfileActivity.this );
							}
					   } )
		               .create().show();
	}
	
	/**
	 * Deals with handling the user profile information that came back from the server
	 */
	private void handleReceivedKidfolioUserProfile( KidfolioUserProfile aKidfolioUserProfile ) {
		
		Log.w(TAG, "handleReceivedKidfolioUserProfile");
		
		// The field is assigned even when the result is null, which makes the guarded handlers
		// return early; only a non-null profile redraws the screen and records demographics.
		mKidfolioUserProfile = aKidfolioUserProfile;
		
		if(mKidfolioUserProfile != null) {
			updateViews();
			
			AnalyticsUtils.storeDemographicsForUserId( mKidfolioUserProfile.getUserProfile() );
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

	/**
	 * Copies the typed names, slogan and location into the profile model, when the keyboard's
	 * editor action fires and on Save. Returning false leaves the default editor action handling
	 * in place.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		if ( mKidfolioUserProfile == null ) {
			return false;    // Don't want to do anything if we don't have a profile
		}
		
		UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile();		
		
		// Each value is trimmed, so "  Anna " is stored as "Anna"; the field itself keeps the
		// untrimmed text until the next redraw.
		mUserProfile.setFirstName(mFirstName.getText().toString().trim());
		mUserProfile.setLastName(mLastName.getText().toString().trim());
		mUserProfile.setSlogan(mSlogan.getText().toString().trim());
		mUserProfile.setLocationDescription(mLocation.getText().toString().trim());
		
		return false;
	}
		
	/**
	 * Method that generates http request to update profile. 
	 */
	private void requestUpdateProfile() {
		if ( mKidfolioUserProfile == null ) {
			return;    // Don't want to do anything if we don't have a profile
		}
		
		// Captured as final so the background task sends the very object the screen edits.
		final UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile();
		
		AnalyticsUtils.logEvent( EVENTID + " - Edit Profile Saved", "edit_profile_saved" );
		
		AnalyticsUtils.storeDemographicsForUserId( mUserProfile );
		// ApiAsyncTask shows an updating message while doInBackground sends the profile; on
		// success other screens are told through the profile-updated event and SlipConfig.
		new ApiAsyncTask( this, R.string.updating ) {
			
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.updateUserProfile( mUserProfile );
            }
            
            @Override
            protected void onPostSuccess(Object aObject) {
            	KidfolioEventManager.send(KidfolioEditProfileActivity.this, "EVENT_TYPE_UpdateUserProfile");
                SlipConfig.notifyProfileChanged( KidfolioEditProfileActivity.this, null );
            }
            
        }.execute();
	}
	
	/**
	 * Method that generates http request to update profile photo. 
	 */
	private void requestUpdateProfilePhoto( final String aImageFilename ) {
		// The scaled image file is uploaded first; on success the returned URL becomes the
		// uploaded photo and is saved by a second request through requestUpdateProfile.
		new ApiAsyncTask(this, R.string.updating) {
			
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.updateUserProfilePhoto(aImageFilename);
            }
            
            @Override
            protected void onPostSuccess(Object aObject) {
            	if ( mKidfolioUserProfile == null ) {
            		return;    // Don't want to do anything if we don't have a profile
            	}
            	// The success result of a photo upload is a UserProfilePhotoResponse carrying the
            	// new thumbnail URL.
            	UserProfilePhotoResponse response = (UserProfilePhotoResponse) (aObject);
                String url = response.getUrl();
                
                mKidfolioUserProfile.getUserProfile().setUserPhotoType(PHOTO_TYPE_UPLOADED);   // Set active profile photo
                mKidfolioUserProfile.getUserProfile().setUserPhotoThumbnailUrl( url );			// Store returned thumbnail url
                
        		requestUpdateProfile();	// Save the new profile photo
        			
				updateViews(); 
            }
            
        }.execute();
	}
	
	/**
	 * Method that generates http request to update profile notifications 
	 */
	private void requestUpdateProfileNotification( final String notification, final Boolean value) {
		
		final UserProfile mUserProfile =  mKidfolioUserProfile.getUserProfile();
		
		AnalyticsUtils.logEvent( EVENTID + " - Profile Notifications Saved", "user_profile_notifications_saved" );
		
		// SlipConfig is told of the change before the request starts and again after it succeeds.
		SlipConfig.notifyProfileChanged( KidfolioEditProfileActivity.this, null );
		
		new ApiAsyncTask( this, R.string.updating ) {
			
           @Override
           protected ApiResponse doInBackground(Void... params) {
        	   return ApiProxy.updateUserProfileNotification(mUserProfile, notification, value);
           }
           
           @Override
           protected void onPostSuccess(Object aObject) {
            	
        	   KidfolioEventManager.send(KidfolioEditProfileActivity.this, "EVENT_TYPE_UpdateUserProfile");
               SlipConfig.notifyProfileChanged( KidfolioEditProfileActivity.this, null );
           }
           
       }.execute();
	}

	/**
	 * Launches this screen from any Context with a plain explicit intent and no extras.
	 */
	public static void startActivity(Context aContext) {
		
		aContext.startActivity( new Intent(aContext, KidfolioEditProfileActivity.class) );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		
		super.onActivityResult(requestCode, resultCode, data);

		switch( requestCode ) {
			
			// Picked from the gallery
			case PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT: {
				
				// A result code of 0 is Activity.RESULT_CANCELED, so a cancelled pick and a
				// missing result intent both do nothing.
				if ( ( data != null ) && ( resultCode != 0 ) ) {
					
					Uri selectedImageUri = data.getData();
					if (selectedImageUri != null) {
						
						try {
							// The helper resolves the picked content URI to a file name and passes
							// it to the callback; a failure in either step shows the same image
							// error.
							FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform( this, selectedImageUri, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {

									@Override
									public void onFetchedFilename( String imageFilename ) {
										
										try {
											// The bitmap is scaled with 128 as both limits and
											// rotated, then written to the rotated-image file,
											// shown at once, and that file is uploaded.
											Bitmap photo = BitmapUtils.getScaledRotatedBitmap( KidfolioEditProfileActivity.this, imageFilename, 128, 128);
								    		String rotatedImageFilename = Filename.getRotatedImageFilename();
								    		
											FileSystemUtils.saveBitmapToFile(photo, rotatedImageFilename);
								            
											mProfileImg.setImageDrawable(new BitmapDrawable(photo));
								            
											requestUpdateProfilePhoto(rotatedImageFilename);
										} catch (Throwable e) {
											Utils.ThemeAlertDialog.showError( KidfolioEditProfileActivity.this, R.string.error_loading_image_description );
										}
										
									}
								} );
						} catch (Throwable e) {
							Utils.ThemeAlertDialog.showError( this, R.string.error_loading_image_description );
						}
					}
				}
				break;
			}
				
			// Taken with the camera
			case PhotoUtils.USE_CAMERA_ACTIVITY_RESULT: {
				
	    		// Only a cancelled capture is skipped; the photo is read from the fixed capture
	    		// file name and written under the rotated file name that is uploaded. Only an
	    		// IOException is caught here, unlike the gallery branch.
	    		if (resultCode != 0) {    	

	    	        try  {	    	        	
		    			String imageFilename = Filename.getCaptureImageFilename();
		    			Bitmap photo = BitmapUtils.getScaledRotatedBitmap( this, imageFilename, 128, 128 );	    			
		    			imageFilename = Filename.getRotatedImageFilename();
		    			
			        	FileSystemUtils.saveBitmapToFile(photo, imageFilename);
			        	 
			        	mProfileImg.setImageDrawable(new BitmapDrawable(photo));
			        	
			        	requestUpdateProfilePhoto(imageFilename);
	    	        } catch (IOException e) {
	    	        	Utils.ThemeAlertDialog.showError( this, R.string.error_loading_image_description );
	    	        }
	    		}
	    		
				break;
				
			}
		}
	}
	
}
