/*
 * Left drawer panel that keeps its selected button and scroll offset in static fields. These
 * survive across instances and activities in the same process, and they are separate from
 * NavRight's fields of the same name. Construction highlights the remembered selection and
 * restores the scroll. Tapping another button moves the highlight, saves the scroll offset and
 * starts that button's activity only after the drawer has closed.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.midevan.community.R;

public abstract class NavLeft extends NavBase {

	protected static int sCurrentSelectionResId = -1;
	protected static int sCurrentScrollY = 0;

	/** Constructor */
	public NavLeft(Activity aActivity, boolean aShouldShowAds) {
		this(aActivity, aShouldShowAds, sCurrentSelectionResId);
	}

	/** Constructor */
	public NavLeft(Activity aActivity, boolean aShouldShowAds, int aCurrentSelectionResId) {
		super(aActivity, aShouldShowAds);

		// The given id is adopted only while nothing is selected (-1) and is ignored afterwards.
		// For example, a later instance passing a different id still highlights the first
		// remembered one.
		if (sCurrentSelectionResId < 0) {
			sCurrentSelectionResId = aCurrentSelectionResId;
		}

		setPressed(sCurrentSelectionResId, true);
		scrollTo(0, sCurrentScrollY);
	}

	/** Set on-click listener */
	@Override
	protected void setOnClickListener(final Activity aActivity, int aButtonResId) {
		// Each button id must refer to a RelativeLayout, or the cast throws.
		RelativeLayout button = (RelativeLayout) getView().findViewById(aButtonResId);
		button.setVisibility(View.VISIBLE);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the current selection is passed to SliderRelativeLayout.onClickLeft
				// instead of restarting the activity.
				if (v.getId() == sCurrentSelectionResId) {
					SliderRelativeLayout.onClickLeft(aActivity);
				} else {
					setPressed(sCurrentSelectionResId, false);
					sCurrentSelectionResId = Integer.valueOf(v.getId());
					setPressed(sCurrentSelectionResId, true);
					ScrollView scrollView = (ScrollView) getView().findViewById(getScrollResId());
					// The offset is saved before the drawer closes so that the next panel instance
					// can restore it in its constructor.
					sCurrentScrollY = scrollView.getScrollY();
					SliderRelativeLayout.closeLeftDrawer(aActivity, new DrawerLayout.SimpleDrawerListener() {
						@Override
						public void onDrawerClosed(View drawerView) {
							super.onDrawerClosed(drawerView);
							startActivity(aActivity, sCurrentSelectionResId);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Static variant that looks up views in the activity rather than in this panel and uses the
	 * fixed lnv_ drawables. Missing views are skipped, but the stored selection is still updated.
	 */
	protected static void setPressed(Activity aActivity, int aButtonResId){
		View currentSelectionView = aActivity.findViewById(sCurrentSelectionResId);
		if (currentSelectionView!=null) {
			currentSelectionView.setBackgroundResource(R.drawable.lnv_unselected);
		}
		sCurrentSelectionResId = aButtonResId;
		currentSelectionView = aActivity.findViewById(sCurrentSelectionResId);
		if (currentSelectionView!=null) {
			currentSelectionView.setBackgroundResource(R.drawable.lnv_selected);
		}
	}
	
	/**
	 * These hooks do nothing here; subclasses may override them.
	 */
	public void setPressedShop(Activity aActivity) {}
	public void setPressedGroups(Activity aActivity) {}
	public void setPressedMyMessages(Activity aActivity) {}
	public void setPressedMyFriends(Activity aActivity) {}
	
}
