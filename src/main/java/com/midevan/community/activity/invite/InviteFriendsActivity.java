/*
 * Offers three ways to invite people to an entity: the in-app user list, contacts imported from a
 * mail provider, or typed email addresses. Both launchers pass the entity id and invite type, and
 * onCreate stores them so every route can pass them on. Typed addresses are all validated first.
 * Each address then gets its own background task. A counter tracks the tasks still running, and
 * the handler shows the invited message once the last one has reported back.
 */
package com.midevan.community.activity.invite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.BaseActivity;
import com.midevan.community.model.Invite;
import com.midevan.community.task.GenericRESTStatusAsyncTask;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
    
    public static final String INTENT__EXTRAS_NAME__ENTITY_ID = "entityId";
    public static final String INTENT__EXTRAS_NAME__INVITE_TYPE = "inviteType";
    
    private EditText mEmailEditText;
    
    /**
     * Defaults to 0 when the launching intent carries no entity id.
     */
    private int mEntityId;
    private String mInviteType;
    
    /**
     * Sets the same extras as startActivity; only this variant returns a result to the caller
     * under requestCode.
     */
    public static void startActivityForResult(Activity context, int entityId, String inviteType, int requestCode) {
        Intent inviteFriendsIntent = new Intent(context, InviteFriendsActivity.class);
        inviteFriendsIntent.putExtra(INTENT__EXTRAS_NAME__ENTITY_ID, entityId);
        inviteFriendsIntent.putExtra(INTENT__EXTRAS_NAME__INVITE_TYPE, inviteType);
        context.startActivityForResult(inviteFriendsIntent, requestCode);
    }
    
    public static void startActivity(Activity context, int entityId, String inviteType) {
        Intent inviteFriendsIntent = new Intent(context, InviteFriendsActivity.class);
        inviteFriendsIntent.putExtra(INTENT__EXTRAS_NAME__ENTITY_ID, entityId);
        inviteFriendsIntent.putExtra(INTENT__EXTRAS_NAME__INVITE_TYPE, inviteType);
        context.startActivity(inviteFriendsIntent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme(Utils.getCurrentTheme(this));
        
        // Set view UI
        ViewUtils.setContentViewWithGCRetry(this, R.layout.community_invite_friends_activity);
        
        mEntityId = getIntent().getIntExtra(INTENT__EXTRAS_NAME__ENTITY_ID, 0);
        mInviteType = getIntent().getStringExtra(INTENT__EXTRAS_NAME__INVITE_TYPE);
        
        // Init View
        mTasksCount = 0;
        setListeners();
        initUI();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including those from the mail import screens started with request codes
        // 300, 302 and 303, falls through the empty switch and is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    break;
                
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The in-app list gets a fixed provider string and no contacts, while the mail routes
        // later pass the contacts they imported.
        if (view.getId() == R.id.ll_application_users) {
            InviterUserListActivity.callInviterUserList(this, mEntityId, mInviteType, 
                    "alt12", null);
        } else if (view.getId() == R.id.ll_gmail) {
            // Each mail route passes its mail type, which the import screen uses both as request
            // code and to choose the provider; only 300, 302 and 303 can be reached from here.
            ImportMailContactsActivity.callImportMailContactsActivityForResult(this, 
                    300, mEntityId, mInviteType);
        } else if (view.getId() == R.id.ll_msn_hotmail) {
            ImportMailContactsActivity.callImportMailContactsActivityForResult(this, 
                    302, mEntityId, mInviteType);
        } else if (view.getId() == R.id.ll_aol) {
            ImportMailContactsActivity.callImportMailContactsActivityForResult(this, 
                    303, mEntityId, mInviteType);
        }
    }
    
    private void setListeners() {
        LinearLayout applicationUsersLayout = (LinearLayout) findViewById(R.id.ll_application_users);
        applicationUsersLayout.setOnClickListener(this);
        
        LinearLayout gmailLayout = (LinearLayout) findViewById(R.id.ll_gmail);
        gmailLayout.setOnClickListener(this);
        
        LinearLayout msnHotmailLayout = (LinearLayout) findViewById(R.id.ll_msn_hotmail);
        msnHotmailLayout.setOnClickListener(this);
        
        LinearLayout aolLayout = (LinearLayout) findViewById(R.id.ll_aol);
        aolLayout.setOnClickListener(this);
    }

    private void initUI() {
        
        mEmailEditText = (EditText) findViewById(R.id.EmailEditText);
        // The hint is parsed as HTML so that "Email Addresses" shows in bold.
        mEmailEditText.setHint(Html.fromHtml("<b>Email Addresses</b> (separate by commas)"));
        
        TextView tvAppUsers = (TextView) findViewById(R.id.tv_application_users);
        tvAppUsers.setText(SlipConfig.getApplicationName() + " Users");
        
        ImageView ivAppIcon = (ImageView) findViewById(R.id.iv_inviter_app_icon);
        ivAppIcon.setBackgroundResource(SlipConfig.getAppIconResourceId());
    }
   
    
    /**
     * Invite tasks started but not yet answered; onCreate sets it to 0, each started task adds one
     * and each reply subtracts one.
     */
    private int mTasksCount;
    
    /**
     * Takes a View, the signature Android requires of handlers named in a layout's onClick
     * attribute.
     */
    public void doInviteByEmails(View view) {
        
        EventManager.send(this, "EVENT_TYPE_InviteByEmails");        

    	String enteredEmails = mEmailEditText.getText().toString();
    	// Empty or whitespace-only input stops here with an error, before any splitting.
    	if(enteredEmails.trim().length() == 0) {
    		Utils.ThemeAlertDialog.showError(this, R.string.inviter_no_emails_error_msg);
            return;
    	}

    	String[] emails = mEmailEditText.getText().toString().split(",");
    	for(String email : emails) {
    		Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
    				"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
    				"\\@" +
    				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
    				"(" +
    				"\\." +
    				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
    				")+"
    				);
    		if(!EMAIL_ADDRESS_PATTERN.matcher(email.trim()).matches()) {
        		Utils.ThemeAlertDialog.showError(this, R.string.inviter_emails_wrong_format_error_msg);
    			return;
    		}
    	}
        
        Utils.ThemeProgressDialog.show(this, R.string.inviting);        
        
        emails = mEmailEditText.getText().toString().split(",");
        for (String email : emails) {
        
        	// One Invite per address, carrying the entity id as a string and the trimmed address
        	// in its params map.
        	Invite invite = new Invite();
        	invite.setInviteType("join_group");
        	invite.setInviteMethod("email");
        	invite.setUsers(new ArrayList<>());
        	invite.setEntityId(""+mEntityId);
        	Map<String, String> params = new HashMap<String, String>();
        	params.put("email", email.trim());
        	invite.setParams(params);
        	
        	// This loop and the handler run on the main thread, so no reply can be handled until
        	// every task in the batch has been counted.
        	mTasksCount++;
        	GenericRESTStatusAsyncTask asyncTask = new GenericRESTStatusAsyncTask(InviteFriendsActivity.this,
        			mAsyncTaskEventHandler, HANDLER_WHAT_MSG_INVITE_USERS_BY_EMAIL);
        	 
        	// The task receives 22 followed by the Invite.
        	asyncTask.execute(Integer.valueOf(22), invite);
        }
    }
    
    private static final int HANDLER_WHAT_MSG_INVITE_USERS_BY_EMAIL = 1;
    private Handler mAsyncTaskEventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_WHAT_MSG_INVITE_USERS_BY_EMAIL:
                	mTasksCount--;
                	// Only the last reply closes the dialog and shows the message; replies are
                	// counted without checking their result, so the message also appears when some
                	// invites failed.
                	if(mTasksCount == 0) {
	                    Utils.ThemeProgressDialog.dismiss();
	                    showInvitedMsg();
                	}
                    break;
            }
        }
    };	
    
    // Show Message // Start
    private void showInvitedMsg() {
        Utils.ThemeAlertDialog.show(this, this.getString(R.string.invited), this.getString(R.string.invited_msg));
    }
    // Show Message // End

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        
    }
}
