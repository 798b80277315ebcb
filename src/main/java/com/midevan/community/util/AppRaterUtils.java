/*
 * Decides when to ask for an app rating and walks the user through a short chain of dialogs,
 * keeping its progress in Prefs across launches. encourageAppRating counts calls and records the
 * first-run time. After ten counted calls and three days, it schedules, two seconds later, either
 * the love-it question or, if remind me later was chosen, the rate prompt. The love-it dialog
 * leads to the rate prompt on yes, or to a feedback email offer on no. Each dialog is built
 * against the activity that ViewUtils reports as active, and none is shown when there is no such
 * activity.
 */
package com.midevan.community.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.midevan.community.R;

import java.util.Date;

public class AppRaterUtils {

    /**
     * Prefs keys: first-run time in milliseconds, run count, whether remind me later was chosen,
     * and whether the prompt chain has started.
     */
    private static final String FIRST_RUN_DATETIME = "AppRaterUtils-FirstRunTime";
    private static final String NUMBER_OF_RUNS = "AppRaterUtils-NumberOfRuns";
    private static final String REMIND_ME_LATER_PRESSED = "AppRaterUtils-RemindMeLater";
    private static final String HAS_SEEN_APP_RATER_SCREEN = "AppRaterUtils-HasSeenAppRaterScreen";

     private static final int MINIMUM_NUMBER_OF_RUNS_BEFORE_REVIEW = 10;
     /**
      * Three days in milliseconds: 1000*60*60*24*3 = 259,200,000.
      */
     private static final long MINIMUM_TIME_BEFORE_REVIEW = 1000l * 60l * 60l * 24l * 3l;

    private static final String TAG = AppRaterUtils.class.toString();

