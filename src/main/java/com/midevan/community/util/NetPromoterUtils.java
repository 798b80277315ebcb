package com.midevan.community.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midevan.community.R;

import java.util.Date;

public class NetPromoterUtils {

	private static final String TAG = NetPromoterUtils.class.toString();
	
	private static final String FIRST_RUN_DATETIME = "NetPromoterUtils-FirstRunTime";
	
	private static final String NUMBER_OF_RUNS = "NetPromoterUtils-NumberOfRuns";	
	private static final String HAS_SEEN_NET_PROMOTER_SCREEN = "NetPromoterUtils-HasSeenNetPromoterScreen";
	
	private static final String REMIND_ME_LATER_PRESSED = "NetPromoterUtils-RemindMeLater";
	
	private static final int MINIMUM_NUMBER_OF_RUNS_BEFORE_REVIEW = 10;
	/**
	 * 1000*60*60*24*3 = 259,200,000, computed in int arithmetic. It fits below the int maximum of
	 * 2,147,483,647 before widening to long.
	 */
	private static final long MINIMUM_TIME_BEFORE_REVIEW = 1000 * 60 * 60 * 24 * 3; // Three days in milliseconds
	
	/**
	 * Meant to run once per app launch, since each call adds to the run count until the threshold.
	 */
	public static void gatherNetPromoterRating(final Activity aContext) {
		try {
			boolean hasSeenNetPromoterScreen = Prefs.getBoolean(aContext, HAS_SEEN_NET_PROMOTER_SCREEN, false);
			boolean remindMeLaterPressed = Prefs.getBoolean(aContext, REMIND_ME_LATER_PRESSED, false);
			
			//only if the screen hasn't been seen yet or 'remind me later' was pressed
			if (!hasSeenNetPromoterScreen || remindMeLaterPressed) {
				long firstRunTime = Prefs.getLong(aContext, FIRST_RUN_DATETIME, 0);
				// A stored 0 marks the first run. This run is recorded as run 1.
				if (firstRunTime == 0) {
					//first run...remember this time
					Prefs.putLong(aContext, FIRST_RUN_DATETIME, new Date().getTime());
					Prefs.putInt(aContext, NUMBER_OF_RUNS, 1);
				} else {
					int numberOfRuns = Prefs.getInt(aContext, NUMBER_OF_RUNS, 0);
					long timeSinceFirstRun = new Date().getTime() - firstRunTime;
					
					//Check the conditions to throw up the feedback screen
					if (numberOfRuns < MINIMUM_NUMBER_OF_RUNS_BEFORE_REVIEW) {
						//if number of runs less than minimum config constant
						Prefs.putInt(aContext, NUMBER_OF_RUNS, numberOfRuns + 1);
					} else if (timeSinceFirstRun >= MINIMUM_TIME_BEFORE_REVIEW) {
						//if time since first run is greater than minimum
						//then throw up feedback screen and save config values
						//  set the question to true so we don't throw it up again
						Handler handler = new Handler();
		            	// The prompt is posted 2 s later and needs the launching activity to still be
		            	// the active one. Otherwise the seen flag stays false and the next launch tries again.
		            	handler.postDelayed(new Runnable() {

		            		@Override
		            		public void run() {
		            			try {
		            				if (ViewUtils.getActiveActivity() == aContext && !aContext.isFinishing()) {
		            					// Marked as seen before showing, so a failure while
		            					// showing still counts as seen.
		            					Prefs.putBoolean(aContext, HAS_SEEN_NET_PROMOTER_SCREEN, true);
		            					showNetPromoterFeedbackAlert(aContext);
		            				}
		            			} catch(Throwable t) {
		            				Log.e(TAG, t.getMessage(), t);
		            			}
		            		}
		            	}, 2000);
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
	
	/**
     * Setup and show the Net Promoter Score feedback alert to the user.
     */
	protected static void showNetPromoterFeedbackAlert(final Activity aActivity) {
		
        View netPromoterLayout = aActivity.getLayoutInflater().inflate(R.layout.net_promoter_rating, null);
        TextView wouldYouRecommendTextView = (TextView) netPromoterLayout.findViewById(R.id.net_promoter_text_view);
        String recommendText = aActivity.getString(R.string.would_you_recommend_app, SlipConfig.getApplicationName());
        wouldYouRecommendTextView.setText(recommendText);
        
        TextView titleTextView = (TextView) netPromoterLayout.findViewById(R.id.net_promoter_title_text_view);
        String titleText = aActivity.getString(R.string.recommend_app, SlipConfig.getApplicationName());
        titleTextView.setText(titleText);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
        builder.setView(netPromoterLayout);
        final AlertDialog alertDialog = builder.create();
        // The OK button lives in the custom layout, so its listener can be attached after show().
        // It only dismisses and records nothing.
        alertDialog.show();
        
        Button okButton = (Button) netPromoterLayout.findViewById(R.id.net_promoter_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
}
