/*
 * Drives a user profile screen, hosted either by an activity on its own or by a UserInfoFragment,
 * and lets the viewer change their friendship with the shown user or message them. onCreate binds
 * the three buttons and shows the title; requestUserInfoPage then loads the user in the background
 * and updateUI fills in the profile and sets the button labels from the friendship state. A click
 * reads the friendship button's current label to pick which request to send. When the request
 * finishes, the handler gets the ApiResponse, shows a result dialog and reloads the page, so the
 * labels follow the new state. The fragment field decides throughout whether views are looked up
 * on the activity or on the fragment's view.
 */
package com.midevan.community.activity.user_info;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.SendMessageActivity;
import com.midevan.community.activity.UserInfoActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.task.GenericRESTStatusAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.CommunityViewUtils;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.Date;

public class UserInfo implements View.OnClickListener, DialogInterface.OnCancelListener {

	private static final String TAG = UserInfo.class.getName();
	
	/**
	 * Each code is passed to a GenericRESTStatusAsyncTask together with mAsyncTaskEventHandler and
	 * comes back as msg.what, so the handler can tell which friendship action finished.
	 */
	private static final int HANDLER_WHAT_MSG_REVOKE_FRIENDSHIP_REQUEST = 2;
	private static final int HANDLER_WHAT_MSG_ACCEPT_FRIENDSHIP = 3;
	private static final int HANDLER_WHAT_MSG_REMOVE_FROM_FRIENDS = 4;
	private static final int HANDLER_WHAT_MSG_ADD_TO_FRIENDS = 5;
	private static final int HANDLER_WHAT_MSG_DECLINE_FRIENDSHIP = 6;

	/**
	 * Friendship state that, with the friendship's friend and user ids, decides between revoke,
	 * accept/decline and remove in updateButtonsUI.
	 */
	private static final String FRIENDSHIP_STATE_REQUESTED = "requested";

	private Activity activity;

	private UserInfoFragment fragment;
	private Button mBnFriendshipAction;
	private Button mBnFriendshipAction2;
	private Button mBnSendMessage;
	private String mTitle = null;
	/**
	 * Zero here, with a null mTitle, is how onCreate knows nothing was set and the activity's
	 * intent must be read.
	 */
	private int mUserId;
	/**
	 * Read from the intent extra "CallerActivity", defaulting to 1; initViews has only a default
	 * case, so any value takes the same path.
	 */
	private int mCallerActivity = 1;
	/**
	 * Stays null until requestUserInfoPage succeeds or setUser is called; updateUI treats null as
	 * a failed load.
	 */
	private User mUser = null;

