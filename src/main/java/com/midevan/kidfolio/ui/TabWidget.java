package com.midevan.kidfolio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The strip of tab indicators of TabHost, one child view per tab in tab order.
 */
public class TabWidget extends LinearLayout {

	public TabWidget(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public View getChildTabViewAt(int aIndex) {
		return getChildAt(aIndex);
	}
}
