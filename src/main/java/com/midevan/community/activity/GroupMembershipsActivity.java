/*
 * Lists the memberships of one group, filtered by all, pending or blocked, and lets the viewer act
 * on each member. Callers start it through callGroupMemberships, whose intent extras onCreate
 * reads into fields. onResume and the filter buttons then call requestMemberships, which runs a
 * GenericRESTStatusAsyncTask that reports back through mAsyncTaskEventHandler. A list result is
 * stored in mMemberships and turned into a fresh GroupMembershipsListAdapter, while the approve,
 * deny, block and remove tasks reload the list when they succeed. Rows carry their Membership as
 * the view tag, which is how onClick tells a row tap from a filter button tap.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Membership;
import com.midevan.community.model.response.GroupMembershipsResponse;
import com.midevan.community.task.GenericRESTStatusAsyncTask;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays users
 * in given group. 
 */
public class GroupMembershipsActivity extends BaseListActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Message what codes: each task is built with one of these, and the handler switches on it to
	 * decide how to treat the ApiResponse in msg.obj. Only code 1 is handled as a list result; all
	 * the others fall to the default branch.
	 */
	private static final int HANDLER_WHAT_MSG_GET_MEMBERSHIPS = 1;
	private static final int HANDLER_WHAT_MSG_BLOCK_USER = 2;
	private static final int HANDLER_WHAT_MSG_APPROVE_MEMBERSHIP = 3;
	private static final int HANDLER_WHAT_MSG_DENY_MEMBERSHIP = 4;
	private static final int HANDLER_WHAT_MSG_REMOVE_FROM_GROUP = 5;
	private int mEntityId;
	private Button mBnAll;
	private Button mBnPending;
	private Button mBnBlocked;
	/**
	 * Filter sent with each list request; null is treated like "all" when initListView highlights
	 * a button.
	 */
	private String mFilterType = null;
	/**
	 * Last ApiResponse delivered to the handler, shared between handleMessage and
	 * handleMembershipsResponse.
	 */
	private ApiResponse mResponseStatus = null;	
	/**
	 * Latest list from the server. The adapter gets a copy, so changing this list does not change
	 * the rows shown until initListView runs again.
	 */
	private List<Membership> mMemberships = null;	
	/**
	 * Page sent with every list request. It is read once from the intent and never advanced here,
	 * so only the starting page is fetched.
	 */
	private int mPageNumber;
	
	/**
	 * Generic way to call this activity
	 * @param aContext
	 * @param aEntityId
	 * @param filterType
	 */
	public static void callGroupMemberships(Context aContext, Integer aEntityId, String filterType) {
		// The page is fixed at 1 here. onCreate falls back to entity id 0 and page 1 when these
		// extras are absent.
		Intent intent = new Intent(aContext, GroupMembershipsActivity.class);
		intent.putExtra("entityId", aEntityId);
		intent.putExtra("filterType", filterType);
		intent.putExtra("pageNumber", 1);
		aContext.startActivity(intent);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// The theme is set before any content view is inflated, so the layout picks it up.
		setTheme(Utils.getCurrentTheme(this));
		
		mEntityId = getIntent().getIntExtra("entityId", 0);
		mFilterType = getIntent().getStringExtra("filterType");
		mPageNumber = getIntent().getIntExtra("pageNumber", 1);
		
		// Without a connection the no-internet view is shown and initUI is skipped, so the filter
		// buttons and list are never set up.
		boolean isInternetAvailable = InternetUtils.isInternetAvailable(this);		
		if (isInternetAvailable) {
			ViewUtils.setContentViewWithGCRetry(this, R.layout.community_group_memberships_activity);
			initUI();
		}
		else {
			ViewUtils.setContentViewNoInternet(this, this.getClass());
		}		
	}

	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		boolean isInternetAvailable = InternetUtils.isInternetAvailable(this);
		if (isInternetAvailable) {
			// Every resume reloads the list, including the first one after onCreate, so data is
			// fetched when the activity opens and again whenever the user returns to it.
			requestMemberships();
		}		
	}
	
	/**
	 * Fields are cleared before super.onDestroy, and drawables under the root view are unbound
	 * afterwards.
	 */
	protected void onDestroy() {
		
		//Reset the member variables
		mEntityId = 0;
		mFilterType = null;
		mPageNumber = 0;
		
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	private void initUI() {
		mBnAll = (Button)findViewById(R.id.bn_all);		
		mBnPending = (Button)findViewById(R.id.bn_pending);
		mBnBlocked = (Button)findViewById(R.id.bn_blocked);
		
		mBnAll.setOnClickListener(this);
		mBnPending.setOnClickListener(this);
		mBnBlocked.setOnClickListener(this);
		
		initListView();
	}
		
	//Highlights the current filter button and sets the adapter for this.mMemberships
	private void initListView() {		
		// Only the button for the current filter gets the pressed look; the others are left as
		// they are, and onClick resets them when the filter changes. Any filter string other than
		// "all" or "blocked" falls through to the pending button.
		if (mFilterType == null || mFilterType.equals("all")) {			
			mBnAll.setBackgroundResource(R.drawable.bn_green_pressed);
		}
		else if(mFilterType.equals("blocked")) {
			mBnBlocked.setBackgroundResource(R.drawable.bn_green_pressed);
		}
		else {
			mBnPending.setBackgroundResource(R.drawable.bn_green_pressed);
		}
		
        getListView().setCacheColorHint(0);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // The adapter is replaced on each call and given a copy of mMemberships, or null when
        // nothing has loaded yet, which the adapter treats as an empty list.
        getListView().setAdapter(new GroupMembershipsListAdapter(mMemberships != null ? new ArrayList<Membership>(mMemberships) : null));
    }	
	
	/**
	 * Shared by the three filter buttons and by every list row, since getView registers the
	 * activity as each row's listener. Filter taps set mFilterType, restyle all three buttons and
	 * reload; a row tap is recognised by the Membership stored in its tag.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.bn_all) {
			mFilterType = "all";
			mBnAll.setBackgroundResource(R.drawable.bn_green_pressed);
			mBnPending.setBackgroundResource(R.drawable.bn_blue_state);
			mBnBlocked.setBackgroundResource(R.drawable.bn_blue_state);
			requestMemberships();
		}
		else if (v.getId() == R.id.bn_pending) {
			mFilterType = "pending";
			mBnAll.setBackgroundResource(R.drawable.bn_blue_state);
			mBnPending.setBackgroundResource(R.drawable.bn_blue_pressed);
			mBnBlocked.setBackgroundResource(R.drawable.bn_blue_state);
			requestMemberships();
		}
		else if (v.getId() == R.id.bn_blocked) {
			mFilterType = "blocked";
			mBnAll.setBackgroundResource(R.drawable.bn_blue_state);
			mBnPending.setBackgroundResource(R.drawable.bn_blue_state);
			mBnBlocked.setBackgroundResource(R.drawable.bn_blue_pressed);
			requestMemberships();
		}
		else if (v.getTag() instanceof Membership) {
			//Membership list item is clicked
			final Membership membership = (Membership) v.getTag();			
			clickedOnMembership(membership);
		}
			
	}
	
	/**
	 * Taps on the viewer's own row are ignored. That check runs only when the row's username and
	 * the stored username and user id are all present; a match on either the id or the username
	 * ends the method.
	 */
	private void clickedOnMembership(final Membership membership) {
		//No need to do anything if it is the user himself that is clicked
		if (membership.getUser().getUsername() != null && CommunitySharedPreferences.getUsername(this) != null && CommunitySharedPreferences.getUserId(this) != null) {
			// Concatenating with an empty string turns the numeric id into text, so it can be
			// compared with the stored user id string.
			String userId = "" + membership.getUser().getId();
			
			if (userId.equals(CommunitySharedPreferences.getUserId(this)) || membership.getUser().getUsername().equals(CommunitySharedPreferences.getUsername(this))) {
				return;
			}
		}
		
		// The state chooses the menu: "requested" and "needs_approval" offer approve, deny and
		// block, "active" offers remove and block, and any other state shows nothing. The which
		// index follows the order of items in the array resource, so reordering that array changes
		// the action each entry triggers.
		if (membership.getState().equals("requested") || membership.getState().equals("needs_approval")) {
			Utils.getAlertDialogBuilder(this)
		    	.setTitle(R.string.options)
		    	.setItems(R.array.group_memberships_requesting_options_list, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			switch (which) {
            			    case 0:
            			    	//Approve membership
            			    	requestApproveMembership(membership);
            			        break;
            			    case 1:
            			    	//Deny membership
            			    	requestDenyMembership(membership);
            			        break;
            			    case 2:
            			    	//Block user
            			    	requestBlockUser(membership);
            			        break;
		    			}
		    		}
		    	        	
		    	})
		    	.create().show();
		}
		else if (membership.getState().equals("active")) {
			Utils.getAlertDialogBuilder(this)
	    		.setTitle(R.string.options)
	    		.setItems(R.array.group_memberships_active_options_list, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {	        			    	    
	    				switch (which) {
	    				case 0:
	    					//Remove from group
	    					requestRemoveFromGroup(membership);	    					
	    					break;
	    				case 1:
	    					//Block user
	    					requestBlockUser(membership);	    					
	    					break;
	    				}	    				
	    			}	    	        	
	    		})
	    		.create().show();
		}
	}
	
	/**
	 * Each of the four action requests passes the task its own leading number plus the Membership,
	 * and none shows a progress dialog; the handler reloads the list when one succeeds.
	 */
	private void requestBlockUser(Membership membership) {
		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_BLOCK_USER);		
		task.execute(Integer.valueOf(31), membership);
	}
	
	private void requestRemoveFromGroup(Membership membership) {
		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_REMOVE_FROM_GROUP);		
		task.execute(Integer.valueOf(32), membership);
	}
	
	private void requestDenyMembership(Membership membership) {
		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_DENY_MEMBERSHIP);		
		task.execute(Integer.valueOf(33), membership);
	}
	
	private void requestApproveMembership(Membership membership) {
		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_APPROVE_MEMBERSHIP);		
		task.execute(Integer.valueOf(34), membership);
	}
	
	/**
	 * Requests the memberships of the group.
	 * Parent group entity id is a member variable to
	 * this activity. 
	 */	
	private void requestMemberships() {
		// The progress dialog shown here is dismissed only in handleMembershipsResponse, once the
		// list result arrives.
		Utils.ThemeProgressDialog.show(this, R.string.loading);		
		GenericRESTStatusAsyncTask task = new GenericRESTStatusAsyncTask(this, mAsyncTaskEventHandler, HANDLER_WHAT_MSG_GET_MEMBERSHIPS);		
		// Arguments go in the order number, group id, filter, page. mFilterType may still be null
		// if the intent carried no filter.
		task.execute(Integer.valueOf(30), mEntityId, mFilterType, mPageNumber);
	}


	/**
	 * This handler processes the response messages
	 * of the async tasks.
	 */
	private Handler mAsyncTaskEventHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);			
			// Any code other than the list code is treated as an action result. A null or
			// unsuccessful response shows the error dialog, and a success calls requestMemberships
			// so the rows reflect the change.
			switch (msg.what)  {				
	            case HANDLER_WHAT_MSG_GET_MEMBERSHIPS:
	            	mResponseStatus = (ApiResponse) msg.obj;
	            	handleMembershipsResponse();
	                break;
	            default:
	            	mResponseStatus = (ApiResponse) msg.obj;
	            	if (mResponseStatus == null || !mResponseStatus.isStatusSuccess()) {
	            		CommonLib.showRESTStatusErrorDialog(GroupMembershipsActivity.this, mResponseStatus);
	            	}
	            	else {
	            		requestMemberships();
	            	}
	        		break;
			}

		}
	};	
	
	/**
	 * This method is called from the message handler
	 * when the memberships result has been received. 
	 */
	private void handleMembershipsResponse() {
		Utils.ThemeProgressDialog.dismiss();
		
		// A null response goes to the error branch. On success the payload is cast to
		// GroupMembershipsResponse, and the list is rebuilt before the empty check, so an empty
		// result clears the old rows and then shows the no-members dialog.
		if (mResponseStatus != null && mResponseStatus.isStatusSuccess()) {
			GroupMembershipsResponse gmr = (GroupMembershipsResponse) mResponseStatus.getObj();
			mMemberships = gmr.getMemberships();
			
			initListView();
			
			if (mMemberships == null || mMemberships.size() == 0) {
				showNoMembershipsFoundDialog();	
			}
		}
		else {
			CommonLib.showRESTStatusErrorDialog(GroupMembershipsActivity.this, mResponseStatus);
		}		
	}	
	
	/**
	 * This method displays a alert dialog to
	 * inform the user that no memberships where found to display.
	 */
	private void showNoMembershipsFoundDialog() {
		// The OK button has no listener, so it only closes the dialog.
		Utils.getAlertDialogBuilder(this)
            .setTitle(getString(R.string.no_members))
            .setMessage(getString(R.string.no_members_found))
            .setPositiveButton(R.string.ok, null)
            .create()
            .show();
	}

	public void onCancel(DialogInterface dialog) {
		//Does not do anything
	}	
	
	/**
	 * The adapter for the memberships list view	
	 */
	class GroupMembershipsListAdapter implements ListAdapter {
		/**
		 * Holds the list given at construction; a new adapter is made for each load instead of
		 * updating this one.
		 */
		private List<Membership> mListAdapterMemberships = null;
		
		public GroupMembershipsListAdapter(List<Membership> aMemberships) {
			mListAdapterMemberships = aMemberships;
		}
		
		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void registerDataSetObserver(DataSetObserver observer) {}

		public void unregisterDataSetObserver(DataSetObserver observer) {}

		public int getCount() {
			// A null list counts as zero rows.
			return (mListAdapterMemberships != null ? mListAdapterMemberships.size() : 0);
		}

		public Object getItem(int position) {
			return mListAdapterMemberships.get(position);
		}

		public long getItemId(int position) {
			Membership membership = mListAdapterMemberships.get(position);
			// Row ids come from the membership id, in line with hasStableIds returning true.
			return membership.getId();
		}

		public int getItemViewType(int position) {
			return 1;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			 final Membership membership = (Membership) getItem(position);
			 
		     View userInfoItem = null;
		     // A recycled row is reused as is. The date and thumbnail are cleared when missing, so
		     // a recycled row does not keep the previous member's values, but the name is only
		     // overwritten when one is present.
		     if (convertView == null) {
		    	 userInfoItem = (ViewGroup)getLayoutInflater().inflate(R.layout.community_user_info_item, parent, false);
		     }
		     else {
		    	 userInfoItem = convertView;
		     }
		     // The tag lets onClick find the Membership for a tapped row.
		     userInfoItem.setTag(membership);
		     
		     if (membership.getUser() != null && membership.getUser().getUsername() != null) {
		    	 TextView tvUserName = (TextView) userInfoItem.findViewById(R.id.tv_name);		    	 
		    	 tvUserName.setText(membership.getUser().getUsername());
		     }
		     
		     if (membership.getUser().getCreatedAt() != null) {
				 TextView tvMemberSince = (TextView) userInfoItem.findViewById(R.id.tv_member_since);
				 String createdAtStr = SlipDateUtils.mediumDateString(membership.getUser().getCreatedAt());				 
				 // The text is the member_since string, a space, then the medium date string of
				 // the user's creation date.
				 tvMemberSince.setText(getString(R.string.member_since) + " " + createdAtStr);
			 }
			 else {
				 ((TextView) userInfoItem.findViewById(R.id.tv_member_since)).setText("");
			 }
		     
		     if (membership.getUser().getUserPhotoThumbnailUrl() != null) {
		    	 CommonLib.ImageViewUtils.setViewImage(GroupMembershipsActivity.this, (ImageView)userInfoItem.findViewById(R.id.iv_thumbnail), membership.getUser().getUserPhotoThumbnailUrl());		    	 
		     }
		     else {
		    	 ((ImageView)userInfoItem.findViewById(R.id.iv_thumbnail)).setImageDrawable(null);
		     }
		     
		     userInfoItem.setOnClickListener(GroupMembershipsActivity.this);
		     
		     return userInfoItem;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			// Agrees with getCount: a null list and an empty list both count as empty.
			return (mListAdapterMemberships == null || mListAdapterMemberships.size() == 0);
		}
	}

}
