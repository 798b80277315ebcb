package com.midevan.community.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Post;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackgroundUploadUtils {
	
	private static final String TAG = "BackgroundUploadUtils";
	private static final boolean testDelay = false;
	 
	private static Map<String, Post> stubPosts = new HashMap<String, Post>();
	private static Map<String, Post> completedUploads = new HashMap<String, Post>();
	private static Map<String, Post> pendingUpdates = new HashMap<String, Post>();
	private static Map<String, Boolean> showCompletionMessage = new HashMap<String, Boolean>();
	
	/**
	 * Returns the key at once while the stub creation and media upload run in the background; pass
	 * this key to asyncUpdatePost, getPost and the completion-message calls.
	 */
	public static String startMediaUpload(Context aContext, Post aPost) {
		
		String uploadKey = generateKey();
		
		StartMediaUploadAsyncTask asyncTask = new BackgroundUploadUtils.StartMediaUploadAsyncTask(aContext);
		
		asyncTask.execute(uploadKey, aPost);
		
		return uploadKey;
	}
	
	public static ApiResponse blockingUpdatePost(Context aContext, String aKey, Post aPost) {
		
		ApiResponse aRESTStatus =  ApiProxy.RESTBackgroundUpload.update(aContext, aPost);
		
		return aRESTStatus;
	}
	
	public static synchronized void asyncUpdatePost(Context aContext, String aKey, Post aPost) {
		
		// An upload counts as finished only once completedUploads holds the key. Until then the
		// update is queued and applied by the upload task using the uploaded post's id. The upload
		// task stores and checks under the same lock, so a queued update is never missed.
		Post post = completedUploads.get(aKey);
		if (post != null) {
			aPost.setId(post.getId());
			
			doUpdatePostAsyncTask asyncTask = new BackgroundUploadUtils.doUpdatePostAsyncTask(aContext);
			asyncTask.execute(aPost);
		}
		else {
			pendingUpdates.put(aKey, aPost);
		}
	}
	
	/**
	 * True only while an update is queued and waiting for its upload; an upload with no queued
	 * update reads as false.
	 */
	public static boolean isUploadInProgress(String aKey) {
		
		return pendingUpdates.get(aKey) != null;
	}
	
	/**
	 * containsKey is checked first so a missing key gives false instead of unboxing null.
	 */
	private static boolean shouldShowCompletionMessage(String key) {
		
		// If there is a pending completion message then return true
		return (showCompletionMessage.containsKey(key) && showCompletionMessage.get(key));
	}
	
	public static void setShouldShowCompletionMessage(String key, boolean shouldShow) {
		
		if (shouldShow) {
			showCompletionMessage.put(key, true);
		}
		else {
			showCompletionMessage.remove(key);
		}
	}
	
	public static String generateKey() {
		
	    // For example "upload_" followed by a random UUID string.
	    String key = "upload" + "_" + UUID.randomUUID();
	    
	    return key;
	}

	/**
	 * Prefers the uploaded post over the stub. After a queued update is applied, the uploaded
	 * entry is removed and this falls back to the stub. Returns null for an unknown key.
	 */
	public static Post getPost(String aKey) {
		
		Post post = completedUploads.get(aKey);
		if (post == null) {
			Post stubPost = stubPosts.get(aKey);
			if (stubPost != null) {
				post = stubPost;
			}
		}
		
		return post;
	}
	
	static class doUpdatePostAsyncTask extends AsyncTask<Object, Void, ApiResponse> {
		
		private Context mContext;
		
		public doUpdatePostAsyncTask(Context aContext) {
			mContext = aContext;
		}
	
		@Override
		protected ApiResponse doInBackground(Object... apiParams) {

			Post post = (Post)apiParams[0];
			
			ApiResponse zRESTStatus = updateRemoteSynchronousWithGroups(post);
			
			return zRESTStatus;
		}
		
		@Override
		protected void onPostExecute(ApiResponse aRESTStatus) {

			try {
				Utils.ThemeProgressDialog.dismiss();
				
				if (aRESTStatus == null) {
	    			Log.e(TAG, "doUpdatePostAsyncTask:REST status NULL");
	    			Utils.ThemeAlertDialog.showError(mContext, "Background Upload NULL");
				}
				else if (!aRESTStatus.isStatusSuccess()) {
	    			Log.e(TAG, "doUpdatePostAsyncTask:REST error:"+aRESTStatus.getErrorMessage());
	    			Utils.ThemeAlertDialog.showError(mContext, "Background Upload:"+aRESTStatus.getErrorMessage());
				}
				else {
					
					EventManager.send(mContext, "EVENT_TYPE_UpdateCompleted");
				}
			}
			catch (Throwable e ) { Log.e( TAG, e.getMessage(), e); }
		}
		
		private ApiResponse updateRemoteSynchronousWithGroups(Post aSourcePost) {
			
			ApiResponse aRESTStatus =  ApiProxy.RESTBackgroundUpload.update(mContext, aSourcePost);
				
			return aRESTStatus;
		}
	}
	
	static class StartMediaUploadAsyncTask extends AsyncTask<Object, Void, ApiResponse> {
		
		private Context mContext;
		
		public StartMediaUploadAsyncTask(Context aContext) {
			mContext = aContext;
		}
	
		@Override
		protected ApiResponse doInBackground(Object... apiParams) {

			ApiResponse zRESTStatus;
			
			// String key
			String key = (String)apiParams[0];
			
			Post post = (Post)apiParams[1];
			
			try {
				// When enabled, the five-second sleep widens the window in which updates arrive
				// before the upload completes.
				if (testDelay) {
					Thread.sleep(5000, 0);
				}
				
				// Create the stub post to upload the media to
				zRESTStatus = createStub(post);
				Post stubPost = (Post) zRESTStatus.getObj();
				// The stub is stored before the media upload so getPost can return it while the
				// upload runs.
				stubPosts.put(key, stubPost);
				
				int postId = stubPost.getId();
				
				// Now upload the media to the stub post
				zRESTStatus = uploadRemoteSynchronousWithData(post, postId);
				Post uploadedPost = (Post) zRESTStatus.getObj();
				
				// Must be stored before the pending update is applied, because updatePost reads
				// the id from this map. Stored and checked under asyncUpdatePost's lock, so an
				// update is either queued before this check or sees the finished upload.
				Post pendingUpdate;
				synchronized (BackgroundUploadUtils.class) {
					completedUploads.put(key, uploadedPost);
					pendingUpdate = pendingUpdates.remove(key);
				}
				
				// If there is a pending update for this then notify it
				if (pendingUpdate != null) {
					// Perform the update now
					updatePost(key, pendingUpdate);
				}
			}
			catch (Throwable e) {
				// createStub and uploadRemoteSynchronousWithData throw on a failed response, so
				// any failure ends up here as an error ApiResponse.
				e.printStackTrace();
			
				zRESTStatus = new ApiResponse(e);
			}
			return zRESTStatus;
		}

		@Override
		protected void onPostExecute(ApiResponse aRESTStatus) {

			try {
				Utils.ThemeProgressDialog.dismiss();
				
				if (aRESTStatus == null) {
	    			Log.e(TAG, "doUpdatePostAsyncTask:REST status NULL");
	    			Utils.ThemeAlertDialog.showError(mContext, "Background Upload NULL");
				}
				else if (!aRESTStatus.isStatusSuccess()) {
	    			Log.e(TAG, "doUpdatePostAsyncTask:REST error:"+aRESTStatus.getErrorMessage());
	    			Utils.ThemeAlertDialog.showError(mContext, R.string.error_upload_failed);
				}
			}
			catch (Throwable e ) { Log.e( TAG + ".onPostExecute", e.getMessage(), e); }
		}

		@Override
		protected void onProgressUpdate(Void... aValues) {

			try {
				Utils.ThemeAlertDialog.showInfo(mContext, R.string.postUploaded);
			}
			catch (Throwable e ) { Log.e( TAG + ".onProgressUpdate", e.getMessage(), e); }
		}
		
		private ApiResponse createStub(Post aPost) throws Exception {
			
			ApiResponse aRESTStatus =  ApiProxy.RESTBackgroundUpload.create(mContext, aPost);
			
			if(!aRESTStatus.isStatusSuccess()) {
				throw aRESTStatus.getException();
			}
				
			return aRESTStatus;
		}
		
		public ApiResponse uploadRemoteSynchronousWithData(Post aSourcePost, int aPostId) throws Exception {
			
			ApiResponse aRESTStatus =  ApiProxy.RESTBackgroundUpload.upload(mContext, aSourcePost, aPostId);
			
			if(!aRESTStatus.isStatusSuccess()) {
				throw aRESTStatus.getException();
			}
				
			return aRESTStatus;
		}
		
		public void updateRemoteWithResponse(Post aSourcePost) throws Exception {
			
			ApiResponse aRESTStatus =  ApiProxy.RESTBackgroundUpload.update(mContext, aSourcePost);
			
			if(!aRESTStatus.isStatusSuccess()) {
				throw aRESTStatus.getException();
			}

			EventManager.send(mContext, "EVENT_TYPE_UpdatePost");
		}
		
		/**
		 * Copies the uploaded post's id onto the update, then drops the completed entry. Without a
		 * completed upload it queues the update instead.
		 */
		public void updatePost(String key, Post post) throws Exception {
			
			Post uploadedPost = completedUploads.get(key);
			if (uploadedPost != null) {
				post.setId(uploadedPost.getId());
				updateRemoteWithResponse(post);
				completedUploads.remove(key);
				
				// If there is a pending completion message then show it now that the upload has completed
				if (shouldShowCompletionMessage(key)) {
					setShouldShowCompletionMessage(key, false);
					// shown on the main thread, in onProgressUpdate
					publishProgress();
				}
			}
			else {
				pendingUpdates.put(key, post);
			}
		}
	}

}
