/*
 * Shows a checkable list of contacts and sends invitations for the ticked ones. A caller first
 * stores the entity, invite type, contact type and contacts in static fields through
 * callInviterUserList, and onCreate builds the title, search bar and list from them. Ticking a
 * row's checkbox toggles that contact in mContactsToInvite, and the invite button posts a REST
 * task. Each task's reply comes back through mAsyncTaskEventHandler, which stores it in
 * mResponseStatus and routes it by message code to a handler method that closes the progress
 * dialog and shows a result or error dialog.
 */
package com.midevan.community.activity.invite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.BaseListActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Contact;
import com.midevan.community.model.Invite;
import com.midevan.community.model.response.MyContactsResponse;
import com.midevan.community.task.GenericRESTStatusAsyncTask;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviterUserListActivity extends BaseListActivity 
		implements View.OnClickListener, DialogInterface.OnCancelListener, TextView.OnEditorActionListener {
    
    /**
     * Message codes passed to each GenericRESTStatusAsyncTask; the handler uses them to tell the
     * three kinds of reply apart.
     */
    private final static int HANDLER_WHAT_MSG_INVITE_CONTACTS = 1;
    private final static int HANDLER_WHAT_MSG_GET_ALT12_CONTACTS = 2;
    private final static int HANDLER_WHAT_MSG_INVITE_FRIENDS = 3;
    
    /**
     * Contacts ticked for invitation. Membership is tested with remove and contains, so it follows
     * Contact's equals. getView reads it to set each checkbox, so recycled rows show the right
     * state.
     */
    private List<Contact> mContactsToInvite = new ArrayList<Contact>();
    
    private EditText mSearchEditText = null;
    
    /*
     * Temporary holding variable for response status returned in Server response.
     */
    private ApiResponse mResponseStatus = null;
    /**
     * Last text submitted in the search bar; for "alt12" it is also sent to the server as the
     * query.
     */
    private String mSearchPhrase = null;
    
    /*
     * Set statically by callInviterUserList before the activity is started.
     */
    private static Integer mEntityId;
    private static String mInviteType;
    private static String mContactType;
    private static List<Contact> mContacts;
    /**
     * Full contact list, copied on the first non-blank local search so that later filters always
     * start from every contact and an empty search can restore it.
     */
    private static List<Contact> mOriginalContacts;
    
    /**
     * mContactType must be non-null before the screen opens, because initTitleBasedOnContactType
     * and onEditorAction call equals on it. A null contacts list leaves the list without an
     * adapter.
     */
    public static void callInviterUserList(Context context, Integer entityId, String inviteType, String contactType, List<Contact> contacts) {
    	mEntityId = entityId;
    	mInviteType = inviteType;
    	mContactType = contactType;
    	mContacts = contacts;
        
    	Intent intent = new Intent(context, InviterUserListActivity.class);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Utils.getCurrentTheme(this));
        
        // Without a connection the offline layout is shown and initUI is skipped, so the search
        // bar, list and invite button are never wired.
        if (InternetUtils.isInternetAvailable(this)) {
    		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_inviter_user_list_activity);
    		initUI();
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
    }

    @Override
    protected void onDestroy() {
    	// Once the screen is closed, clears the shared statics so the next instance starts only
    	// from what the next callInviterUserList call sets. A screen re-created after a turn of
    	// the device reads them again.
    	if (isFinishing()) {
    		mEntityId = null;
    		mInviteType = null;
    		mContactType = null;
    		mContacts = null;
    		mOriginalContacts = null;
    	}
    	super.onDestroy();
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }
    
    /**
     * This method is not to be called from anywhere other than onCreate.
     */
    private void initUI() {
    	initTitleBasedOnContactType();
    	initSearchBar();
    	initListView();
    	
        Button bnInvite = (Button) findViewById(R.id.bn_invite);
        bnInvite.setOnClickListener(this);
    }
    
    private void initTitleBasedOnContactType() {
    	TextView tvTitle = (TextView)findViewById(R.id.tv_title);
    	// A contact type matching none of these branches keeps whatever title the layout sets.
    	if (mContactType.equals("alt12")) {
    		tvTitle.setText(SlipConfig.getApplicationName() + " " + getString(R.string.users_capitalized));
    	} else if (mContactType.equals("gmail")) {
    		tvTitle.setText(R.string.gmail);
    	} else if (mContactType.equals("aol")) {
    		tvTitle.setText(R.string.aol);
    	} else if (mContactType.equals("hotmail")) {
    		tvTitle.setText(R.string.msn_hotmail);
    	} else if (mContactType.equals("yahoo")) {
    		tvTitle.setText(R.string.yahoo);
    	}
    }
    
    private void initSearchBar() {
    	mSearchEditText = (EditText) findViewById(R.id.et_search);
        mSearchEditText.setHint(getString(R.string.search));
        mSearchEditText.setOnEditorActionListener(this);
    }
    
    /**
     * Also called after every search and server reply. The adapter ignores DataSetObserver
     * registration, so a new adapter over the current mContacts is how the list refreshes. When
     * mContacts is null, the adapter already set stays in place.
     */
    private void initListView() {
    	getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        if (mContacts != null) {
        	getListView().setAdapter(new MyMessageListAdapter());
        }
    }
    
    /**
     * Rows also send clicks here, since getView registers this activity on the whole row, but only
     * the checkbox and the invite button are acted on.
     */
    public void onClick(View v) {
    	if (v.getId() == R.id.cb_invite_contact) {
    		Contact contact = (Contact)v.getTag();
    		// Toggles the contact: remove returns false when it was absent, and then it is added.
    		// Ticking A gives [A], and ticking A again gives [].
    		if (!mContactsToInvite.remove(contact)) {
    			mContactsToInvite.add(contact);
    		}
    	} else if (v.getId() == R.id.bn_invite) {
    		if (mContactsToInvite.size() == 0) {
    			showNoContactsSelectedDialog();
    		} else {
    			requestInviteContacts();
    		}
    	}
    }
    
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
  	  // IME_NULL covers the Enter key of a hardware keyboard. The method returns false, so the
  	  // event is not marked as consumed.
  	  if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
  		  hideSoftInput(v);
  		  
  		  mSearchPhrase = v.getText().toString();
  		  // "alt12" contacts are searched on the server. Every other type is filtered locally from
  		  // the list passed in.
  		  if (mContactType.equals("alt12")) {
  			  requestAlt12Contacts();
  		  } else {
  			  // An empty phrase after an earlier filter restores the full list. A phrase of only
  			  // spaces, or an empty phrase before any filter, matches neither branch and leaves
  			  // the list unchanged.
  			  if (mSearchPhrase == null || (mSearchPhrase.length() == 0 && mOriginalContacts != null)) {
  				  mContacts = mOriginalContacts;
  				  initListView();
  			  } else if (mSearchPhrase != null && mSearchPhrase.trim().length() > 0) {
  				  if (mOriginalContacts == null) {
  					  mOriginalContacts = new ArrayList<Contact>();
  					  mOriginalContacts.addAll(mContacts);
  				  }
  				  mContacts = new ArrayList<Contact>();
  				  for (Contact contact : mOriginalContacts) {
  					  Pattern pattern = Pattern.compile(".*"+Pattern.quote(mSearchPhrase)+".*", Pattern.CASE_INSENSITIVE);
  					  // A missing email or name is tested as an empty string, which no non-blank
  					  // phrase matches.
  					  Matcher m1 = pattern.matcher(contact.getEmail() != null ? contact.getEmail() : "");
  					  Matcher m2 = pattern.matcher(contact.getName() != null ? contact.getName() : "");
  					  if (m1.matches() || m2.matches()) {
  						  mContacts.add(contact);
  					  }
  				  }
  				  initListView();
  			  }
  		  }
  	  }
  	  return false;
    }
    
    /**
     * The window token of the view that triggered the search identifies the window whose keyboard
     * is closed.
     */
    protected void hideSoftInput(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
	/**
	 * Cancelling a dialog needs no extra action here.
	 */
	public void onCancel(DialogInterface dialog) {
	}
	
	/*
     * ----------- Server Requests / Responses -----------
     */
    
    private void requestInviteContacts() {
    	Utils.ThemeProgressDialog.show(this, R.string.loading);
    	
    	EventManager.send(this, "EVENT_TYPE_InviteContacts");
    	
    	// Friend invites send only the ticked users' ids. Every other invite type sends an Invite
    	// object naming the entity, the method and the contacts. The first argument to execute
    	// selects the request.
    	if ("invite_friend".equals(mInviteType)) {
    		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_INVITE_FRIENDS);
    		List<Integer> userIds = new ArrayList<Integer>();
    		for (Contact contact : mContactsToInvite) {
    			userIds.add(contact.getId());
    		}
    		task.execute(38, userIds);
    	} else {
	    	Invite invite = new Invite();
	    	invite.setEntityId(""+mEntityId);
	    	// Users of the app itself are invited by private message, and outside contacts by
	    	// email.
	    	if (mContactType.equals("alt12")) {
	    		invite.setInviteMethod("private_message");
	    	} else {
	    		invite.setInviteMethod("email");
	    	}
	    	invite.setInviteType(mInviteType);
	    	invite.setUsers(mContactsToInvite);
	    	GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_INVITE_CONTACTS);
	    	task.execute(22, invite);
    	}
    }
    
    /**
     * Called through the handler on a HANDLER_WHAT_MSG_INVITE_FRIENDS reply. A null reply or an
     * unsuccessful status both go to the error dialog.
     */
    @SuppressWarnings("unchecked")
	private void handleInviteFriendsResponse() {
    	Utils.ThemeProgressDialog.dismiss();
        if (mResponseStatus != null && mResponseStatus.isStatusSuccess()) {
            showInvitesSentDialog();
        } else {
            CommonLib.showRESTStatusErrorDialog(this, mResponseStatus);
        }
    }
    
    /**
     * Same flow as the friend reply, for invites sent as an Invite object.
     */
    @SuppressWarnings("unchecked")
	private void handleInviteContactsResponse() {
    	Utils.ThemeProgressDialog.dismiss();
        if (mResponseStatus != null && mResponseStatus.isStatusSuccess()) {
            showInvitesSentDialog();
        } else {
            CommonLib.showRESTStatusErrorDialog(this, mResponseStatus);
        }
    }
    
    /**
     * Sends the current phrase, which may be empty, and the reply arrives as
     * HANDLER_WHAT_MSG_GET_ALT12_CONTACTS.
     */
    private void requestAlt12Contacts() {
    	Utils.ThemeProgressDialog.show(this, R.string.loading);
    	GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_GET_ALT12_CONTACTS);
    	task.execute(29, mSearchPhrase, 1);
    }
    
    private void handleGetAlt12ContactsResponse() {
    	Utils.ThemeProgressDialog.dismiss();
        if (mResponseStatus != null && mResponseStatus.isStatusSuccess()) {
            // A successful reply is expected to carry a MyContactsResponse. A null or empty
            // contact list keeps the list already shown and opens the no-users dialog.
            MyContactsResponse mcr = (MyContactsResponse)mResponseStatus.getObj();
        	if (mcr.getContacts() != null && mcr.getContacts().size() > 0) {
        		mContacts = mcr.getContacts();
        		initListView();
        	} else {
        		showNoContactsFoundDialog();
        	}
        } else {
            CommonLib.showRESTStatusErrorDialog(this, mResponseStatus);
        }
    }
    
    /*
     * ----------- Alert dialogs -----------
     */
    private void showNoContactsFoundDialog() {
		Utils.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.inviter_no_users_found))
	        .setMessage(getString(R.string.inviter_no_users_found_message))
	        .setPositiveButton(R.string.ok, null)
	        .create().show();
	}
    
    /**
     * Shown when the invite button is pressed with nothing ticked, so no request is sent.
     */
    private void showNoContactsSelectedDialog() {
		Utils.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.inviter_no_users_title))
	        .setMessage(getString(R.string.inviter_pick_users_message))
	        .setPositiveButton(R.string.ok, null)
	        .create().show();
	}
    
    private void showInvitesSentDialog() {
		Utils.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.inviter_invite_sent_title))
	        .setMessage(getString(R.string.inviter_invite_sent_message))
	        .setPositiveButton(R.string.ok, null)
	        .create().show();
	}
    
    /**
     * Reads the outer mContacts at each call rather than holding its own copy, so it always
     * reflects the list assigned just before initListView.
     */
    class MyMessageListAdapter implements ListAdapter {
    	public boolean areAllItemsEnabled() {
    		return true;
    	}

    	public boolean isEnabled(int position) {
    		return true;
    	}

    	public int getCount() {
    		return mContacts != null ? mContacts.size() : 0;
    	}

    	public Object getItem(int position) {
    		return mContacts.get(position);
    	}

    	/**
    	 * The id is the email's hash code, or 1 for every contact without an email, and
    	 * hasStableIds reports these as stable.
    	 */
    	public long getItemId(int position) {
    		Contact contact = (Contact)mContacts.get(position);
    		return contact.getEmail() != null ? contact.getEmail().hashCode() : 1L;
    	}

    	public int getItemViewType(int position) {
    		return 1;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		Contact contact = (Contact)getItem(position);
    		
    		View currentView = null;
    		if (convertView == null) {
    			ViewGroup messageView = (ViewGroup)getLayoutInflater().inflate(R.layout.community_inviter_user_item, parent, false);
                currentView = messageView;
            } else {
                currentView = convertView;
            }
    		// Tagging the row with its contact lets a click handler recover which contact was
    		// tapped.
    		currentView.setTag(contact);
    		
    		// Each field is set on both branches because a recycled convertView still shows the
    		// previous contact's name, email and photo.
    		if (contact.getName() != null) {
    			TextView tvUserName = (TextView)currentView.findViewById(R.id.tv_name);
        		tvUserName.setText(contact.getName());
    		}
    		else {
    			((TextView)currentView.findViewById(R.id.tv_name)).setText("");
    		}
    
    		if (contact.getEmail() != null) {
    			TextView tvMemberSince = (TextView)currentView.findViewById(R.id.tv_member_since);
    			tvMemberSince.setText(contact.getEmail());
    		}
    		else {
    			((TextView)currentView.findViewById(R.id.tv_member_since)).setText("");
    		}
    		
    		// Without a photo URL the thumbnail is cleared so a recycled row does not keep another
    		// contact's image.
    		if (contact.getPhotoUrl() != null) {
        		CommonLib.ImageViewUtils.setViewImage(InviterUserListActivity.this, (ImageView)currentView.findViewById(R.id.iv_thumbnail), contact.getPhotoUrl());
    		}
    		else {
    			((ImageView)currentView.findViewById(R.id.iv_thumbnail)).setImageDrawable(null);
    		}
    		currentView.setOnClickListener(InviterUserListActivity.this);
    		
    		CheckBox cbInviteContact = (CheckBox)currentView.findViewById(R.id.cb_invite_contact);
    		cbInviteContact.setTag(contact);
    		cbInviteContact.setOnClickListener(InviterUserListActivity.this);
    		// The checked state is rebuilt from mContactsToInvite on each bind, not kept in the
    		// view.
    		cbInviteContact.setChecked(mContactsToInvite.contains(contact));
    		
    		return currentView;
    	}

    	public int getViewTypeCount() {
    		return 1;
    	}

    	public boolean hasStableIds() {
    		return true;
    	}

    	public boolean isEmpty() {
    		return (mContacts == null || mContacts.size() == 0) ? true : false; 
    	}

    	public void registerDataSetObserver(DataSetObserver observer) {
    	}

    	public void unregisterDataSetObserver(DataSetObserver observer) {
    	}
    }
    
    /**
     * Created with the no-argument constructor during construction on the main thread, so replies
     * are handled on that thread's looper and may touch views. Unknown message codes are ignored.
     */
    private Handler mAsyncTaskEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case HANDLER_WHAT_MSG_INVITE_CONTACTS:
                mResponseStatus = (ApiResponse) msg.obj;
                handleInviteContactsResponse();
                break;
            case HANDLER_WHAT_MSG_GET_ALT12_CONTACTS:
            	mResponseStatus = (ApiResponse) msg.obj;
            	handleGetAlt12ContactsResponse();
                break;
            case HANDLER_WHAT_MSG_INVITE_FRIENDS:
            	mResponseStatus = (ApiResponse) msg.obj;
            	handleInviteFriendsResponse();
                break;
            }
        }
    };
}
