/*
 * Wraps an activity's content in a drawer layout inflated from drawer_wrapper and wires its header
 * buttons to open or close left and right drawer panels. setSlider builds the wrapper once. It
 * puts the top view first in RootView and the optional nav views into left_drawer and
 * right_drawer, then attaches click listeners. Those listeners call onClickLeft, onClickRight or
 * onClickCart, which find the drawer again through the activity, so the returned view must be in
 * the activity's hierarchy before a button is tapped. A left-button override kept in static fields
 * by setOnClickLeftOverride swaps the left listeners for a launch of another activity, and it
 * applies to every later setSlider call until it is replaced.
 */
package com.midevan.community.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midevan.commerce.activity.CartActivity;
import com.midevan.community.R;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ViewUtils;

public class SliderRelativeLayout extends RelativeLayout {

	/**
	 * Left-button override set by setOnClickLeftOverride; because these fields are static, every
	 * activity in the process shares them.
	 */
	private static Class<?> sOnClickLeftClass;
	private static int sEnterAnim, sExitAnim, sLeftButtonResId;

	public SliderRelativeLayout(Context context) {
		super(context);
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns null when the activity already contains a drawer_layout view, so a second call on
	 * the same activity does not nest another wrapper. Also returns null when the inflated layout
	 * has no RootView. Otherwise returns the inflated wrapper, which the caller must install.
	 */
	public static View setSlider(Activity aActivity, View aTopView, View aLeftNav, View aRightNav) throws Exception {


		boolean drawerLayoutExists = aActivity.findViewById(R.id.drawer_layout) != null;
		View view = null;
		if (drawerLayoutExists == false) {
			LinearLayout xRoot = new LinearLayout(aActivity);
			// Inflating against a throwaway LinearLayout with attachToRoot false gives the wrapper
			// layout params without attaching it anywhere.
			view = aActivity.getLayoutInflater().inflate(R.layout.drawer_wrapper, xRoot, false);

			RelativeLayout root = (RelativeLayout)view.findViewById(R.id.RootView);
			if (root == null) {
				view = null;
			} else  {
				// Index 0 puts the top view beneath any children RootView already declares, since
				// later children draw above earlier ones.
				root.addView(aTopView,0);
				// LEFT NAV
				if (aLeftNav != null) {
					FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.left_drawer);
					if (frameLayout != null) {
						frameLayout.addView(aLeftNav,0);
					}
				}

				// RIGHT NAV
				if (aRightNav != null) {
					FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.right_drawer);
					if (frameLayout != null) {
						frameLayout.addView(aRightNav,0);
					}
				}

				// The default left listeners are always attached; when an override class is set,
				// the block below replaces them on the same views.
				initLeftSliderButton(aActivity, view);
				// The right buttons are made visible and wired only when a right panel was
				// supplied.
				if (aRightNav != null) {
					initRightSliderButtons(aActivity, view);
				}

				if (sOnClickLeftClass != null) {
					setOnClickLeftOverrideListener(aActivity, view, sOnClickLeftClass);
				}
			}
		}
		return view;
	}

	/**
	 * If the wrapper has no back button, neither the icon nor the root row is wired or made
	 * visible.
	 */
	private static void initLeftSliderButton(final Activity aActivity, View view) {

		View mLeftButton = view.findViewById(R.id.slider_button_left_back);
		if (mLeftButton != null) {
			mLeftButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeft(aActivity);
				}
			});

			// simple hookup of icon to back functionality if no override is specified
			view.findViewById(R.id.slider_button_left_icon).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeft(aActivity);
				}
			});
			// The back button, the icon and the whole root row all toggle the left drawer.
			view.findViewById(R.id.slider_button_left_root).setVisibility(View.VISIBLE);
			view.findViewById(R.id.slider_button_left_root).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeft(aActivity);
				}
			});
		}
	} 
	
	/**
	 * The right root row is made visible before the nav button is checked, and the cart row is
	 * wired only if slider_button_cart exists.
	 */
	private static void initRightSliderButtons(final Activity aActivity, View view) {

		view.findViewById(R.id.commerce_right_nav_button_root).setVisibility(View.VISIBLE);
		View mRightButton = view.findViewById(R.id.commerce_right_nav_button);

		if (mRightButton != null) {

			mRightButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickRight(aActivity);
				}
			});

			// simple hookup of shopping cart icon to right slider functionality
			view.findViewById(R.id.commerce_right_nav_image).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickRight(aActivity);
				}
			});

			// hookup of the cart button and image to the cart screen
			if (view.findViewById(R.id.slider_button_cart) != null) {
				view.findViewById(R.id.slider_button_cart).setVisibility(View.VISIBLE);
				view.findViewById(R.id.commerce_nav_cart_button).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onClickCart(aActivity);
					}
				});
				view.findViewById(R.id.commerce_nav_cart_image).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onClickCart(aActivity);
					}
				});
			}
		}
	} 
	
	/**
	 * Launches aTargetActivityClass with FLAG_ACTIVITY_CLEAR_TOP and
	 * finishes aActivity.
	 */
	public static void startActivity(Activity aActivity, Class<?> aTargetActivityClass) {
		startActivity(aActivity, aTargetActivityClass, null, null);
	}
	
	/**
	 * The bundle is attached under aBundleName only when a name is given; aBundle itself may be
	 * null. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward and closes
	 * the activities above it. The current activity is then finished, so back navigation does not
	 * return to it.
	 */
	public static void startActivity(Activity aActivity, Class<?> aTargetActivityClass, String aBundleName, Bundle aBundle) {
		Intent intent = new Intent(aActivity, aTargetActivityClass);
		if (aBundleName != null) {
			intent.putExtra(aBundleName, aBundle);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		aActivity.startActivity(intent);
		ViewUtils.overridePendingTransition(aActivity);
		aActivity.finish();
	}
	

	public static void onClickCart(Activity aActivity) {
		CartActivity.startActivity(aActivity);
	}

	/*
	 * The master call-back when the LEFT slider panel button is clicked.
	 */
	public static void onClickLeft(Activity aActivity) {
		AnalyticsUtils.logEvent("Slider Button Pressed", "left_slider");
		// The keyboard is hidden through RootView's window token before the drawer moves.
		hideSoftInput(aActivity, getSlider(aActivity));
		View drawerParent = aActivity.findViewById(R.id.drawer_layout);

		// The activity must contain drawer_layout, or drawerParent is null here. The second lookup
		// returns the same view, because findViewById matches the view's own id.
		DrawerLayout mDrawerLayout = (DrawerLayout)drawerParent.findViewById(R.id.drawer_layout);
		View mDrawerView = drawerParent.findViewById(R.id.left_drawer);	
		// An open left panel closes and a closed one opens.
		if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
			mDrawerLayout.closeDrawer(mDrawerView);
		} else {
			mDrawerLayout.openDrawer(mDrawerView);
		}
	}
	
	/*
	 * The master call-back when the RIGHT slider panel button is clicked.
	 */
	public static void onClickRight(Activity aActivity) {
		AnalyticsUtils.logEvent("Store/RightSliderPressed", "store_slider");
		hideSoftInput(aActivity, getSlider(aActivity));
		View drawerParent = aActivity.findViewById(R.id.drawer_layout);

		DrawerLayout mDrawerLayout = (DrawerLayout)drawerParent.findViewById(R.id.drawer_layout);
		// Same toggle as onClickLeft, but on right_drawer and with its own analytics event.
		View mDrawerView = drawerParent.findViewById(R.id.right_drawer);	
		if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
			mDrawerLayout.closeDrawer(mDrawerView);
		} else {
			mDrawerLayout.openDrawer(mDrawerView);
		}
	}

	public static void closeLeftDrawer(Activity aActivity, final DrawerLayout.DrawerListener aDrawerListener) {
		closeDrawer(aActivity, aDrawerListener, R.id.left_drawer);
	}
	
	public static void closeRightDrawer(Activity aActivity, final DrawerLayout.DrawerListener aDrawerListener) {
		closeDrawer(aActivity, aDrawerListener, R.id.right_drawer);
	}
	
	/**
	 * Does nothing when the panel is already closed, so the listener is installed only when a
	 * close will happen. setDrawerListener replaces any listener already on the DrawerLayout, and
	 * the new one stays attached after this close.
	 */
	private static void closeDrawer(Activity aActivity, final DrawerLayout.DrawerListener aDrawerListener, int aDrawerResourceId) {
		View drawerParent = aActivity.findViewById(R.id.drawer_layout);

		// only act if the drawer is currently open
		DrawerLayout mDrawerLayout = (DrawerLayout)drawerParent.findViewById(R.id.drawer_layout);
		View mDrawerView = drawerParent.findViewById(aDrawerResourceId);	
		if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
			if (aDrawerListener != null) {
				mDrawerLayout.setDrawerListener(aDrawerListener);
			}
			mDrawerLayout.closeDrawer(mDrawerView);
		}
	}

	/*
	 * Hides the soft-keyboard if exposed.
	 */
	private static void hideSoftInput(Activity aActivity, View view) {
		// Any failure is swallowed, such as a null view when RootView is absent, so the caller
		// still goes on to toggle the drawer.
		try {
			InputMethodManager inputManager = (InputMethodManager)aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Throwable t) {}
	}

	private static View getSlider(Activity aActivity) {
		return aActivity.findViewById(R.id.RootView);
	}

	//
	// The override is kept in static fields, so only one left slider
	// button override is in effect at a time.
	//
	public static void setOnClickLeftOverride(Class<?> aClass, int aEnterAnim, int aExitAnim, int aLeftButtonResId) {
		sOnClickLeftClass = aClass;
		sEnterAnim = aEnterAnim;
		sExitAnim = aExitAnim;
		sLeftButtonResId = aLeftButtonResId;
	}

	/**
	 * Each listener captures aClass when it is set but reads the static animation ids on every
	 * tap. A later setOnClickLeftOverride call therefore changes the transition for wrappers
	 * already built, but not their target class.
	 */
	private static void setOnClickLeftOverrideListener(final Activity aActivity, View view, final Class<?> aClass) throws Exception {
		
		View mLeftButton = view.findViewById(R.id.slider_button_left_back);
		if (mLeftButton != null) {
			mLeftButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeftOverride(aActivity, aClass, sEnterAnim, sExitAnim);
				}
			});
			view.findViewById(R.id.slider_button_left_root).setVisibility(View.VISIBLE);
			view.findViewById(R.id.slider_button_left_root).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeftOverride(aActivity, aClass, sEnterAnim, sExitAnim);
				}
			});
			
			// simple hookup of icon to back functionality
			ImageView btn = (ImageView)view.findViewById(R.id.slider_button_left_icon);
			// The icon image is replaced with sLeftButtonResId, so this branch needs
			// slider_button_left_icon to exist whenever the back button does.
			btn.setImageResource(sLeftButtonResId);
			view.findViewById(R.id.slider_button_left_icon).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onClickLeftOverride(aActivity, aClass, sEnterAnim, sExitAnim);
				}
			});

		}
	} 
	/**
	 * Unlike startActivity, this sets no CLEAR_TOP flag and applies the custom transition after
	 * finish.
	 */
	private static void onClickLeftOverride(Activity aActivity, Class<?> aClass, int aEnterAnim, int aExitAnim) {
		Intent intent = new Intent(aActivity, aClass);
		aActivity.startActivity(intent);
		aActivity.finish();
		ViewUtils.overridePendingTransition(aActivity, aEnterAnim, aExitAnim);
		
	}

	
}
