/*
 * Wraps the Facebook SDK 3 session so a screen can log in, fetch the user's profile or share a
 * post through one entry point, post. post shows a progress dialog, opens or re-authorizes a
 * session when needed, and then reports the session state to a StatusCallback. getMeRequest,
 * authorize and share each pass a callback that sets the active session, acts on the opened or
 * closed state and calls finishAndCleanup. A static UiLifecycleHelper is created during post and
 * used by the lifecycle forwarders, which the host activity must call so that login and permission
 * results reach the session. The share itself goes to the app's REST API through
 * FacebookShareAsyncTask.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.FacebookShare;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookSdk3Utils {
	protected static final String TAG = FacebookSdk3Utils.class.getSimpleName();

	/**
	 * Name of the SharedPreferences store where getSession's caching strategy keeps the Facebook
	 * token.
	 */
	private static final String TOKEN_CACHE_NAME = "TokenCache";
    /**
     * Request code for the publish-permission request, so its result can be told apart when it
     * reaches onActivityResult.
     */
    private final static int REAUTH_ACTIVITY_CODE = 100;

	/**
	 * Replaced each time getSession builds a session.
	 */
	@SuppressWarnings("deprecation")
    private static SharedPreferencesTokenCachingStrategy sTokenCachingStrategy;

	/**
	 * Set by post when a login or permission request is needed, and cleared by finishAndCleanup;
	 * the lifecycle forwarders do nothing while it is null.
	 */
	private static UiLifecycleHelper sLifecycleHelper;

	/**
	 * Compared in post with the permissions the session already holds.
	 */
	private final static List<String> PERMISSIONS =
	    Arrays.asList("publish_actions");
	
	// Interface
	public interface Listener {
		/**
		 * Receives a string result: the user's JSON from getMeRequest, or "true" or "false" from
		 * authorize.
		 */
		void onComplete(String response);
	}
	
	public static String getAccessToken() {
		return Session.getActiveSession() != null ? Session.getActiveSession().getAccessToken() : null;		
	}
	
	public static long getExpirationDate() {
		// Returns -1 when no session is active; otherwise returns the expiry in epoch
		// milliseconds.
		return Session.getActiveSession() == null ? -1 :  Session.getActiveSession().getExpirationDate().getTime();
	}
	
	public static boolean isSessionValid() {
		// A session that exists but is not opened does not count as valid.
		return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
	}
	
	/**
	 * Does nothing for a null session; the outcome comes back through onActivityResult with
	 * REAUTH_ACTIVITY_CODE.
	 */
	private static void requestPublishPermissions(Activity activity, Session session) {
	    if (session != null) {
	        Session.NewPermissionsRequest newPermissionsRequest = new Session
	                .NewPermissionsRequest(activity, PERMISSIONS)
	        		.setRequestCode(REAUTH_ACTIVITY_CODE);
	        session.requestNewPublishPermissions(newPermissionsRequest);
	    }
	}	
	
	/**
	 * Shows the dialog first, then takes one of three paths. An open session that lacks
	 * publish_actions only requests the new permissions and returns. A missing or unopened
	 * session, or an open one that needs publishing and already has the permission, gets a freshly
	 * built session that is then opened. An open session with no publish need reports its current
	 * state to the callback at once. The dialog stays up for the callback to dismiss.
	 */
	public static void post(Activity aActivity, int aDialogResId, final Session.StatusCallback aStatusCallback, boolean requirePublishPermission) {

		Utils.ThemeProgressDialog.show(aActivity, aDialogResId);
		
		if (!isSessionValid() || requirePublishPermission) {

			// If we have an open Session, but need the publish permissions
			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened() && requirePublishPermission) {
				
				// The helper has to exist before the request goes out, so onActivityResult can
				// forward the result through it.
				sLifecycleHelper = new UiLifecycleHelper(aActivity, aStatusCallback);
				List<String> permissions = Session.getActiveSession().getPermissions();
		    	if (!permissions.containsAll(PERMISSIONS)) {
		    		requestPublishPermissions(aActivity, Session.getActiveSession());
		    		return;
		    	} 
			}

				sLifecycleHelper = new UiLifecycleHelper(aActivity, aStatusCallback);
				
				// A new session is built here instead of reusing the active one; the callbacks in
				// getMeRequest, authorize and share make it active.
				Session session = getSession(aActivity);
				// This wrapper detaches itself at the first opened or closed state, so the
				// caller's callback stops firing after that; intermediate states are still
				// forwarded.
				session.addCallback(new Session.StatusCallback() {
					@Override
					public void call(Session s, SessionState state, Exception exception) {
						if (state.isOpened() || state.isClosed()) {
							s.removeCallback(this);
						}
						aStatusCallback.call(s, state, exception);
					}
				});
				
				Session.OpenRequest openRequest = new Session.OpenRequest(aActivity);
				// Tries single sign-on through the Facebook app first and falls back to a web
				// login dialog.
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);

				// email is always requested; publish_actions is added only when publishing is
				// required, and the session is then opened for publish instead of read.
				ArrayList<String> permissions = new ArrayList<String>();
				permissions.add("email");
				
				if (requirePublishPermission) {
					permissions.add("publish_actions");			
				}
				
					openRequest.setPermissions(permissions);
					if (requirePublishPermission) {
						session.openForPublish(openRequest);

					} else {
						session.openForRead(openRequest);	
					}
		} else {
			// Runs the callback synchronously, before post returns.
			aStatusCallback.call(Session.getActiveSession(), Session.getActiveSession().getState(), null);
		}
	}
	
	/**
	 * Leaves the dialog up only on an opened state, where sendMeRequest dismisses it; on a closed
	 * state the dialog is dismissed here.
	 */
	public static void getMeRequest(Activity aActivity, int aDialogResId, final Listener aListener) {
		
    	FacebookSdk3Utils.post(aActivity, aDialogResId, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {

				Log.e(TAG, "getMeRequest: SessionState:" + state);
    			Session.setActiveSession(session);
    			
	            if (state.isOpened()) {
	            	Log.e(TAG, "getMeRequest: isOpened");
	            	sendMeRequest(aListener);
	            	
	            } else if (state.isClosed()) {
	            	Log.e(TAG, "getMeRequest: isClosed");	            	
	            	Utils.ThemeProgressDialog.dismiss();
	            	
	            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
	            	Utils.ThemeProgressDialog.dismiss();
	            	
	            }	      
	            
	            finishAndCleanup();
			}
    	}, false);
	}
	
	
	/**
	 * Dismisses the dialog on every state and reports "true" when the session opens and "false"
	 * when it closes; other states produce no listener call.
	 */
	public static void authorize(Activity aActivity, int aDialogResId, final Listener aListener) {
		
    	FacebookSdk3Utils.post(aActivity, aDialogResId, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {

				Log.e(TAG, "authorize: SessionState:" + state);
		        Utils.ThemeProgressDialog.dismiss();
    			Session.setActiveSession(session);
    			
	            if (state.isOpened()) {
	            	Log.e(TAG, "authorize: isOpened");
	            	aListener.onComplete("true");
	            	
	            } else if (state.isClosed()) {
	            	Log.e(TAG, "authorize: isClosed");		            	
	            	aListener.onComplete("false");
	            	
	            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
	            	Log.e(TAG, "authorize: isClosed login failed");
	            }	      
	            
	            finishAndCleanup();
			}
    	}, false);
	}
	
	/**
	 * Opens a publish session, stores its access token in aFacebookShare and hands the share to
	 * sendShareRequest; a closed state is only logged.
	 */
	public static void share(final Activity aActivity, int aDialogResId, final FacebookShare aFacebookShare) {
		
		Log.e(TAG, "share: " + aFacebookShare);
		
    	FacebookSdk3Utils.post(aActivity, aDialogResId, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {

				Log.e(TAG, "share: SessionState:" + state);
    			Session.setActiveSession(session);
    			
    	        // Dismissed here because FacebookShareAsyncTask shows its own progress dialog.
    	        Utils.ThemeProgressDialog.dismiss();
    			
	            if (state.isOpened()) {
	            	Log.e(TAG, "share: isOpened");
	            	aFacebookShare.setFbAccessToken(session.getAccessToken());
	            	sendShareRequest(aActivity, aFacebookShare);
	            	
	            } else if (state.isClosed()) {
	            	Log.e(TAG, "share: isClosed");		            	
	            	
	            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
	            	Log.e(TAG, "share: isClosed login failed");
	            }	      
	            
	            finishAndCleanup();
			}
    	}, true);
	}
	
    /**
     * Does nothing unless an open session is active; otherwise the Graph request runs
     * asynchronously and its callback dismisses the dialog.
     */
    protected static void sendMeRequest(final Listener aListener) {

		if ( isSessionValid()) {
			
			Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser me, Response response) {

					Utils.ThemeProgressDialog.dismiss();

					// Drops responses that belong to a session that is no longer active, and empty
					// results; in both cases the listener is not called.
					if (response.getRequest().getSession() != Session.getActiveSession() ||  me == null) {
						return;
					}
					
					Log.e(TAG, "me:" + me.getName());
					// The listener receives the raw Graph user JSON rather than the GraphUser
					// wrapper.
					String jsonString = me.getInnerJSONObject().toString();			
					aListener.onComplete(jsonString);
				}
			});
			
			request.executeAsync();
		}
    }	



	protected static void sendShareRequest(Activity aActivity, FacebookShare aFacebookShare) {

		if (isSessionValid()) {
			FacebookShareAsyncTask shareTask = new FacebookShareAsyncTask(aActivity);
			shareTask.execute(aFacebookShare);
		}
	}
	
	/**
	 * Sends the share to the app's REST API off the main thread, with a progress dialog while it
	 * runs and an info or error alert afterwards.
	 */
	public static class FacebookShareAsyncTask extends AsyncTask<Object, Void, ApiResponse> {

		private Context mContext;
		
		public FacebookShareAsyncTask(Context aContext) {
			mContext = aContext;
		}
		
		@Override
		protected void onPreExecute() {
			Utils.ThemeProgressDialog.show(mContext, R.string.facebook_post_in_progress);
		}

		@Override
		protected ApiResponse doInBackground(Object... apiParams) {
			
			// Only the first parameter is used, and it must be a FacebookShare.
			FacebookShare fbShare = (FacebookShare) apiParams[0];
			return ApiProxy.RESTFacebook.share(mContext, fbShare);
		}

		@Override
		protected void onPostExecute(ApiResponse aRESTStatus) {
			Utils.ThemeProgressDialog.dismiss();
			// A null response is only logged, and no alert is shown.
			if (aRESTStatus == null) {
				Log.e(TAG, "FacebookShareAsyncTask: REST Status NULL");
			} else if (!aRESTStatus.isStatusSuccess()) {
				Log.e(TAG, "FacebookShareAsyncTask: REST Error: " + aRESTStatus.getErrorMessage());
				Utils.ThemeAlertDialog.showError(mContext,aRESTStatus.getErrorMessage());
			} else {
				Utils.ThemeAlertDialog.showInfo(mContext, R.string.facebook_post_completed);
			}
		}
	}

	
	/**
	 * Builds a session whose token is cached under TOKEN_CACHE_NAME and whose app id comes from
	 * SlipConfig; the session is created but not opened.
	 */
	@SuppressWarnings("deprecation")
	private static Session getSession(Context aContext) {	    
		
		Log.e(TAG, "getSession: creatig a new session");

	    	sTokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(aContext, TOKEN_CACHE_NAME);
	    	return new Session.Builder(aContext).setTokenCachingStrategy(sTokenCachingStrategy).setApplicationId(SlipConfig.getFacebookApiKey()).build();
	}	

	public static void logout(Context aContext) {
		if (Session.getActiveSession() != null) {
	    	
	    	// Close the active session
	        Session.getActiveSession().closeAndClearTokenInformation();
	        
	        Session.setActiveSession(null);	    	
		}
	}
	
	/**
	 * With the helper gone, the forwarders do nothing and onActivityResult falls back to the
	 * active session.
	 */
	public static void finishAndCleanup() {
		sLifecycleHelper = null;
	}
	
	/**
	 * Each forwarder must be called from the host activity's matching lifecycle method.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
        if (sLifecycleHelper != null) {
        	sLifecycleHelper.onCreate(savedInstanceState);
        }
    }

    public static void onPause(Activity activity) {
        if (sLifecycleHelper != null) {
        	sLifecycleHelper.onPause();
        }
    }

    public static void onResume(Activity activity) {
    	if (sLifecycleHelper != null) {
        	sLifecycleHelper.onResume();
        }
    }

    public static void onDestroy(Activity activity) {
    	if (sLifecycleHelper != null) {
        	sLifecycleHelper.onDestroy();
        }
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
    	if (sLifecycleHelper != null) {
    		sLifecycleHelper.onSaveInstanceState(outState);
        }
    }

	/**
	 * Without a helper, a result that arrives after finishAndCleanup still reaches the active
	 * session directly.
	 */
	public static void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data) {
		if (sLifecycleHelper != null) {
			sLifecycleHelper.onActivityResult(requestCode, resultCode, data);
		} else if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(aActivity, requestCode, resultCode, data);
		}
	}

}
