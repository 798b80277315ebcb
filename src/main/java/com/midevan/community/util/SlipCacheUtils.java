package com.midevan.community.util;

import android.content.Context;

import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.response.CategorizedGroupsResponse;
import com.midevan.community.task.ApiAsyncTask;

/**
 * Provides functions for asynchronously building caches for data used throughout the app.
 * <p/>
 * Uses the last known location of the device when loading the categorized groups.
 * <p/>
 * To use, simply call SlipCacheUtils.asyncBuildCache(Context context).
 */
public class SlipCacheUtils {

    /**
     * Null until the first load succeeds. Written only from the task's success callback.
     */
    private static CategorizedGroupsResponse mCategorizedGroupsResponse;

    /**
     * Fire and forget: this returns before the data arrives, so callers of
     * getCachedCategorizedGroupsResponse must handle null.
     */
    public static void asyncBuildCache(Context context) {
        getCategorizedGroups(context);
    }

    private static void getCategorizedGroups(final Context context) {
        // Runs on the calling thread before the task starts, so these params are set before the
        // background request is built.
        CommunityHttpUtils.setContextParams(context, false);
        new ApiAsyncTask() {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getCategorizedGroups(LocationUtils.getLastKnownLocation(context));
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                AnalyticsUtils.logEvent("Categorized Groups Loaded", null, "Type", "All");

                // Only the success path updates the cache, so a failed load keeps any earlier
                // value.
                setCachedCategorizedGroupsResponse((CategorizedGroupsResponse) aObject);
            }

        }.execute();
    }

    public static CategorizedGroupsResponse getCachedCategorizedGroupsResponse() {
        return mCategorizedGroupsResponse;
    }

    public static void setCachedCategorizedGroupsResponse(CategorizedGroupsResponse categorizedGroupsResponse) {
        mCategorizedGroupsResponse = categorizedGroupsResponse;
    }
}
