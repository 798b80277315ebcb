/*
 * Base for navigation panels that inflate a layout, wire click handlers onto a set of buttons,
 * highlight a selected button and restore a scroll position. Subclasses supply resource ids and
 * behavior through the abstract methods. The constructor calls getLayoutResId, getButtonResIds and
 * setOnClickListener(Activity, int) before any subclass constructor body runs, so those overrides
 * must not rely on subclass instance fields.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.midevan.community.util.ViewUtils;

public abstract class NavBase {
	private View mView;
	protected boolean mShouldShowAds;

	/** Constructor */
	public NavBase(Activity aActivity, boolean aShouldShowAds) {
		mShouldShowAds = aShouldShowAds;
		setView(aActivity);
		setOnClickListener(aActivity);
	}

	/** Inflate the view */
	private void setView(Activity aActivity) {
		// With a null parent, the root's XML layout params are not applied, so MATCH_PARENT in
		// both directions is set explicitly.
		mView = ViewUtils.inflateWithGCRetry(aActivity.getLayoutInflater(), getLayoutResId(aActivity), null, false);
		// set Layout params
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mView.setLayoutParams(params);
	}

	/** Return the inflated view */
	public View getView() {
		return mView;
	}

	protected void setOnClickListener(Activity aActivity) {
		// Each button id gets its handler from the subclass's two-argument setOnClickListener.
		for (int i = 0; i < getButtonResIds().length; i++) {
			setOnClickListener(aActivity, getButtonResIds()[i]);
		}
	}

	/** Scroll to coordinates */
	protected void scrollTo(final int x, final int y) {
		// Posting runs the scroll later from the view's message queue instead of during
		// construction.
		final ScrollView scrollView = (ScrollView) getView().findViewById(getScrollResId());
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(x, y);
			}
		});
	}

	/** Set image states (currently-selected vs. default) */
	protected void setPressed(int aButtonResId, boolean aState) {
		// Ids of 0 or below, such as the -1 that subclasses use when nothing is selected, are
		// skipped.
		if (aButtonResId > 0) {
			View currentSelectionView = getView().findViewById(aButtonResId);
			currentSelectionView.setBackgroundResource(aState ? getButtonSelectedResId() : getButtonUnselectedResId());
		}
	}

	/**
	 * Returns true when aContentViewResId appears in the array; an empty array gives false.
	 */
	public static boolean isNavOn(int[] aSliderLayoutResIds, int aContentViewResId) {
		boolean navOn = false;
		for (int i = 0; i < aSliderLayoutResIds.length; i++) {
			if (aSliderLayoutResIds[i] == aContentViewResId) {
				navOn = true;
				break;
			}
		}
		return navOn;
	}	
	
	
	protected abstract int getLayoutResId(Activity aActivity);

	protected abstract int[] getButtonResIds();

	protected abstract int getButtonSelectedResId();

	protected abstract int getButtonUnselectedResId();

	protected abstract void setOnClickListener(Activity aActivity, int aButtonResId);

	protected abstract int getScrollResId();

	protected abstract void startActivity(Activity aActivity, int aButtonResId);
}
