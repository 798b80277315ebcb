/*
 * Shows a one-time login-or-skip panel over an activity's content and slides it away once it is
 * dismissed. launch acts only while the "startupScreen" preference is missing or true. It stores
 * the activity and listener in static fields and, 100 ms later on the Timer's thread, posts init
 * to the UI thread. init inflates the panel into the content root, routes the login button, skip
 * button and panel background to the one listener, and slides the panel in. hide writes the flag
 * as false so the panel is not shown again, slides the panel out and then clears the static state.
 */
package com.midevan.kidfolio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.midevan.kidfolio.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoginSkip {

	private static Activity mActivity;
	private static ViewGroup mViewGroup;
	private static View.OnClickListener mOnClickListener;

    /**
     * One shared Timer serves every launch; its task only hands work back to the UI thread.
     */
    private static Timer timer = new Timer();
    
    public static final int STARTUP_ANIM_DELAY = 100;
    public static final int STARTUP_ANIM_DURATION = 1000;
    
    private static final String STARTUP_SCREEN = "startupScreen";

	public static void launch(Activity aActivity, View.OnClickListener aOnClickListener) {
		if (getFirstTimeFlag(aActivity)) {
			mActivity = aActivity;
			mOnClickListener = aOnClickListener;
		    timer.schedule(new LoginSkipTimeTask(), STARTUP_ANIM_DELAY);
		}
	}

	private static class LoginSkipTimeTask extends TimerTask {
		
		public void run() {
			mActivity.runOnUiThread( new Runnable() {			
				public void run() {
					LoginSkip.init();
				}
			});
		}
	}

	/**
	 * Relies on mActivity and mOnClickListener set by launch, and runs on the UI thread because it
	 * touches views.
	 */
	private static void init() {
		mViewGroup = getViewGroup();
		
		((Button) mActivity.findViewById(R.id.startup_login_btn)).setOnClickListener(mOnClickListener);
		((Button) mActivity.findViewById(R.id.startup_skip_btn)).setOnClickListener(mOnClickListener);
		mActivity.findViewById(R.id.login_skip_layout).setOnClickListener(mOnClickListener);

		startAnimationIn(mViewGroup);
	}
	
	private static ViewGroup getViewGroup() {
	    // Inflates login_skip straight into the activity's content root so it lies over the
	    // existing views, then returns the panel found inside it.
	    LayoutInflater mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    ViewGroup rootViewGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
	    mLayoutInflater.inflate(R.layout.login_skip, rootViewGroup);    
	    return (ViewGroup) rootViewGroup.findViewById(R.id.login_skip_layout);
	}

	private static AnimationSet getAnimationSetIn(long aDuration) {
		AnimationSet animationSet = new AnimationSet(true);
		// Each child starts one of its own heights below its place (Y delta 1.0 relative to
		// itself) and moves up to 0; the out animation runs the reverse path.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(aDuration);
		animationSet.addAnimation(animation);
		return animationSet;
	}

	private static AnimationSet getAnimationSetOut(long aDuration) {
		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			// Once the out animation ends, the panel is hidden and the static references are
			// cleared, so a later hide returns early and the activity is no longer held.
			public void onAnimationEnd(Animation animation) {
				mViewGroup.setVisibility(View.GONE);
				mViewGroup = null;
				mActivity = null;
				mOnClickListener = null;
			}
		});
		animation.setDuration(aDuration);
		animationSet.addAnimation(animation);
		return animationSet;
	}

	private static void startAnimationIn(ViewGroup viewGroup) {
		AnimationSet set = getAnimationSetIn(STARTUP_ANIM_DURATION);
		// The 0.25 delay staggers the children by a quarter of the duration: at 1000 ms, each
		// child starts 250 ms after the one before.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		viewGroup.setLayoutAnimation(controller);
		controller.start();
	}

	private static void startAnimationOut(ViewGroup viewGroup) {
		AnimationSet set = getAnimationSetOut(1000);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		viewGroup.setLayoutAnimation(controller);
		viewGroup.invalidate();
		controller.start();
	}

	/**
	 * Call this after clicking login or skip 
	 */
	public static void hide() {
		// If hide runs before init has built the panel, it returns without writing the flag, so
		// the panel appears again on the next launch.
		if (mViewGroup == null) {
			return;
		}
		setFirstTimeFlag(mActivity);
		startAnimationOut(mViewGroup);
	}

	private static boolean getFirstTimeFlag(Context aContext) {
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(aContext);
		// A missing key reads as true, so the panel shows on first run.
		return sharedPreference.getBoolean(STARTUP_SCREEN, true); 
	}

	private static void setFirstTimeFlag(Context aContext) {
		try {
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(aContext);
			SharedPreferences.Editor editor = sharedPreference.edit();
			editor.putBoolean(STARTUP_SCREEN, false);
			// commit writes synchronously; an exception is only logged, which leaves the panel to
			// show again next time.
			editor.commit();
		} catch (Exception e) {
			Log.e("Startup", e.getMessage(), e);
		}
	}
}
