/*
 * ListActivity base that repeats most of BaseActivity's lifecycle hooks: app params on create,
 * start and resume, analytics sessions on start and stop, ads, background, Facebook activation and
 * the password check on resume, and the exited activity stored on pause. Unlike BaseActivity, it
 * sets the active activity only in onCreate, makes no AnalyticsUtils onResume or onPause calls,
 * stores nothing on stop and has no onDestroy. It also gives subclasses typed access to the
 * current Group and Post, kept in the application's StaticStorage under their fully qualified
 * class names.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;

import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.Group;
import com.midevan.community.model.Post;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.PasswordRestartUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.ViewUtils;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

public class BaseListActivity extends ListActivity {

	private static final String TAG = BaseListActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.setActiveActivity(this);
		CommonLib.ImageViewUtils.Queue.clear();
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			AnalyticsUtils.startSession(this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewUtils.updateAdView(this);
		ViewUtils.fixBackgroundTile(this);
		try {
			CommunityHttpUtils.setAppParams(this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    	try{
    		AppEventsLogger.activateApp(getApplicationContext(), SlipConfig.getFacebookApiKey());
    	} catch (Throwable e) {
			Log.e("BaseActivity", e.getMessage(), e);
    	}
		PasswordRestartUtils.requirePasswordIfNecessary(getApplicationContext(), this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			AnalyticsUtils.endSession(this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		PasswordRestartUtils.storeExitedActivity(getApplicationContext(), this);
	}
	
	// reports a missing group to Flurry when a description is given
	protected Group getGroup() {
		return getGroup(null);
	}
	protected Group getGroup(final String aDesc) {
		// The cast requires the application object to implement StaticStorage, such as
		// StaticStorageApplication; otherwise it throws ClassCastException.
		Group group = (Group)((StaticStorage)getApplication()).getStatic(Group.class.getName());
		// A null result with no description is returned silently, which is the path getGroup()
		// always takes.
		if(group==null && aDesc != null) {
			FlurryAgent.onError("getGroup: NULL", aDesc, new Throwable("getGroup: NULL. "+aDesc));
		}
		return group;
	}
	
	// reports a missing post to Flurry when a description is given
	protected Post getPost() {
		return getPost(null);
	}
	protected Post getPost(final String aDesc) {
		Post post = (Post)((StaticStorage)getApplication()).getStatic(Post.class.getName());
		if(post==null && aDesc != null) {
			FlurryAgent.onError("getPost: NULL", aDesc, new Throwable("getPost: NULL. "+aDesc));
		}
		return post;
	}
	/**
	 * Static and taking the activity, so it can be called without a BaseListActivity instance. A
	 * null aPost is still stored, replacing any earlier post, so later getPost calls return null.
	 */
	protected static void setPost(final Activity aActivity, final Post aPost, final String aDesc) {
		((StaticStorage)aActivity.getApplication()).setStatic(Post.class.getName(), aPost);
		if(aPost==null && aDesc != null) {
			FlurryAgent.onError("setPost: NULL", aDesc, new Throwable("setPost: NULL. "+aDesc));
		}
	}

}
