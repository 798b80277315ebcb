/*
 * Shows one poll's details and lets the user vote on it or toggle its like. onCreate reads the
 * group and poll ids from the launch intent and binds the views that are in the layout itself.
 * Each onResume fetches the poll, stores it with setPoll and rebuilds the detail header and the
 * option radio buttons, so later handlers read the same poll back with getPoll. Actions that need
 * a login send the user to SigninActivity with a request code, and onActivityResult carries the
 * action out when sign-in returns RESULT_OK. A successful vote opens PollResultsActivity; on
 * return the like button is redrawn from the stored poll.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.os.Log;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

public class PollDetailsActivity extends PollBaseActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener {

	private static final String TAG = PollDetailsActivity.class.getName();

	/**
	 * Extra keys written by callPollDetailsActivity and read back in processIndent; both sides
	 * must use the same names.
	 */
	private static final String INDENT_EXTRAS_NAME__GROUPID = "GroupId";
	private static final String INDENT_EXTRAS_NAME__POLLID = "PollId";

	private int mGroupId;
	private int mPollId;

	private LinearLayout mLlPollDetailsContainer;
	private RadioGroup mRgPollOptions;
	private Button mBnVote;
	private Button mBnLike;

	/**
	 * Id of the option last submitted for a vote, -1 when none. Option buttons get their list
	 * index as id, so this is also the option index sent by requestVotingToServer, and
	 * updatePollOption re-checks it after a reload.
	 */
	private int mSelectedId = -1;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	// /////////////////////////////////////////////////////////////////////////////////////////

	public static void callPollDetailsActivity(Context aContext, int aGroupId,
			int aPollId) {
		Intent i = new Intent(aContext, PollDetailsActivity.class);
		i.putExtra(INDENT_EXTRAS_NAME__GROUPID, aGroupId);
		i.putExtra(INDENT_EXTRAS_NAME__POLLID, aPollId);
		aContext.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setTheme(Utils.getCurrentTheme(this));

		// Offline, no layout is set and mLlPollDetailsContainer stays null, which is what onResume
		// checks to skip the fetch.
		if (InternetUtils.isInternetAvailable(this)) {
			ViewUtils.setContentViewWithGCRetry(this,
					R.layout.community_poll_details_activity);

			processIndent();
			fetchReferenceToViews1();
			setListeners();
		} else {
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

		// The fetch runs on every resume, so coming back from sign-in or results reloads the poll
		// and redraws the screen.
		if (mLlPollDetailsContainer != null && InternetUtils.isInternetAvailable(this)) {
			requestPollDetailsToServer();
		}
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before teardown so it does not outlive the activity's
		// window.
		Utils.ThemeProgressDialog.dismiss();
		super.onDestroy();

		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request codes are the ones handed to SigninActivity; on RESULT_OK the action that needed
		// a login is carried out.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 16:
				requestToggleLikeToServer(Post.Toggle.LIKE);
				break;

			case 17:
				requestToggleLikeToServer(Post.Toggle.HELPFUL);
				break;

			case 18:
				requestToggleLikeToServer(Post.Toggle.SUPPORTIVE);
				break;

			case 14:
				showComfirmationReportAbusiveDialog();
				break;

			case 20:
				validateAndVote();
				break;
			}
		}

		// This runs whatever the result code, because the like can be toggled on the results
		// screen and the like button here must match the stored poll afterwards.
		switch (requestCode) {
		case PollResultsActivity.INTENT_REQUEST_POLL_RESULTS:
			Poll poll = getPoll("PollResultsActivity");
			if (poll != null) {
				CommonLib.setLikeButtonState(this, mBnLike,
						poll.isLike(), poll.getLikeCount());
			}
			break;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Override (OnCancelListener)
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog that has this activity as its cancel listener closes the screen.
		finish();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Handler (OnClickListener)
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View aV) {
		// Every click needs the stored poll, so clicks before the first successful fetch do
		// nothing.
		Poll poll = getPoll("onClick");
		if (poll != null) {
			if (aV.getId() == R.id.bn_results) {
				PollResultsActivity.callPollResultsActivityForResult(this, poll,
						PollResultsActivity.INTENT_REQUEST_POLL_RESULTS);
			} else if (aV.getId() == R.id.bn_option) {
				showOptionsDialog(poll);
			} else if (aV.getId() == R.id.bn_like) {
				if (CommunitySharedPreferences.isLoggedIn(this)) {
					requestToggleLikeToServer(Post.Toggle.LIKE);
				} else {
					SigninActivity.callLoginActivityForResult(
							this,
							getString(R.string.must_be_logged_in_to_like_items),
							16);
				}
			} else if (aV.getId() == R.id.bn_vote) {
				if (CommunitySharedPreferences.isLoggedIn(this)) {
					validateAndVote();
				} else {
					SigninActivity.callLoginActivityForResult(this,
							getString(R.string.must_be_logged_in_to_vote),
							20);
				}
			} else if (aV.getId() == R.id.iv_thumbnail
					|| aV.getId() == R.id.tv_author_username) {
				UserInfoActivity.callUserInfoActivity(this,
						poll.getCreatedById(), poll.getAuthorUsername(),
						1);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Local Functions
	// /////////////////////////////////////////////////////////////////////////////////////////

	private void processIndent() {
		Intent i = this.getIntent();

		// If the intent has no extras, getExtras() returns null; the exception is logged and the
		// id falls back to 0. A missing key alone also yields 0 from getInt.
		try {
			mGroupId = i.getExtras().getInt(INDENT_EXTRAS_NAME__GROUPID);
		} catch (Throwable tr) {
			Log.e(TAG, tr.getMessage(), tr);
			mGroupId = 0;
		}

		try {
			mPollId = i.getExtras().getInt(INDENT_EXTRAS_NAME__POLLID);
		} catch (Throwable tr) {
			Log.e(TAG, tr.getMessage(), tr);
			mPollId = 0;
		}
	}

	/**
	 * These views are part of the activity layout and exist right after setContentView, unlike
	 * those found by fetchReferenceToViews2.
	 */
	private void fetchReferenceToViews1() {
		mLlPollDetailsContainer = (LinearLayout) findViewById(R.id.ll_poll_details_container);
		mRgPollOptions = (RadioGroup) findViewById(R.id.rg_poll_options);
		mBnVote = (Button) findViewById(R.id.bn_vote);
	}

	/**
	 * The like and options buttons belong to the header that CommonLib.addPollDetailsView
	 * inflates, so they are looked up after each updateUI adds a new header, and the listener is
	 * attached again to the new button.
	 */
	private void fetchReferenceToViews2() {
		mBnLike = (Button) findViewById(R.id.bn_like);
		Button bnOption = (Button) findViewById(R.id.bn_option);
		bnOption.setOnClickListener(this);
	}

	private void setListeners() {
		Button bnResults = (Button) findViewById(R.id.bn_results);
		bnResults.setOnClickListener(this);
		mBnVote.setOnClickListener(this);
	}

	private void updateUI(Poll aPoll) {
		// The old header is removed before a new one is added, and the vote button stays hidden
		// until the poll's data is in place.
		resetViewsForUpdate();

		LayoutInflater inflater = getLayoutInflater();
		CommonLib.addPollDetailsView(inflater, aPoll, mLlPollDetailsContainer,
				this, this);
		fetchReferenceToViews2();
		updateUIWithPollOptions(inflater, aPoll);
		updateVoteButton(aPoll);
		// Runs after the options are built, so a choice the user already submitted stays checked
		// across reloads.
		updatePollOption();
	}

	private void updatePollOption() {
		if (mSelectedId != -1) {
			mRgPollOptions.check(mSelectedId);
		}
	}

	private void updateVoteButton(Poll aPoll) {
		mBnVote.setVisibility(View.VISIBLE);
		// The label changes only when the server reports a selected option; otherwise the layout's
		// own text stays.
		if (aPoll.getSelectedOption() != null) {
			mBnVote.setText(R.string.change_vote);
		}
	}

	private void resetViewsForUpdate() {
		mLlPollDetailsContainer.removeAllViews();
		mBnVote.setVisibility(View.GONE);
	}

	private void updateUIWithPollOptions(LayoutInflater inflater, Poll aPoll) {
		mRgPollOptions.setVisibility(View.VISIBLE);
		RadioButton rbOption;
		String selectedOption = aPoll.getSelectedOption();
		// Buttons are built only on the first load; later reloads leave the existing buttons and
		// their check state as they are.
		if (mRgPollOptions.getChildCount() <= 0) {
			List<String> options = aPoll.getOptions();
			for (int i = 0; i < options.size(); i++) {
				rbOption = (RadioButton) inflater.inflate(
						R.layout.community_poll_details_option_item,
						mRgPollOptions, false);
				rbOption.setText(options.get(i));
				// Using the index as id ties a button to its option: the third option gets id 2,
				// and 2 is what validateAndVote sends as the vote.
				rbOption.setId(i);
				mRgPollOptions.addView(rbOption);
				// The match ignores case, so a selected option of "Yes" checks the button for
				// "yes".
				if (selectedOption != null
						&& selectedOption.equalsIgnoreCase(options.get(i))) {
					mRgPollOptions.check(i);
				}
			}
		}
	}

	private void validateAndVote() {
		// RadioGroup returns -1 when no button is checked, in which case the user is asked to pick
		// an option instead of voting.
		mSelectedId = mRgPollOptions.getCheckedRadioButtonId();
		if (mSelectedId == -1) {
			showSelectOptionDialog();
		} else {
			requestVotingToServer(mSelectedId);
		}
	}

	private void requestPollDetailsToServer() {
		new ApiAsyncTask(this) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.RESTPoll.get(mGroupId, mPollId);
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// Update current poll and UI
				setPoll(PollDetailsActivity.this, (Poll) aObject,
						"requestPollDetailsToServer");
				updateUI((Poll) aObject);
			}
		}.execute();
	}

	private void requestToggleLikeToServer(final Post.Toggle aType) {
		final Poll poll = getPoll("requestToggleLikeToServer");
		if (poll != null) {
			new ApiAsyncTask(this, R.string.saving) {
				@Override
				protected ApiResponse doInBackground(Void... params) {
					return ApiProxy.RESTPost.toggleLike(poll, aType);
				}

				@Override
				protected void onPostSuccess(Object aObject) {
					// The flag is set before the handler runs; handleVoteResponseFromServer acts
					// only when it is true.
					mServerRequestStatus = true;
					handleToggleLikeResponseFromServer(aType);
				}
			}.execute();
		}
	}

	private void handleToggleLikeResponseFromServer(Post.Toggle aType) {
		Poll poll = getPoll("handleToggleLikeResponseFromServer");
		if (poll != null) {
			// The local poll's like state and count are changed in place rather than fetched
			// again, then the button is redrawn from them.
			CommonLib.updatePollObject(aType, poll);
			CommonLib.setLikeButtonState(this, mBnLike, poll.isLike(),
					poll.getLikeCount());
		}
	}

	private void requestVotingToServer(final int aOption) {
		final Poll poll = getPoll("requestVotingToServer");
		if (poll != null) {
			new ApiAsyncTask(this, R.string.saving) {
				@Override
				protected ApiResponse doInBackground(Void... params) {
					return ApiProxy.RESTPoll.vote(poll, aOption);
				}

				@Override
				protected void onPostSuccess(Object aObject) {
					mServerRequestStatus = true;
					handleVoteResponseFromServer();
				}
			}.execute();
		}
	}

	private void handleVoteResponseFromServer() {
		// Only after a request succeeds does the button switch to "change vote" and the results
		// screen open with the stored poll.
		if (mServerRequestStatus) {
			mBnVote.setText(R.string.change_vote);
			Poll poll = getPoll("handleVoteResponseFromServer");
			if (poll != null) {
				PollResultsActivity.callPollResultsActivityForResult(this, poll,
						PollResultsActivity.INTENT_REQUEST_POLL_RESULTS);
			}
		}
	}

}
