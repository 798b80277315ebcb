/*
 * Right-hand store navigation panel built on NavRight. It supplies the layout, button ids, button
 * drawables and scroll id that the base class asks for, and maps a tapped button id to the
 * activity opened through SliderRelativeLayout. The layout switches to an alternative one when
 * AmazonShoppingListener reports physical IAP support. Static helpers write the cart count into
 * whatever activity is passed, and run NavRight's isNavOn check against this class's list of store
 * layouts.
 */
package com.midevan.commerce.util;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.midevan.commerce.activity.BrowseCategoriesActivity;
import com.midevan.commerce.activity.CartActivity;
import com.midevan.commerce.activity.MyAccountActivity;
import com.midevan.commerce.activity.ShopHomeActivity;
import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.community.R;
import com.midevan.community.widget.NavRight;
import com.midevan.community.widget.SliderRelativeLayout;

public class StoreNavRight extends NavRight{
	/**
	 * Each id here needs a matching branch in startActivity, or a tap on that button only logs an
	 * error.
	 */
	private static final int[] sButtonResIds = { 
		R.id.rnv_home,
		R.id.rnv_browse,
		R.id.rnv_cart,
		R.id.rnv_my_account,
	};
	/**
	 * Store content layouts handed to the inherited isNavOn check by the static isNavOn below.
	 */
	private static final int[] sSliderLayoutResId = {
		R.layout.commerce_shop_home,	
		R.layout.commerce_cart,
		R.layout.commerce_products_list,
		R.layout.commerce_product_images,
		R.layout.commerce_product_detail_wrapper,
		R.layout.commerce_browse_categories,
		R.layout.commerce_06_my_account,
		};



	private static final String TAG = StoreNavRight.class.getSimpleName();

	public StoreNavRight(final Activity aActivity, final boolean aShouldShowAds) {
		super(aActivity, aShouldShowAds);
	}


	/**
	 * Static so it can be called on any activity; it does nothing when that activity's current
	 * layout has no rnv_count_text view.
	 */
	public static void setCartCount(Activity aActivity, int aCount) {
		TextView zCartCountTextView = (TextView) aActivity.findViewById(R.id.rnv_count_text);
		if(zCartCountTextView!=null)
			zCartCountTextView.setText(aCount+"");

	}
	@Override
	protected int getLayoutResId(Activity activity) {
		int rc = R.layout.commerce_right_nav;;
		// Any Throwable from the listener lookup or flag read is swallowed and leaves the default
		// layout in place.
		try{
			if(AmazonShoppingListener.getInstance(activity).isIAPPhysicalSupported)
				rc = R.layout.commerce_right_nav_amazon;
		}
		catch(Throwable e){}
		return rc;
	}
	@Override
	protected int getButtonSelectedResId() {
		return R.drawable.commerce_nav1_on;

	}
	@Override
	protected int getButtonUnselectedResId() {
		return R.drawable.commerce_nav1_off;
	}

	@Override
	protected int[] getButtonResIds() {
		return sButtonResIds;
	}

	@Override
	protected int getScrollResId() {
		return R.id.rnv_scroll;	
	}

	@Override
	protected void startActivity(final Activity aActivity, final int aResId) {
		// Ids outside sButtonResIds fall through to the error log, and no activity is started.
		if (R.id.rnv_home == aResId) {
			SliderRelativeLayout.startActivity(aActivity, ShopHomeActivity.class);
		} else if (R.id.rnv_browse == aResId) {
			SliderRelativeLayout.startActivity(aActivity, BrowseCategoriesActivity.class);
		} else if (R.id.rnv_cart == aResId) {
			SliderRelativeLayout.startActivity(aActivity, CartActivity.class);
		} else if (R.id.rnv_my_account == aResId) {
			SliderRelativeLayout.startActivity(aActivity, MyAccountActivity.class);
		} 
		else {
			Log.e(TAG, "Unknown resId:" + aResId);
		}
	}
	public static boolean isNavOn(int aContentViewResId) {
		return isNavOn(sSliderLayoutResId, aContentViewResId);
	}
}
