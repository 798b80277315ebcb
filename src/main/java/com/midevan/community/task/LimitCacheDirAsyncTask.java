/*
 * Runs FileSystemUtils.limitCacheDirSize with the stored context off the calling thread; it
 * returns nothing, so callers just execute it.
 */
package com.midevan.community.task;

import android.content.Context;

import com.midevan.community.os.AsyncTask;
import com.midevan.community.util.FileSystemUtils;

public class LimitCacheDirAsyncTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;

	public LimitCacheDirAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Void... nothing) {

		FileSystemUtils.limitCacheDirSize(mContext);
		return null;
	}
}
