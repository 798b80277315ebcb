/*
 * Shows a settings screen whose six tappable rows each start a different action: sign in or out,
 * notifications, an about screen, a prefilled share email, or an external page opened with
 * ACTION_VIEW. onCreate logs an analytics event, applies the stored theme, inflates the layout and
 * then registers this activity as the click listener for every row. onClick dispatches on the
 * clicked view's id, and onDestroy hands the root view tree to ViewUtils for drawable cleanup.
 */
package com.midevan.kidfolio.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;

/* Settings screen with sign-in, notifications, about, tell-a-friend and social links */
public class SettingsActivity extends BaseKidfolioActivity implements View.OnClickListener {

	/**
	 * Event name logged when the screen opens; it is also the prefix of the tell-a-friend,
	 * Facebook and Twitter event names.
	 */
	public final static String EVENTID = "Settings";
	public final static String EVENTID_TELL = EVENTID + " - Tell A Friend";
	/**
	 * Default Constructor
	 */
	public SettingsActivity() {

	}

	/**
	 * Starts the settings screen.
	 * 
	 * @param aContext
	 *            Host activity context
	 */
	public static void callSettingsActivity(Context aContext) {
		// No FLAG_ACTIVITY_NEW_TASK is added, so Android requires aContext to be an Activity here.
		Intent _Intent = new Intent(aContext, SettingsActivity.class);
		aContext.startActivity(_Intent);
	}

	/**
	 * Sets up the settings view and wires up its click listeners.
	 * 
	 * @param savedInstanceState
	 *            Saved state bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.logEvent(EVENTID);
		// The theme is set before setContentView so that the inflated views pick it up; views that
		// are already inflated would not take a later theme change.
		setTheme(Utils.getCurrentTheme(this));		
		ViewUtils.setContentView(this, R.layout.settings_activity);
		// Must follow setContentView, because findViewById returns null until the layout is
		// inflated and setListeners would then throw NullPointerException.
		setListeners();
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; the content view is still attached, so findViewById still
		// finds the root.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
    
	public void onClick(View v) {
		// Only the six rows registered in setListeners route clicks here; any other id falls
		// through the switch and nothing happens.
		switch (v.getId()) {
		case R.id.rl_firstbook_login_container:
			SigninActivity.showSignInOut(this);
			break;
		case R.id.rl_notifications_container:
			NotificationActivity.startActivity(this);
			break;
		case R.id.rl_about_container:
			Intent intent = new Intent(this, SettingsAboutActivity.class);
			this.startActivity(intent);
			break;
		case R.id.rl_tell_a_friend_container:
			// Logged before the email is composed, so the event counts attempts and not emails
			// actually sent.
			AnalyticsUtils.logEvent(EVENTID_TELL, "Action", "Email Started");
			sendTellAFriendEmail();
			break;
		case R.id.rl_follow_us_on_facebook_container:
			AnalyticsUtils.logEvent(EVENTID+" - Follow On Facebook");
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			// The page address is read from SlipConfig on each click rather than cached.
			i.setData(Uri.parse(SlipConfig.getFacebookFanPage()));
			startActivity(i);
			break;
		case R.id.rl_follow_us_on_twitter_container:
			AnalyticsUtils.logEvent(EVENTID+" - Follow On Twitter");
			Intent j = new Intent(android.content.Intent.ACTION_VIEW);
			j.setData(Uri.parse(SlipConfig.getTwitterPage()));
			startActivity(j);
			break;
		}		
	}

	private void setListeners() {

        // Each row is cast to RelativeLayout, so the layout must declare these ids as
        // RelativeLayouts or the cast throws ClassCastException.
        RelativeLayout firstbookLoginContainer = (RelativeLayout) findViewById(R.id.rl_firstbook_login_container);
        firstbookLoginContainer.setOnClickListener(this);
        
        RelativeLayout notificationsContainer = (RelativeLayout) findViewById(R.id.rl_notifications_container);
        notificationsContainer.setOnClickListener(this);
        
        RelativeLayout aboutContainer = (RelativeLayout) findViewById(R.id.rl_about_container);
        aboutContainer.setOnClickListener(this);
        
        RelativeLayout tellAFriendContainer = (RelativeLayout) findViewById(R.id.rl_tell_a_friend_container);
        tellAFriendContainer.setOnClickListener(this);
        
        RelativeLayout facebookFollowContainer = (RelativeLayout) findViewById(R.id.rl_follow_us_on_facebook_container);
        facebookFollowContainer.setOnClickListener(this);

        RelativeLayout twitterFollowContainer = (RelativeLayout) findViewById(R.id.rl_follow_us_on_twitter_container);
        twitterFollowContainer.setOnClickListener(this);
	}
	
	private void sendTellAFriendEmail() {

		// Body and subject both come from string resources; the email itself is composed by
		// SystemServices.Email.send.
		StringBuffer body = new StringBuffer();
		body.append(getString(R.string.tell_a_friend_email_body));
		String subject = getString(R.string.tell_a_friend_email_subject);

		SystemServices.Email.send(this, subject, body.toString());
	}
}