	/**
	 * Fragment mode: views are found under fragment.getView(), and the fragment supplies the id
	 * and title through the setters.
	 */
	public UserInfo(Activity activity, UserInfoFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * Activity mode: fragment stays null, so onCreate reads the intent and sets the content view
	 * itself.
	 */
	public UserInfo(UserInfoActivity activity){
		this.activity = activity;
	}

	/**
	 * Every case follows the same order: log the event, close the progress dialog opened in
	 * onClick, then show a result dialog and reload the user on success, or show the REST error
	 * dialog on failure.
	 */
	private Handler mAsyncTaskEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case HANDLER_WHAT_MSG_REVOKE_FRIENDSHIP_REQUEST: {
					EventManager.send(activity, "EVENT_TYPE_RevokeFriendship");
					Utils.ThemeProgressDialog.dismiss();
					ApiResponse status = (ApiResponse)msg.obj;
					if (status.isStatusSuccess()){
						showFriendRemovedDialog();
						// The reload runs updateButtonsUI again, so the button labels match the
						// changed friendship.
						requestUserInfoPage();
					}
					else //handle error
						CommonLib.showRESTStatusErrorDialog(activity, status);
					break;
				}
				case HANDLER_WHAT_MSG_ACCEPT_FRIENDSHIP: {
					EventManager.send(activity, "EVENT_TYPE_AcceptFriendship");
					Utils.ThemeProgressDialog.dismiss();
					ApiResponse status = (ApiResponse)msg.obj;
					if (status.isStatusSuccess()){
						showFriendshipAcceptedDialog();
						requestUserInfoPage();
					}
					else //handle error
						CommonLib.showRESTStatusErrorDialog(activity, status);
					break;
				}
				case HANDLER_WHAT_MSG_REMOVE_FROM_FRIENDS: {
					EventManager.send(activity, "EVENT_TYPE_RemoveFriendship");
					Utils.ThemeProgressDialog.dismiss();
					ApiResponse status = (ApiResponse)msg.obj;
					if (status.isStatusSuccess()){
						showFriendRemovedDialog();
						requestUserInfoPage();
					}
					else
						CommonLib.showRESTStatusErrorDialog(activity, status);
					break;
				}
				case HANDLER_WHAT_MSG_ADD_TO_FRIENDS: {
					EventManager.send(activity, "EVENT_TYPE_AddFriendship");
					Utils.ThemeProgressDialog.dismiss();
					ApiResponse status = (ApiResponse)msg.obj;
					if (status.isStatusSuccess()){
						showFriendAddedDialog();
						requestUserInfoPage();
					}
					else
						CommonLib.showRESTStatusErrorDialog(activity, status);
					break;
				}
				case HANDLER_WHAT_MSG_DECLINE_FRIENDSHIP: {
					EventManager.send(activity, "EVENT_TYPE_DeclineFriendship");
					Utils.ThemeProgressDialog.dismiss();
					ApiResponse status = (ApiResponse)msg.obj;
					if (status.isStatusSuccess()){
						showFriendshipDeclinedDialog();
						requestUserInfoPage();
					}
					else
						CommonLib.showRESTStatusErrorDialog(activity, status);
					break;
				}
			}
		}
	};

	/**
	 * Extra keys must match those read by processIntentData.
	 */
	public static void callUserInfoActivity(Context context, int userId, String title, int callerActivity){
		Intent userInfoIntent = new Intent(context, UserInfoActivity.class);
		userInfoIntent.putExtra("UserId", userId);
		userInfoIntent.putExtra("Title", title);
		userInfoIntent.putExtra("CallerActivity", callerActivity);
		context.startActivity(userInfoIntent);
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	/**
	 * In activity mode the layout has to be set before fetchReferenceToViews, or findViewById
	 * would find no buttons; in fragment mode the fragment has already inflated its view.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (fragment == null) {
			// Skipped when setUserId or setTitle already supplied data, so the intent is not read
			// over it.
			if(mUserId == 0 && mTitle == null) {
				processIntentData();
			}
			ViewUtils.setContentViewWithGCRetry(activity, R.layout.community_user_info_activity);
		}
		fetchReferenceToViews();
		setListeners();
		initViews();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Request code 10 is the sign-in started by the send-message button; once sign-in
			// returns OK, the message screen opens for the same user.
			case 10: {
				if(resultCode == Activity.RESULT_OK) {
					SendMessageActivity.callSendMessageActivity(activity, mTitle, (int) mUserId, null);
				}
				break;
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog that uses this listener closes the host activity.
		activity.finish();
	}

	@Override
	public void onClick(View view) {
		// Any exception from a click is logged and the click has no further effect.
		try{
			if(view.getId() == R.id.bn_friendship_action) {
				if (CommunitySharedPreferences.isLoggedIn(activity)) {
					// The action is picked by comparing the label that updateButtonsUI set against
					// the same string resources, so labels and these checks must stay in step.
					String buttonTitle = mBnFriendshipAction.getText().toString();
					if (buttonTitle.equals(activity.getString(R.string.revoke_friendship_request))){//send revoke request
						Utils.ThemeProgressDialog.show(activity, R.string.saving);
						GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(activity, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_REVOKE_FRIENDSHIP_REQUEST);
						// The leading integer goes to the task with the friendship id; the handler
						// code decides which result dialog is shown.
						task.execute(Integer.valueOf(13), Integer.valueOf(mUser.getFriendship().getId()));
					}
					else if (buttonTitle.equals(activity.getString(R.string.accept_friendship))){//accept friendship
						Utils.ThemeProgressDialog.show(activity, R.string.saving);
						GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(activity, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_ACCEPT_FRIENDSHIP);
						task.execute(Integer.valueOf(14), Integer.valueOf(mUser.getFriendship().getId()));
					}
					else if (buttonTitle.equals(activity.getString(R.string.remove_from_friends))){//remove from friends
						Utils.ThemeProgressDialog.show(activity, R.string.saving);
						GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(activity, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_REMOVE_FROM_FRIENDS);
						task.execute(Integer.valueOf(15), Integer.valueOf(mUser.getFriendship().getId()));
					}
					else if (buttonTitle.equals(activity.getString(R.string.add_to_friends))){//add to friends
						Utils.ThemeProgressDialog.show(activity, R.string.saving);
						GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(activity, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_ADD_TO_FRIENDS);
						// Adding passes the signed-in user's id, parsed from the stored string,
						// and the viewed user's id; a non-numeric stored id throws
						// NumberFormatException, which the catch below logs.
						task.execute(Integer.valueOf(16), Integer.parseInt(CommunitySharedPreferences.getUserId(activity)), Integer.valueOf(mUser.getId()));
					}

				}
				else{//not logged in
					// Request code 8 is not handled in onActivityResult, so signing in from here
					// does not repeat the friendship action.
					SigninActivity.callLoginActivityForResult(activity, activity.getString(R.string.must_be_logged_in_to_add_friends), 8);
				}
			}
			else if (view.getId() == R.id.bn_friendship_action2) {
					// This button only gets a label, decline, when the viewed user made the
					// pending request; otherwise updateButtonsUI hides it.
					if (CommunitySharedPreferences.isLoggedIn(activity)) {
						Utils.ThemeProgressDialog.show(activity, R.string.saving);
						//if two buttons then first button is accept friendship, then decline
						GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(activity, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_DECLINE_FRIENDSHIP);
						task.execute(Integer.valueOf(17), Integer.valueOf(mUser.getFriendship().getId()));
					}
				else{//not logged in
					SigninActivity.callLoginActivityForResult(activity, activity.getString(R.string.must_be_logged_in_to_add_friends), 8);
				}
			}
			else if (view.getId() == R.id.bn_send_message){
				if (CommunitySharedPreferences.isLoggedIn(activity))
					SendMessageActivity.callSendMessageActivity(activity, mTitle, (int) mUserId, null);
				else SigninActivity.callLoginActivityForResult(activity, activity.getString(R.string.must_be_logged_in_to_create_message), 10);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	
	/**
	 * In fragment mode this needs the fragment's view to exist, which is why the fragment calls
	 * onCreate from onActivityCreated and not before.
	 */
	private void fetchReferenceToViews(){
		if (fragment == null) {
			mBnFriendshipAction = (Button) activity.findViewById(R.id.bn_friendship_action);
			mBnFriendshipAction2 = (Button) activity.findViewById(R.id.bn_friendship_action2);
			mBnSendMessage = (Button) activity.findViewById(R.id.bn_send_message);
		}
		else {
			mBnFriendshipAction = (Button) fragment.getView().findViewById(R.id.bn_friendship_action);
			mBnFriendshipAction2 = (Button) fragment.getView().findViewById(R.id.bn_friendship_action2);
			mBnSendMessage = (Button) fragment.getView().findViewById(R.id.bn_send_message);
		}
	}

	private void setListeners(){
		mBnFriendshipAction.setOnClickListener(this);
		mBnFriendshipAction2.setOnClickListener(this);
		// The send button is looked up again by the same id here, into a local that hides the
		// field of the same name.
		Button mBnSendMessage = (Button) (fragment == null ? activity.findViewById(R.id.bn_send_message) : fragment.getView().findViewById(R.id.bn_send_message));
		mBnSendMessage.setOnClickListener(this);
	}

	private void initViews(){
		if(fragment == null) {
			TextView tv  = (TextView)activity.findViewById(R.id.tv_title);
			// Only the standalone layout has a separate title view.
			tv.setText(mTitle);
		}
		TextView tvUserInfo = (TextView) (fragment == null ? activity.findViewById(R.id.tv_userinfo) : fragment.getView().findViewById(R.id.tv_userinfo));
		// Until the user loads, the info text shows just the title; updateUI replaces it with the
		// full info string.
		tvUserInfo.setText(mTitle);
		switch (mCallerActivity){
			default:
				String currentUsername = CommunitySharedPreferences.getUsername(activity);
				// Hides every action when the title matches the signed-in username, ignoring case,
				// so no buttons flash on one's own profile before loading.
				if (currentUsername != null && mTitle.equalsIgnoreCase(currentUsername)){
					mBnFriendshipAction.setVisibility(Button.GONE);
					mBnFriendshipAction2.setVisibility(Button.GONE);
					mBnSendMessage.setVisibility(Button.GONE);
				}	
				break;
		}
	}

	private void processIntentData(){
		Intent i = activity.getIntent();
		// Expects the intent to carry extras; a missing "UserId" reads as 0.
		mUserId = i.getExtras().getInt("UserId");
		mTitle = i.getExtras().getString("Title");
		mCallerActivity = i.getExtras().getInt("CallerActivity", 1);
	}
	
	
	/**
	 * Runs after each load, including reloads after friendship changes, and shows the no-internet
	 * alert when no user was loaded.
	 */
	public void updateUI(){
		if (mUser == null){
			CommunityViewUtils.showNoInternetAlert(activity);
		}
		else{
			if(fragment == null)
				activity.findViewById(R.id.ll_user_info_scrollview_content).setVisibility(View.VISIBLE);
			else
				fragment.getView().findViewById(R.id.ll_user_info_scrollview_content).setVisibility(View.VISIBLE);

			LinearLayout llPhotoContainer;
			ImageView ivPhoto;
			if(fragment == null){
				llPhotoContainer = (LinearLayout)activity.findViewById(R.id.ll_photo_container);
				ivPhoto = (ImageView)activity.findViewById(R.id.iv_photo);
				CommonLib.ImageViewUtils.setViewImage(activity, ivPhoto, mUser.getUserPhotoUrl());
			}
			else {
				llPhotoContainer = (LinearLayout)fragment.getView().findViewById(R.id.ll_photo_container);
				ivPhoto = (ImageView)fragment.getView().findViewById(R.id.iv_photo);
				CommonLib.ImageViewUtils.setViewImage(activity, ivPhoto, mUser.getUserPhotoUrl());
			}

			llPhotoContainer.setTag(mUser);

			TextView tvUserInfo = (TextView) (fragment == null ? activity.findViewById(R.id.tv_userinfo) : fragment.getView().findViewById(R.id.tv_userinfo));
			tvUserInfo.setText(formUserInfoString());
			TextView tvActivity = (TextView) (fragment == null ? activity.findViewById(R.id.tv_user_activity) : fragment.getView().findViewById(R.id.tv_user_activity));


			// The format string gets the post, reply and poll counts in that order.
			tvActivity.setText(String.format(activity.getString(R.string.user_activity), mUser.getNumPosts(), mUser.getNumReplies(), mUser.getNumPolls()));
			UserProfile userProfile = mUser.getUserProfile();
			if (userProfile != null){
				String slogan = userProfile.getSlogan();
				// The slogan container is only made visible here, when the profile has a slogan.
				if (slogan != null){
					TextView tvSlogan;
					if(fragment == null){
						activity.findViewById(R.id.ll_slogan_container).setVisibility(View.VISIBLE);
						tvSlogan = (TextView)activity.findViewById(R.id.tv_slogan);
					}
					else {
						fragment.getView().findViewById(R.id.ll_slogan_container).setVisibility(View.VISIBLE);
						tvSlogan = (TextView)fragment.getView().findViewById(R.id.tv_slogan);
					}
					tvSlogan.setText(slogan);
				}				
			}
			updateButtonsUI();
		}
	}


	private void updateButtonsUI(){
		try{
			//If User is logged in and this is own user info then we don't need to show buttons
			if (CommunitySharedPreferences.isLoggedIn(activity)
					&& CommunitySharedPreferences.getUsername(activity) != null
					&& CommunitySharedPreferences.getUsername(activity).equals(mUser.getUsername())){
				mBnFriendshipAction.setVisibility(Button.GONE);
				mBnSendMessage.setVisibility(Button.GONE);
			}
			// update button title depending on friendship status
			else {
				String title = null;
				String title2 = null;
				if (mUser.getFriendship() != null) {
					String state = mUser.getFriendship().getState();
					// Example: state "requested", friend id 42 and viewed user id 42 give the
					// revoke label, since the viewed user is the one who was asked.
					if (state.equals(FRIENDSHIP_STATE_REQUESTED) && mUser.getFriendship().getFriendId() == mUser.getId()) 
						title = activity.getString(R.string.revoke_friendship_request);
					else if (state.equals(FRIENDSHIP_STATE_REQUESTED) && mUser.getFriendship().getUserId() == mUser.getId()){ 
						title = activity.getString(R.string.accept_friendship);
						title2 = activity.getString(R.string.decline_friendship);
					}
					else title = activity.getString(R.string.remove_from_friends);
				}
				else title = activity.getString(R.string.add_to_friends);
				if (title != null) mBnFriendshipAction.setText(title);
				else mBnFriendshipAction.setVisibility(Button.GONE);
				// title2 is set only in the accept case, so the second button is hidden in all
				// other states.
				if (title2 != null) mBnFriendshipAction2.setText(title2);
				else mBnFriendshipAction2.setVisibility(Button.GONE);
				mBnSendMessage.setText(R.string.send_message);
				// Visible again here because initViews may have hidden it when the title matched
				// the username.
				mBnSendMessage.setVisibility(Button.VISIBLE);
			}
		}
		catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}	
	
	/**
	 * Name precedence runs full name, then "first last", then first or last alone. The username
	 * and the due date and location, when present, come after, one per line. Example: first "Ann",
	 * last "Lee", no full name, username "ann1", no date or location gives "Ann Lee\nann1\n". With
	 * no user profile only the username line is given.
	 */
	private String formUserInfoString(){
		StringBuffer tmp = new StringBuffer();
		if (mUser.getUserProfile() == null) {
			tmp.append(mUser.getUsername());
			tmp.append("\n");
			return tmp.toString();
		}
		boolean bFullNameExists = (mUser.getUserProfile().getFullName() != null && mUser.getUserProfile().getFullName().length() > 0);
		boolean bFirstNameExists = (mUser.getUserProfile().getFirstName() != null &&  mUser.getUserProfile().getFirstName().length() > 0);
		boolean bLastNameExists = (mUser.getUserProfile().getLastName() != null &&  mUser.getUserProfile().getLastName().length() > 0);
		if (bFullNameExists) {
			tmp.append(mUser.getUserProfile().getFullName());
			tmp.append("\n");
		}
		else if (bFirstNameExists && bLastNameExists) {
			tmp.append(mUser.getUserProfile().getFirstName());
			tmp.append(" ");
			tmp.append(mUser.getUserProfile().getLastName());
			tmp.append("\n");
		}
		else if (bFirstNameExists){
			tmp.append(mUser.getUserProfile().getFirstName());
			tmp.append("\n");
		}
		else if (bLastNameExists){
			tmp.append(mUser.getUserProfile().getLastName());
			tmp.append("\n");
		}

		tmp.append(mUser.getUsername());
		tmp.append("\n");

		// A due date of zero or less is skipped; otherwise it is converted from UTC and shown with
		// the short date format inside the edd_format string.
		if (mUser.getUserProfile().getDueDate() > 0){
			Date dueDateDate = new Date(SlipDateUtils.fromUtc(activity, mUser.getUserProfile().getDueDate()));
			tmp.append(String.format(activity.getString(R.string.edd_format), SlipDateUtils.shortDateString(dueDateDate)));
			tmp.append("\n");
		}

		// An empty location is treated like a missing one.
		if (mUser.getUserProfile().getLocationDescription() != null && mUser.getUserProfile().getLocationDescription().length() > 0){
			tmp.append(mUser.getUserProfile().getLocationDescription());
			tmp.append("\n");
		}

		return tmp.toString();
	}

	/**
	 * Loads the user for mUserId in the background; on success it stores the result and redraws,
	 * so it runs on fragment resume and after each friendship change.
	 */
	public void requestUserInfoPage(){

		new ApiAsyncTask(){
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTUser.getInfo(mUserId);
			}
			@Override
			protected void onPostSuccess(Object aObject){
				mUser = (User)aObject;
				updateUI();
			}
		}.execute();
	}
	
	
	/**
	 * Shown after a successful add, naming the viewed user; any Throwable while building or
	 * showing it, such as when the activity is gone, is swallowed.
	 */
	public void showFriendAddedDialog() {
		try {
			Utils.getAlertDialogBuilder(activity)
			.setTitle(R.string.friend_added)
			.setMessage(String.format(activity.getString(R.string.friend_added_description_format), mUser.getUsername()))
			.setPositiveButton(R.string.ok, null)
			.create()
			.show();
		}
		catch(Throwable x) {}
	}

	/**
	 * Used after both revoke and remove succeed, so both report a removed friend.
	 */
	public void showFriendRemovedDialog() {
		try {
			Utils.getAlertDialogBuilder(activity)
			.setTitle(R.string.friend_removed)
			.setMessage(String.format(activity.getString(R.string.friend_removed_description_format), mUser.getUsername()))
			.setPositiveButton(R.string.ok, null)
			.create()
			.show();
		}
		catch(Throwable x) {}
	}

	/**
	 * Shown after an accepted request; failures to show it are swallowed like the other dialogs.
	 */
	public void showFriendshipAcceptedDialog() {
		try {
			Utils.getAlertDialogBuilder(activity)
			.setTitle(R.string.friendship_accepted)
			.setMessage(String.format(activity.getString(R.string.friendship_accepted_description_format), mUser.getUsername()))
			.setPositiveButton(R.string.ok, null)
			.create()
			.show();
		}
		catch(Throwable x) {}
	}


	/**
	 * Shown after a decline, which only the second button sends.
	 */
	public void showFriendshipDeclinedDialog() {
		try {
			Utils.getAlertDialogBuilder(activity)
					.setTitle(R.string.friendship_declined)
					.setMessage(String.format(activity.getString(R.string.friendship_declined_description_format), mUser.getUsername()))
					.setPositiveButton(R.string.ok, null)
					.create()
					.show();
		}
		catch(Throwable x) {}
	}
}
