/*
 * Keeps the signed-in user's data in static fields so that screens share it without fetching
 * again. Most fields are filled by background requests through ApiAsyncTask; a few calls block and
 * must run off the UI thread. Setting the profile also stores the children in Settings and
 * reschedules the notification alarms when the stored children change. clear drops the user's data
 * and the stored children on sign-out and updates the drawer.
 */
package com.midevan.kidfolio.util;

import android.content.Context;
import android.util.Log;

import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Child;
import com.midevan.community.model.Group;
import com.midevan.community.model.response.BadgesWithCategoriesResponse;
import com.midevan.community.model.response.MyGroupsResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.FeedsActivity;
import com.midevan.kidfolio.activity.ParentingActivity;
import com.midevan.kidfolio.model.CachedKidfolioDataResponse;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.model.UsageInfo;
import com.midevan.kidfolio.model.settings.Settings;
import com.midevan.kidfolio.ui.KidfolioNavLeft;
import com.midevan.kidfolio.util.notification.KidfolioNotificationUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's data kept between screens, filled from KidfolioApiProxy. The children are kept in
 * preferences too, so the alarms have them in a new process.
 */
public class KidfolioCache {

	private static final String TAG = "KidfolioCache";

	private static KidfolioUserProfile sKidfolioUserProfile;
	private static BadgesWithCategoriesResponse sBadgesWithCategoriesResponse;
	private static UsageInfo sUsageInfo;
	private static MyGroupsResponse sMyGroupsResponse;
	private static Group sKidfolioGroup;
	private static boolean sSupportsVideo;

