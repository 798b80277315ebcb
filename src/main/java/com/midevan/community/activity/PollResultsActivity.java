/*
 * Shows a poll's detail header and the percentage for each option, and lets the user toggle its
 * like. The caller stores the poll with setPoll in callPollResultsActivityForResult; onCreate
 * reads it back with getPoll to build the header. Each resume while online requests the results,
 * copies them into the stored poll and rebuilds one row per option. A like by a signed-out user
 * goes to SigninActivity with code 16 and is carried out in onActivityResult after RESULT_OK.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.List;
import java.util.Map;

public class PollResultsActivity extends PollBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Request code callers pass when starting this screen; PollDetailsActivity checks for it to
	 * refresh its like button on return.
	 */
	public static final int INTENT_REQUEST_POLL_RESULTS = 1;

	private LinearLayout mLlPollResultsContainer;
	private LinearLayout mLlPollPercentContainer;
	private Button mBnLike;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	// /////////////////////////////////////////////////////////////////////////////////////////

	public static void callPollResultsActivityForResult(Activity parentActivity, Poll pollToRender, int requestCode){

		// The poll is handed over through setPoll rather than intent extras, so it must be stored
		// before the activity starts and reads it in onCreate.
		PollBaseActivity.setPoll(parentActivity, pollToRender, "callPollResultsActivityForResult");

		Intent i = new Intent(parentActivity, PollResultsActivity.class);
		parentActivity.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(Utils.getCurrentTheme(this));

		if (InternetUtils.isInternetAvailable(this)) {
			ViewUtils.setContentViewWithGCRetry(this, R.layout.community_poll_results_activity);

			fetchReferenceToViews1();

			Poll aPoll = getPoll("onCreate");
			// With no stored poll the header is not added and mBnLike stays unset;
			// requestPollResults also does nothing without a poll.
			if(aPoll != null)
			{
				CommonLib.addPollDetailsView(getLayoutInflater(), aPoll, mLlPollResultsContainer, this, this);

				fetchReferenceToViews2();
			}

		}
		else{
			ViewUtils.setContentViewNoInternet(this, getClass());
		}

	}

	@Override
	protected void onPause() {
	   super.onPause();
	}

	@Override
	protected void onResume() {
	  super.onResume();

	  if (InternetUtils.isInternetAvailable(this) && mLlPollPercentContainer != null) {
			// Results are fetched on each resume while online, once the result views exist.
			requestPollResults();
		}
	}

	@Override
	protected void onDestroy() {
  		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		super.onActivityResult(aRequestCode, aResultCode, aIntent);

		// Codes match those given to SigninActivity; after a successful login the like action is
		// carried out.
		if(aResultCode == RESULT_OK){

			switch(aRequestCode){

			case 16:
				requestToggleLikeToServer(Post.Toggle.LIKE);
				break;

			case 17:
				requestToggleLikeToServer(Post.Toggle.HELPFUL);
				break;

			case 18:
				requestToggleLikeToServer(Post.Toggle.SUPPORTIVE);
				break;

			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Override (OnCancelListener)
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Handler (OnClickListener)
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View aV) {
		// Clicks are ignored when no poll is stored, since every action here needs it.
		Poll poll = getPoll("onClick");
		if(poll != null){
            if (aV.getId() == R.id.bn_like) {
                if (CommunitySharedPreferences.isLoggedIn(this)) {
                    requestToggleLikeToServer(Post.Toggle.LIKE);
                } else {
                    SigninActivity.callLoginActivityForResult(this,
                            getString(R.string.must_be_logged_in_to_like_items),
                            16);
                }
            } else if (aV.getId() == R.id.bn_option) {
                showOptionsDialog(poll);
            }
			else if (aV.getId() == R.id.iv_thumbnail ||
						aV.getId() == R.id.tv_author_username) {
				UserInfoActivity.callUserInfoActivity(this, poll.getCreatedById(), poll
						.getAuthorUsername(),
                        1);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Local Functions
	// /////////////////////////////////////////////////////////////////////////////////////////

	private void fetchReferenceToViews1()
	{
		// Offline these stay null, and onResume checks the percent container to skip the request.
		mLlPollResultsContainer = (LinearLayout)findViewById(R.id.ll_poll_results_container);
		mLlPollPercentContainer = (LinearLayout)findViewById(R.id.ll_poll_percent_container);
	}

	/**
	 * The like and options buttons live in the header added by CommonLib.addPollDetailsView, so
	 * they can only be found after that call.
	 */
	private void fetchReferenceToViews2() {
		mBnLike = (Button)findViewById(R.id.bn_like);
		Button bnOption = (Button)findViewById(R.id.bn_option);
		bnOption.setOnClickListener(this);
	}

	private void updateUI(Poll aPoll)
	{
		LayoutInflater inflater = getLayoutInflater();
		updateUIWithPollResults(inflater, aPoll);
	}

	private void updateUIWithPollResults(LayoutInflater inflater, Poll aPoll) {
		mLlPollPercentContainer.setVisibility(View.VISIBLE);
		// Results are fetched on every resume; the rows of the last fetch are replaced.
		mLlPollPercentContainer.removeAllViews();
		ViewGroup vgPollPercentItem;
		ProgressBar pbPercent;
		TextView tvOption;
		TextView tvPollPercent;
		List<String> optionList = aPoll.getOptions();
		int pollPercent;
		Map<String, Double> resultList = aPoll.getResults();
		for(String option : optionList){
			// Each row is inflated with attachToRoot false so its layout params come from the
			// container, then added explicitly below.
			vgPollPercentItem = (ViewGroup)inflater.inflate(R.layout.community_poll_results_percent_item, mLlPollPercentContainer, false);
			pbPercent = (ProgressBar)vgPollPercentItem.findViewById(R.id.pb_percent);
			tvOption = (TextView)vgPollPercentItem.findViewById(R.id.tv_option);
			tvPollPercent = (TextView)vgPollPercentItem.findViewById(R.id.tv_poll_percent);

			// The results map must hold an entry for every option name; the percentage is
			// truncated, so 66.7 shows as 66.
			pollPercent = resultList.get(option).intValue();

			tvOption.setText(option);
			tvPollPercent.setText(String.format(getString(R.string.poll_percent), pollPercent));
			// A zero percentage hides the bar instead of showing an empty one; the text still
			// shows 0.
			if(pollPercent > 0){
				pbPercent.setProgress(pollPercent);
			}else{
				pbPercent.setVisibility(View.GONE);
			}
			mLlPollPercentContainer.addView(vgPollPercentItem);
		}
	}

	private void requestPollResults() {

		final Poll poll = getPoll("requestPollResults");
		if(poll != null){
			new ApiAsyncTask(this){
				@Override
				protected ApiResponse doInBackground(Void... aParams) {
					return ApiProxy.RESTPoll.results(poll);
				}

				@Override
				protected void onPostSuccess(Object object) {
					// Only the results are copied from the response into the stored poll, so its
					// like state and other fields stay as they were, and the screen is redrawn
					// from that stored poll.
					Poll tempPoll = (Poll)object;
					Poll poll2 = getPoll("requestPollResults:onPostSuccess");
					if(poll2 != null){
						poll2.setResults(tempPoll.getResults());
						PollResultsActivity.this.updateUI(poll2);
					}
				}
			}.execute();
		}
	}

	private void requestToggleLikeToServer(final Post.Toggle aToggle) {
		final Poll poll = getPoll("requestToggleLikeToServer");
		if(poll != null){
			new ApiAsyncTask(this, R.string.saving) {
				@Override
				protected ApiResponse doInBackground(Void... args) {
					return ApiProxy.RESTPost.toggleLike(poll, aToggle);
				}

				@Override
				protected void onPostSuccess(Object object) {
					// The flag is set before the handler runs, the same as in PollDetailsActivity.
					mServerRequestStatus = true;
					handleToggleLikeResponseFromServer(aToggle);
				}

			}.execute();
		}
	}

	/**
	 * The stored poll's like state and count are changed in place and the button redrawn; the poll
	 * is shared with the caller, which redraws its own like button from it on return.
	 */
	private void handleToggleLikeResponseFromServer(Post.Toggle aType) {
		Poll poll = getPoll("handleToggleLikeResponseFromServer");
		if(poll != null){
			CommonLib.updatePollObject(aType, poll);
			CommonLib.setLikeButtonState(this, mBnLike, poll.isLike(), poll.getLikeCount());
		}

	}
}
