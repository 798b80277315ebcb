/*
 * Shows the choice between registering and signing in, and decides when a signed-out user is
 * nagged with it. onCreate picks one of three layouts, in this order: a login reason (from an
 * extra or a LoginBundle message), then early launches, then the nag. The layouts are filled from
 * rows of SlipConfig.getWelcomeResId. The buttons forward any LoginBundle, or a default one aimed
 * at the main class, to RegisterActivity or SigninActivity and finish this screen.
 * shouldShowWelcomeActivity keeps two counters in Prefs that space the nags further apart over
 * time.
 */
package com.midevan.community.activity.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.StartupMessageUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class WelcomeActivity extends BaseSigninActivity {
	
	private static final String NEXT_NAG_APPEARS_ON_COUNT = "NextNagAppearsOnCount";
	private static final String CURRENT_NAG_RUN_COUNT = "CurrentNagRunCount";

	public static final String EXTRA_LOGIN_REASON = "LoginReason";

	/**
	 * Each call while signed out increments the run counter, so it must be called once per run to
	 * keep the spacing. Both counters start at 1. Run 1 matches, and the next nag moves to 5; runs
	 * 2 to 4 return false; run 5 matches and the next becomes 10, then 20, 40 and so on. When
	 * signed in, the method returns false and leaves the counters untouched.
	 */
	public static boolean shouldShowWelcomeActivity(Context aApplicationContext) {
		
		// If they're already logged in, we don't need the activity
		if(!CommunitySharedPreferences.isLoggedIn(aApplicationContext)) {
			// exponential back off.
			int nextNagCount = Prefs.getInt(aApplicationContext, NEXT_NAG_APPEARS_ON_COUNT, 1);
			int currentRunCount = Prefs.getInt(aApplicationContext, CURRENT_NAG_RUN_COUNT, 1);
			Prefs.putInt(aApplicationContext, CURRENT_NAG_RUN_COUNT, currentRunCount + 1);
			
			// When our current causes it to equal the next nag count, show it.
			if(currentRunCount == nextNagCount) {
				// Then the next nag appears at the next exponent.
				if(nextNagCount == 1) {
					nextNagCount = 5;
				} else {
					nextNagCount = nextNagCount * 2;
				}
				Prefs.putInt(aApplicationContext, NEXT_NAG_APPEARS_ON_COUNT, nextNagCount);
				return true;
			}
		}
		
		return false;
	}

	public static void startActivityForResult(Activity parentActivity,
			String loginReason, int requestCode) {
		final Intent zIntent = new Intent(parentActivity, WelcomeActivity.class);
		// A null reason leaves the extra absent, and getReason then returns null unless a
		// LoginBundle is present.
		if(loginReason != null) {
			zIntent.putExtra(EXTRA_LOGIN_REASON, loginReason);
		}
		parentActivity.startActivityForResult(zIntent, requestCode);
	}

	public static void startActivity(Activity parentActivity, String loginReason) {
		final Intent zIntent = new Intent(parentActivity, WelcomeActivity.class);
		if(loginReason != null) {
			zIntent.putExtra(EXTRA_LOGIN_REASON, loginReason);
		}
		parentActivity.startActivity(zIntent);
	}

	public static void startActivity(Activity aParentActivity, Class<?> aOnLoginCompleteClass, int aLoginMessageResId) {
		final Intent zIntent = new Intent(aParentActivity, WelcomeActivity.class);
		final Bundle zBundle = getBundle(aOnLoginCompleteClass, aLoginMessageResId);
		zIntent.putExtra("LoginBundle", zBundle);
		
		aParentActivity.startActivity(zIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(Utils.getCurrentTheme(this));
		final String loginType;
		// A reason takes precedence over the first-launch check; loginType records which layout
		// was chosen for the analytics event.
		if(getReason() != null) {
			loginType = "Community";
			setContentViewJoin(getReason());
		} else if(isFirstLaunch(this)) {
			loginType = "Welcome";
			setContentViewFirst();
		} else {
			loginType = "Nag";
			setContentViewNag();
		}
		AnalyticsUtils.logEvent("NewLogin-SignInOrRegister", "sign_in_or_sign_up", "Type", loginType);
		init(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 * 
	 * Override the back button on the starting activity
	 * so it's clear you're closing the app
	 */
	@Override
	public void onBackPressed() {
		// As the task root, back asks for confirmation before closing, since nothing lies beneath
		// this screen; otherwise it behaves normally.
		if(isTaskRoot()) {
			ViewUtils.warnOnBack(true, this, new ViewUtils.ConfirmedBack() {
				@Override
				public void onConfirmedBack() {
					WelcomeActivity.super.onBackPressed();
				}
			}, R.string.short_back_pressed_confirmation_message);
		} else {
			super.onBackPressed();
		}
	}
	
	private String getReason() {
		final Intent zIntent = getIntent();
		if(zIntent == null) {
			return null;
		}
		
		// A LoginBundle takes precedence over the plain LoginReason extra. Its LoginMessageResId
		// must name a real string, because getString throws Resources.NotFoundException for the -1
		// default or an unknown id.
		final Bundle zBundle = zIntent.getBundleExtra("LoginBundle");
		if(zBundle != null) {
			int zResId = zBundle.getInt("LoginMessageResId", -1);
			return getString(zResId);
		}
		
		return zIntent.getStringExtra(EXTRA_LOGIN_REASON);
	}

	protected void setContentView(int aTitle, int aImage, int aDescription) {
		setContentView(R.layout.welcome);
		((TextView)findViewById(R.id.welcomeTitle)).setText(aTitle);
		((ImageView)findViewById(R.id.welcomeImage)).setImageResource(aImage);
		((TextView)findViewById(R.id.welcomeDescription)).setText(aDescription);
	}
	
	/**
	 * Unlike the overload above, the description here is literal text; it is used for the login
	 * reason.
	 */
	protected void setContentView(int aTitle, int aImage, String aDescription) {
		setContentView(R.layout.welcome);
		((TextView)findViewById(R.id.welcomeTitle)).setText(aTitle);
		((ImageView)findViewById(R.id.welcomeImage)).setImageResource(aImage);
		((TextView)findViewById(R.id.welcomeDescription)).setText(aDescription);
	}
	
	protected void setContentViewFirst() {
		// The rows of the table are row 0 for first launch, row 1 for the nag and row 2 for a
		// reason; the columns are title, image and description.
		final int zResId[][] = SlipConfig.getWelcomeResId();
		setContentView(zResId[0][0], zResId[0][1], zResId[0][2]);
	}

	protected void setContentViewNag() {
		final int zResId[][] = SlipConfig.getWelcomeResId();
		setContentView(zResId[1][0], zResId[1][1], zResId[1][2]);
	}
	
	protected void setContentViewJoin(String aReason) {
		final int zResId[][] = SlipConfig.getWelcomeResId();
		// Row 2 keeps its title and image, but the reason text replaces its description.
		setContentView(zResId[2][0], zResId[2][1], aReason);
	}
	
	private void init(final Activity aActivity) {
		findViewById(R.id.welcomeFirstRegisterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickRegister(aActivity);
			}
		});

		findViewById(R.id.welcomeFirstSigninButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickSignin(aActivity);
			}
		});

		findViewById(R.id.welcomeClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				onClickClose(aActivity);
			}
		});

		// widthPixels/density gives the width in dp as a float, and the smaller sizes apply only
		// when it is exactly 360. For example, 1080/3.0 and 720/2.0 both match, while 1080/2.625
		// does not.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if((metrics.widthPixels/metrics.density)==360){
			((TextView)findViewById(R.id.welcomeTitle)).setTextSize(31);
			((TextView)findViewById(R.id.welcomeDescription)).setTextSize(16);
		}
	}

	/**
	 * The screen finishes after forwarding, so it is not left beneath the next one;
	 * SigninActivity's back handler relaunches it.
	 */
	protected void onClickRegister(Activity aActivity) {
		final Bundle zBundle = aActivity.getIntent().getBundleExtra("LoginBundle");
		if(zBundle != null) {
			RegisterActivity.startActivity(aActivity, zBundle);
		} else {
			RegisterActivity.startActivity(aActivity, SlipConfig.getMainClass(), -1);
		}
		finish();
	}

	protected void onClickSignin(Activity aActivity) {
		final Bundle zBundle = aActivity.getIntent().getBundleExtra("LoginBundle");
		if(zBundle != null) {
			SigninActivity.startActivity(aActivity, zBundle);
		} else {
			SigninActivity.startActivity(aActivity, SlipConfig.getMainClass(), -1);
		}
		finish();
	}

	protected void onClickClose(Activity aActivity) {
		AnalyticsUtils.logEvent("NewLogin-SignInOrRegister-CancelPressed", "sign_in_or_sign_up_cancel");
		if(isTaskRoot()) {
			// As the root, it opens the main class flagged fromLogin instead of leaving an empty
			// task. Otherwise it calls the base back handler directly, skipping this class's
			// confirmation.
			final Intent zIntent = new Intent(aActivity, SlipConfig.getMainClass());
			zIntent.putExtra("fromLogin", true);
			startActivity(zIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private boolean isFirstLaunch(Activity aActivity) {
		// Launch counts 1 and 2 get the first-launch layout; from 3 on, the nag layout is used.
		return (StartupMessageUtils.getLaunchCount(aActivity) <= 2);
	}

}
