/*
 * Shows one community group's details and lets the signed-in user join, request to join, revoke a
 * request, leave, favorite, unfavorite, invite friends or manage members. Each time the screen
 * resumes, it fetches the group by the ID taken from the launch intent. The result is stored in
 * mGroup, which fills the counts, the creator, the welcome and description sections and the
 * moderator rows, and sets the action buttons. Join and leave results come back through a Handler
 * and update mGroup and the buttons in place. Actions that need a login first open the sign-in
 * screen with a request code; onActivityResult resumes the chosen action once sign-in returns
 * RESULT_OK.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.invite.InviteFriendsActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.Membership;
import com.midevan.community.model.User;
import com.midevan.community.os.Log;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.task.JoinLeaveGroupAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.CommunityViewUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.List;

public class GroupInfoActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = GroupInfoActivity.class.getName();
    
    /**
     * Intent extra keys written by the launch helpers below and read back in processIntentData.
     */
    public static String INTENT_EXTRAS_KEY__GROUPID = "GroupId";
    public static String INTENT_EXTRAS_KEY__TITLE = "Title";
    
    private static final int HANDLER_WHAT_MSG_GROUP_INFO_RESPONSE = 1;
    /**
     * Handler what code for join, leave and join-request results; it is the only case the
     * handler's switch acts on.
     */
    private static final int HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP = 2;
    
    /**
     * Stays 0 if the launch intent carries no group ID extra, because processIntentData only logs
     * the failure.
     */
    private int mGroupId;
    /**
     * Optional title shown before the group loads; updateUI later replaces it with the group's
     * name.
     */
    private String mTitle = null;
    
    private LinearLayout mLlGroupInfoContainer;
    /**
     * Null until the first fetch succeeds; most click and dialog paths dereference it, so they
     * rely on the buttons being usable only after a load.
     */
    private Group mGroup = null;
    private Button mBnJoinGroup;
    private Button mBnAddFavorite;
    private Button mBnRemoveFavorite;
    private Button mBnInviteFriends;
    private Button mBnManageMembers;
    /**
     * Last join or leave response, set by the handler from msg.obj just before
     * handleJoinLeaveGroupResponseFromServer reads it; null there is treated as no connection.
     */
    private ApiResponse mResponseStatus = null;
    
    /**
     * Helper method to start this activity.
     * 
     * @param groupId
     *            group ID whose details you want to show.
     */
    public static void callGroupInfoActivity(Context context, int groupId) {
        // Launches without a title extra, so the title view keeps its layout text until the group
        // loads.
        Intent groupInfoIntent = new Intent(context, GroupInfoActivity.class);
        groupInfoIntent.putExtra(INTENT_EXTRAS_KEY__GROUPID, groupId);
        context.startActivity(groupInfoIntent);
    }

    public static void callGroupInfoActivity(Context context, int groupId, String title) {
        Intent groupInfoIntent = new Intent(context, GroupInfoActivity.class);
        groupInfoIntent.putExtra(INTENT_EXTRAS_KEY__GROUPID, groupId);
        groupInfoIntent.putExtra(INTENT_EXTRAS_KEY__TITLE, title);
        context.startActivity(groupInfoIntent);
    }

    /**
     * Unlike the two helpers above, the caller gets a result back under its own requestCode.
     */
    public static void startActivityForResult(Activity context, int groupId, int requestCode) {
        Intent groupInfoIntent = new Intent(context, GroupInfoActivity.class);
        groupInfoIntent.putExtra(INTENT_EXTRAS_KEY__GROUPID, groupId);
        context.startActivityForResult(groupInfoIntent, requestCode);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress dialog stays up until updateUI dismisses it after the fetch.
        Utils.ThemeProgressDialog.show(this, R.string.loading);
        // Runs on every resume, not only on first start, so changes made on other screens show up
        // when the user comes back.
        requestGroupInfoPage();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Utils.getCurrentTheme(this));
        // Must run before initViews, which reads the title that this step stores.
        processIntentData();
        ViewUtils.setContentViewWithGCRetry(this, R.layout.community_group_info_activity);
        // View references must be set before setListeners and before any updateUI call uses the
        // buttons.
        fetchReferenceToViews();
        setListeners();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

     

    /**
     * Runs on the main thread, so the result can touch views directly; msg.arg1 == 0 is passed on
     * as the join flag.
     */
    private Handler mAsyncTaskEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP:
                mResponseStatus = (ApiResponse) msg.obj;
                handleJoinLeaveGroupResponseFromServer(msg.arg1 == 0);
                break;
            }
        }
    };
  
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
        case 3:
            if(resultCode == Activity.RESULT_OK){
               // Sign-in started from the join button; this goes straight to the join logic, which
               // may still open the note screen for a non-public group.
               requestJoinLeaveGroupToServer(true);
            }
            break;
        case 4:
            if(resultCode == Activity.RESULT_OK){
                showLeaveGroupConfirmationDialog();
            }
             break;
        case 5:
            if(resultCode == Activity.RESULT_OK){
                showAddFavoriteConfirmationDialog();
            }
             break;
        case 6:
            if(resultCode == Activity.RESULT_OK){
                showRemoveFavoriteConfirmationDialog();
            }
             break;
        case 7:
            if(resultCode == Activity.RESULT_OK){
                // mGroup must already be loaded here, as the sign-in screen was reached from a
                // loaded page.
                InviteFriendsActivity.startActivity(this, mGroup.getId(), "join_group");
            }
             break;
        case 700:
            if (resultCode == Activity.RESULT_OK) {
                // The note screen returns the typed text under the "message" extra; it goes to the
                // server unchanged, null included.
                String membershipNotes = (String) data.getStringExtra("message");
                requestToJoinGroupWithMessage(membershipNotes);
            }
            break;
        default:
            break;
        }
    }
 

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any dialog that uses this activity as its cancel listener closes the whole screen when
        // cancelled.
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bn_join_group) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                // The action is chosen by the button's current label, which
                // updateJoinGroupButtonText sets from membership type and state; changing those
                // strings or that method changes what a tap does.
                if (mBnJoinGroup.getText().toString().equals(getString(R.string.join_group))) {
                    requestJoinLeaveGroupToServer(true);
                } else if (mBnJoinGroup.getText().toString().equals(getString(R.string.request_to_join))) {
                    // "Request to join" never sends at once: the user first writes a note on the
                    // compose screen (request code 700).
                    showMembershipNotesDialog();
                } else {
                    // Prevent creator of group from leaving his own group
                    if ((mGroup.getCreatedByUser() != null)
                            && (mGroup.getCreatedByUser().getUsername() != null)
                            && (CommunitySharedPreferences.getUsername(this) != null)
                            && (mGroup.getCreatedByUser().getUsername().equals(CommunitySharedPreferences
                                    .getUsername(this)))) {
                        showCannotLeaveGroupDialog();
                    } else {
                        // Reached for both the "Leave group" and "Revoke request" labels, so
                        // revoking also goes through the leave confirmation and a leave request.
                        showLeaveGroupConfirmationDialog();
                    }
                }
            } else {
                // When logged out, join labels map to request code 3 and every other label to 4,
                // so onActivityResult knows whether to join or to confirm leaving.
                if (mBnJoinGroup.getText().toString().equals(getString(R.string.join_group))
                        || mBnJoinGroup.getText().toString().equals(getString(R.string.request_to_join))) {
                    SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_join_group),
                            3);
                } else {
                    SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_leave_group),
                            4);
                }
            }
        } else if (view.getId() == R.id.bn_add_favorite) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                showAddFavoriteConfirmationDialog();
            } else {
                SigninActivity.callLoginActivityForResult(this,
                        getString(R.string.must_be_logged_in_to_add_favorite),
                        5);
            }
        } else if (view.getId() == R.id.bn_remove_favorite) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                showRemoveFavoriteConfirmationDialog();
            } else {
                SigninActivity.callLoginActivityForResult(this,
                        getString(R.string.must_be_logged_in_to_remove_favorite),
                        6);
            }
        }  else if (view.getId() == R.id.bn_invite_friends) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
                InviteFriendsActivity.startActivity(this, mGroup.getId(), "join_group");
            } else {
                SigninActivity.callLoginActivityForResult(this,
                        getString(R.string.must_be_logged_in_to_invite_friends),
                        7);
            }
        } else if (view.getId() == R.id.bn_manage_members) {
            // Opens the members list of this group with the "all" filter.
            GroupMembershipsActivity.callGroupMemberships(this, mGroup.getId(), "all");
        } else{
            // Views with a User tag, such as the creator and moderator rows built with this
            // activity as listener, open that user's profile.
            Object obj = view.getTag();
            if((obj != null) && (obj instanceof User)){
                UserInfoActivity.callUserInfoActivity(this, ((User)obj).getId(), ((User)obj).getUsername(), 1);
            }
        }
    }

    /**
     * Each extra is read in its own try block, so a missing title cannot stop the ID from being
     * read; with no extras at all, getExtras() returns null and both reads fail and are only
     * logged.
     */
    private void processIntentData() {
        Intent intent = getIntent();
        try {
            mGroupId = intent.getExtras().getInt(INTENT_EXTRAS_KEY__GROUPID);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        try {
            mTitle = intent.getExtras().getString(INTENT_EXTRAS_KEY__TITLE);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    private void fetchReferenceToViews() {
        mLlGroupInfoContainer = (LinearLayout) findViewById(R.id.ll_group_info_container);
        mBnJoinGroup = (Button) findViewById(R.id.bn_join_group);
        mBnAddFavorite = (Button) findViewById(R.id.bn_add_favorite);
        mBnRemoveFavorite = (Button) findViewById(R.id.bn_remove_favorite);
        mBnInviteFriends = (Button) findViewById(R.id.bn_invite_friends);
        mBnManageMembers = (Button) findViewById(R.id.bn_manage_members);
        // Hidden by default; updateManageMembersButtonVisibility shows it only for the creator or
        // a moderator.
        mBnManageMembers.setVisibility(View.GONE);
    }

    private void setListeners() {
        mBnJoinGroup.setOnClickListener(this);
        mBnAddFavorite.setOnClickListener(this);
        mBnRemoveFavorite.setOnClickListener(this);
        // The user info rows are not wired here; they get this listener as they are built in
        // addCreatedByView and addModeratorViews.
        mBnManageMembers.setOnClickListener(this);
        mBnInviteFriends.setOnClickListener(this);
    }

    private void initViews(){
        TextView textView = (TextView)findViewById( R.id.tv_title );
        // A null title leaves the layout's own text in place.
        if ( mTitle != null ) {
            textView.setText(mTitle);
        }
    }
    
    private void updateUI() {
        // Dismisses the dialog shown in onResume whether or not the group loaded.
        Utils.ThemeProgressDialog.dismiss();
        if (mGroup == null) {
            // A null group means the fetch gave nothing usable, so no details are filled in and
            // the content area is not made visible.
            CommunityViewUtils.showNoInternetAlert(this);
        } else {
            ((LinearLayout) findViewById(R.id.ll_group_info_scrollview_content)).setVisibility(View.VISIBLE);
            
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_photo_container);
            // The photo container holds the whole Group as its tag, so click handlers can reach
            // the group without a field lookup.
            linearLayout.setTag(mGroup);
            
            if(mGroup.getGroupPhotoUrl() != null){
                CommonLib.ImageViewUtils.setViewImage(this, (ImageView) findViewById(R.id.iv_photo), mGroup.getGroupPhotoUrl());
            }
            TextView textView = (TextView) findViewById(R.id.tv_group_type);
            // Membership type 1 reads as private, 2 as secret and any other value as public; for
            // example type 2 formats the group_type string with the secret label.
            textView.setText(String.format(getString(R.string.group_type), getString((mGroup.getMembershipType() == 1) ? R.string.grouptype_private
                    : ((mGroup.getMembershipType() == 2) ? R.string.grouptype_secret : R.string.grouptype_public))));

            textView = (TextView) findViewById(R.id.tv_member_count);
            textView.setText(String.format(getString(R.string.member_count), mGroup.getMembershipsCount()));

            textView = (TextView) findViewById(R.id.tv_post_count);
            textView.setText(String.format(getString(R.string.post_count), mGroup.getPostsCount()));

            textView = (TextView) findViewById(R.id.tv_reply_count);
            textView.setText(String.format(getString(R.string.reply_count), mGroup.getRepliesCount()));

            textView = (TextView) findViewById(R.id.tv_poll_count);
            textView.setText(String.format(getString(R.string.poll_count), mGroup.getPollsCount()));
            
            textView = (TextView) findViewById(R.id.tv_title);
            textView.setText(mGroup.getName());

            updateUIWithGroupInfo();
        }
    }
    
    private void updateUIWithGroupInfo(){
        // Cleared first because updateUI runs again after each resume fetch; without this every
        // section would be added a second time.
        mLlGroupInfoContainer.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        addCreatedByView(layoutInflater);
        // The welcome block appears only when both the server's header and message are non-empty,
        // as addMessageView skips it otherwise.
        addMessageView(layoutInflater, mGroup.getWelcomeHeader(), mGroup.getWelcomeMessage());
        addMessageView(layoutInflater, getString(R.string.description), mGroup.getDescription());

        addModeratorViews(layoutInflater);
        // The button updates come last and all read mGroup's membership type and state, so they
        // must follow any change to those fields.
        updateJoinGroupButtonText();
        updateAddFavoriteButtonText();
        updateInviteFriendsButtonVisibility();
        updateManageMembersButtonVisibility();
    }
    
    private void addCreatedByView(LayoutInflater layoutInflater){
        User createdByUser = mGroup.getCreatedByUser();
        // With no creator, neither the heading nor the row is added.
        if(createdByUser != null){
            addTitle(layoutInflater, getString(R.string.created_by));
            CommonLib.addUserInfoView(layoutInflater, createdByUser, mLlGroupInfoContainer, this, mAsyncTaskEventHandler, this);
        }
    }
    
    private void addModeratorViews(LayoutInflater layoutInflater){
        List<User> moderators = mGroup.getModerators();
        if(moderators != null){
            // The heading is added only when at least one moderator exists, so an empty list
            // leaves no bare title.
            if(moderators.size() > 0){
                addTitle(layoutInflater, getString(R.string.moderators));
                
                for(User moderator : moderators){
                    CommonLib.addUserInfoView(layoutInflater, moderator, mLlGroupInfoContainer, this, mAsyncTaskEventHandler, this);
                }
            }
        }
    }
    
    private void addMessageView(LayoutInflater layoutInflater, String heading, String content){
        // Both heading and content must be non-null and non-empty; if either fails, nothing, not
        // even the heading, is added.
        if(heading != null && heading.length() > 0){
            if(content != null && content.length() > 0){
                addTitle(layoutInflater, heading);
                
                LinearLayout tvWelcomeMessage = (LinearLayout) layoutInflater.inflate(R.layout.community_info_description_item, mLlGroupInfoContainer, false);
                TextView tvDescription = (TextView) tvWelcomeMessage.findViewById(R.id.tv_description);
                tvDescription.setText(content);
                mLlGroupInfoContainer.addView(tvWelcomeMessage);
                
                View view = new View(this);
                // A 20-pixel spacer (LayoutParams sizes are in pixels) separates this block from
                // the next section.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                mLlGroupInfoContainer.addView(view);
            }
        }
    }

    private void addTitle(LayoutInflater layoutInflater, String title){
        // Inflated with the container as parent but not attached, so the item's layout params
        // apply and addView adds it once.
        TextView tvCreatedBy = (TextView) layoutInflater.inflate(R.layout.community_category_name, mLlGroupInfoContainer, false);
        tvCreatedBy.setText(title);
        mLlGroupInfoContainer.addView(tvCreatedBy);
    }
    
    /**
     * Requests api to get details of Group info.
     */
    private void requestGroupInfoPage() {
        // Only the success path is handled here; onPostSuccess sets mGroup and redraws.
        ApiAsyncTask task = new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... aParams) {
                return ApiProxy.getGroupInfo(mGroupId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                mGroup = (Group)aObject;
                updateUI();
            }
        };

        task.execute();
    }
    
    /**
     * Requests api to join or leave the group.
     */
    private void requestJoinLeaveGroupToServer(final boolean aIsJoinRequest) {
        if (aIsJoinRequest) {
            // No membership yet: a public group is joined directly with the group ID and no note,
            // while any other group sends the user to write a join request note.
            if (mGroup.getMembership() == null) {
                if (mGroup.isPublicGroup()) {
                    Utils.ThemeProgressDialog.show(this, R.string.saving);
                    JoinLeaveGroupAsyncTask task = new JoinLeaveGroupAsyncTask(this, mAsyncTaskEventHandler,
                            HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP, 0,
                            mGroupId, null);
                    task.execute();
                } else {
                    showMembershipNotesDialog();
                }
            } else {
                Utils.ThemeProgressDialog.show(this, R.string.saving);
                // An existing membership, such as an invitation, is acted on by its membership ID
                // along with the group's membership type instead of the group ID.
                JoinLeaveGroupAsyncTask task = new JoinLeaveGroupAsyncTask(this, mAsyncTaskEventHandler,
                        HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP, 0, mGroup.getMembership()
                                .getId(), mGroup.getMembershipType());
                task.execute();
            }
        } else {
            // Leaving with no group or no membership returns silently, with no dialog shown.
            if ((mGroup == null) || (mGroup.getMembership() == null)) {
                return;
            }

            Utils.ThemeProgressDialog.show(this, R.string.saving);
            // 0 is passed on every join path and 1 on this leave path; the membership ID, not the
            // group ID, identifies what to remove.
            JoinLeaveGroupAsyncTask task = new JoinLeaveGroupAsyncTask(this, mAsyncTaskEventHandler,
                    HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP, 1, mGroup
                            .getMembership().getId(), null);
            task.execute();
        }
    }
    
    private void showMembershipNotesDialog(){
        ComposeMessageActivity.callComposeMessageActivityForResult(this, getString(R.string.request_note), null,
                700);
    }
    
    private void requestToJoinGroupWithMessage(String message){
        Utils.ThemeProgressDialog.show(this, R.string.saving);
        // Same join call as the public path, but with the user's note attached to the request.
        JoinLeaveGroupAsyncTask task = new JoinLeaveGroupAsyncTask(this, mAsyncTaskEventHandler,
                HANDLER_WHAT_MSG_JOIN_LEAVE_GROUP, 0,
                mGroupId, message);
        task.execute();
    }

    private void handleJoinLeaveGroupResponseFromServer(boolean isJoinRequest) {
        Utils.ThemeProgressDialog.dismiss();
        if (mResponseStatus == null) {
            CommunityViewUtils.showNoInternetAlert(this);
        } else if (mResponseStatus.isStatusSuccess()) {
            // After a direct join the screen restarts with the same intent and finishes the old
            // instance, so the whole page, membership state included, is refetched.
            if (mBnJoinGroup.getText().toString().equals(getString(R.string.join_group))) {
                this.startActivity(getIntent());
                GroupInfoActivity.this.finish();
            }
            else if (mBnJoinGroup.getText().toString().equals(getString(R.string.request_to_join))){
                // The local state is set so that the label becomes the revoke-request text without
                // a reload; the new membership is kept so that the request can be revoked.
                mGroup.setMembershipState("needs_approval");
                mGroup.setMembership((Membership) mResponseStatus.getObj());
                updateJoinGroupButtonText();
            }
            else if (mBnJoinGroup.getText().toString().equals(getString(R.string.leave_group))
                    || mBnJoinGroup.getText().toString().equals(getString(R.string.revoke_request_to_join))) {
                mGroup.setMembership(null);
                mGroup.setMembershipState(null);
                mGroup.setIsFavorite(false);
                updateJoinGroupButtonText();
                updateAddFavoriteButtonText();
            }
        } else {
            // A response that arrived but was not a success shows the server's error, if it sent
            // one.
            showServerErrorDialog();
        }
    }
    
    
    private void requestAddFavoriteToServer() {
        ApiAsyncTask task = new ApiAsyncTask(this, R.string.favoriting) {
            @Override
            protected ApiResponse doInBackground(Void... aParams) {
                return ApiProxy.favoriteGroup(GroupInfoActivity.this, mGroupId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                // Only the buttons are swapped here; mGroup's favorite flag is not changed in this
                // callback.
                mBnAddFavorite.setVisibility(View.GONE);
                mBnRemoveFavorite.setVisibility(View.VISIBLE);
                String favoriteAdded = String.format(getString(R.string.favorite_added_description),mGroup.getName());
                Utils.getAlertDialogBuilder(GroupInfoActivity.this, getString(R.string.favorite_added), favoriteAdded);
            }
        };

        task.execute();    
    }
    
    private void requestRemoveFavoriteToServer() {
        ApiAsyncTask task = new ApiAsyncTask(this, R.string.unfavoriting) {
            @Override
            protected ApiResponse doInBackground(Void... aParams) {
                return ApiProxy.removeFavoriteGroup(GroupInfoActivity.this, mGroupId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                mBnAddFavorite.setVisibility(View.VISIBLE);
                mBnRemoveFavorite.setVisibility(View.GONE);
                String favoriteAdded = String.format(getString(R.string.favorite_removed_description),mGroup.getName());
                Utils.getAlertDialogBuilder(GroupInfoActivity.this, getString(R.string.favorite_removed), favoriteAdded);
            }
        };

        task.execute();       
    }

    private void showServerErrorDialog() {
        // With no error message from the server, no dialog is shown at all.
        if (mResponseStatus.getErrorMessage() != null) {
            Utils.getAlertDialogBuilder(this).setTitle(R.string.error)
                    .setMessage(mResponseStatus.getErrorMessage()).setPositiveButton(R.string.ok, null).create()
                    .show();
        }
    }
    
    private void showLeaveGroupConfirmationDialog() {
        Utils.getAlertDialogBuilder(this).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.leave_group_title)
        .setMessage(getString(R.string.leave_group_message, mGroup.getName()))
        .setPositiveButton(R.string.leave_group, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestJoinLeaveGroupToServer(false);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
    
    private void showCannotLeaveGroupDialog() {
        // Shown instead of the leave confirmation when the signed-in username matches the
        // creator's.
        Utils.getAlertDialogBuilder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.cannot_leave_group)
                .setMessage(getString(R.string.cannot_leave_group_message))
                .setNegativeButton(android.R.string.ok, null).show();
    }
    
    private void showAddFavoriteConfirmationDialog() {
        Utils.getAlertDialogBuilder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.add_favorite_q)
                .setMessage(getString(R.string.add_favorite_q_description, mGroup.getName()))
                .setPositiveButton(R.string.add_favorite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAddFavoriteToServer();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showRemoveFavoriteConfirmationDialog() {
        Utils.getAlertDialogBuilder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.remove_favorite_q)
                .setMessage(getString(R.string.remove_favorite_q_description, mGroup.getName()))
                .setPositiveButton(R.string.remove_favorite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRemoveFavoriteToServer();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
    
    private void updateJoinGroupButtonText() {
        // Starts from the join label, so every branch below sets the final text.
        String buttonText = getString(R.string.join_group);
        // Type 0: any non-null state counts as membership, so the label becomes "Leave group".
        if (mGroup.getMembershipType() == 0){
            if(mGroup.getMembershipState() == null){
                buttonText = getString(R.string.join_group);
            }else{
                buttonText = getString(R.string.leave_group);
            }
        }else if (mGroup.getMembershipType() == 1){
            if(mGroup.getMembershipState() == null){
                buttonText = getString(R.string.request_to_join);
            }else if(mGroup.getMembershipState().equals("needs_approval")){
                buttonText = getString(R.string.revoke_request_to_join);
            }else{
                buttonText = getString(R.string.leave_group);
            }
        }else{
            if(mGroup.getMembershipState() == null){
                buttonText = getString(R.string.join_group);
            }else if(mGroup.getMembershipState().equals("invited")){
                buttonText = getString(R.string.join_group);
            }else {
                buttonText = getString(R.string.leave_group);
            }
        }
        mBnJoinGroup.setText(buttonText);
    }

    private void updateAddFavoriteButtonText() {
        // With a favorite-eligible group, for example public type 0 with no state, the server's
        // favorite flag alone picks which of the two buttons shows.
        if ((mGroup.getMembershipType() == 1 || mGroup.getMembershipType() == 2)
                && mGroup.getMembershipState() == null) {
            // If member is not a member of group info of private and secret
            // group, do not display the favorite button.
            mBnAddFavorite.setVisibility(View.GONE);
            mBnRemoveFavorite.setVisibility(View.GONE);
        } else {
            if (mGroup.isFavorite()) {
                mBnAddFavorite.setVisibility(View.GONE);
                mBnRemoveFavorite.setVisibility(View.VISIBLE);
            } else {
                mBnAddFavorite.setVisibility(View.VISIBLE);
                mBnRemoveFavorite.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateInviteFriendsButtonVisibility() {
        // All other cases, public groups and members of private or secret groups, show the invite
        // button.
        if ((mGroup.getMembershipType() == 1 || mGroup.getMembershipType() == 2)
                && mGroup.getMembershipState() == null) {
            // If member is not a member of group info of private and secret
            // group, do not display the invite friends button.
            mBnInviteFriends.setVisibility(View.GONE);
        } else {
            mBnInviteFriends.setVisibility(View.VISIBLE);
        }
    }

    private void updateManageMembersButtonVisibility() {
        // Reset to hidden first, so a later call after the group changes cannot leave it shown by
        // mistake.
        mBnManageMembers.setVisibility(View.GONE);
        if( mGroup.getCreatedByUser() != null
                && mGroup.getCreatedByUser().getUsername() != null
                && CommunitySharedPreferences.getUsername(this) != null
                && CommunitySharedPreferences.getUserId(this) != null ) {
            // The creator's numeric ID is turned into a string to match the stored user ID; for
            // example ID 42 becomes "42".
            String userId = ("" + mGroup.getCreatedByUser().getId());
            // Either a matching user ID or a matching username is enough to count as the creator.
            if (userId.equals(CommunitySharedPreferences.getUserId(this)) ||
                mGroup.getCreatedByUser().getUsername().equals(CommunitySharedPreferences.getUsername(this))) {
                // User is creator of group info, always display link "Manage Group Members"
                mBnManageMembers.setVisibility(View.VISIBLE);
            }
        }
        
        // User is moderator of group info, always display link "Manage Group Members"
        if( mGroup.canModerate() ) {
            mBnManageMembers.setVisibility(View.VISIBLE);
        }        
    }
}
