package com.midevan.community.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midevan.community.R;
import com.midevan.community.widget.SliderRelativeLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ViewUtils {

	// shared variable
	private static WeakReference<Activity> activeActivity;

	/**
	 * Overrides the pending transition with no animations.
	 */ 
	public static void overridePendingTransition(Activity activity) {
		overridePendingTransition(activity, 0, 0);
	}

	/**
	 * Overrides the pending transition using the supplied in/out animations
	 */ 
	public static void overridePendingTransition(Activity activity, int aEnterAnim, int aExitAnim) {
		Class[] paramTypes = {int.class, int.class};
		Method overridePendingTransitionMethod = null;
		try {
			// The method is looked up by reflection, so this runs even where Activity has no
			// overridePendingTransition. If the lookup or the call fails, nothing happens and the
			// default transition stays.
			overridePendingTransitionMethod = Class.forName("android.app.Activity").getDeclaredMethod("overridePendingTransition", paramTypes);
		} catch (Exception e) {
		}

		if (overridePendingTransitionMethod != null) {
			try {
				overridePendingTransitionMethod.invoke(activity, aEnterAnim, aExitAnim);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Gets the android sdk version
	 */ 
	public static int getSdkInt() {
		int result = 0;
		try {
			// Build.VERSION.SDK is a string. If it can't be parsed, this returns 0.
			result = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Shows an alert dialog.
	 */ 
	public static void showAlert(Activity activity, String title, String message) {
		Utils.getAlertDialogBuilder(activity)
				.setTitle(title).setMessage(message)
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.ok), null)
				.show();
	}

	/**
	 * Shows the out of memory error when loading the activity; confirming exits the app.
	 */ 
	public static void showOutOfMemoryWhileLoadingActivity(Activity activity) {
		Utils.getAlertDialogBuilder(activity)
				.setTitle(activity.getString(R.string.error_loading_activity_title)).setMessage(activity.getString(R.string.error_loading_activity_description))
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Confirming ends the process. Since the dialog is cancelable, dismissing
						// it another way leaves the app running.
						System.exit(0);
					}
				})
				.show();
	}

	public static void showGenericServerError(Activity activity) {
		try {
			// BadTokenException and all other failures are swallowed, so showing these error
			// dialogs never throws. This covers an activity whose window is already gone.
			AlertDialog.Builder alert = Utils.getAlertDialogBuilder(activity);
			alert.setTitle(activity.getString(R.string.error));
			alert.setMessage(activity.getString(R.string.error_getting_response_from_the_server));
			alert.setCancelable(true);
			alert.setPositiveButton(activity.getString(R.string.ok), null);
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		} catch (Exception e) {
		}
	}

	public static void showServerError(Activity activity, String errMsg) {
		try {
			AlertDialog.Builder alert = Utils.getAlertDialogBuilder(activity);
			alert.setTitle(activity.getString(R.string.error));
			alert.setMessage(errMsg);
			alert.setCancelable(true);
			alert.setPositiveButton(activity.getString(R.string.ok), null);
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		} catch (Exception e) {
		}
	}

	public static void showBlockedServerError(Activity activity) {
		try {
			AlertDialog.Builder alert = Utils.getAlertDialogBuilder(activity);
			alert.setTitle(activity.getString(R.string.youve_been_blocked));
			alert.setMessage(activity.getString(R.string.you_cant_create_a_post));
			alert.setCancelable(true);
			alert.setPositiveButton(activity.getString(R.string.ok), null);
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the out of memory error when loading an image; confirming exits the app.
	 */ 
	public static void showOutOfMemoryWhileLoadingImage(Activity activity) {
		Utils.getAlertDialogBuilder(activity)
				.setTitle(activity.getString(R.string.error_loading_image_title)).setMessage(activity.getString(R.string.error_loading_image_description))
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(0);
					}
				})
				.show();
	}


	/**
	 * isNormalMediumDensityTablet or isHighDensityTablet
	 */
	public static boolean isNormalDensityTablet(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// At density 1, a width over 480 in portrait or over 854 in landscape counts as a tablet.
		// Any other density only counts through isHighRes.
		if (metrics.density == 1) {
			int width = display.getWidth();
			if (((getRotation(display) == Surface.ROTATION_0) || (getRotation(display) == Surface.ROTATION_180)) && (width > 480)) {
				return true;
			} else if (((getRotation(display) == Surface.ROTATION_90) || (getRotation(display) == Surface.ROTATION_270)) && (width > 854)) {
				return true;
			}
		}
		if (isHighRes(activity)) {
			return true;
		}

		return false;
	}

	/**
	 * Is the density 1.5 with a side longer than 1000 pixels
	 */
	public static boolean isHighRes(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Either side is enough. For example, a 1200x1920 screen at density 1.5 qualifies in both
		// orientations.
		if (metrics.density == 1.5 && (metrics.widthPixels > 1000 || metrics.heightPixels > 1000)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Is the screen 1200x1920 at density 1.5
	 */
	public static boolean isHD89(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		if (metrics.density == 1.5 && metrics.widthPixels == 1200 && metrics.heightPixels == 1920) {
			return true;
		}
		return false;
	}
	
	/**
	 * Width is lesser than 320 in portrait or lesser than 480 in landscape
	 */
	public static boolean isQVGA(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		if (((getRotation(display) == Surface.ROTATION_0) || (getRotation(display) == Surface.ROTATION_180)) && (width < 320)) {
			return true;
		} else if (((getRotation(display) == Surface.ROTATION_90) || (getRotation(display) == Surface.ROTATION_270)) && (width < 480)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the rotation forever.  Since there could or could not be a getRotation call.
	 * @param display
	 * @return
	 */
	public static int getRotation(Display display) {
		Method getRotation = null;

		Class<? extends Display> c = display.getClass();
		// Only methods declared on the display's runtime class itself are searched. An inherited
		// getRotation is not found, and the older getOrientation value is used instead.
		Method[] methods = c.getDeclaredMethods();
		String rotFnName = new String("getRotation");
		for (Method method : methods) {
			if (method.getName().equals(rotFnName)) {
				getRotation = method;
				break;
			}
		}

		int orientation = Surface.ROTATION_0;
		if (getRotation != null) {
			try {
				// If the reflective call throws, the result stays ROTATION_0.
				Integer i = (Integer) getRotation.invoke(display);

				orientation = (int) i;

			} catch (Exception e) {
			}
		}
		else
		{
			orientation = display.getOrientation();
		}

		return orientation;
	}

	public static void hideSoftInput(Activity activity) {
		View activeView = activity.getCurrentFocus();
		if (activeView != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
		}
	}

	/**
	 * Show the software keyboard
	 */
	public static void showSoftInput(Activity aActivity, View view) {
		InputMethodManager inputManager = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * In some rare situations the inflate may fail with outofjavamemory, when this occurs we want to try
	 * and recover before throwing a permanent error and alerting the user.  This is for handling lowmemory situations
	 * before the process is completely killed.
	 * 
	 * @param layoutInflator
	 * @param resource
	 * @param parent
	 * @param attachToRoot
	 * @return
	 */
	public static View inflateWithGCRetry(LayoutInflater layoutInflator, int resource, ViewGroup parent, boolean attachToRoot) {
		View view;
		try {
			// Throwable is caught so an OutOfMemoryError gets one retry. A second failure
			// propagates to the caller.
			view = layoutInflator.inflate(resource, parent, attachToRoot);
		} catch (Throwable e) {
			// Free memory and retry once.
			System.gc();
			// Finalizers can release memory the first collection could not. The second gc reclaims
			// what they freed.
			System.runFinalization();
			System.gc();
			view = layoutInflator.inflate(resource, parent, attachToRoot);
		}
		return view;
	}

	/**
	 * Inflates the layout, wraps it with ads and navigation where configured, and sets it as the content view.
	 * 
	 * @param aActivity
	 * @param aContentViewResId
	 */
	public static void setContentView(Activity aActivity, int aContentViewResId) {
		// The layout is inflated with no parent, so it gets no layout params from a root.
		// MATCH_PARENT is set explicitly so the wrappers fill the screen.
		View topContentView = inflateWithGCRetry(aActivity.getLayoutInflater(), aContentViewResId, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		topContentView.setLayoutParams(params);
		// Ads wrap the content first and the slider wraps the result, so the navigation panels sit
		// outside the ad wrapper. A null result means the current content is already wrapped, and
		// the content view is left unchanged.
		if (SlipConfig.shouldShowAds(aActivity) && isAdLayout(aContentViewResId)) {
			try {
				topContentView = setAdLayout(aActivity, topContentView);
			} catch (Exception e) {
				e.printStackTrace();
				// Only the message is kept, so the cause's stack trace appears only in the printed
				// output above.
				throw new RuntimeException(e.getMessage());
			}
			if (topContentView == null) {
				return;
			}
		}

		// If it needs a nav, inject the views.
		View leftNavView = SlipConfig.isNavLeft(aContentViewResId) ? SlipConfig.getNavLeft(aActivity).getView() : null;
		View rightNavView = SlipConfig.isNavRight(aContentViewResId) ? SlipConfig.getNavRight(aActivity).getView() : null;
		if (leftNavView != null || rightNavView != null) {
			try {
				topContentView = SliderRelativeLayout.setSlider(aActivity, topContentView, leftNavView, rightNavView);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
			if (topContentView == null) {
				return;
			}
		}

		setContentViewWithGCRetryDoit(aActivity, topContentView);
	}

	/**
	 * In some rare situations the setContentView may fail with outofjavamemory, when this occurs we want to try
	 * and recover before throwing a permanent error and alerting the user.  This is for handling lowmemory situations
	 * before the process is completely killed.
	 * 
	 * @param aActivity
	 * @param aContentViewResId
	 */
	public static void setContentViewWithGCRetry(Activity aActivity, int aContentViewResId) {
		View contentView = inflateWithGCRetry(aActivity.getLayoutInflater(), aContentViewResId, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		// Unlike setContentView, ad failures here are printed and the content view is left unset,
		// and no navigation panels are added.
		if (SlipConfig.shouldShowAds(aActivity) && isAdLayout(aContentViewResId)) {
			try {
				contentView = setAdLayout(aActivity, contentView);
				if (contentView == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		setContentViewWithGCRetryDoit(aActivity, contentView);
	}

	private static void setContentViewWithGCRetryDoit(Activity aActivity, View aView) {
		try {
			aActivity.setContentView(aView);
		} catch (Throwable e) {
			// Free memory and retry once.
			System.gc();
			System.runFinalization();
			System.gc();
			aActivity.setContentView(aView);
		}

	}

	////////////////////////////////////////////////////////////////////
	//
	// Ad Layout Support
	//
	// All the following methods are for supporting the ad layout.
	// You don't have to include ad stuff.
	// Just add your new layout to sAdLayoutResIdList.
	// The framework will automatically add ad stuff to your layout.
	//
	////////////////////////////////////////////////////////////////////
	private static int[] sAdLayoutResIdList = {               
			R.layout.community_general_feed_activity,
			R.layout.community_dropshadow_post_with_replies_activity,
			R.layout.community_group_info_activity,
			R.layout.community_group_memberships_activity,
			R.layout.community_more_groups_activity,
			R.layout.community_my_friends_activity,
			R.layout.community_my_messages_activity,
			R.layout.community_poll_details_activity,
			R.layout.community_poll_results_activity,
			R.layout.community_user_info_activity,
			R.layout.community_categorized_groups_activity,
			R.layout.community_mine_activity,    
	};                                                      

	private static View setAdLayout(Activity aActivity, View aContentView) throws Exception
	{
		// This checks the activity's current content. If ad_wrapper is already present, null tells
		// callers to keep what is shown.
		LinearLayout adWrapperExists = (LinearLayout)aActivity.findViewById(R.id.ad_wrapper) ; 
		if( adWrapperExists!=null ) return null;      // Already wrapped

		LinearLayout linearLayout = new LinearLayout (aActivity);

		// Instantiate ad layout now
		View adWrapper = aActivity.getLayoutInflater().inflate(R.layout.community_ad_wrapper, linearLayout , false) ;

		// Insert original ui layout into ad layout
		LinearLayout adRoot = (LinearLayout)adWrapper.findViewById(R.id.ad_root) ;
		if(adRoot==null)
		{
			throw new Exception("setAdLayout: ad root not found." );
		}
		else
		{
			// The content is added to ad_root before ad_view is checked. If ad_view is missing,
			// the exception comes after the content already has a parent.
			adRoot.addView(aContentView);
		}
		// The wrapper must contain ad_view, because updateAdView looks it up by that id.
		LinearLayout adView = (LinearLayout)adWrapper.findViewById(R.id.ad_view) ;

		if(adView==null)
		{
			throw new Exception("setAdLayout: ad view not found." );
		}

		return adWrapper;
	}

	private static boolean isAdLayout(int aResId) {
		// Only layouts listed in sAdLayoutResIdList get the ad wrapper. Any other resource id is
		// shown as is.
		for (int i=0; i<sAdLayoutResIdList.length; i++) {
			if (sAdLayoutResIdList[i] == aResId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Will make all of the drawables on this not reference anything.
	 * This can also be used to recursively unbind children.
	 * 
	 * @param view You can pass in some ImageViews, and it will unbind the backwards reference there as well.
	 */
	public static void unbindDrawables(View view, boolean invokeGC) {
		try {
			if (view != null && view.getBackground() != null) {
				// Clearing the callback drops the drawable's reference back to the view, so the
				// view tree can be collected while the drawable lives on.
				view.getBackground().setCallback(null);
			}
			if (view != null && view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				if (iv.getDrawable() != null) {
					iv.getDrawable().setCallback(null);
				}
			}
			if (view != null && (view instanceof ViewGroup)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					// Children are unbound before removeAllViews. Recursive calls pass false, so
					// at most one gc runs, at the top level.
					unbindDrawables(((ViewGroup) view).getChildAt(i), false);
				}
				try {
					((ViewGroup) view).removeAllViews();
				} catch (Exception e) {
				}
			}
			// Any exception during unbinding is swallowed, so this method never throws Exception.
			if (invokeGC) {
				System.gc();
			}
		} catch (Exception exc) {
		}
	}

	public static void recycleImageViewBitmap(ImageView imageView) {
		if (imageView != null) {
			// Throwable is caught, so cleanup problems never reach the caller. Any step after a
			// failure is skipped.
			try {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					// After recycle, any other drawable sharing this bitmap can no longer be
					// drawn.
					bitmap.recycle();
				}
				imageView.getDrawable().setCallback(null);
				imageView.setImageDrawable(null);
				imageView.getResources().flushLayoutCache();
				imageView.destroyDrawingCache();
			} catch (Throwable e) {
			}
		}
	}



	public static void setActiveActivity(Activity aActivity) {
		// A weak reference keeps this static field from holding a finished activity in memory.
		// getActiveActivity returns null once it is collected.
		ViewUtils.activeActivity = new WeakReference<Activity>(aActivity);
	}

	public static Activity getActiveActivity() {
		return activeActivity != null ? activeActivity.get() : null;
	}

	public static void updateAdView(Activity activity) {
		if (SlipConfig.shouldShowAds(activity.getApplicationContext())) {
			LinearLayout adView = (LinearLayout) activity.findViewById(R.id.ad_view);
			if (adView != null) {
				// ad_view is made visible only when ads are enabled and the layout was wrapped.
				// The delegate is optional.
				adView.setVisibility(View.VISIBLE);
				if (SlipConfig.getAdUtilsDelegate() != null) {
					SlipConfig.getAdUtilsDelegate().updateAdView(activity);
				}
			}
		}
	}

	/**
	 * These are binary units: 1 KB is 1024 bytes and 1 MB is 1048576 bytes.
	 */
	private final static double KB = 1024.0;
	private final static double MB = KB * KB;
	private final static double GB = KB * KB * KB;

	/**
	 * The pattern keeps up to two decimals and drops trailing zeros. For example, 1536 gives "1.5
	 * KB" and 1048576 gives "1 MB".
	 */
	private final static DecimalFormat storageDecimalFormat = new DecimalFormat("#.##");

	public static String formatStorage(double size) {
		if (size >= GB) {
			return storageDecimalFormat.format(size / GB).toString() + " GB";
		}
		if (size >= MB) {
			return storageDecimalFormat.format(size / MB).toString() + " MB";
		}
		if (size >= KB) {
			return storageDecimalFormat.format(size / KB).toString() + " KB";
		}
		// Sizes below 1024 are truncated, not rounded. For example, 1023.7 gives "1023 bytes".
		return (int) size + " bytes";
	}

	/**
	 * This is the default locale's infinity symbol, read once when the class loads.
	 */
	private static final String INFINITY = new DecimalFormatSymbols().getInfinity();

	public static String formatDaysRemaining(long days) {
		// A negative count means no limit and shows the infinity symbol. 0 shows as "0".
		if (days < 0) {
			return INFINITY;
		}
		return "" + days;
	}


	public static View getDatePickerDay(DatePicker aDatePicker) throws Exception {
		// This reads a private DatePicker field by name. It throws if the platform's DatePicker
		// has no such field.
		return (View) getField(aDatePicker, "mDayPicker");
	}

	public static Object getField(Object aObject, String aFieldName) throws Exception {
		try {
			// Only fields declared on the object's own class are searched, not those of
			// superclasses.
			Field[] fields = aObject.getClass().getDeclaredFields();
			for (Field field: fields) {
				if (field.getName().equals(aFieldName)) {
					field.setAccessible(true);
					return field.get(aObject);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new Exception("getField: Failed:" + aFieldName + " " + t.getMessage());
		}

		// Reaching this line means no field matched the name. Access failures are reported by the
		// catch above with a different message.
		throw new Exception("Not Found: " + aFieldName);
	}

	/** 
	 * Shows the no internet screen; its button starts the given activity.
	 * @param aActivity the Activity that is showing the no network screen.
	 * @param aClass the Activity class to start when the button is pressed.
	 */
	public static void setContentViewNoInternet(final Activity aActivity, final Class aClass) {
		// This goes through setContentView, so ads and navigation apply if they are configured for
		// this layout.
		ViewUtils.setContentView(aActivity, R.layout.community_no_internet);
		aActivity.findViewById(R.id.no_network_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current activity stays on the stack, so each tap starts a new instance.
				aActivity.startActivity(new Intent(aActivity, aClass));
			}
		});
	}

	/** 
	 * Shows the no internet screen; its button starts the given activity for a result.
	 * @param aActivity the Activity that is showing the no network screen.
	 * @param aClass the Activity class to start when the button is pressed.
	 * @param aRequestCode the request code for the started activity.
	 */
	public static void setContentViewNoInternet(final Activity aActivity, final Class aClass, final int aRequestCode) {
		ViewUtils.setContentView(aActivity, R.layout.community_no_internet);
		aActivity.findViewById(R.id.no_network_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aActivity.startActivityForResult(new Intent(aActivity, aClass), aRequestCode);
			}
		});
	}


	public static void addTextChangedListenerItalics(final EditText aEditText) {
		aEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() == 0) {
					// Empty text is shown in italics and any typed text in normal style.
					aEditText.setTypeface(null, Typeface.ITALIC);
				}
				else {
					aEditText.setTypeface(null, Typeface.NORMAL);
				}

			}
		});
		// Setting the text fires the watcher, so the field starts out italic.
		aEditText.setText("");

	}

	public interface ConfirmedBack {
		public void onConfirmedBack();
	}

	/**
	 * Warn the user when they are wanting to leave the app 
	 * @param aWarnOnBack
	 * @param aActivity
	 * @param aConfirmedBack will be executed in the positive callback of the message.
	 */
	public static void warnOnBack(final boolean aWarnOnBack, final Activity aActivity, final ConfirmedBack aConfirmedBack) {
		warnOnBack(aWarnOnBack, aActivity, aConfirmedBack, R.string.back_pressed_confirmation_message);
	}
	
	/**
	 * Warn the user when they are wanting to leave the app 
	 * @param aWarnOnBack
	 * @param aActivity
	 * @param aConfirmedBack will be executed in the positive callback of the message.
	 * @param messageResource the resource that will be the message
	 */
	public static void warnOnBack(final boolean aWarnOnBack, final Activity aActivity, final ConfirmedBack aConfirmedBack, int messageResource) {
		// When warning is off, the callback runs immediately and no dialog is shown.
		if (aWarnOnBack) {
			// The application name is passed as a format argument to both the title and the
			// message strings.
			Utils.getAlertDialogBuilder(aActivity, 
					aActivity.getString(R.string.leave_app_question, SlipConfig.getApplicationName()), 
					aActivity.getString(messageResource, SlipConfig.getApplicationName()))
					.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							aConfirmedBack.onConfirmedBack();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only dismisses the dialog. The callback is not run.
							return;
						}
					}).create().show();
		}
		else {
			aConfirmedBack.onConfirmedBack();
		}
	}
	
	/**
	 * Re-applies repeating tile modes so the background tiles instead of stretching.
	 * @param aActivity
	 */
	public static void fixBackgroundTile(Activity aActivity) {
		// Both the root view and a list view are handled. Either may be absent, and absent ids are
		// skipped.
		fixBackgroundTile(aActivity, R.id.RootView);
		fixBackgroundTile(aActivity, android.R.id.list);
	}
	
	/**
	 * Re-applies repeating tile modes so the background tiles instead of stretching.
	 * @param aActivity
	 */
	public static void fixBackgroundTile(Activity aActivity, int aResId) {
		View view = aActivity.findViewById(aResId);
		if (view != null) {
			Drawable background = view.getBackground();
			if (background != null && background instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable)background;
				Shader.TileMode tileModeX = bitmapDrawable.getTileModeX();
				Shader.TileMode tileModeY = bitmapDrawable.getTileModeY();
				if (tileModeX == Shader.TileMode.REPEAT || tileModeY == Shader.TileMode.REPEAT) {
					// mutate keeps the change off other drawables that share the same state.
					// Setting the same tile modes again makes the drawable apply them.
					bitmapDrawable.mutate();
					bitmapDrawable.setTileModeXY(tileModeX, tileModeY);
				}
			}
		}
	}



}
