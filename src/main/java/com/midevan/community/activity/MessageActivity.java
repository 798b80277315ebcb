/*
 * Displays one private message that the caller placed in application storage under the
 * PrivateMessage class name. onCreate fills in the subject, sender, received time, body and sender
 * photo. If the message is unread, onCreate asks the server to mark it read. Reply opens
 * SendMessageActivity with the sender and subject. Delete asks the server to delete the message
 * and closes the screen. Tapping the photo opens the sender's profile. A successful mark-read or
 * delete sets RESULT_OK for the caller.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.PrivateMessage;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.Resources;
import com.midevan.community.util.TimeIntervalUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

/**
 * Shows one received private message and marks it read; offers reply and delete. RESULT_OK tells
 * the inbox that the message changed.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private PrivateMessage mPrivateMessage;

	/**
	 * A single storage slot is shared by every launch, so the latest stored message is the one
	 * shown.
	 */
	public static void callMessagesActivityForResult(Activity aParentActivity, PrivateMessage aPrivateMessage, int aRequestCode) {
		((StaticStorage)aParentActivity.getApplication()).setStatic(PrivateMessage.class.getName(), aPrivateMessage);
		aParentActivity.startActivityForResult(new Intent(aParentActivity, MessageActivity.class), aRequestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_message_activity);
		mPrivateMessage = (PrivateMessage)((StaticStorage)getApplication()).getStatic(PrivateMessage.class.getName());
		// With nothing in storage there is no message to show, so the screen closes at once.
		if (mPrivateMessage == null) {
			finish();
			return;
		}

		((TextView)findViewById(R.id.tv_title)).setText(mPrivateMessage.getSubject());
		((TextView)findViewById(R.id.tv_from)).setText(String.format(getString(R.string.from_colon_username_format), mPrivateMessage.getSenderUsername()));
		// Without a creation date, the received line keeps its layout default.
		if (mPrivateMessage.getCreatedAt() != null) {
			((TextView)findViewById(R.id.tv_received_on)).setText(String.format(getString(R.string.received_format), TimeIntervalUtils.convertToTimeAgoString(this, TimeIntervalUtils.getElapsedTimeFromDate(this, mPrivateMessage.getCreatedAt()))));
		}
		((TextView)findViewById(R.id.tv_body)).setText(mPrivateMessage.getBody());
		ImageView ivThumbnail = (ImageView)findViewById(R.id.iv_thumbnail);
		CommonLib.ImageViewUtils.setViewImage(this, ivThumbnail, mPrivateMessage.getSenderPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
		ivThumbnail.setOnClickListener(this);
		findViewById(R.id.bn_reply).setOnClickListener(this);
		findViewById(R.id.bn_delete).setOnClickListener(this);

		// Messages that are already read send no request, so the result stays unset unless a
		// delete succeeds.
		if (!mPrivateMessage.hasBeenRead()) {
			requestMarkReadToServer();
		}
	}

	public void onClick(View aView) {
		if (aView.getId() == R.id.bn_reply) {
			SendMessageActivity.callSendMessageActivity(this, mPrivateMessage.getSenderUsername(), mPrivateMessage.getSenderId(), mPrivateMessage.getSubject());
		} else if (aView.getId() == R.id.bn_delete) {
			requestDeleteToServer();
		} else if (mPrivateMessage.getSenderId() != 0) {
			UserInfoActivity.callUserInfoActivity(this, mPrivateMessage.getSenderId(), mPrivateMessage.getSenderUsername(), UserInfoActivity.INDENT_EXTRAS_VALUE__CALLER_ACTIVITY__MY_MESSAGES);
		}
	}

	private void requestMarkReadToServer() {
		new ApiAsyncTask() {
			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return ApiProxy.markPrivateMessageRead(MessageActivity.this, mPrivateMessage.getId());
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// The local copy is updated only after the server confirms the change.
				mPrivateMessage.setHasBeenRead(true);
				// RESULT_OK is set without finishing, so the caller sees it when the user leaves
				// this screen.
				setResult(RESULT_OK);
			}
		}.execute();
	}

	private void requestDeleteToServer() {
		// This task shows a progress dialog with the deleting text.
		new ApiAsyncTask(this, R.string.deleting) {
			@Override
			protected ApiResponse doInBackground(Void... aParams) {
				return ApiProxy.RESTMessage.deletePrivate(mPrivateMessage.getId());
			}

			@Override
			protected void onPostSuccess(Object aObject) {
				// The result is set before finish so that the caller receives it.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}
}
