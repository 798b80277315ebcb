package com.midevan.community.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's own background task, whose execute may be overridden. onPreExecute runs on the
 * calling thread, doInBackground on the executor, and onPostExecute is posted to the main looper.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor sDefaultExecutor = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... aParams);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result aResult) {
    }

    public AsyncTask<Params, Progress, Result> execute(Params... aParams) {
        return executeOnExecutor(sDefaultExecutor, aParams);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor aExecutor, final Params... aParams) {
        final Handler handler = new Handler(Looper.getMainLooper());
        onPreExecute();
        aExecutor.execute(new Runnable() {
            public void run() {
                final Result result = doInBackground(aParams);
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
