/*
 * Lets the user build a poll (a question plus answer rows) and submit it to the server for a
 * group. The launcher puts the group id and request code into application-wide static storage;
 * they are read back during creation and submission and cleared in onDestroy. Each text is typed
 * in ComposeMessageActivity and comes back through onActivityResult. That result either fills the
 * question, appends an answer row, or edits the row held in mVgAnswerItem. Saving checks for a
 * question and at least two non-empty answers, posts the poll asynchronously, then sets a
 * group-reload flag and returns RESULT_OK.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Poll;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CreatePollActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Request codes for ComposeMessageActivity; onActivityResult reads each returned text from the
	 * "message" extra.
	 */
	public static final int INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__ADD_ANSWER = 1000;
	public static final int INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_ANSWER = 1001;
	public static final int INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_QUESTION = 1002;
	private static final String STATIC_STORAGE_GROUP_ID = "groupId";
	private static final String STATIC_STORAGE_REQUEST_CODE = "requestCode";
	

	private Button mBnSavePoll;
	private TextView mTvQuestion;
	private LinearLayout mLlPollAnswerGroup;
	/**
	 * The answer row last clicked or long-pressed; edit results and the delete menu act on this
	 * row.
	 */
	private ViewGroup mVgAnswerItem;
	
    
	/**
	 * Values go into application storage rather than Intent extras, so onCreate and
	 * requestCreatePollToServer read them back from there.
	 */
	public static void callCreatePollActivityForResult(Activity parentActivity, int requestCode, Integer groupId) {
		((StaticStorage)parentActivity.getApplication()).setStatic(STATIC_STORAGE_GROUP_ID, groupId);
		((StaticStorage)parentActivity.getApplication()).setStatic(STATIC_STORAGE_REQUEST_CODE, requestCode);
		parentActivity.startActivityForResult(new Intent(parentActivity, CreatePollActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before any content view is set so that the inflated layout uses it.
		setTheme(Utils.getCurrentTheme(this));
        if(InternetUtils.isInternetAvailable(this)) {
	        ViewUtils.setContentViewWithGCRetry(this, R.layout.community_create_poll_activity);
	        fetchReferenceToViews();
	        setListeners();
	        initViews();
        } else {
        	int requestCode = 0;
        	// A missing or non-Integer stored value throws on the cast or on unboxing; the catch
        	// leaves requestCode at 0.
        	try { requestCode = (Integer)((StaticStorage)getApplication()).getStatic(STATIC_STORAGE_REQUEST_CODE); } catch(Throwable e) {}
        	// On this path no views are fetched, so mTvQuestion and the other fields stay null.
        	ViewUtils.setContentViewNoInternet(this, getClass(), requestCode);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onDestroy() {
		((StaticStorage)getApplication()).setStatic(STATIC_STORAGE_GROUP_ID, null);
		((StaticStorage)getApplication()).setStatic(STATIC_STORAGE_REQUEST_CODE, null);
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__ADD_ANSWER : 
				addNewAnswerView(data.getStringExtra("message"));
				break;
			case INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_ANSWER :
				// mVgAnswerItem was set by onClick just before the editor was launched; a null
				// row, holder, text view or returned text leaves the row unchanged.
				if ((mVgAnswerItem != null) && (mVgAnswerItem.getTag() != null) && (((AnswerViewGroupHolder)mVgAnswerItem.getTag()).mTvAnswerText != null)
						&& (data.getStringExtra("message") != null))
					((AnswerViewGroupHolder)mVgAnswerItem.getTag()).mTvAnswerText.setText(data.getStringExtra("message"));
				break;
			case INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_QUESTION :
				// Question edits are applied without a null check, unlike answer edits.
				mTvQuestion.setText(data.getStringExtra("message"));
				break;
			}
	    }
	}

	@Override
    // The back key leaves only after confirmation when a question or answer has been entered
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled even when the confirmation dialog is shown instead of
		// finishing.
		boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
            	if (validateForCancelling()) finish();
                break;
            default :
            	handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
	
	/**
	 * Closes the screen when a dialog that has this activity as its cancel listener is cancelled.
	 */
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	public void onClick(View view) {
		if (view.getId() == R.id.tv_question) {
			ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.question), mTvQuestion.getText().toString(), 
					INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_QUESTION);
		} else if (view.getId() == R.id.bn_save_poll) {
			if (validateForSavingPoll())
				requestCreatePollToServer();
		} else if (view.getId() == R.id.bn_add_another_answer) {
			ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.add_answer), null, 
					INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__ADD_ANSWER);
		} else {
			// Only the question, save button, add button and answer rows get this listener, so any
			// other view here is an answer row whose tag holds its holder.
			mVgAnswerItem = ((ViewGroup)view);
			AnswerViewGroupHolder answerVGHolder = (AnswerViewGroupHolder)mVgAnswerItem.getTag();
			ComposeMessageActivity.callComposeMessageActivityForResult(this, String.format(getString(R.string.edit_answer_format), 
					((AnswerViewGroupHolder)mVgAnswerItem.getTag()).mIndex), answerVGHolder.mTvAnswerText.getText().toString(), 
					INTENT__REQUEST_CODE__COMPOSE_MESSAGE__CREATE_POLL__EDIT_ANSWER);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The long-pressed row is remembered because the menu item itself only carries the row's
		// view id.
		mVgAnswerItem = ((ViewGroup)view);
        menu.setHeaderTitle(R.string.context_menu);
        menu.add(0, view.getId(), 0, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The selected item is not checked; the only item added is delete, so any selection
		// removes the remembered row.
		mLlPollAnswerGroup.removeView(mVgAnswerItem);
		// Rows after the removed one are renumbered so their hints stay consecutive.
		resetAnswerViews();
		return true;
	}
	
	private void fetchReferenceToViews() {
		mBnSavePoll = (Button) findViewById(R.id.bn_save_poll);
		mTvQuestion = (TextView) findViewById(R.id.tv_question);
		mLlPollAnswerGroup = (LinearLayout) findViewById(R.id.ll_poll_answers_group);
	}

	private void setListeners() {
		mBnSavePoll.setOnClickListener(this);
		mTvQuestion.setOnClickListener(this);
		Button button = (Button)findViewById(R.id.bn_add_another_answer);
		button.setOnClickListener(this);
	}

	private void initViews() {
		// Two rows are created up front, because saving requires at least two answers.
		addNewAnswerView(null);
		addNewAnswerView(null);
	}

	private void addNewAnswerView(String text) {
		// New rows are numbered from the current child count; with two rows present, the next one
		// gets index 3 and the hint for answer 3.
		int index = (mLlPollAnswerGroup.getChildCount()+1);
		ViewGroup viewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.community_create_poll_activity_new_answer_item, mLlPollAnswerGroup, false);
		AnswerViewGroupHolder answerViewGroupHolder = new AnswerViewGroupHolder((TextView)viewGroup.findViewById(R.id.tv_answer), index);
		viewGroup.setTag(answerViewGroupHolder);
		answerViewGroupHolder.mTvAnswerText.setHint(String.format(getString(R.string.tap_here_to_enter_answer_format), index));
		if (text != null) answerViewGroupHolder.mTvAnswerText.setText(text);
		viewGroup.setOnClickListener(this);
		// Long-pressing the row opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(viewGroup);
		mLlPollAnswerGroup.addView(viewGroup);
	}

	private void resetAnswerViews() {
		ViewGroup answerView;
		AnswerViewGroupHolder holder;
		int answerViewCount = mLlPollAnswerGroup.getChildCount();
		// Renumbering follows child order. After removing row 2 of 3, the former row 3 gets index
		// 2 and its hint is rebuilt.
		for(int index = 0; index < answerViewCount; index++) {
			answerView = ((ViewGroup)mLlPollAnswerGroup.getChildAt(index));
			holder = (AnswerViewGroupHolder)answerView.getTag();
			holder.mIndex = (index + 1);
			holder.mTvAnswerText.setHint(String.format(getString(R.string.tap_here_to_enter_answer_format), holder.mIndex));
		}
	}
	
	private boolean validateForCancelling() {
		boolean canCancel = true;
		// The null check covers the no-internet layout. There the back key finishes immediately,
		// because no question view exists.
		if ((mTvQuestion != null) && ((mTvQuestion.length() > 0) || (isPollAnswerAvailable() > 0))) {
			// Returning false keeps the screen open; only the dialog's Yes button then finishes
			// it.
			showCancelConfirmationDialog();
			canCancel = false;
		}
		return canCancel;
	}
	
	private boolean validateForSavingPoll() {
		boolean isValid = false;
		// An empty question is reported before the answer count is checked, so only one dialog
		// appears.
		if (mTvQuestion.length() <= 0) {
			showCantCreatePollDialog(true);
		} else if (isPollAnswerAvailable() < 2) {
			showCantCreatePollDialog(false);
		} else {
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Counts rows whose text is not empty; it is not a boolean despite its name. The length is
	 * checked before any trimming, so a blank-looking answer still counts.
	 */
	private int isPollAnswerAvailable() {
		String answer;
		int answerPresentCount = 0;
		int answerViewCount = mLlPollAnswerGroup.getChildCount();
		for(int index = 0; index < answerViewCount; index++) {
			answer = ((AnswerViewGroupHolder)((ViewGroup)mLlPollAnswerGroup.getChildAt(index)).getTag()).mTvAnswerText.getText().toString();
			if ((answer != null) && (answer.length() > 0)) answerPresentCount++;
		}
		return answerPresentCount;
	}
	
	private List<String> getPollAnswerList() {
		String answer;
		int answerViewCount = mLlPollAnswerGroup.getChildCount();
		List<String> answerList = new ArrayList<String>(answerViewCount);
		// Empty rows are skipped and the rest keep their on-screen order. Each kept answer is
		// trimmed before it is sent.
		for(int index = 0; index < answerViewCount; index++) {
			answer = ((AnswerViewGroupHolder)((ViewGroup)mLlPollAnswerGroup.getChildAt(index)).getTag()).mTvAnswerText.getText().toString();
			if ((answer != null) && (answer.length() > 0)) answerList.add(answer.trim());
		}
		return answerList;
	}
	
	private void requestCreatePollToServer() {
		if ((mTvQuestion != null) && (mTvQuestion.getText() != null)) {
			final Poll poll = new Poll();
			poll.setName(mTvQuestion.getText().toString());
			poll.setOptions(getPollAnswerList());
			// The group id comes from the storage filled by callCreatePollActivityForResult and
			// may be null if that entry was cleared.
			Integer groupId = (Integer)((StaticStorage)getApplication()).getStatic(STATIC_STORAGE_GROUP_ID);
			poll.setGroupId(groupId);
			new ApiAsyncTask(this, R.string.saving) {
			
				// Runs off the main thread; the poll is final so the anonymous task can capture
				// it.
				protected ApiResponse doInBackground(Void... params) { 
					return ApiProxy.RESTPoll.create(poll);
				}
	
				// Only reached when the task reports success; the screen stays open otherwise.
				protected void onPostSuccess(Object data) {
					handleCreatePollResponseFromServer();
				}
			
			}.execute();
		}
	}

	private void handleCreatePollResponseFromServer() {
		// Sets the group-reload preference before returning RESULT_OK, so a caller can refresh its
		// group data.
		CommunitySharedPreferences.setReloadGroup(this, true);
		setResult(RESULT_OK);
		finish();
	}
	
	private void showCancelConfirmationDialog() {
		Utils.getAlertDialogBuilder(this).setTitle(R.string.cancel_q).setMessage(R.string.cancel_q_description)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        })
        .setNegativeButton(R.string.no, null)
		.create().show();	
	}

	private void showCantCreatePollDialog(boolean isNoQuestion) {
		// The flag picks the message: true means the question is empty, false means fewer than two
		// answers are filled.
		Utils.getAlertDialogBuilder(this).setTitle(R.string.cannot_create_poll).setMessage(isNoQuestion ? R.string.question_required_cannot_be_empty : 
			R.string.must_enter_atleast_two_answers).setPositiveButton(R.string.ok, null).create().show();	
	}
	
    /**
     * Stored as each answer row's tag; mIndex is the row's 1-based position and is kept current by
     * resetAnswerViews.
     */
    private class AnswerViewGroupHolder {
    	TextView mTvAnswerText;
    	int mIndex;
    	
    	public AnswerViewGroupHolder(TextView tvAnswerText, int index) {
    		mTvAnswerText = tvAnswerText;
    		mIndex = index;
    	}
    }
}
