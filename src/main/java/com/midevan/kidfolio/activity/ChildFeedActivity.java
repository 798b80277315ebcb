/*
 * Shows a feed of a single child's items, or the badges feed when no child id is given, on top of
 * GeneralFeedActivity. The child's id and name come from intent extras or from a bundle built by
 * getBundle. The layout is chosen before the parent's onCreate runs, and the custom feed URL and
 * list settings are set after it. On resume, the child is marked as pressed in the left
 * navigation.
 */
package com.midevan.kidfolio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.model.Child;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.ui.KidfolioNavLeft;
import com.midevan.kidfolio.util.KidfolioApiProxy;

public class ChildFeedActivity extends GeneralFeedActivity {
	public static final String BUNDLE_NAME = "ChildFeedBundle"; 
	public static final String INTENT_EXTRA__CHILD_ID = "childId";
	public static final String INTENT_EXTRA__CHILD_NAME = "childName";
	
	private String mChildId;
	private String mChildName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the parent's onCreate runs; the feed fields below are only set after it
		// returns.
		mLayoutOverride = R.layout.kidfolio_child_feed_activity;
		
		mChildId = getIntent().getStringExtra(INTENT_EXTRA__CHILD_ID);
		mChildName = getIntent().getStringExtra(INTENT_EXTRA__CHILD_NAME);
		Bundle zBundle = getIntent().getBundleExtra(BUNDLE_NAME);
		// When the bundle is present, its values replace the plain extras, and a key missing from
		// the bundle leaves that field null.
		if (zBundle!=null){
			mChildId = zBundle.getString(INTENT_EXTRA__CHILD_ID);
			mChildName = zBundle.getString(INTENT_EXTRA__CHILD_NAME);
		}
		
		super.onCreate(savedInstanceState);

		getListView().setCacheColorHint(0);
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		
		mFeedType = GroupFeedType.CUSTOM_URL;
		// With no child id, the feed falls back to the badges URL, and initViews then shows the
		// milestones title.
		if (mChildId!=null){
			mCustomURL = KidfolioApiProxy.getFeedItemsURLForChild(mChildId);
		}
		else{
			mCustomURL = KidfolioApiProxy.getFeedItemsURLForBadges();
		}
		mIncludeSearchBar = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The left-nav highlight runs 1000 ms after resume rather than right away.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				setPressedLeftNav(mChildId);
			}
		}, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		// The view-book button does nothing on this screen, and setListeners also hides it.
		case R.id.bn_view_book:
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		
		Button zButton;
		
		zButton =(Button)findViewById(R.id.bn_view_book);
		zButton.setVisibility(View.GONE);
	}

	@Override
	protected void initViews() {
		super.initViews();
		TextView zTitle = (TextView)findViewById(R.id.tv_title);
		if (mChildName!=null){
			zTitle.setText(mChildName);
		}
		else{
			zTitle.setText(R.string.milestones);
		}
	}
	
	/**
	 * Builds the bundle that onCreate reads under BUNDLE_NAME, holding the child's id and first
	 * name.
	 */
	public static Bundle getBundle(Child aChild){
		Bundle zBundle = new Bundle();
		zBundle.putString(INTENT_EXTRA__CHILD_ID, aChild.getId());
		zBundle.putString(INTENT_EXTRA__CHILD_NAME, aChild.getFirstName());
		return zBundle;
	}
	
	private void setPressedLeftNav(final String aChildId) {
    	if (SlipConfig.isNavLeft(R.layout.kidfolio_child_feed_activity)){
    		((KidfolioNavLeft)SlipConfig.getNavLeft(this)).setPressedChild(this, aChildId);
    	}
	}
}
