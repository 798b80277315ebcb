/*
 * Runs one ApiProxy call, picked by an integer action code in the first parameter, with the rest
 * of that call's arguments following in order. The resulting ApiResponse is posted to a callback
 * handler, with the what code given to the constructor. An unknown action code yields a failed
 * response carrying an error message instead of throwing. The handler is held only softly, so if
 * it has been reclaimed the result is dropped. The task runs on the default android.os.AsyncTask
 * executor, not the shared pools in ApiAsyncTask.
 */
package com.midevan.community.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Invite;
import com.midevan.community.model.Membership;
import com.midevan.community.model.Reply;
import com.midevan.community.util.ApiProxy;

import java.lang.ref.SoftReference;
import java.util.List;

public class GenericRESTStatusAsyncTask extends AsyncTask<Object, Void, ApiResponse> {

	private Context mContext;
	/**
	 * Soft reference: this task does not keep the handler alive by itself, and a cleared reference
	 * means no callback.
	 */
	private SoftReference<Handler> mCallbackHandler;
	private int mWhat;

	// action codes, passed as the first parameter
	public static final int ACTION_DELETE_REPLY = 2;
	public static final int ACTION_ACCEPT_FRIENDSHIP = 14;
	public static final int ACTION_REVOKE_FRIENDSHIP_REQUEST = 13;
	public static final int ACTION_DELETE_PRIVATE_MESSAGES = 5;
	public static final int ACTION_GET_CONTACTS = 21;
	public static final int ACTION_GET_MY_REPLIES = 9;
	public static final int ACTION_INVITE_CONTACTS = 22;
	public static final int ACTION_ADD_TO_FRIENDS = 16;
	public static final int ACTION_REMOVE_FROM_FRIENDS = 15;
	public static final int ACTION_DECLINE_FRIENDSHIP = 17;
	public static final int ACTION_GET_ALT12_CONTACTS = 29;
	public static final int ACTION_GET_MEMBERSHIPS_FOR_GROUP = 30;
	public static final int ACTION_BLOCK_USER = 31;
	public static final int ACTION_REMOVE_FROM_GROUP = 32;
	public static final int ACTION_DENY_MEMBERSHIP = 33;
	public static final int ACTION_APPROVE_MEMBERSHIP = 34;
	public static final int ACTION_BULK_CREATE_FRIENDSHIPS = 38;

	public GenericRESTStatusAsyncTask(Context context, Handler callbackHandler, int what) {
		mContext = context;
		mCallbackHandler = new SoftReference<Handler>(callbackHandler);
		mWhat = what;
	}

	@Override
	protected ApiResponse doInBackground(Object... apiParams) {

		// apiParams[0] must be a non-null Integer, or the unboxing cast throws. The parameters
		// after it depend on the action: for example, execute(ACTION_GET_CONTACTS, a, b, c, 5)
		// needs three Strings and then an Integer.
		int action = (Integer) apiParams[0];

		ApiResponse response;

		switch (action) {

			case ACTION_DELETE_REPLY:
				response = ApiProxy.deleteReply(mContext, (Reply) apiParams[1]);
			break;

			case ACTION_ACCEPT_FRIENDSHIP:
				response = ApiProxy.acceptFriendship(mContext, (Integer) apiParams[1]);
			break;

			case ACTION_REVOKE_FRIENDSHIP_REQUEST:
				// Revoking a request and ACTION_REMOVE_FROM_FRIENDS both map to the same
				// deleteFriendship call.
				response = ApiProxy.deleteFriendship(mContext, (Integer) apiParams[1]);
			break;

			case ACTION_DELETE_PRIVATE_MESSAGES:
				response = ApiProxy.deletePrivateMessages(mContext, (List) apiParams[1]);
			break;

			case ACTION_GET_CONTACTS:
				response = ApiProxy.getEmailContacts(mContext, (String) apiParams[1], (String) apiParams[2], (String) apiParams[3], (Integer) apiParams[4]);
			break;

			case ACTION_GET_MY_REPLIES:
				// This is the only call in the switch that does not receive the context.
				response = ApiProxy.getMyReplies((Integer) apiParams[1]);
			break;

			case ACTION_INVITE_CONTACTS:
				response = ApiProxy.inviteContacts(mContext, (Invite) apiParams[1]);
			break;

			case ACTION_ADD_TO_FRIENDS:
				// Takes two Integer arguments, at apiParams[1] and apiParams[2].
				response = ApiProxy.addToFriends(mContext, (Integer) apiParams[1], (Integer) apiParams[2]);
			break;

			case ACTION_REMOVE_FROM_FRIENDS:
				response = ApiProxy.deleteFriendship(mContext, (Integer) apiParams[1]);
			break;

			case ACTION_DECLINE_FRIENDSHIP:
				response = ApiProxy.declineFriendship(mContext, (Integer) apiParams[1]);
			break;

			case ACTION_GET_ALT12_CONTACTS:
				response = ApiProxy.getAlt12Contacts(mContext, (String) apiParams[1], (Integer) apiParams[2]);
			break;

			case ACTION_GET_MEMBERSHIPS_FOR_GROUP:
				// Expects an Integer, a String and an Integer, in that order.
				response = ApiProxy.getMembershipsForGroup(mContext, (Integer) apiParams[1], (String) apiParams[2], (Integer) apiParams[3]);
			break;

			case ACTION_BLOCK_USER:
				response = ApiProxy.banMembership(mContext, (Membership) apiParams[1]);
			break;

			case ACTION_REMOVE_FROM_GROUP:
				response = ApiProxy.deleteMembership(mContext, (Membership) apiParams[1]);
			break;

			case ACTION_DENY_MEMBERSHIP:
				response = ApiProxy.denyMembership(mContext, (Membership) apiParams[1]);
			break;

			case ACTION_APPROVE_MEMBERSHIP:
				response = ApiProxy.approveMembership(mContext, (Membership) apiParams[1]);
			break;

			case ACTION_BULK_CREATE_FRIENDSHIPS:
				response = ApiProxy.bulkCreateFriendships(mContext, (List) apiParams[1]);
			break;

			default:
				// An unknown action still reaches the handler, as a failed response with this
				// message.
				response = new ApiResponse();
				response.setStatus(false);
				response.setErrorMessage("Action type not supported for GenericRESTStatusAsyncTask.");
			break;
		}

		return response;
	}

	@Override
	protected void onPostExecute(ApiResponse status) {
		if (mCallbackHandler != null) {
			Handler callbackHandler = mCallbackHandler.get();
			if (callbackHandler != null) {
				// Message.what carries the constructor's code so that one handler can tell tasks
				// apart; obj holds the response.
				Message callbackMsg = new Message();
				callbackMsg.obj = status;
				callbackMsg.what = mWhat;
				callbackHandler.sendMessage(callbackMsg);
			}
		}
		super.onPostExecute(status);
	}
}
