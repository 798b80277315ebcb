/*
 * Builds tabs from TabSpecs whose content is an Intent. setup must run before addTab, because
 * addTab adds an indicator to the TabWidget found there. Each indicator selects its tab by its
 * index. setCurrentTab starts that tab's activity through the LocalActivityManager and puts the
 * activity's window into the content frame, then updates the indicators' selected state and tells
 * the listener the tab's tag.
 */
package com.midevan.kidfolio.ui;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.kidfolio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs whose content is an activity run by the host's LocalActivityManager. The layout holds a
 * TabWidget with id tabs and a FrameLayout with id tabcontent, where the current tab's window is
 * shown. Tapping an indicator selects its tab.
 */
public class TabHost extends LinearLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	public class TabSpec {
		private String mTag;
		private CharSequence mLabel;
		private Drawable mIcon;
		private Intent mIntent;

		private TabSpec(String aTag) {
			mTag = aTag;
		}

		/** aLabelOnly leaves the icon out */
		public TabSpec setIndicator(CharSequence aLabel, Drawable aIcon, boolean aLabelOnly) {
			mLabel = aLabel;
			mIcon = aLabelOnly ? null : aIcon;
			return this;
		}

		public TabSpec setContent(Intent aIntent) {
			mIntent = aIntent;
			return this;
		}
	}

	private LocalActivityManager mLocalActivityManager;
	private TabWidget mTabWidget;
	private FrameLayout mTabContent;
	/**
	 * Tabs are kept in the order they were added, and each tab's index is its position here and in
	 * the TabWidget.
	 */
	private List<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	/**
	 * -1 means no tab is shown yet.
	 */
	private int mCurrentTab = -1;
	private OnTabChangeListener mOnTabChangeListener;

	public TabHost(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	/**
	 * Looks up the widget and the content frame by id inside this layout, so the layout must
	 * already be inflated.
	 */
	public void setup(LocalActivityManager aLocalActivityManager) {
		mLocalActivityManager = aLocalActivityManager;
		mTabWidget = (TabWidget) findViewById(R.id.tabs);
		mTabContent = (FrameLayout) findViewById(R.id.tabcontent);
	}

	public TabSpec newTabSpec(String aTag) {
		return new TabSpec(aTag);
	}

	public void addTab(TabSpec aTabSpec) {
		// The index is captured before the add so the click and touch handlers select this tab.
		final int zIndex = mTabSpecs.size();
		mTabSpecs.add(aTabSpec);
		TextView zIndicator = new TextView(getContext());
		zIndicator.setText(aTabSpec.mLabel);
		zIndicator.setGravity(Gravity.CENTER);
		zIndicator.setCompoundDrawablesWithIntrinsicBounds(null, aTabSpec.mIcon, null, null);
		zIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				setCurrentTab(zIndex);
			}
		});
		zIndicator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View aView, MotionEvent aEvent) {
				if (aEvent.getAction() == MotionEvent.ACTION_UP) {
					setCurrentTab(zIndex);
				}
				return true;
			}
		});
		// A width of 0 with weight 1 splits the strip equally among all indicators.
		mTabWidget.addView(zIndicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// The first tab added becomes the current tab.
		if (mCurrentTab < 0) {
			setCurrentTab(0);
		}
	}

	/**
	 * Runs the tab's activity under its index, as the tags need not differ, and shows its window
	 */
	public void setCurrentTab(int aIndex) {
		// Reselecting the current tab or an index out of range does nothing; in particular the
		// activity is not started again.
		if (aIndex == mCurrentTab || aIndex < 0 || aIndex >= mTabSpecs.size()) {
			return;
		}
		TabSpec zTabSpec = mTabSpecs.get(aIndex);
		// The activity id is the index as a string, so two tabs with the same tag still get
		// separate activities.
		View zView = mLocalActivityManager.startActivity(String.valueOf(aIndex), zTabSpec.mIntent).getDecorView();
		// A view can have only one parent, so the window is detached from any earlier container
		// before being added here.
		if (zView.getParent() != null) {
			((ViewGroup) zView.getParent()).removeView(zView);
		}
		mTabContent.removeAllViews();
		mTabContent.addView(zView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The previous indicator is deselected before mCurrentTab changes, since that field is the
		// only record of it.
		if (mCurrentTab >= 0) {
			mTabWidget.getChildTabViewAt(mCurrentTab).setSelected(false);
		}
		mCurrentTab = aIndex;
		mTabWidget.getChildTabViewAt(aIndex).setSelected(true);
		if (mOnTabChangeListener != null) {
			// The listener receives the tag, not the index.
			mOnTabChangeListener.onTabChanged(zTabSpec.mTag);
		}
	}

	public void setOnTabChangedListener(OnTabChangeListener aListener) {
		mOnTabChangeListener = aListener;
	}

	public TabWidget getTabWidget() {
		return mTabWidget;
	}
}
