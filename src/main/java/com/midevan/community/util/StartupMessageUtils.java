/*
 * Reports an app open to the server at most once per minute, bumps a stored launch counter, and
 * acts on the server's reply on screen. openedApp first stores the current time and the
 * incremented count. It then runs ApiAsyncTask, whose background step calls ApiProxy.openedApp and
 * whose success step casts the result to OpenedAppResponse. From that response it shows either an
 * interstitial ad or a one-time startup dialog, then passes the ad run orders to the SlipConfig
 * delegate. openedApp catches Throwable at every level and only logs it, so no failure reaches its
 * caller.
 */
package com.midevan.community.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.midevan.community.R;
import com.midevan.community.activity.InterstitialAdActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.InterstitialAd;
import com.midevan.community.model.response.OpenedAppResponse;
import com.midevan.community.task.ApiAsyncTask;

import java.util.Date;
import java.util.Map;

public class StartupMessageUtils {

	/**
	 * Minimum gap between two reported opens, in milliseconds (60,000).
	 */
	private static final long OPENED_APP_IGNORE_WINDOW_IN_MSECS = 60 * 1000; // 1 minute
	private static final String LAST_CALLED_OPENED_APP = "LastCalledOpenedApp";
	private static final String TAG = StartupMessageUtils.class.getName();
    
    /**
     * Passes null extras, so the do_not_increment check in the success step never applies.
     */
    public static void	openedApp( final Context context ) {
		openedApp(context, null);
	}
	
	public static void	openedApp( final Context context, final Map<String, String>  extraParams ) {
		
		try {
			
			// The default of 0 makes the very first call pass the check, because now minus 0 is
			// far above 60,000.
			long 		lastCalledOpenedApp = Prefs.getLong(context, LAST_CALLED_OPENED_APP, 0);
			long 		timeNowInMsecs = ( new Date() ).getTime();
			
			// Example: a call 45 s after the stored time gives 45,000 < 60,000 and is ignored; at
			// exactly 60 s it passes, since the test is >=.
			if ( timeNowInMsecs - lastCalledOpenedApp >= OPENED_APP_IGNORE_WINDOW_IN_MSECS ) {
				
				// The timestamp is saved before the request runs, so a failed or slow request
				// still suppresses repeats for the whole window.
				Prefs.putLong(context, LAST_CALLED_OPENED_APP, timeNowInMsecs);
				// The count is read and incremented here, on the calling thread, and captured as
				// final for both task callbacks.
				final int launchCount = incLaunchCount(context);
						
				( new ApiAsyncTask() {
	
					protected ApiResponse doInBackground( Void ... unused) {
	
						// Stays null if the server call throws; the error is only logged.
						ApiResponse apiResponse = null;
						
						try {
							
							// Call api server 
							apiResponse = ApiProxy.openedApp(launchCount, extraParams, LocationUtils.getLastKnownLocation(context));
							
						} catch( Throwable t ) {
							
							Log.e( TAG, t.getMessage(), t );
						}
	
						return apiResponse;
					}
	
					protected void onPostSuccess( Object aObject ) {
						
						try {
							
							// If the key is present, whatever its value, the ad, the dialog and
							// the ad config are all skipped; the launch counter was already
							// incremented above.
							if ( extraParams!=null && extraParams.containsKey("do_not_increment") ) {
								return;
							}
							
							OpenedAppResponse oar = (OpenedAppResponse) aObject;
							// Copies the local count into the response so showStartupMessage can
							// compare it with getMinimumRuns.
							oar.setLaunchCount(launchCount );
							
							// An ad is chosen only when it has a non-null, non-empty URL;
							// otherwise the text message path is tried.
							if (oar.getInterstitialAd() != null && oar.getInterstitialAd().getUrl() != null && oar.getInterstitialAd().getUrl().length() > 0) {
								showInterstitialAd(ViewUtils.getActiveActivity(), oar.getInterstitialAd());
							} else {
								showStartupMessage(ViewUtils.getActiveActivity(), oar);
							}
							
							// Runs after either branch, so ad run orders are applied even when
							// neither an ad nor a message is shown.
							processAdConfig(ViewUtils.getActiveActivity(), oar);
							
						} catch( Throwable t ) {
							
							Log.e( TAG, t.getMessage(), t );
						}
					}
	
				}).execute();
			}
		} catch( Throwable t ) {
			
			Log.e( TAG, t.getMessage(), t );
		}
	}
   
  
	/**
	 * Returns the stored value before incrementing it. The first call reads the default 1, stores
	 * 2 and returns 1; the next returns 2. If anything throws, it returns 1.
	 */
	public static int  incLaunchCount( final Context context ) {
		
		int launchCount = 1;
		
		try {
			
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences( context );
			launchCount = sharedPreference.getInt("runCount", 1);
	        SharedPreferences.Editor editor = sharedPreference.edit();
	        editor.putInt("runCount", launchCount + 1);
	        editor.commit();
	        
		} catch( Throwable t ) {
    		
			Log.e( TAG, t.getMessage(), t );
			launchCount = 1;
    	}	
		
		return launchCount;
	}

	
	/**
	 * Reads runCount without changing it, so it yields the value the next incLaunchCount call will
	 * return. Example: after one launch it returns 2.
	 */
	public static int getLaunchCount ( final Context context ) {
		
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences( context );
		
		return sharedPreference.getInt("runCount", 1);
	}
	

