/*
 * Right drawer panel that follows NavLeft's click flow with its own static selection and scroll
 * offset. Unlike NavLeft it takes no initial selection, so nothing is highlighted before the first
 * tap. Its buttons are neither cast nor forced visible.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ScrollView;

public abstract class NavRight extends NavBase {

	protected static int sCurrentSelectionResId = -1;
	protected static int sCurrentScrollY = 0;

	/** Constructor */
	public NavRight(Activity aActivity, boolean aShouldShowAds) {
		super(aActivity, aShouldShowAds);
		setPressed(sCurrentSelectionResId, true);
		scrollTo(0, sCurrentScrollY);
	}

	/** Set on-click listener */
	@Override
	protected void setOnClickListener(final Activity aActivity, int aButtonResId) {
		getView().findViewById(aButtonResId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-tapping the current selection is handed to SliderRelativeLayout.onClickRight.
				// Otherwise the new activity starts only after the right drawer closes.
				if (v.getId() == sCurrentSelectionResId) {
					SliderRelativeLayout.onClickRight(aActivity);
				} else {
					setPressed(sCurrentSelectionResId, false);
					sCurrentSelectionResId = Integer.valueOf(v.getId());
					setPressed(sCurrentSelectionResId, true);
					ScrollView scrollView = (ScrollView) getView().findViewById(getScrollResId());					
					sCurrentScrollY = scrollView.getScrollY();
					SliderRelativeLayout.closeRightDrawer(aActivity, new DrawerLayout.SimpleDrawerListener() {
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
}