    /**
     * Each call counts as one run. It either records the first run, increases the count, or, once
     * both thresholds are met, schedules a prompt.
     */
    public static void encourageAppRating(final Context aContext) {
        
        try {
            boolean hasSeenAppRaterScreen = Prefs.getBoolean(aContext, HAS_SEEN_APP_RATER_SCREEN, false);
            final boolean remindMeLaterPressed = Prefs.getBoolean(aContext, REMIND_ME_LATER_PRESSED, false);

            // Does nothing once the chain has started, unless remind me later has been pressed
            // since then.
            if (!hasSeenAppRaterScreen || remindMeLaterPressed) {
                long firstRunTime = Prefs.getLong(aContext, FIRST_RUN_DATETIME, 0l);
                // Zero means no first run has been recorded yet: store the current time and count
                // this call as run 1, with nothing shown on this call.
                if (firstRunTime == 0) {
                    Prefs.putLong(aContext, FIRST_RUN_DATETIME, new Date().getTime());
                    Prefs.putInt(aContext, NUMBER_OF_RUNS, 1);
                } else  {
                    int numberOfRuns = Prefs.getInt(aContext, NUMBER_OF_RUNS, 0);

                    long timeSinceFirstRun = new Date().getTime() - firstRunTime;
                    // The count rises until it reaches 10 and then stays there, so from then on
                    // only elapsed time gates the prompt. For example, the tenth call reads 9 and
                    // stores 10, and the eleventh call reads 10 and checks the time instead.
                    if (numberOfRuns < MINIMUM_NUMBER_OF_RUNS_BEFORE_REVIEW) {
                        Prefs.putInt(aContext, NUMBER_OF_RUNS, ++numberOfRuns);
                    } else if (timeSinceFirstRun >= MINIMUM_TIME_BEFORE_REVIEW) {

                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a thread that has one, normally the main thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    // Checked when the delay ends: with no active activity,
                                    // nothing is shown and no flag changes, so a later call
                                    // schedules the prompt again.
                                    if (ViewUtils.getActiveActivity() != null) {
                                        // remindMeLaterPressed was captured when the prompt was
                                        // scheduled. The flag is cleared before the rate prompt,
                                        // so later calls are gated again by
                                        // HAS_SEEN_APP_RATER_SCREEN, which stays true from the
                                        // first showing.
                                        if (remindMeLaterPressed) {
                                            Prefs.putBoolean(aContext, REMIND_ME_LATER_PRESSED, false);
                                            showRateThisAppAlert(aContext);
                                        } else {
                                            // Marked before the dialog is shown, so later calls
                                            // stop scheduling the love-it question even if the
                                            // dialog is dismissed without an answer.
                                            Prefs.putBoolean(aContext, HAS_SEEN_APP_RATER_SCREEN, true);
                                            showDoYouLoveItAlert(aContext);
                                        }
                                    }
                                } catch (Throwable t) {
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
     * First dialog: yes leads to the rate prompt and no leads to the feedback offer; both texts
     * are formatted with the application name.
     */
    protected static void showDoYouLoveItAlert(final Context aContext) {
        try {
            if (ViewUtils.getActiveActivity() != null) {
                AlertDialog.Builder builder = Utils.getAlertDialogBuilder(ViewUtils.getActiveActivity());
                builder.setTitle(
                        aContext.getString(R.string.love_app_question, SlipConfig.getApplicationName()));
                builder.setMessage(
                        aContext.getString(R.string.do_you_love_app_question, SlipConfig.getApplicationName()));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRateThisAppAlert(aContext);
                    }
                });
        
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showEmailSupportAlert(aContext);
                    }
                });
        
                // show it
                builder.show();
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Three choices: rate opens the store page for this package; no thanks leaves every flag as it
     * is, so no further prompt follows; remind me later sets the flag that lets a later
     * encourageAppRating call prompt again.
     */
    protected static void showRateThisAppAlert(final Context aContext) {
        try {
            if (ViewUtils.getActiveActivity() != null) {
                AlertDialog.Builder builder = Utils.getAlertDialogBuilder(ViewUtils.getActiveActivity());
                builder.setTitle(R.string.super_exclamation);
                builder.setMessage(aContext.getString(R.string.please_rate_app, SlipConfig.getApplicationName()));
                builder.setPositiveButton(aContext.getString(R.string.rate_app, SlipConfig.getApplicationName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rate the app
                        AppStoreUtils.goToAppPackageInMarket(ViewUtils.getActiveActivity(), aContext.getPackageName());
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                    builder.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only sets the flag; the run count and first-run time are kept, so with
                        // both thresholds already met, the very next encourageAppRating call
                        // schedules the rate prompt again.
                        Prefs.putBoolean(aContext, REMIND_ME_LATER_PRESSED, true);

                        }
                });
        
                // show it
                builder.show();
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Offered after the user says no to the love-it question; the positive button drafts a
     * feedback email.
     */
    protected static void showEmailSupportAlert(final Context aContext) {
        try {
            if (ViewUtils.getActiveActivity() != null) {
                AlertDialog.Builder builder = Utils.getAlertDialogBuilder(ViewUtils.getActiveActivity());
                builder.setTitle(R.string.send_feedback);
                builder.setMessage(R.string.send_feedback_message);
                builder.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (ViewUtils.getActiveActivity() != null) {
                                // Falls back to the application name as the version if the package
                                // lookup fails.
                                String versionName = SlipConfig.getApplicationName();
                                try {
                                    PackageInfo pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
                                    versionName = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {}
                                String device = Build.MODEL;
                                String androidVersion = Build.VERSION.RELEASE;
                                // The body is formatted with the app name, version, device model
                                // and Android release.
                                String body = aContext.getString(R.string.app_feedback_body, SlipConfig.getApplicationName(), versionName, device, androidVersion);
                                String subject = aContext.getString(R.string.app_feedback, SlipConfig.getApplicationName());
                                SystemServices.Email.send(ViewUtils.getActiveActivity(), subject , body, new String[] {"support@feedback.example"});
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, t.getMessage(), t);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        
                // show it
                builder.show();
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }
   
}
