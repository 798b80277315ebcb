/*
 * Serves as a base for API calls: a subclass supplies the background work that produces an
 * ApiResponse, and implements onPostSuccess for the payload. execute sends every task to one of
 * two shared thread pools, chosen by whether a context was given. With a context, a progress
 * dialog is shown before the work and dismissed after it, and failures are shown as an error
 * dialog or a no-internet screen. Without a context, no dialog or error view is shown and the task
 * runs on the high-priority pool.
 */
package com.midevan.community.task;

import android.app.Activity;
import android.content.Context;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.os.AsyncTask;
import com.midevan.community.os.Log;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ApiAsyncTask extends AsyncTask<Void, Void, ApiResponse> {

    private static final String TAG = ApiAsyncTask.class.getSimpleName();

    private Context mContext;

    private int mResId;

    /**
     * Having no context means no dialogs and the high-priority pool; the resource id -1 is never
     * used.
     */
    public ApiAsyncTask() {
        this(null, -1);
    }

    public ApiAsyncTask(Context aContext) {
        this(aContext, R.string.loading);
    }

    public ApiAsyncTask(Context aContext, int aResId) {
        mContext = aContext;
        mResId = aResId;
    }

    @Override
    public AsyncTask<Void, Void, ApiResponse> execute(Void... aArgs) {
        // Every task goes through getExecutor's shared pools rather than the default executor.
        return executeOnExecutor(getExecutor(), aArgs);
    }

    @Override
    protected void onPreExecute() {
        if (mContext != null) {
            Utils.ThemeProgressDialog.show(mContext, mResId);
        }
    }

    /**
     * wrap onPostSuccess in another override that checks first and calls onPostSuccess on success, otherwise shows an error dialog
     */
    @Override
    protected void onPostExecute(ApiResponse aResponse) {
        boolean success = false;
        // Success needs both a non-null response and a success status; anything else falls to the
        // error branch.
        if (aResponse != null && aResponse.isStatusSuccess()) {
            success = true;
        }
        if (success) {
            try {
                onPostSuccess(aResponse.getObj());
            } catch (Throwable t) {
                Log.e(TAG, "onPostSuccess failed " + t.getMessage());
                // Dismiss the progress dialog and show the generic error before returning.
                if (mContext != null) {
                    Utils.ThemeProgressDialog.dismiss();
                    Utils.ThemeAlertDialog.showError(mContext, R.string.error_unexpected);
                }
                // Returning here skips the second dismiss below, since the catch block already
                // dismissed the dialog.
                return;
            }
            if (mContext != null) {
                Utils.ThemeProgressDialog.dismiss();
            }
        } else {
            // The dismiss runs even when there is no context; showError then does nothing, because
            // it requires mContext.
            Utils.ThemeProgressDialog.dismiss();
            showError(aResponse);
        }
    }

    /**
     * called by onPostExecute, and only if it was a successful API call
     * @param obj the object carried by the ApiResponse
     */
    protected abstract void onPostSuccess(Object obj);

    protected Context getContext() {
        return mContext;
    }

    /**
     * use the high priority execution pool if no context was set, the low priority one otherwise
     * @return the executor to run this task on
     */
    private ThreadPoolExecutor getExecutor() {
        // With a context the pool has 3 core threads, and without one it has 8.
        return (mContext == null) ? ExecutorManager.getExecutorHigh() : ExecutorManager.getExecutorLow();
    }

    private void showError(ApiResponse aResponse) {
        if (mContext != null) {
            if (mContext != null) {
                if (aResponse == null) {
                    Utils.ThemeAlertDialog.showError(mContext, R.string.error_unexpected);
                } else if (mContext instanceof Activity && aResponse.isHttpError()) {
                    ViewUtils.setContentViewNoInternet((Activity) mContext, mContext.getClass());
                } else {
                    String message = aResponse.getErrorMessage();
                    // A null or empty server message falls back to the generic unexpected-error
                    // string.
                    if (message == null || message.equals("")) {
                        Utils.ThemeAlertDialog.showError(mContext, R.string.error_unexpected);
                    } else {
                        Utils.ThemeAlertDialog.showError(mContext, message);
                    }
                }
            }
        }
    }

    // shared executors, used instead of the AsyncTask defaults
    public static Executor getExecutorHigh() {
        return ExecutorManager.getExecutorHigh();
    }

    public static Executor getExecutorLow() {
        return ExecutorManager.getExecutorLow();
    }

    /**
     * Both pools are built on first request and reused after that. Their queues are unbounded
     * LinkedBlockingQueues, so ThreadPoolExecutor never grows past the core size (8 high, 3 low),
     * and extra tasks wait in the queue.
     */
    private static class ExecutorManager {
        private static final String TAG = ExecutorManager.class.getSimpleName();
        // high priority
        private static ThreadPoolExecutor executorHigh = null;
        // low priority
        private static ThreadPoolExecutor executorLow = null;
        protected static ThreadPoolExecutor getExecutorHigh() {
            if (executorHigh == null) {
                Log.e(TAG, "HIGH: init ");
                // The arguments are 8 core threads, 64 maximum and a 3000 ms keep-alive for idle
                // threads above core.
                executorHigh = new ThreadPoolExecutor(8, 64, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
            // A report is built and passed to Log.e on every request, but the tag is disabled in
            // Log's table, so it is dropped.
            Log.e(TAG, "HIGH: " + getPoolReport());
            return executorHigh;
        }
        protected static ThreadPoolExecutor getExecutorLow() {
            if (executorLow == null) {
                Log.e(TAG, "LOW: init");
                executorLow = new ThreadPoolExecutor(3, 64, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
            Log.e(TAG, "LOW: " + getPoolReport());
            return executorLow;
        }
        /**
         * For example, "high: 2/0 low: 1/5 (active/queue)" means 2 running and none waiting in the
         * high pool, and 1 running and 5 waiting in the low pool.
         */
        private static String getPoolReport() {
            String report = "";
            if (executorHigh != null) {
                report += "high: " + executorHigh.getActiveCount() + "/" + executorHigh.getQueue().size() + " ";
            }
            if (executorLow != null) {
                report += "low: " + executorLow.getActiveCount() + "/" + executorLow.getQueue().size() + " ";
            }
            return report + "(active/queue)";
        }
    }

}
