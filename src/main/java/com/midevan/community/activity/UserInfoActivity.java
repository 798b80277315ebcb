/*
 * Hosts a user profile screen and hands the UI and most lifecycle work to a UserInfo helper. When
 * the screen is started from an http link, onCreate takes the third path segment as a user name or
 * id, where "me" means the signed-in user. It fetches that user in the background and builds the
 * helper only once the response arrives. Otherwise it builds the helper at once. Because the fetch
 * is asynchronous, userInfo can still be null in onResume and onActivityResult, which is why both
 * check it.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.midevan.community.R;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.activity.user_info.UserInfo;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.User;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class UserInfoActivity extends BaseActivity {
	public static final String INDENT_EXTRAS_KEY__CALLER_ACTIVITY = "CallerActivity";
	public static final String INDENT_EXTRAS_KEY__TITLE = "Title";
	public static final String INDENT_EXTRAS_KEY__USERID = "UserId";
	
	// begin common constants used to possibly differentiate how this activity was called.
	public static final int INDENT_EXTRAS_VALUE__CALLER_ACTIVITY__GROUPS = 1;
	public static final int INDENT_EXTRAS_VALUE__CALLER_ACTIVITY__MY_MESSAGES = 2;
	// end common constants
	
	private static final String TAG = "UserInfoActivity";
	
	private UserInfo userInfo;
	
	/**
	 * Forwards to UserInfo's static launcher with the same arguments.
	 */
	public static void callUserInfoActivity(Context context, int userId, String userName, int callerActivity) {
		UserInfo.callUserInfoActivity(context, userId, userName, callerActivity);

	}
	
	/**
	 * Returns true for any http intent, whether that intent went on to fetch a user, redirect to
	 * sign-in, or finish. onCreate then skips building UserInfo itself.
	 */
	protected boolean openedByRemoteUri(final Bundle savedInstanceState) {
		boolean opened = false;
		
		if ("http".equals(getIntent().getScheme())) {
			// onBackPressed later compares the flags with exactly this value to decide how to
			// handle Back.
			getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Uri intentUri = getIntent().getData();
			// Path segments are zero-based, so index 2 needs at least three of them. For example,
			// /a/b/42 gives [a, b, 42] and user "42", while /a/b closes the screen at once.
			if (intentUri.getPathSegments().size() < 3) {
				finish();
				return true;
			}
			final String usernameOrId = intentUri.getPathSegments().get(2);
			
			if (usernameOrId.equals("me")) {
				// A user who is not signed in is sent to the welcome screen with a message, and
				// this screen closes.
				if (!CommunitySharedPreferences.isLoggedIn(this)) {
					WelcomeActivity.startActivity(this, MineActivity.class, R.string.must_be_logged_in_to_view_your_account);
					finish();
				} else {
					String currentUserId = CommunitySharedPreferences.getUserId(this);
					fetchUser(currentUserId, savedInstanceState);
				}
			} else {
				fetchUser(usernameOrId, savedInstanceState);
			}
			
			opened = true;
		} // end if ("http".equals(getIntent().getScheme())) {
		
		
		return opened;
	}
	
	protected void fetchUser(final String usernameOrId, final Bundle savedInstanceState) {
		new ApiAsyncTask(this)
		{
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTUser.getUser(usernameOrId);
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				// The cast relies on getUser's response carrying a User.
				User user = (User) aObject;
				handleFetchUserResponse(user, savedInstanceState);
			}
		}.execute();
	}
	
	protected void handleFetchUserResponse(final User user, final Bundle savedInstanceState) {
		// The helper is built only here, once the response is in. The id, title and user are set
		// before its onCreate and updateUI run, because those steps depend on them.
		userInfo = new UserInfo(this);
		
		userInfo.setUserId(user.getId());
		userInfo.setTitle(user.getUsername());
		userInfo.setUser(user);
		
		userInfo.onCreate(savedInstanceState);
		userInfo.updateUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The theme is applied before UserInfo or the fetch creates any views.
	    setTheme(Utils.getCurrentTheme(this));
	    if (!openedByRemoteUri(savedInstanceState)) {
	    	userInfo = new UserInfo(this);
	    	userInfo.onCreate(savedInstanceState);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
  	protected void onResume() {
		super.onResume();
		if (userInfo != null) {
			// The page is refreshed on every resume. This is skipped while a link-opened fetch has
			// not yet returned.
			userInfo.requestUserInfoPage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (userInfo != null) {
			userInfo.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first argument is true only when the flags equal CLEAR_TOP exactly, as
		// openedByRemoteUri sets them. super.onBackPressed runs only when ViewUtils calls
		// onConfirmedBack.
		ViewUtils.warnOnBack(
				getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP,
				this,
				new ViewUtils.ConfirmedBack() {
					@Override
					public void onConfirmedBack() {
						UserInfoActivity.super.onBackPressed();
					}
				});
	}
	
}
