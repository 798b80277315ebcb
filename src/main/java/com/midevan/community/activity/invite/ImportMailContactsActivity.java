/*
 * Collects an email address and password for one of four mail providers, sends them to the server
 * on a background task, and forwards the returned contacts to the invite list screen. The launcher
 * helper packs the mail type, entity id and invite type into the intent, and onCreate reads them
 * before building the views because the labels depend on the mail type. A tap on the get-contacts
 * button starts the request. The task answers through a Handler message, whose response is stored
 * and then handled: the progress dialog closes and either the contact list opens or the server
 * error is shown.
 */
package com.midevan.community.activity.invite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.BaseActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.response.MyContactsResponse;
import com.midevan.community.task.GenericRESTStatusAsyncTask;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class ImportMailContactsActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    
    /**
     * Extra keys shared by the launcher helper and processIntentData; if only one side changes,
     * the reads fall back to 0 or null.
     */
    public static final String INTENT__EXTRAS_NAME__MAILTYPE = "mailtype";
    public static final String INTENT__EXTRAS_NAME__ENTITY_ID = "entityId";
    public static final String INTENT__EXTRAS_NAME__INVITE_TYPE = "inviteType";
    
    private EditText mEtEmail;
    private EditText mEtPassword;
    
    private int mMailType;
    
    /**
     * Stays null until the first reply arrives, and the result method does nothing while it is
     * null.
     */
    private ApiResponse mResponseStatus = null;
    private Integer mEntityId = null;
    private String mInviteType = null;
    
    /**
     * The mail type is also the request code, so the caller's onActivityResult receives 300 to 303
     * instead of a fixed code.
     */
    public static void callImportMailContactsActivityForResult(Activity parentActivity, int mailType, int entityId, String inviteType) {
        Intent intent = new Intent(parentActivity, ImportMailContactsActivity.class);
        intent.putExtra(INTENT__EXTRAS_NAME__MAILTYPE, mailType);
        intent.putExtra(INTENT__EXTRAS_NAME__ENTITY_ID, entityId);
        intent.putExtra(INTENT__EXTRAS_NAME__INVITE_TYPE, inviteType);
        parentActivity.startActivityForResult(intent, mailType);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before the content view is inflated so the layout picks up the themed
        // attributes.
        setTheme(Utils.getCurrentTheme(this));
        
        // Intent data must be read before initViews, which builds its labels from mMailType.
        processIntentData();
        
        ViewUtils.setContentViewWithGCRetry(this, R.layout.community_import_mail_contacts_activity);
        
        fetchReferenceToViews();
        
        setListeners();
        
        initViews();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.finish();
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
        super.onDestroy();
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.bn_get_contacts) {
            hideSoftInput();
            requestImportMailContactsFromServer();
        }
    }
    
    private void processIntentData() {
        // getExtras() is used directly, so the activity must be started with extras, as the
        // launcher helper always does; a missing int reads as 0.
        mMailType = getIntent().getExtras().getInt(INTENT__EXTRAS_NAME__MAILTYPE);
        mEntityId = getIntent().getExtras().getInt(INTENT__EXTRAS_NAME__ENTITY_ID);
        mInviteType = getIntent().getExtras().getString(INTENT__EXTRAS_NAME__INVITE_TYPE);
    }
    
    private void fetchReferenceToViews() {
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mEtPassword = (EditText) findViewById(R.id.et_password);
    }

    private void setListeners() {
        Button button = (Button) findViewById(R.id.bn_get_contacts);
        button.setOnClickListener(this);
    }

    private void initViews() {
        String mailType = getMailType();
        
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // With mail type 300, for example, the Gmail name is placed into both the title and the
        // login hint format strings.
        titleView.setText(String.format(getString(R.string.mailtype_login), mailType));
        
        TextView loginInfoView = (TextView) findViewById(R.id.tv_login_info);
        loginInfoView.setText(String.format(getString(R.string.enter_email_password), mailType));
        
    }
    
    private String getMailType() {
        String mailTypeName = null;
        // Mail type codes double as the request codes used by the caller
        switch (mMailType) {
            case 300:
                mailTypeName = getString(R.string.gmail);
                break;
            case 301:
                mailTypeName = getString(R.string.yahoo);
                break;
            case 302:
                mailTypeName = getString(R.string.msn_hotmail);
                break;
            case 303:
                mailTypeName = getString(R.string.aol);
                break;
        }
        
        return mailTypeName;
    }
    
    /**
     * The provider name of the mail type, as the server and InviterUserListActivity's title know it.
     */
    private String getProvider() {
        // Indexes by mMailType minus 300, so 300 gives "gmail" and 303 gives "aol"; any code
        // outside 300 to 303 throws ArrayIndexOutOfBoundsException.
        return new String[] { "gmail", "yahoo", "hotmail", "aol" }[mMailType - 300];
    }
    
    
    
    private final int HANDLER_WHAT_MSG_IMPORT_CONTACTS = 1;
    /***************************[param事件处理[EventHandler]开始]***************************/
    /**
     * AsyncTask的事件分类处理
     */
    private Handler mAsyncTaskEventHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_WHAT_MSG_IMPORT_CONTACTS:
                    mResponseStatus = (ApiResponse) msg.obj;
                    handleImportMailContactsResponse();
                    break;
            }
        }
    };
    /***************************[param事件处理[EventHandler]结束]***************************/
    
    // Net Request // Start
    private void requestImportMailContactsFromServer() {
        // The dialog stays open until handleImportMailContactsResponse dismisses it when the task
        // reports back.
        Utils.ThemeProgressDialog.show(this, R.string.loading);
        
        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();

        GenericRESTStatusAsyncTask asyncTask = new GenericRESTStatusAsyncTask(this, 
                mAsyncTaskEventHandler, HANDLER_WHAT_MSG_IMPORT_CONTACTS);
        
        // The task receives, in order, 21, the typed email and password, the provider name and 1;
        // on success the same provider string goes to the list screen.
        asyncTask.execute(Integer.valueOf(21), email, password, 
                getProvider(), 
                Integer.valueOf(1));
    }
    
    private void handleImportMailContactsResponse() {
        Utils.ThemeProgressDialog.dismiss();
        
        // A null response closes the dialog and leaves the form as it is.
        if (mResponseStatus != null) {
            if (mResponseStatus.isStatusSuccess()) {
                MyContactsResponse mcr = (MyContactsResponse) mResponseStatus.getObj();
                // The list screen opens only for a non-empty contact list; an empty or null list
                // leaves the user on this form with no message.
                if (mcr.getContacts() != null && mcr.getContacts().size() > 0) {
                    InviterUserListActivity.callInviterUserList(this, mEntityId, mInviteType, 
                            getProvider(), 
                            mcr.getContacts());
                }
            } else {
                CommonLib.showRESTStatusErrorDialog(this, mResponseStatus);
            }
        }
    }
    // Net Request // End
    
    private void hideSoftInput() {
        // Hiding the keyboard needs the focused view's window token; with nothing focused there is
        // nothing to hide.
        View activeView = getCurrentFocus();
        if (activeView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }
    }
}
