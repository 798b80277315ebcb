/*
 * Drives a cart-count badge in an activity's layout, picking a single-digit view or a wider view
 * depending on the value, and mirrors the count into StoreNavRight. The constructor resets the
 * stored count to 0 and looks up the views, any of which may be absent. When
 * AmazonShoppingListener reports physical in-app purchasing as supported, the whole cart button is
 * hidden and setText does nothing.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.commerce.util.StoreNavRight;
import com.midevan.community.R;

public class CartButton {
	private TextView mSingleTextView;
	private TextView mDoubleTextView;
	private View mSingleView;
	private View mDoubleView;

	public CartButton(Activity aActivity) {
		StoreNavRight.setCartCount(aActivity, 0);
		// Get views
		mDoubleView = aActivity.findViewById(R.id.commerce_cart_items_double);
		mDoubleTextView = (TextView) aActivity.findViewById(R.id.commerce_cart_items_double_text);
		mSingleView = aActivity.findViewById(R.id.commerce_cart_items_single);
		mSingleTextView = (TextView) aActivity.findViewById(R.id.commerce_cart_items_single_text);
		// Set defaults
		if (mDoubleView != null) {
			setText(aActivity, 0);
		}

		if (AmazonShoppingListener.getInstance(aActivity).isIAPPhysicalSupported) {
			RelativeLayout buttonRootLayout = (RelativeLayout) aActivity.findViewById(R.id.commerce_nav_cart_button_root);
			if (buttonRootLayout != null) {
				buttonRootLayout.setVisibility(View.INVISIBLE);
			}			
		}
	}

	public void setText(Activity aActivity, int aValue) {
		if (!AmazonShoppingListener.getInstance(aActivity).isIAPPhysicalSupported) {
			// Values 0 or below hide the badge, 1 to 9 use the single view, and 10 to 199 use the
			// wide view. Values of 200 and above show "199" while the real value is still stored,
			// so 250 shows 199 but stores 250.
			if (aValue <= 0) {
				hide();
			} else if (aValue >= 0 && aValue <= 9) {
				setTextSingle(aValue);
			} else if (aValue >= 10 && aValue <= 199) {
				setTextDouble(aValue);
			} else {
				setTextDouble(199);
			}			
			StoreNavRight.setCartCount(aActivity, aValue);
		}
	}

	/**
	 * Shows exactly one badge by making the other one invisible; null views are skipped.
	 */
	private void setTextSingle(int aValue) {
		if (mSingleView != null) {
			mSingleView.setVisibility(View.VISIBLE);
		}
		if (mSingleTextView != null) {
			mSingleTextView.setText("" + aValue);
		}
		if (mDoubleView != null) {
			mDoubleView.setVisibility(View.INVISIBLE);
		}
	}

	private void setTextDouble(int aValue) {
		if (mDoubleView != null) {
			mDoubleView.setVisibility(View.VISIBLE);
		}
		if (mDoubleTextView != null) {
			mDoubleTextView.setText("" + aValue);
		}
		if (mSingleView != null) {
			mSingleView.setVisibility(View.INVISIBLE);
		}
	}

	private void hide() {
		if (mSingleView != null) {
			mSingleView.setVisibility(View.INVISIBLE);
		}
		if (mDoubleView != null) {
			mDoubleView.setVisibility(View.INVISIBLE);
		}
	}
}