	/**
	 * Fills every cache from one request, off the UI thread
	 */
	public static void asyncLoadNetworkedCaches(Context aContext) {
		// The application context is held instead of the caller's, so the task does not keep a
		// screen alive.
		final Context zAppContext = aContext.getApplicationContext();
		new ApiAsyncTask() {
			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return KidfolioApiProxy.getNetworkedCaches();
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				CachedKidfolioDataResponse zData = (CachedKidfolioDataResponse) aObject;
				sUsageInfo = zData.getUsageInfo();
				sMyGroupsResponse = zData.getMyGroupsResponse();
				sBadgesWithCategoriesResponse = zData.getBadgesWithCategoriesResponse();
				sKidfolioGroup = zData.getKidfolioGroup();
				sSupportsVideo = zData.isSupportsVideo();
				// A response without a profile leaves the cached profile as it was.
				if (zData.getKidfolioUserProfile() != null) {
					setCachedKidfolioUserProfile(zAppContext, zData.getKidfolioUserProfile());
				}
			}
		}.execute();
	}

	/**
	 * With aShowWarning the storage left is shown once it is known
	 */
	public static void asyncCacheUsageInfo(final Context aContext, final boolean aShowWarning) {
		new ApiAsyncTask() {
			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return KidfolioApiProxy.getUsageInfo();
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				sUsageInfo = (UsageInfo) aObject;
				if (aShowWarning) {
					// The message shows the space used, the allowance and the days remaining, each
					// formatted for display.
					Utils.ThemeAlertDialog.showWarning(aContext, aContext.getString(R.string.space_warning,
							ViewUtils.formatStorage(sUsageInfo.getSpaceUsed()),
							ViewUtils.formatStorage(sUsageInfo.getTotalStorageAllowance()),
							ViewUtils.formatDaysRemaining(sUsageInfo.getDaysRemaining())));
				}
			}
		}.execute();
	}

	public static boolean supportsVideo() {
		return sSupportsVideo;
	}

	public static UsageInfo getUsageInfo() {
		return sUsageInfo;
	}

	public static KidfolioUserProfile getCachedKidfolioUserProfile() {
		return sKidfolioUserProfile;
	}

	/**
	 * Also keeps the children, reschedules the alarms when they changed, and updates the drawer.
	 * Runs on the UI thread.
	 */
	public static void setCachedKidfolioUserProfile(Context aContext, KidfolioUserProfile aProfile) {
		sKidfolioUserProfile = aProfile;
		// The stored children change only when the profile lists them; a profile without children
		// keeps the stored ones.
		if (aProfile != null && aProfile.getChildren() != null) {
			String zOld = Settings.getString(aContext, Settings.CACHED_CHILDREN, null);
			Settings.setCachedChildren(aContext, aProfile.getChildren());
			// The stored value is read again after saving and compared with the old text; when
			// nothing was stored before, null never equals the new text, so the first save always
			// reschedules.
			if (!Settings.getString(aContext, Settings.CACHED_CHILDREN, "").equals(zOld)) {
				KidfolioNotificationUtils.reschedule(aContext);
			}
		}
		// The drawer is only updated while some activity is showing.
		if (ViewUtils.getActiveActivity() != null) {
			KidfolioNavLeft.setCachedKidfolioUserProfile(aContext, aProfile);
		}
	}

	public static void clearCachedKidfolioUserProfile(Context aContext) {
		sKidfolioUserProfile = null;
	}

	/**
	 * Null while no children were ever cached
	 */
	public static List<Child> getCachedChildren(Context aContext) {
		// The raw stored text is checked first, so "never cached" gives null rather than whatever
		// getCachedChildren returns.
		return Settings.getString(aContext, Settings.CACHED_CHILDREN, null) == null ? null : Settings.getCachedChildren(aContext);
	}

	public static BadgesWithCategoriesResponse getCachedBadgesWithCategories() {
		return sBadgesWithCategoriesResponse;
	}

	public static void setBadgesWithCategoriesResponse(BadgesWithCategoriesResponse aResponse) {
		sBadgesWithCategoriesResponse = aResponse;
	}

	public static MyGroupsResponse getCacheMyGroups() {
		return sMyGroupsResponse;
	}

	/**
	 * Network call: not on the UI thread. Null on failure.
	 */
	public static MyGroupsResponse blockingCacheMyGroups(Context aContext) {
		ApiResponse zResponse = KidfolioApiProxy.getMyGroups(aContext);
		// On failure the cached groups stay as they were.
		if (zResponse == null || !zResponse.isStatusSuccess()) {
			return null;
		}
		sMyGroupsResponse = (MyGroupsResponse) zResponse.getObj();
		return sMyGroupsResponse;
	}

	/**
	 * The app's own group; when not cached it is fetched on a worker thread while the caller
	 * waits. Null when it cannot be had.
	 */
	public static Group cachedKidfolioGroupOrFetchSync(Context aContext) {
		// Only a missing group triggers a fetch; a failed fetch caches nothing, so the next call
		// tries again.
		if (sKidfolioGroup == null) {
			FutureTask<ApiResponse> zTask = new FutureTask<ApiResponse>(new Callable<ApiResponse>() {
				@Override
				public ApiResponse call() {
					return KidfolioApiProxy.getBabyMilestonesGroup();
				}
			});
			// The request runs on its own thread, but get blocks the caller until it ends, so a
			// UI-thread caller waits on the network.
			new Thread(zTask).start();
			try {
				ApiResponse zResponse = zTask.get();
				if (zResponse != null && zResponse.isStatusSuccess()) {
					sKidfolioGroup = (Group) zResponse.getObj();
				}
			} catch (Exception e) {
				// Interruption or a failure inside the request is logged, and the method returns
				// whatever is cached, which may be null.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return sKidfolioGroup;
	}

	/**
	 * After a sign-out: nothing of the last user stays
	 */
	public static void clear(Context aContext) {
		sKidfolioUserProfile = null;
		sUsageInfo = null;
		sMyGroupsResponse = null;
		// Writing null makes getCachedChildren return null again.
		Settings.putString(aContext, Settings.CACHED_CHILDREN, null);
		// Rescheduling with no stored children clears alarms that were set up for the last user's
		// children.
		KidfolioNotificationUtils.reschedule(aContext);
		FeedsActivity.resetCustomUrlFilterType();
		// -1 unsets the selected child.
		ParentingActivity.setSelectedChild(-1);
		if (ViewUtils.getActiveActivity() != null) {
			KidfolioNavLeft.setCachedKidfolioUserProfile(aContext, null);
		}
	}
}
