/*
 * Joins or leaves a group in the background and posts an ApiResponse to a softly held handler. The
 * message carries the action in arg1, so a single what code can cover both join and leave. The
 * note-taking constructor reads passedId as a group id when joining and as a membership id when
 * leaving. The type-taking constructor always stores it as a membership id, and when joining with
 * type 2 the existing membership is accepted instead of creating a new join.
 */
package com.midevan.community.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Membership;
import com.midevan.community.util.ApiProxy;

import java.lang.ref.SoftReference;

public class JoinLeaveGroupAsyncTask extends AsyncTask<Void, Void, ApiResponse> {

    private Context mContext;
    private SoftReference<Handler> mCallbackHandler;
    private int mWhat;
    private int mAction;
    private int mGroupId;
    private String mNote;
    private int mMembershipId;
    private int mMembershipType;

    public static final int ACTION_JOIN = 0;
    public static final int ACTION_LEAVE = 1;

    /**
     * mMembershipType stays 0 here, so a join always goes through joinGroup with the group id and
     * note.
     */
    public JoinLeaveGroupAsyncTask(Context context, Handler callbackHandler, int what, int action, int passedId, String note) {
        mContext = context;
        mCallbackHandler = new SoftReference<Handler>(callbackHandler);
        mWhat = what;
        mAction = action;
        if (action == ACTION_JOIN) {
            mGroupId = passedId;
            mNote = note;
        } else {
            mMembershipId = passedId;
        }
    }

    /**
     * passedId is stored as the membership id in both branches; the group id and note keep their
     * defaults of 0 and null.
     */
    public JoinLeaveGroupAsyncTask(Context context, Handler callbackHandler, int what, int action, int passedId, int membershipType) {
        mContext = context;
        mCallbackHandler = new SoftReference<Handler>(callbackHandler);
        mWhat = what;
        mAction = action;
        if (action == ACTION_JOIN) {
            mMembershipId = passedId;
        } else {
            mMembershipId = passedId;
        }
        mMembershipType = membershipType;
    }

    @Override
    protected ApiResponse doInBackground(Void... nothing) {

        // Any action other than JOIN or LEAVE returns this response untouched.
        ApiResponse status = new ApiResponse();

        if (mAction == ACTION_JOIN) {
            // membership type 2: accept the existing membership instead of joining
            if (mMembershipType == 2) {
                status.setStatus(ApiProxy.acceptMembership(mContext, mMembershipId));
            } else {
                Membership membership = ApiProxy.joinGroup(mContext, mGroupId, mNote);
                // joinGroup returns the new membership or null, and only a non-null result is
                // attached as obj.
                if (membership != null) {
                    status.setStatus(true);
                    status.setObj(membership);
                } else {
                    status.setStatus(false);
                }
            }
        } else if (mAction == ACTION_LEAVE) {
            status.setStatus(ApiProxy.deleteMembership(mContext, mMembershipId));
        }

        return status;
    }

    @Override
    protected void onPostExecute(ApiResponse groupActionStatus) {
        if (mCallbackHandler != null) {
            Handler callbackHandler = mCallbackHandler.get();
            if (callbackHandler != null) {
                Message callbackMsg = new Message();
                callbackMsg.obj = groupActionStatus;
                callbackMsg.what = mWhat;
                // arg1 holds the action so the handler can tell a join result from a leave result.
                callbackMsg.arg1 = mAction;
                callbackHandler.sendMessage(callbackMsg);
            }
        }
        super.onPostExecute(groupActionStatus);
    }
}