	/**
	 * Shows the ad only if the preference "HasShown" plus the ad id is false and an activity is
	 * active; this method never writes that flag.
	 */
	protected static void showInterstitialAd(final Context context, final InterstitialAd interstitialAd ) {
		
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hasShownInterstitialAdId = sharedPreference.getBoolean("HasShown" + interstitialAd.getId(), false);
		
		if (!hasShownInterstitialAdId && ViewUtils.getActiveActivity() != null) {
			InterstitialAdActivity.callInterstitialAdActivity(context, interstitialAd);
		}
	}
	
	
	protected static void showStartupMessage( final Context context, final OpenedAppResponse oar ) {
		
		try {
			
			// Example: with minimumRuns 3, launch counts 1 and 2 return here and 3 continues. A
			// missing title or text also skips the dialog.
			if ( ( oar.getMinimumRuns() > 0 && oar.getLaunchCount() < oar.getMinimumRuns() )
			     || oar.getMessageText()==null || oar.getMessageTitle()==null ) {
				
				return;
			}
			
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences( context );
			// The title itself is the preference key, so a later message with the same title is
			// never shown, even if its text differs.
			boolean hasShownMessage  = sharedPreference.getBoolean(oar.getMessageTitle(), false);

			if ( (hasShownMessage == false) && ViewUtils.getActiveActivity() != null) {
				
		        SharedPreferences.Editor editor = sharedPreference.edit();
		        // The flag is committed before the delayed dialog appears, so the message counts
		        // as shown even if the dialog later fails.
		        editor.putBoolean(oar.getMessageTitle(), true);
		        editor.commit();
		        // new Handler() binds to the calling thread's Looper, so this method must run on a
		        // thread that has one; the dialog is posted 1000 ms later.
		        Handler handler = new Handler();
		        handler.postDelayed(new Runnable(){
		        	public void	run() {
		        		
		        		// The active activity is looked up again when the runnable fires, not
		        		// taken from the context argument.
		        		AlertDialog.Builder	alert = Utils.getAlertDialogBuilder( ViewUtils.getActiveActivity() );
		        		alert.setTitle(oar.getMessageTitle()).setMessage(oar.getMessageText()).setNeutralButton(R.string.ok, null);
		        		if (oar.getAltButtonText()!=null && oar.getAltButtonLink()!=null) {
		        			// The extra button is added only when both its text and its link are
		        			// non-null; tapping it opens the link with ACTION_VIEW from the
		        			// context.
		        			alert.setPositiveButton(oar.getAltButtonText(), new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface arg0, int arg1) {
									try {
										Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(oar.getAltButtonLink()));
			    						context.startActivity(urlIntent);
									} catch( Throwable t ) {
			    						Log.e( TAG, t.getMessage(), t );
			    					}
								}
							} );
		        		}
		        		alert.show();
		        	}
		        }, 1000);
			} 
		
		} catch( Throwable t ) {
			
			Log.e( TAG, t.getMessage(), t );
		}
	}
	
	
	protected static void	processAdConfig(Context context, OpenedAppResponse oar) {
	
		try {
			
			// Does nothing when no delegate is registered.
			if ( SlipConfig.getAdUtilsDelegate()!=null ) {
				
				SlipConfig.getAdUtilsDelegate().processAdConfig(context, oar.getBannerRunOrder(), oar.getInterstitialRunOrder());
			}
		
		} catch( Throwable t ) {
			
			Log.e( TAG, t.getMessage(), t );
		}
	} 
}
