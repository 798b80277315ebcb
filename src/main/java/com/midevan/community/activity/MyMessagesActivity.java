/*
 * Shows the user's message list and hands loading, initialisation and context-menu handling to a
 * MyMessages helper, while the activity keeps the lifecycle, navigation highlight and back-press
 * handling. onCreate builds a first helper. Each resume with a connection replaces it and asks it
 * for the next page. A successful read-status result clears the list, so the following resume
 * refills it. Back presses go through a confirmation helper before the default handling runs.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.midevan.community.R;
import com.midevan.community.activity.my_messages.MyMessages;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class MyMessagesActivity extends BaseListActivity{

	/**
	 * Replaced on every online resume, so the context-menu callbacks below always reach the helper
	 * that issued the latest request; the onCreate instance only serves while offline.
	 */
	private MyMessages myMessages;
	
	public static void callMyMessagesActivityForResult(Activity aParentActivity, int aRequestCode) {
		// Starting the screen is left entirely to the helper, which owns the request code it
		// returns with.
		MyMessages.callMyMessagesActivityForResult(aParentActivity, aRequestCode);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setPressedLeftNav();
		
		// Every resume reads the list again from its first page, but only when a connection is
		// available; offline, nothing is requested.
		if (InternetUtils.isInternetAvailable(this)) {
			myMessages = new MyMessages(this);
			myMessages.requestMyMessageNextPageToServer(this);
		}
	}
	
	private void setPressedLeftNav() {
		// The left navigation is only highlighted when it is configured for this layout; otherwise
		// nothing is marked.
		if ( SlipConfig.isNavLeft(R.layout.community_my_messages_activity) ) {
			SlipConfig.getNavLeft(this).setPressedMyMessages(this);
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setTheme(Utils.getCurrentTheme(this));
		
		myMessages = new MyMessages(this);
		myMessages.onCreate(savedInstanceState); // Initialise.		
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Cleanup UI.

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        ViewUtils.unbindDrawables(findViewById(R.id.RootView),true);
    }    
	
	///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any other request code fall through without touching the list or
        // the result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case MyMessages.INTENT__REQUEST_CODE__MESSAGE_ACTIVITY__MESSAGE_READ_STATUS: {
                // The opened message was read or deleted: the list is cleared, and onResume
                // reads page 1 again.
                setListAdapter(null);
                // Pass others back up the stack.
                setResult(resultCode);
            }
            break;
            }
        }
    }
    
	@Override
	public void onBackPressed() {
	    // Confirmation applies only when the launch flags equal exactly FLAG_ACTIVITY_CLEAR_TOP;
	    // any extra flag makes the comparison false. The default back handling runs only from the
	    // confirmed callback.
	    ViewUtils.warnOnBack((getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP), this, new ViewUtils.ConfirmedBack() {
            public void onConfirmedBack() {
                MyMessagesActivity.super.onBackPressed();
            };
        });
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View aView, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, aView, menuInfo);
		
		// myMessages is assigned in onCreate, so it is never null by the time a menu is built.
		myMessages.onCreateContextMenu(menu, aView, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return myMessages.onContextItemSelected(item);		
	}
}
