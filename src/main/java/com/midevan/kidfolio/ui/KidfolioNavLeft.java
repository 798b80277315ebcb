/*
 * Builds and drives the app's left navigation drawer on top of NavLeft. It supplies the layout,
 * button ids and selection drawables the base class asks for, and it maps a button id to the
 * screen to open. Profile data comes in through setProfile, which fills the name, photo, child
 * rows and unread-message badge. setProfile is called from the constructor, or later through the
 * static setCachedKidfolioUserProfile. That static path reaches the last drawer made by
 * getInstance(Activity, boolean) through a weak reference, and builds a new one on the active
 * activity when none is left. Each child row carries its child id as a tag, which setPressedChild
 * uses to highlight one row.
 */
package com.midevan.kidfolio.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.community.activity.CategorizedGroupsActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.MineActivity;
import com.midevan.community.activity.MyFriendsActivity;
import com.midevan.community.activity.MyMessagesActivity;
import com.midevan.community.activity.my_friends.MyFriends;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.model.Child;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.os.Log;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.NavLeft;
import com.midevan.community.widget.SliderRelativeLayout;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.CameraPostActivity;
import com.midevan.kidfolio.activity.ChildFeedActivity;
import com.midevan.kidfolio.activity.DashTab;
import com.midevan.kidfolio.activity.ParentingActivity;
import com.midevan.kidfolio.activity.ProfileActivity;
import com.midevan.kidfolio.activity.SettingsActivity;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.util.KidfolioCache;

import java.lang.ref.WeakReference;
import java.util.List;

public class KidfolioNavLeft extends NavLeft {

	/**
	 * Weak link to the drawer last made by getInstance(Activity, boolean), so static callers can
	 * update that drawer without keeping it alive.
	 */
	private static WeakReference<KidfolioNavLeft> sInstance;
	/**
	 * Ids handed to the base class as the drawer's buttons; index 1, lnv_home, is also passed to
	 * the super constructor.
	 */
	private static final int[] sButtonResIds = new int[] { R.id.lnv_profile
		,R.id.lnv_home,R.id.lnv_messages ,R.id.lnv_groups
		,R.id.lnv_friends,R.id.lnv_parenting,R.id.lnv_settings
	
	};
	/**
	 * Returned by getButtonResIds when mShouldShowAds is true; it lists the same ids, in the same
	 * order, as sButtonResIds.
	 */
	private static final int[] sButtonResIdsFree = new int[] { R.id.lnv_profile
		,R.id.lnv_home,R.id.lnv_messages ,R.id.lnv_groups
		,R.id.lnv_friends,R.id.lnv_parenting,R.id.lnv_settings
	
	};

	/**
	 * Content layouts for which isNavOn reports the drawer as on; the check itself is done by the
	 * base class.
	 */
	private static final int[] sSliderLayoutResIds = new int[] { R.layout.community_my_messages_activity
		,R.layout.community_my_friends_activity, R.layout.community_dropshadow_login_activity
		,R.layout.community_login_with_facebook_username,R.layout.community_mine_activity
		,R.layout.commerce_cart, R.layout.commerce_products_list
		,R.layout.commerce_product_images, R.layout.commerce_product_detail_wrapper
		,R.layout.commerce_browse_categories,R.layout.feeds_activity, R.layout.settings_activity
		,R.layout.kidfolio_parenting_activity,R.layout.kidfolio_profile_activity
		,R.layout.kidfolio_child_feed_activity, R.layout.community_categorized_groups_activity
		,R.layout.kidfolio_parenting_activity
	};

	private static final String TAG = KidfolioNavLeft.class.getSimpleName();
	private LayoutInflater			mLayoutInflater;
	/**
	 * The activity the drawer was built on, held weakly; isScreenGone and onClickChild read it.
	 */
	WeakReference<Activity> weakActivity;
	
	/**
	 * Order matters here: the inflater is set before setProfile, because a null profile makes
	 * setProfile call setUserChildren at once, and that method does nothing while the inflater is
	 * null.
	 */
	public KidfolioNavLeft(Activity aActivity, boolean aShouldShowAds) {
		super(aActivity, aShouldShowAds,sButtonResIds[1]);
		
		weakActivity = new WeakReference<Activity>(aActivity);
		mLayoutInflater = aActivity.getLayoutInflater();
		
		setProfile(aActivity,KidfolioCache.getCachedKidfolioUserProfile());
		setMessageCount(0);

		setOnClick(aActivity);
	}

