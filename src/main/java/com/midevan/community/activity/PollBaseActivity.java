/*
 * Base activity for poll screens, giving them Facebook sharing, abuse reporting and deletion for
 * the current poll. Every lifecycle callback shown is forwarded to FacebookSdk3Utils after the
 * superclass call. The poll is not held in a field: getPoll and setPoll read and write it in
 * application-wide static storage under the Poll class name, so a screen must have stored a poll
 * before these actions run. Reporting walks a fixed chain of dialogs (confirm, category,
 * recipients) that fills the selection fields, then sends them and shows a result dialog. Deleting
 * asks for confirmation, deletes, flags the group for reload and closes the screen.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.AbusiveCategory;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.FacebookShare;
import com.midevan.community.model.Poll;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.Utils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class PollBaseActivity extends BaseActivity {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // For report abuse categories.
    protected String mAbusiveCategoryListArray[] = null;
    /**
     * Position chosen in the category dialog. It is kept between reports, so the list opens on the
     * last choice, and the request indexes the category array with it.
     */
    protected int mSelectedAbusiveCategoryItemIndex = 0;
    /**
     * One of "group_moderators", "alt12_staff" or "both"; reset to "both" each time the recipient
     * dialog opens.
     */
    protected String mReportTo;

    protected boolean mServerRequestStatus;
    
    protected final int HANDLER_WHAT_MSG__REPORT_ABUSIVE = 4;

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Facebook state is restored here; the matching pause, resume, destroy, save and result
        // hooks below keep it in step with the activity.
        FacebookSdk3Utils.onCreate(this, savedInstanceState);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookSdk3Utils.onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        FacebookSdk3Utils.onPause(this);
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		FacebookSdk3Utils.onResume(this);	
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
		FacebookSdk3Utils.onDestroy(this);
    }	

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FacebookSdk3Utils.onSaveInstanceState(this, outState);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    private void makeAbusiveCategoryListArray() {
        // Built once and cached, so later changes to the category list are not picked up for the
        // life of this activity.
        if ( mAbusiveCategoryListArray == null ) {
            List<AbusiveCategory> abusiveCategories = AbusiveCategory.getAbusiveCategories();
            ArrayList<String> abusiveCategoryArrayList = new ArrayList<String>(abusiveCategories.size());
            for ( AbusiveCategory currentCategory : abusiveCategories ) {
                abusiveCategoryArrayList.add(currentCategory.getName());
            }
            
            mAbusiveCategoryListArray = abusiveCategoryArrayList.toArray(new String[abusiveCategoryArrayList.size()]);
        }
    }
    
    private void requestReportAbusiveToServer() {
    	// If no poll is stored, the miss is logged by getPoll and nothing is sent.
    	final Poll poll = getPoll("requestReportAbusiveToServer");
    	if ( poll != null ) {
	        new ApiAsyncTask() {
	            @Override
	            protected ApiResponse doInBackground(Void... params) {
	                // Sends the category name at the chosen index and the recipient value, both
	                // set by the dialog chain before this runs.
	                return ApiProxy.RESTPoll.markAbusive(PollBaseActivity.this, poll, mAbusiveCategoryListArray[mSelectedAbusiveCategoryItemIndex], mReportTo);
	            };
	
	            @Override
	            protected void onPostSuccess(final Object aObject) {
	                // The report-abuse dialog is shown only after a successful response.
	                showReportAbuseDialog();
	            };
	        }.execute();
    	}
    }
    
    protected void showOptionsDialog(Poll aPoll) {
        // Default option list; it is swapped for the own-poll list when the signed-in username
        // matches the author, ignoring case.
        int optionsId = R.array.poll_details_options_list;

        String me = CommunitySharedPreferences.getUsername(this);
        String postAuthor = aPoll.getAuthorUsername();
        // A null username, meaning nobody is signed in, keeps the default list.
        if ( me != null && me.equalsIgnoreCase(postAuthor) ) {
        	optionsId = R.array.poll_mine_details_options_list;
        }

        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.actions)
                .setItems(optionsId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions 0, 1 and 2 map to share, report and delete whichever option
                        // array is shown.
                        switch (which) {
                        case 0: {
                            // "Share on Facebook".
                            onClickShareFacebook(PollBaseActivity.this);
                        } break;
                        case 1: {
                            // "Report abuse".
                            if ( CommunitySharedPreferences.isLoggedIn(PollBaseActivity.this) ) {
                                showComfirmationReportAbusiveDialog();
                            } else {
                                // Signed-out users are sent to sign-in with request codes 14 or
                                // 31; this class's onActivityResult only passes them to the
                                // superclass and the Facebook helper.
                                SigninActivity.callLoginActivityForResult(PollBaseActivity.this, getString(R.string.must_be_logged_in_to_report_abuse), 14);
                            }
                        } break;
                        case 2: {
                            // "Delete poll".
                            if ( CommunitySharedPreferences.isLoggedIn(PollBaseActivity.this) ) {
                                showComfirmationDeletePollDialog();
                            } else {
                                SigninActivity.callLoginActivityForResult(PollBaseActivity.this, getString(R.string.must_be_logged_in_to_create_poll), 31);
                            }
                        } break;
                        }
                    }
                })
                .create().show();
    }    
    
    protected void onClickShareFacebook(Activity aActivity) {
    	// Shares the stored poll; when none is stored the call does nothing beyond the logging in
    	// getPoll.
    	Poll poll = getPoll("shareOnFacebookPoll"); 
    	if ( poll != null ) {
    		FacebookSdk3Utils.share(PollBaseActivity.this, R.string.share_on_facebook, getFacebookShare(poll));
    	}
    }

    protected FacebookShare getFacebookShare(Poll aPoll) {
    	FacebookShare fbShare = new FacebookShare();
    	fbShare.setEntityType("poll");
    	// The numeric id is turned into a string by concatenation with an empty string.
    	fbShare.setEntityId(""+aPoll.getId());
    	return fbShare;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    protected void showSelectOptionDialog() {
        // Informational dialog with only an OK button; it triggers no action.
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.choose_option)
                .setMessage(R.string.choose_option_description)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    private void showReportAbuseDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.report_abuse)
                .setMessage(R.string.poll_report_abuse_description)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * First step of the report flow: confirm, then category list, then recipient choice, then the
     * server request.
     */
    protected void showComfirmationReportAbusiveDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.report_abuse_q)
                .setMessage(R.string.report_abuse_q_poll_description)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showAbusiveCategoryListDialog();
                    }
                })
                .create().show();
    }

    private void showAbusiveCategoryListDialog() {
        // The category array must exist before it is handed to the single-choice list.
        makeAbusiveCategoryListArray();
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.select_abusive_category)
                .setSingleChoiceItems(mAbusiveCategoryListArray, mSelectedAbusiveCategoryItemIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The index is updated on each tap, so it keeps the new value even if the
                        // dialog is then cancelled.
                        mSelectedAbusiveCategoryItemIndex = whichButton;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked Yes so do some stuff.
                        showAbusiveReportToDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    protected void showAbusiveReportToDialog() {
        // Matches the preselected item 2 in the list below, so OK without a tap still sends a
        // valid target.
        mReportTo = "both";

        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.report_to)
                .setSingleChoiceItems(new String[] { getString(R.string.group_moderators), getString(R.string.alt12_apps_staff), getString(R.string.both) }, 2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case 0:
                            mReportTo = "group_moderators";
                            break;
                        case 1:
                            mReportTo = "alt12_staff";
                            break;
                        case 2:
                            mReportTo = "both";
                            break;
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                requestReportAbusiveToServer();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void showComfirmationDeletePollDialog() {
        Utils.getAlertDialogBuilder(this)
                .setTitle(R.string.delete_poll_q)
                .setMessage(R.string.delete_poll_q_poll_description)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deletePoll(PollBaseActivity.this);
                    }
                })
                .create().show();
    }	
    
    private void deletePoll(final Context aContext) {
    	final Poll poll = getPoll("deletePoll");    	
    	if ( poll != null ) {
	        // This task is built with the passed context and a deleting message, unlike the report
	        // task, which takes no arguments.
	        new ApiAsyncTask(aContext,R.string.deleting) {
	            @Override
	            protected ApiResponse doInBackground(Void... params) {
	                return ApiProxy.RESTPoll.delete(poll);
	            };
	
	            @Override
	            protected void onPostSuccess(final Object aObject) {
	                // Inform that we are requesting a group reload.
	                CommunitySharedPreferences.setReloadGroup(aContext, true);
	                finish();
	            };
	        }.execute();
    	}
    }

	protected Poll getPoll(String aDesc) {
		// Shared slot keyed by the Poll class name; each setPoll call overwrites it for every
		// activity in the app.
		Poll poll = (Poll)(((StaticStorage)getApplication()).getStatic(Poll.class.getName()));
		if ( poll == null ) {
			// A missing poll is reported to Flurry with the caller's description, and null is
			// returned for the caller to check.
			FlurryAgent.onError("getPoll: "+aDesc, aDesc, new Throwable("getPoll: NULL. "+aDesc));
		}
		return poll;
	}
	
	protected static void setPoll(Activity aActivity, Poll aPoll, String aDesc) {
		((StaticStorage)aActivity.getApplication()).setStatic(Poll.class.getName(), aPoll);
		
		// Storing null is logged only when a description is given; passing null for both clears
		// the slot silently.
		if ( aPoll == null && aDesc != null ) {
			FlurryAgent.onError("setPoll: "+aDesc, aDesc, new Throwable("setPoll: NULL. "+aDesc));
		}
	}
}