	/**
	 * The photo and the name simulate a click on the profile button, so all three share one
	 * handler; the two add buttons go straight to startActivity.
	 */
	private void setOnClick(final Activity aActivity) {
		
		getView().findViewById(R.id.lnv_user_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.lnv_profile).performClick();
			}
		});
		
		getView().findViewById(R.id.lnv_user_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.lnv_profile).performClick();
			}
		});
		
		getView().findViewById(R.id.lnv_add_badge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(aActivity, R.id.lnv_add_badge);
			}
		});

		getView().findViewById(R.id.lnv_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(aActivity, R.id.lnv_add_photo);
			}
		});
	}

	/**
	 * Zero or a negative count hides the badge (INVISIBLE keeps its space in the layout); a count
	 * of 3 shows the text "3".
	 */
	public void setMessageCount(int aCount) {
		View view = getView().findViewById(R.id.lnv_message_count);
		if (aCount <= 0)
		{
			view.setVisibility(View.INVISIBLE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			TextView textView = (TextView)getView().findViewById(R.id.lnv_message_count_text);
			textView.setText(""+aCount);
		}
	}

	public void setUserName(String aName) {
		TextView textView = (TextView)getView().findViewById(R.id.lnv_user_name);
		textView.setText(aName);
	}
	
	/**
	 * Loads the photo from a URL through the shared image helper; the int overload below sets a
	 * bundled drawable instead.
	 */
	public void setUserPhoto(Context aContext, String aUrl) {
		ImageView imageView = (ImageView)getView().findViewById(R.id.lnv_user_photo);
		CommonLib.ImageViewUtils.setViewImage(aContext,imageView, aUrl);
	}

	public void setUserPhoto(int aResId) {
		ImageView imageView = (ImageView)getView().findViewById(R.id.lnv_user_photo);
		imageView.setImageResource(aResId);
	}
	
	@Override
	protected int getLayoutResId(Activity aActivity) {
		return R.layout.kidfolio_nav_left;
	}
	
	@Override
	protected int getButtonSelectedResId() {
		return R.drawable.lnv_selected;
	}
	
	@Override
	protected int getButtonUnselectedResId() {
		return R.drawable.lnv_unselected;
	}
	
	@Override
	protected int[] getButtonResIds() {
		return mShouldShowAds?sButtonResIdsFree:sButtonResIds;
	}
	
	@Override
	protected int getScrollResId() {
		return R.id.lnv_scroll;
	}
	
	/**
	 * The checks are separate ifs, so an id that matches none opens nothing. Messages, friends and
	 * add-photo send a logged-out user to WelcomeActivity with a bundle, under "LoginBundle", that
	 * names the target screen and a reason string. Profile sends them there with no bundle.
	 * Add-badge, home, groups, parenting and settings open without a login check.
	 */
	@Override
	protected void startActivity(Activity aActivity, int aResId) {	
		if (R.id.lnv_add_badge == aResId) {
			// The flag is set before the launch so that it is in place when CameraPostActivity
			// starts.
			CameraPostActivity.setLaunchChooseBadgeActivity();
			SliderRelativeLayout.startActivity(aActivity, CameraPostActivity.class);
		}
		if (R.id.lnv_add_photo == aResId) {
			if (CommunitySharedPreferences.isLoggedIn(aActivity))
			{
				SliderRelativeLayout.startActivity(aActivity, CameraPostActivity.class);
			}
			else
			{
				Bundle loginBundle = WelcomeActivity.getBundle(CameraPostActivity.class, R.string.must_be_logged_in_to_add_photo);
				SliderRelativeLayout.startActivity(aActivity, WelcomeActivity.class, "LoginBundle", loginBundle);
			}
		}
		if (R.id.lnv_profile == aResId) {
			if (CommunitySharedPreferences.isLoggedIn(aActivity))
			{
				SliderRelativeLayout.startActivity(aActivity, ProfileActivity.class);
			}
			else
			{
				SliderRelativeLayout.startActivity(aActivity, WelcomeActivity.class);
			}
		}
		if (R.id.lnv_home == aResId) {
			// Feed settings are stored before DashTab starts, so it opens with them.
			GeneralFeedActivity.setIntentInfo(aActivity, GeneralFeedActivity.GroupFeedType.CUSTOM_URL, 0);
			SliderRelativeLayout.startActivity(aActivity, DashTab.class);
		}
		if (R.id.lnv_groups == aResId) {
			// Mine opens only when the stored choice is true and the user is logged in. Otherwise
			// the categorized groups list opens, and that includes first use, when the key is
			// missing and reads as false.
			boolean lastPickedMine = Prefs.getBoolean(aActivity, "lastPickedMine", false);
			if (lastPickedMine && CommunitySharedPreferences.isLoggedIn(aActivity)) {
				SliderRelativeLayout.startActivity(aActivity, MineActivity.class);
			}
			else
			{
				SliderRelativeLayout.startActivity(aActivity, CategorizedGroupsActivity.class);
			}
		}
		if (R.id.lnv_messages == aResId) {
			if (CommunitySharedPreferences.isLoggedIn(aActivity))
			{
				SliderRelativeLayout.startActivity(aActivity, MyMessagesActivity.class);
			}
			else
			{
				Bundle loginBundle = WelcomeActivity.getBundle(MyMessagesActivity.class, R.string.must_be_logged_in_to_view_your_messages);
				SliderRelativeLayout.startActivity(aActivity, WelcomeActivity.class, "LoginBundle", loginBundle);
			}
		}
		if (R.id.lnv_friends == aResId) {
			if (CommunitySharedPreferences.isLoggedIn(aActivity))
			{
				// Hands the cached friendships to MyFriends before the screen opens; with no
				// cached profile nothing is handed over.
				if ( KidfolioCache.getCachedKidfolioUserProfile() != null){
					MyFriends.setFriendship(KidfolioCache.getCachedKidfolioUserProfile().getFriendships());
				}
				SliderRelativeLayout.startActivity(aActivity, MyFriendsActivity.class);
			}
			else
			{
				Bundle loginBundle = WelcomeActivity.getBundle(MyFriendsActivity.class, R.string.must_be_logged_in_to_view_your_friends);
				SliderRelativeLayout.startActivity(aActivity, WelcomeActivity.class, "LoginBundle", loginBundle);
			}
		}
		if (R.id.lnv_parenting == aResId) {
			SliderRelativeLayout.startActivity(aActivity, ParentingActivity.class);
		}
		if (R.id.lnv_settings == aResId) {
			SliderRelativeLayout.startActivity(aActivity, SettingsActivity.class);
		}
	}	

	/**
	 * Checks the given content layout against sSliderLayoutResIds using the base class's test.
	 */
	public static boolean isNavOn(int aContentViewResId) {
		return isNavOn(sSliderLayoutResIds, aContentViewResId);
	}

	/**
	 * Rebuilds the child rows from scratch: old rows are removed first, so repeated calls never
	 * duplicate them. A null list leaves the container empty. Each row is tagged with its child id
	 * for setPressedChild and opens that child's feed when tapped.
	 */
	public void setUserChildren(final Context aContext, List<Child> childrenList) {
		if (mLayoutInflater != null)
		{
			LinearLayout childrenRootView = (LinearLayout)getView().findViewById(R.id.lnv_children);
			childrenRootView.removeAllViews();
			if (childrenList!= null) {
				 for (final Child child : childrenList) {			
					RelativeLayout childView = (RelativeLayout)mLayoutInflater.inflate(R.layout.kidfolio_nav_left_child, null);
					((TextView)childView.findViewById(R.id.lnv_child_name)).setText(child.getFirstName());
					CommonLib.ImageViewUtils.setViewImage(aContext, (ImageView)childView.findViewById(R.id.lnv_child_photo), child.getThumbUrl());
					childView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onClickChild(aContext,child);
						}
					});
					childView.setTag(child.getId());
					childrenRootView.addView(childView);
				}
			}
		}
	}
	
	/**
	 * Opens the feed on the activity the drawer was built on rather than on aContext, passing the
	 * child in a bundle under "ChildFeedBundle".
	 */
	protected void onClickChild(Context aContext, Child aChild) {
		Activity zActivity = weakActivity.get();
		Bundle bundle = ChildFeedActivity.getBundle(aChild);
		SliderRelativeLayout.startActivity(zActivity, ChildFeedActivity.class, "ChildFeedBundle", bundle);
	}

	/**
	 * Static entry for pushing a new profile into the drawer. getInstance may build a fresh drawer
	 * on the active activity if the last one has been collected.
	 */
	public static void setCachedKidfolioUserProfile(Context aContext, KidfolioUserProfile mCachedKidfolioUserProfile) {
		KidfolioNavLeft zNavLeft = getInstance();
		if (zNavLeft != null)
			zNavLeft.setProfile(aContext, mCachedKidfolioUserProfile);
	}

	/**
	 * A null profile shows the logged-out state at once. A non-null profile is applied after 1000
	 * ms, one field at a time. A field that is null keeps the previous name or photo. The children
	 * themselves come from KidfolioCache, and the profile's list only decides whether they are
	 * refreshed. A drawer whose screen is gone, now or by then, is left alone.
	 */
	public void setProfile(final Context aContext, final KidfolioUserProfile mCachedKidfolioUserProfile) {
		if (isScreenGone()) {
			Log.e(TAG, "setProfile: the drawer's screen is gone");
		} else if (mCachedKidfolioUserProfile == null) {
			setUserName("Tap to Log In");
			// Resources here is this package's class, whose base class supplies the default user
			// photo.
			setUserPhoto(Resources.getDefaultUserPhoto());
			setUserChildren(aContext, KidfolioCache.getCachedChildren(aContext));
			setMessageCount(0);
		} else {
			Log.e(TAG, "setProfile: on");
			// update the views after a one second delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again because the screen can finish during the one-second wait.
					if (isScreenGone()) {
						return;
					}
					if (mCachedKidfolioUserProfile != null && mCachedKidfolioUserProfile.getUserProfile() != null && mCachedKidfolioUserProfile.getUserProfile().getFullName() != null) {
						setUserName(mCachedKidfolioUserProfile.getUserProfile().getFullName());
					}
					if (mCachedKidfolioUserProfile != null && mCachedKidfolioUserProfile.getUserProfile() != null && mCachedKidfolioUserProfile.getUserProfile().getUserPhotoThumbnailUrl() != null) {
						setUserPhoto(aContext, mCachedKidfolioUserProfile.getUserProfile().getUserPhotoThumbnailUrl());
					}
					if (mCachedKidfolioUserProfile != null && mCachedKidfolioUserProfile.getChildren() != null) {
						setUserChildren(aContext, KidfolioCache.getCachedChildren(aContext));
					}
					if (mCachedKidfolioUserProfile != null) {
						setMessageCount(mCachedKidfolioUserProfile.getUnreadMessagesCount());
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * True once the screen this drawer was built on is finished or destroyed: its views are no
	 * longer to be updated.
	 */
	private boolean isScreenGone() {
		// A null field or a collected activity also counts as gone.
		Activity zActivity = weakActivity == null ? null : weakActivity.get();
		return zActivity == null || zActivity.isFinishing() || zActivity.isDestroyed();
	}

	/**
	 * Returns the last drawer while it is still reachable. Otherwise it builds one on the activity
	 * that ViewUtils reports as active, with aShouldShowAds false, and that drawer becomes the new
	 * sInstance.
	 */
	private static KidfolioNavLeft getInstance() {
		KidfolioNavLeft zInstance = sInstance == null ? null : sInstance.get();
		if (zInstance == null) {
			Activity activeActivity = ViewUtils.getActiveActivity();
			zInstance = getInstance(activeActivity, false);
		}		
		return zInstance;
	}

	/**
	 * Constructs a new drawer on every call and replaces the weak reference, so static profile
	 * updates reach this one.
	 */
	public static KidfolioNavLeft getInstance(Activity aActivity, boolean aShouldShowAds) {
		KidfolioNavLeft zInstance = new KidfolioNavLeft(aActivity, aShouldShowAds);
		sInstance = new WeakReference<KidfolioNavLeft>(zInstance);
		return zInstance;
	}

	/**
	 * Marks a button as pressed on the given activity through the base class; this method and the
	 * setPressed methods below differ only in the id they pass.
	 */
	public static void setPressedProfile(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_profile);		
	}

	@Override
	public void setPressedGroups(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_groups);		
	}

	@Override
	public void setPressedMyMessages(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_messages);		
	}

	@Override
	public void setPressedMyFriends(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_friends);		
	}

	public void setPressedSettings(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_settings);		
	}

	public static void setPressedHome(Activity aActivity) {
		NavLeft.setPressed(aActivity,R.id.lnv_home);		
	}
	
	/**
	 * Passes -1 to the base class instead of a button id. It then finds the activity's child row
	 * whose tag equals aChildId and gives that row the selected background. A null id matches no
	 * row, and other rows are not reset here.
	 */
	public void setPressedChild(Activity aActivity,String aChildId) {
		NavLeft.setPressed(aActivity,-1);		

		LinearLayout parent = (LinearLayout)aActivity.findViewById(R.id.lnv_children);
		int count = parent.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View view = parent.getChildAt(i);
			String tag = (String)view.getTag();
			if (aChildId != null && aChildId.equals(tag))
				{
					view.setBackgroundResource(R.drawable.lnv_selected);
				}
		}
	}
}
