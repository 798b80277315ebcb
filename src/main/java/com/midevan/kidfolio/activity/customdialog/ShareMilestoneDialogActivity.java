/*
 * Presents a milestone post's sharing choices as a dialog: Kidfolio, Facebook, Twitter, SMS and a
 * checklist of the user's groups. The static startActivity must run first, because it stores the
 * post and its upload key in static fields that onCreate, the static SMS and Twitter helpers and
 * the wait tasks all read and update. onCreate binds the buttons, mirrors the post's share flags
 * in the checkmarks and loads the groups, from the cache or a background fetch, into GroupAdapter.
 * Share Now collects the checked group ids, adds the Kidfolio group when that flag is set, asks
 * Facebook for permission when needed, and then either hands the post to the running upload or
 * saves it before returning it as the result. SMS and Twitter act at once, and first poll for the
 * uploaded post when the post has no server id yet.
 */
package com.midevan.kidfolio.activity.customdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midevan.community.activity.CreateGroupActivity;
import com.midevan.community.activity.GroupInfoActivity;
import com.midevan.community.activity.invite.InviteFriendsActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.IntentRequestCodes;
import com.midevan.community.model.Post;
import com.midevan.community.model.response.MyGroupsResponse;
import com.midevan.community.os.Log;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.BackgroundUploadUtils;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.BaseKidfolioActivity;
import com.midevan.kidfolio.model.settings.Settings;
import com.midevan.kidfolio.util.KidfolioCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareMilestoneDialogActivity  extends BaseKidfolioActivity implements View.OnClickListener {
	private static final String TAG = "ShareMilestoneDialogActivity";
	private static final String EVENTID = "Share Milestone";
	private static final String EVENTID_PRESSED = EVENTID + " - Share Button Pressed";
	private static final String FILTER_ANNOUNCEMENTS = "Announcements";
	/**
	 * Post being shared. startActivity sets it before launch; each toggle writes its flag here,
	 * and the wait tasks copy the uploaded id and link into it. It is static so the static SMS and
	 * Twitter paths can reach it.
	 */
	private static Post sPost;
	/**
	 * Key of the post's background upload, used to look up the uploaded post, to update it and to
	 * test whether it is still in progress.
	 */
	private static String sPostKey;
	private GroupAdapter mAdapter;
	List<Object> groups;
	private ListView mListView;
	static int sGroupCount = 1;
	private ImageView mBnSms;
	private ImageView mBnKidfolio;
	private ImageView mBnFacebook;
	private ImageView mBnTwitter;
	private Button mBnShareNow;
	private Button mBnNoThanks;
	
	
	/**  Lifecycle  */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before the layout is inflated so the inflated views pick it up.
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this,
				R.layout.share_milestone_dialog_activity);
		// Views must be fetched before listeners and initial state are applied, since both
		// dereference the button fields.
		fetchReferenceToViews();
		setListeners();
		initializeViews();
		// Pushes the post's current state to its background upload as soon as the dialog opens,
		// but only when startActivity supplied both a post and a key.
		if (sPost != null && sPostKey != null) {
			BackgroundUploadUtils.asyncUpdatePost(this, sPostKey, sPost);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, anchoring this screen's help layout on the root view.
		HelpPopup.show(this, R.id.RootView, R.layout.share_milestone_dialog_activity_help);
	}

		
	/**  Button Listeners  */	
	public final void onClick(final View view) {
		 switch (view.getId()) {
	        case R.id.bn_kidfolio: kfOnClick(); break;
	        case R.id.bn_facebook: fbOnClick(); break;
	        case R.id.bn_twitter: twOnClick(this); break;
	        case R.id.bn_sms: {
	        	AnalyticsUtils.logEvent(EVENTID_PRESSED,  "describe_share_by_sms", "Button", "SMS");
	        	smsOnClick(this); 
	        	break; 
	        }
	        case R.id.bn_sharenow:
	          // Share Now does nothing when no post has been handed in. Otherwise it logs first,
	          // then stores the toggles as settings, then starts the save chain.
	          if (sPost != null) {
	        	  logEvent();
	        	  // Persists each of the three share flags through Settings.
	        	  saveSettings(this);  
	              preparePostForSharing(this);
	          }
	          break;
	        case R.id.bn_nothanks: { 
	        	AnalyticsUtils.logEvent(EVENTID_PRESSED,  "describe_share_no_thanks", "Button", "No Thanks");
	        	// While the upload is still running, finishWithWarning waits for OK and returns
	        	// RESULT_OK with the post. Otherwise the activity closes with no result set.
	        	if (BackgroundUploadUtils.isUploadInProgress(sPostKey)) {
	        		finishWithWarning();
	        	} else {
	        		finish();
	        	}        
	        	break;
	        }
	    }
	}

	/**  Save Settings */
	private void saveSettings(Context aContext) {
		Settings.setShareWithKidfolio(aContext, sPost.getIsSharedToKf());
		Settings.setShareWithFacebook(aContext, sPost.getIsSharedToFb());
		Settings.setShareWithTwitter(aContext, sPost.getIsSharedToTw());
		
	}

	/**  Send SMS */
	private static void smsWaitForPost(Context aContext) {
		Log.w(TAG, "SMS wait for post");
		SmsWaitForPostAsyncTask task = new SmsWaitForPostAsyncTask(aContext);
		task.execute(new String[] { sPostKey });
	}

	private static void smsOnClick(Context aContext) {
		
		// An id of zero or less means the server has not assigned the post yet, so its link is
		// unknown and sending waits for the upload.
		if (sPost.getId() <= 0) {
			smsWaitForPost(aContext);	
		} else {
			String message = smsGetMessage(aContext, sPost);
			try {
		  		SystemServices.SMS.send(aContext, message);
			} catch (Exception ex) {
				Log.e(TAG, "Twitter send error", ex);
				Utils.ThemeAlertDialog.showError(aContext, R.string.sms_send_error);
			}
		}
	}

	/**
	 * Joins the non-empty parts with ". " and always ends with the link. For example, milestone
	 * "First steps", body "Walked today" and link L give "First steps. Walked today. L". When both
	 * parts are empty, the default SMS text is followed by a space and the link.
	 */
	private static String smsGetMessage(Context aContext, Post aPost) {
		String link = aPost.getLink();
		String milestone = aPost.getMilestoneText();
		String body = aPost.getBody();
		String sms;
		if (isEmpty(milestone) == false && isEmpty(body) == false) {
			sms = milestone + ". " + body + ". " + link;
		} else if (isEmpty(milestone) == false) {
			sms = milestone + ". " + link;
		} else if (isEmpty(body) == false) {
			sms = body + ". " + link;
		} else {
			sms = aContext.getResources().getString(R.string.smsDefaultBody) + " " + link;
		}
		return sms;
	}
	
	/**
	 * Treats null and whitespace-only text alike as empty, so "   " never ends up in a message.
	 */
	private static boolean isEmpty(String string) {
		return string == null || string.trim().equals("");
	}


	/**  Kidfolio Button  */	
	private void kfOnClick() {
		// The first tap opens an opt-in dialog instead of toggling. The first-share flag is
		// cleared before the dialog shows, so it appears only once even if cancelled. Later taps
		// simply toggle.
		if(Settings.getFirstShareWithKidfolio(this)) {
			Settings.setFirstShareWithKidfolio(this, false);
			kfShareOptIn(this);
		} else {
			kfToggle();
		}
	}
	
	private void kfToggle(){
		// kfSet updates the post flag and the checkmark together, keeping the button in step with
		// what will be saved.
		kfSet(!kfGet());
	}
	
	protected void kfSet(boolean value) {
		sPost.setIsSharedToKf(value);
		kfSetUi(value);
	}

	protected boolean kfGet() {
		return sPost.getIsSharedToKf();
	}

	protected void kfSetUi(boolean aValue) {
		if(aValue) {
			// Checked shows the checkmark drawable; unchecked shows the trans drawable.
			mBnKidfolio.setImageResource(R.drawable.bn_share_checkmark);
		} else {
			mBnKidfolio.setImageResource(R.drawable.trans);
		}
	}

	/**
	 * OK turns Kidfolio sharing on and Cancel turns it off, whatever the state was before.
	 */
	private void kfShareOptIn(Context aContext) {
		android.app.AlertDialog.Builder builder = Utils.getAlertDialogBuilder(aContext, R.string.sharing_kidfolio_title, R.string.sharing_kidfolio_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				kfSet(true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				kfSet(false);
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/**  Facebook Button  */	
	private void fbOnClick() {
		fbToggle();
	}
	
	private void fbToggle(){
		fbSet(this, !fbGet());
	}
	
	/**
	 * Turning Facebook on needs authorization first, and the flag is set only when the listener
	 * reports "true". Boolean.valueOf treats any other string, or null, as false, and that path
	 * counts as a cancel. Turning it off needs no authorization.
	 */
	protected void fbSet(final Activity aActivity, boolean value) {
		
		if(value){ //connect
			
			FacebookSdk3Utils.authorize(aActivity, R.string.signing_in, new FacebookSdk3Utils.Listener() {
				public void onComplete(String aState) {
					Boolean state = Boolean.valueOf(aState);
					if(state) {
						fbSetAuthorized(true);
					} else {
						fbAuthCanceled(aActivity);
					}
				}
			});
		}
		else { // disconnect
			fbSetAuthorized(value);
		}
	}

	protected void fbSetAuthorized(boolean value) {
		sPost.setIsSharedToFb(value);	
		fbSetUi(value);
	}
	
	/**
	 * Shows the cancel error and clears the Facebook flag and checkmark. Both the toggle and the
	 * share-time authorization use it.
	 */
	public void fbAuthCanceled(Context aContext) {
		Utils.ThemeAlertDialog.showError(aContext, R.string.facebook_cancel_share);
		fbSetAuthorized(false);
	}

	protected boolean fbGet() {
		return sPost.getIsSharedToFb();
	}

	/**
	 * Same checkmark and trans drawables as the Kidfolio button.
	 */
	protected void fbSetUi(boolean aValue) {
		if(aValue) {
			mBnFacebook.setImageResource(R.drawable.bn_share_checkmark);
		} else {
			mBnFacebook.setImageResource(R.drawable.trans);
		}
	}

	
	/**  Twitter Button  */	
	private static void twOnClick(Context aContext) {
		if(sPost.getId() <= 0) {
			twWaitForPost(aContext);
		} else {
			String message = twGetMessage(aContext, sPost);
			try {
				Intent intent = SystemServices.Twitter.getIntent(aContext, message);
				aContext.startActivity(intent);
			} catch (Exception ex) {
				Log.e(TAG, "Twitter send failed", ex);
				Utils.ThemeAlertDialog.showError(aContext, R.string.twitter_send_error);
			}	
		}
	}

	/**
	 * Builds the text without the link, trims it to fit and then appends the link. Parts are
	 * chosen the same way as in smsGetMessage.
	 */
	private static String twGetMessage(Context aContext, Post aPost) {
		String link = aPost.getLink();
		String milestone = aPost.getMilestoneText();
		String body = aPost.getBody();
		String tweet;
		if (isEmpty(milestone) == false && isEmpty(body) == false) {
			tweet = milestone + ". " + body + ". ";
		} else if (isEmpty(milestone) == false) {
			tweet = milestone + ". ";
		} else if (isEmpty(body) == false) {
			tweet = body + ". ";
		} else {
			tweet = aContext.getResources().getString(R.string.twitterDefaultBody) + " ";
		}
		// Keep the tweet, including the link, within 140 characters
		int twitterLengthLimit = 140 - link.length() - 2;
		if (tweet.length() > twitterLengthLimit) {
			tweet = tweet.substring(0, twitterLengthLimit);
		}
		tweet = tweet + link;
		return tweet;
	}

	/**
	 * Same polling as smsWaitForPost, but twOnClick is re-run once the post is found.
	 */
	private static void twWaitForPost(Context aContext) {
		Log.w(TAG, "Twitter wait for post");
		TwWaitForPostAsyncTask task = new TwWaitForPostAsyncTask(aContext);
		task.execute(new String[] { sPostKey });
	}

	/**
	 * No setter for this flag appears here, so it only reflects the value the post came in with.
	 * It is read for the checkmark, the analytics and saveSettings.
	 */
	protected boolean twGet() {
		return sPost.getIsSharedToTw();
	}

	protected void twSetUi(boolean value) {
		if(value) {
			mBnTwitter.setImageResource(R.drawable.bn_share_checkmark);
		} else {
			mBnTwitter.setImageResource(R.drawable.trans);
		}
	}

	
	

		
	/** UI  */
	private void fetchReferenceToViews() {
		mBnSms 			= (ImageView) findViewById(R.id.bn_sms);
		mBnKidfolio 	= (ImageView) findViewById(R.id.bn_kidfolio);
		mBnFacebook 	= (ImageView) findViewById(R.id.bn_facebook);
		mBnTwitter 		= (ImageView) findViewById(R.id.bn_twitter);
		mBnShareNow 	= (Button) findViewById(R.id.bn_sharenow);
		mBnNoThanks 	= (Button) findViewById(R.id.bn_nothanks); 
	}

	private void setListeners() {
		mBnSms.setOnClickListener(this);
		mBnKidfolio.setOnClickListener(this);
		mBnFacebook.setOnClickListener(this);
		mBnTwitter.setOnClickListener(this);
		mBnShareNow.setOnClickListener(this);
		mBnNoThanks.setOnClickListener(this);
	}

	/**
	 * Reflects the post's three flags in the buttons, then loads the group list without forcing a
	 * reload.
	 */
	private void initializeViews() {
		fbSetUi(sPost.getIsSharedToFb());
		kfSetUi(sPost.getIsSharedToKf());
		twSetUi(sPost.getIsSharedToTw());		
		populateMyGroups(false);
	}
	
	/**
	 * Fetches when forced or when no cached groups exist: a progress dialog shows while the
	 * blocking cache fill runs in the background. A null response becomes an empty list, so the
	 * list still shows its empty rows and the create-group footer.
	 */
	private void populateMyGroups(boolean forceReload){	

		if(forceReload == true || KidfolioCache.getCacheMyGroups() == null){
			
			Utils.ThemeProgressDialog.show(this, R.string.loading);
		
			new AsyncTask<Void, Void, MyGroupsResponse>() {
	
				@Override
				protected MyGroupsResponse doInBackground(Void... params) {		
					return KidfolioCache.blockingCacheMyGroups(ShareMilestoneDialogActivity.this);
				}
	
				@Override
				protected void onPostExecute(MyGroupsResponse myGroupsResponse) {				
					Utils.ThemeProgressDialog.dismiss();
					if (myGroupsResponse == null) {
						updateUIWithMyGroups(new ArrayList<Object>());
					} else {
						updateUIWithMyGroups(myGroupsResponse.getGroups());
					}
				}
	
			}.execute();
		} else {
			// The cached group list is passed in directly and is sorted and filtered in place.
			updateUIWithMyGroups(KidfolioCache.getCacheMyGroups().getGroups());
		}
	}
	
	/**
	 * Sorts by name first and then removes every group whose name starts with "Announcements".
	 * Each element must be a Group, since both steps cast. A new adapter is built each time,
	 * seeding check states from the post's stored group ids.
	 */
	private void updateUIWithMyGroups(List<Object> groups){
		
		//Sort Groups by Name
		Collections.sort(groups, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String lhsName = ((Group)lhs).getName();
				String rhsName = ((Group)rhs).getName();
				return lhsName.compareTo(rhsName);
			}
		});
		
		// Filter out announcements groups
		Iterator<Object> iterator = groups.iterator();
		while(iterator.hasNext()) {
			Group item = (Group) iterator.next();
			String name = item.getName();
			if (name != null && name.startsWith(FILTER_ANNOUNCEMENTS)) {
				iterator.remove();
			}
		}
		
		
		mAdapter = new GroupAdapter(this, groups, sPost);
		mListView = (ListView) findViewById(R.id.shareWithGroupsListView);
		mListView.setAdapter(mAdapter);
		// A zero cache color hint is transparent, so the list background shows through while
		// scrolling.
		mListView.setCacheColorHint(0);
	}
	
	
	/** Activity Results */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		switch (requestCode) {
		
	        // This is the create-group request sent from the list footer. On success the user is
	        // sent to invite friends to the new group, and a missing group id (0) skips that step.
	        case IntentRequestCodes.CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP:
	        {	
	        	 if (resultCode == RESULT_OK) {	  

	        		//Launch invite
	        		int groupId = data.getIntExtra(GroupInfoActivity.INTENT_EXTRAS_KEY__GROUPID, 0);
	 	        	if(groupId != 0){
	 	        		InviteFriendsActivity.startActivityForResult(this, groupId, "join_group", 601);
	 	        	}
	        	 }    
	        }
	        break;
	        // Request 601 is the invite screen launched after a group is created. Whatever its
	        // result, groups are reloaded from the server so the new group appears.
	        case 601:
	        {
	        	populateMyGroups(true);
	        }
	        break;
	        default:
	            break;
		}
	}
	
	
	/** Adapter for Group List */
    public class GroupAdapter extends BaseAdapter implements View.OnClickListener {	
        
    	/**
    	 * The list always reserves at least three group slots, and the missing ones are filled
    	 * with invisible rows. For example, one group gives four positions: one row, two blank
    	 * rows and the footer.
    	 */
    	private static final int MIN = 3;
    	private static final int NUMBER_OF_ROWS = 4;    	
    	private List<Object> groups;
        LayoutInflater lm = null;
        /**
         * Check states, parallel by index to groups. Rows, clicks and the id collection all index
         * both lists with the same position, so the two must stay the same size and order.
         */
        private List<Boolean> isGroupShared;
        private Context context;
        
        public GroupAdapter(Context aContext, List<Object> groups, Post post) {
            lm = LayoutInflater.from(aContext);
            this.groups = groups;            
            this.isGroupShared = initGroupShared(groups, post);
            context = aContext;
       }
        
        /**
         * New check states are computed before groups is replaced, because each lookup searches
         * the old list.
         */
        public void setGroups(List<Object> groups) {
        	this.isGroupShared = updateGroupShared(groups);
        	this.groups = groups;
        	notifyDataSetChanged();
        }
        
        private List<Boolean> updateGroupShared(List<Object> newGroups) {
        	List<Boolean> newList;
        	if(newGroups == null) {
        		newList = new ArrayList<Boolean>();
        	} else {
        		newList = new ArrayList<Boolean>(newGroups.size());
        		for(int i=0;i<newGroups.size();i++) {
        			boolean oldValue = isGroupShared((Group)newGroups.get(i));
        			newList.add(oldValue);
        		}
        	}
        	return newList;
        }

        /**
         * Finds the group in the old list with indexOf, so matching uses Group equality. A group
         * not found, or an index past the old flags, reads as unchecked.
         */
        private boolean isGroupShared(Group newGroup) {
        	boolean result = false;
        	int index = groups.indexOf(newGroup);
        	if(index >= 0) {
        		try {
        			result = isGroupShared.get(index);
        		} catch(IndexOutOfBoundsException ex) {
        			result = false;
        		}
        	}
        	return result;
        }
        
        /**
         * A group starts checked only if its id is in the post's stored group ids. A null id list
         * leaves every group unchecked, and a null group list yields no flags.
         */
        private List<Boolean> initGroupShared(List<Object> groups, Post post) {
        	List<Boolean> list;
        	if(groups == null) {
        		list = new ArrayList<Boolean>();
        	} else {
        		list = new ArrayList<Boolean>(groups.size());
        		List<Integer> legacyGroupIds  = post.getLegacyGroupIds();
        		for(int i = 0; i < groups.size(); i++) {
        			Group group = (Group) groups.get(i);
        			if (legacyGroupIds == null) {
        				list.add(false);
        			} else {
        				list.add(legacyGroupIds.contains(group.getId()));		
        			}	        			
        		}
        	}
        	return list;
        }
        
        /**
         * The last position is always the footer. Positions past the real groups, which exist only
         * when there are fewer than MIN, get invisible rows. For example, five groups give
         * positions 0 to 4 as rows and position 5 as the footer.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {
           	if(position == getCount() - 1){
            	return getFooter(convertView);
           	} else if(groups.size() < MIN && position >= groups.size()) {
				return getEmptyRow(convertView);
            } else {
            	return getRow(position, convertView);
            }			
        }
    
       
        
        /**
         * Inflates a fresh row on every call rather than reusing convertView. The position stored
         * as the tag is what onClick reads to find the group.
         */
        private View getRow(int postion, View convertView){
			ViewGroup coveringLayout = (ViewGroup)lm.inflate(R.layout.share_group_listview_row, null);
			setVisiblity(coveringLayout, View.VISIBLE);
			coveringLayout.setClickable(true);
			coveringLayout.setOnClickListener(this);
			coveringLayout.setTag(postion);
			
			Group group = (Group)groups.get(postion);
			
			//Set text
			TextView groupTextView = (TextView) coveringLayout.findViewById(R.id.groupNameTextView);	
			groupTextView.setText(group.getName());
			
			//Set check boxes
			if(isGroupShared.get(postion)) {
				((ImageView)coveringLayout.findViewById(R.id.groupCheckbox)).setBackgroundResource(R.drawable.checkmark_on);
			} else {
				((ImageView)coveringLayout.findViewById(R.id.groupCheckbox)).setBackgroundResource(R.drawable.checkmark_off);
			}
			
			//Set icons per group type
			if(group.isPrivateGroup()){
				((ImageView)coveringLayout.findViewById(R.id.groupUnlockTypeImageView)).setBackgroundResource(R.drawable.group_private);
			} 
			// These checks are independent, so if several type tests held, the later icon would
			// replace the earlier one.
			if(group.isPublicGroup()){
				((ImageView)coveringLayout.findViewById(R.id.groupUnlockTypeImageView)).setBackgroundResource(R.drawable.group_public);
			} 
			if(group.isSecretGroup()){
				((ImageView)coveringLayout.findViewById(R.id.groupUnlockTypeImageView)).setBackgroundResource(R.drawable.group_secret);
			} 

            return coveringLayout;                    	
        }

		private void setVisiblity(View convertView, int visiblity) {
			convertView.setVisibility(visiblity);
		}
		
		/**
		 * The invisible row keeps its height but gets no listener, so blank slots cannot be
		 * tapped.
		 */
		private View getEmptyRow(View convertView){
            ViewGroup coveringLayout = (ViewGroup)lm.inflate(R.layout.share_group_listview_row, null);
            setVisiblity(coveringLayout, View.INVISIBLE);
            return coveringLayout;                    	
        }
        
        /**
         * The footer's create-group button goes through this adapter's onClick.
         */
        private View getFooter(View convertView){
            ViewGroup coveringLayout = (ViewGroup)lm.inflate(R.layout.share_group_listview_footer, null);
            coveringLayout.setClickable(true);
            Button createNewGroupButton = (Button) coveringLayout.findViewById(R.id.createNewGroupButton);
            createNewGroupButton.setOnClickListener(this);
            return coveringLayout;  
        }
    
        @Override
        public final int getCount() {
        	// Group count, raised to MIN, plus one footer slot.
        	int count = groups.size();
        	if(count < MIN){
        		count = MIN;
        	}
            return count + 1; //Plus 1 for the create new group button.
        }

        @Override
        public final Object getItem(int position) {
            return groups.get(0);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }
        

		@Override
		public void onClick(View view) {
			// The footer button starts group creation for a result handled in onActivityResult. A
			// row click toggles the row at its tagged position.
			switch(view.getId()){
				case (R.id.createNewGroupButton):
					Intent intent = new Intent(ShareMilestoneDialogActivity.this, CreateGroupActivity.class);
					startActivityForResult(intent, IntentRequestCodes.CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP);					
					break;
					
				case (R.id.groupRow):					
					onGroupChecked((Integer)view.getTag());
					break;
			}
		}
		
		/**
		 * Unchecking is always allowed. Checking a public group is refused with a warning once two
		 * public groups are already checked, so at most two public groups can be selected, while
		 * private and secret groups have no limit. notifyDataSetChanged rebuilds the rows so the
		 * checkmarks redraw.
		 */
		protected void onGroupChecked(int index) {
			Group group = (Group) groups.get(index);
			boolean checkState = isGroupShared.get(index);
			if(checkState) {
				isGroupShared.set(index, false);
				notifyDataSetChanged();
			} else if (group.isPublicGroup() && (checkedPublicGroupsCount() >= 2)) {
				Utils.ThemeAlertDialog.showWarning(context, getString(R.string.sharing_to_public_groups_alert));
			} else {
				isGroupShared.set(index, true);
				notifyDataSetChanged();
			}
		}
		
		protected int checkedPublicGroupsCount() {
			int count = 0;
			for(int i = 0; i < groups.size(); i++) {
				boolean checkState = isGroupShared.get(i);
				if(checkState) {
					Group group = (Group) groups.get(i);
					if (group.isPublicGroup()) {
						count++;
					}
				}
			}
			return count;
		}
		
		/**
		 * Ids of the checked groups, in list order. This list becomes the post's group ids at
		 * share time.
		 */
		public List<Integer> getLegacyGroupIds() {
			List<Integer> legacyGroupIds = new ArrayList<Integer>();
			if(groups != null) {
				for(int i = 0; i < groups.size(); i++) {
					boolean checkState = isGroupShared.get(i);
					if(checkState) {
						legacyGroupIds.add(((Group) groups.get(i)).getId());
					} 
				}
			}
			return legacyGroupIds;
		}
    }
    
    /** Dialog Result */
    public static void startActivity(Activity aActicity, Post aPost, String aPostKey, int requestCode) {

    	// Must be called to open the dialog, since onCreate and every handler read these statics.
    	// If the post has no id yet, the id and link are copied from the uploaded post when it
    	// exists. Otherwise the id stays zero or less, and SMS and Twitter will poll for it.
    	sPost = aPost;
		sPostKey = aPostKey;
		
		if (sPost.getId() <= 0) { 
			// Copy the post id & link from the background upload, if available
			Post uploadedPost = BackgroundUploadUtils.getPost(sPostKey);
			if (uploadedPost == null) {
				Log.e(TAG, "Upload post not ready !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			} else {
				sPost.setId(uploadedPost.getId());
				sPost.setLink(uploadedPost.getLink());
			}
		}
		// Started for a result. The done and warning paths return RESULT_OK with the post under
		// the "post" extra.
		Intent intent = new Intent(aActicity, ShareMilestoneDialogActivity.class);
		aActicity.startActivityForResult(intent, requestCode);
    }

    
    /** Save Post */
    private void preparePostForSharing(Activity aActivity) {
    	// mAdapter is still null when Share Now is pressed before the group fetch finishes, so an
    	// adapter is built here just to call getLegacyGroupIds.
    	if(mAdapter == null) {
    		mAdapter = new GroupAdapter(this, groups, sPost);
    	}
		List<Integer> legacyGroupIds = mAdapter.getLegacyGroupIds();
		
		// With Kidfolio sharing on, the Kidfolio group is resolved from the cache, or fetched
		// synchronously in the background, and its id is added to the list.
		if(sPost.getIsSharedToKf()) {
			Utils.ThemeProgressDialog.show(this, R.string.loading);
			new AsyncTask<Void, Void, Group>() {
				@Override
				protected Group doInBackground(Void... params) {
					return KidfolioCache.cachedKidfolioGroupOrFetchSync(ShareMilestoneDialogActivity.this);
				}

				@Override
				protected void onPostExecute(Group kidfolioGroup) {
					Utils.ThemeProgressDialog.dismiss();
					// A fixed fallback id is used when no Kidfolio group comes back. The contains
					// check keeps the id from being added twice.
					int kidfolioGroupId = 277;
					if (kidfolioGroup != null) {
						kidfolioGroupId = kidfolioGroup.getId();
					}
					if (legacyGroupIds.contains(kidfolioGroupId) == false) {
						legacyGroupIds.add(kidfolioGroupId);
					}
					shareWithGroups(aActivity, legacyGroupIds);
				}
			}.execute();
		} else {
			shareWithGroups(aActivity, legacyGroupIds);
		}
    }

    /**
     * Stores the chosen ids on the post, then asks for Facebook permission if Facebook is
     * selected. On a cancel, the Facebook flag is cleared and nothing is saved, so the dialog
     * stays open for another try.
     */
    private void shareWithGroups(final Activity aActivity, List<Integer> legacyGroupIds) {
		sPost.setLegacyGroupIds(legacyGroupIds);

        if (sPost.getIsSharedToFb()) {
        	//Request Permission
			FacebookSdk3Utils.authorize(aActivity, R.string.share_on_facebook, new FacebookSdk3Utils.Listener() {
				public void onComplete(String aState) {
					Boolean state = Boolean.valueOf(aState);
					if(state) {
						postMilestone(sPost);
					} else {
						fbAuthCanceled(aActivity);
					}
				}
			});	
		} else {
			postMilestone(sPost);		
		}
    }

	/**
	 * Sets the reload flag, then branches on the upload. While the upload runs, the post goes to
	 * it asynchronously and the warning is shown. Otherwise a blocking update runs in the
	 * background. On success, sPost becomes the server's returned post before the done dialog. On
	 * failure the error message is shown and the dialog stays open.
	 */
	private void postMilestone(Post aPost) {

		CommunitySharedPreferences.setReloadGroup(ShareMilestoneDialogActivity.this, true);

		if (BackgroundUploadUtils.isUploadInProgress(sPostKey)) {
			BackgroundUploadUtils.asyncUpdatePost(this, sPostKey, aPost);
			finishWithWarning();
		} else {

			Utils.ThemeProgressDialog.show(this, R.string.saving);

			new AsyncTask<Void, Void, ApiResponse>() {

				@Override
				protected ApiResponse doInBackground(Void... params) {
					return BackgroundUploadUtils.blockingUpdatePost(ShareMilestoneDialogActivity.this, sPostKey, aPost);
				}

				@Override
				protected void onPostExecute(final ApiResponse aRESTStatus) {
					super.onPostExecute(aRESTStatus);
					try {
						if (aRESTStatus != null && aRESTStatus.isStatusSuccess()) {
							sPost = (Post) aRESTStatus.getObj();
							Utils.ThemeProgressDialog.dismiss();
							finishWithDone();
						} else {
							Utils.ThemeAlertDialog.showError(ShareMilestoneDialogActivity.this, ((aRESTStatus != null) ? aRESTStatus.getErrorMessage() : getString(R.string.error)));
						}
					} catch (Throwable t) {
						// Any exception while handling the result is logged rather than allowed to
						// crash the activity.
						Log.e(TAG, t.getMessage(), t);
					}
				}

			}.execute();

		}

	}

	private void finishWithWarning() {
		// Sets the upload to show a completion message once it finishes, then closes only after
		// the user confirms the warning.
		BackgroundUploadUtils.setShouldShowCompletionMessage(sPostKey, true);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.warning)
				.setMessage(R.string.postUploadInProgress)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent resultIntent = new Intent();
				        resultIntent.putExtra("post", sPost);
				        setResult(RESULT_OK, resultIntent);
						finish();
					}
				}).create();
		dialog.show();
	}

	private void finishWithDone() {
		// Result is returned only after the user dismisses the confirmation.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(R.string.postUploaded)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent resultIntent = new Intent();
				        resultIntent.putExtra("post", sPost);
				        setResult(RESULT_OK, resultIntent);

						finish();
					}
				}).create();
		dialog.show();
	}
    
    
    
    /**  Utils  */
    protected void logEvent(){
    	// Records the three flags and, when the adapter exists, the checked group ids. Failures
    	// are logged and swallowed, so analytics errors do not stop the share that follows.
    	try{
			Map<String, String> parameters = new HashMap<String, String>(3);	
			parameters.put("Button", "Share");	
			if(mAdapter != null) {
				parameters.put("GroupIds", mAdapter.getLegacyGroupIds().toString());
			}
			parameters.put("Twitter", twGet()+"");		
			parameters.put("Facebook", fbGet()+"");
			parameters.put("Kidfolio", kfGet()+"");
			AnalyticsUtils.logEvent(EVENTID_PRESSED,  "describe_share_pressed", parameters);
    	} catch (Exception ex) {
    		Log.e(TAG, ex.getMessage(), ex);
    	}
	}



	/**
	 * Polling task for SMS: once the post is found, sending is retried through smsOnClick with the
	 * id and link now set.
	 */
	private static class SmsWaitForPostAsyncTask extends ShareMilestoneDialogActivity.WaitForPostAsyncTask {
		public SmsWaitForPostAsyncTask(Context aContext) {
			super(aContext);
		}
		
		public void onPostSuccess(Context aContext) {
			smsOnClick(aContext);
		}
	}
	
	/**
	 * Polling task for Twitter: once the post is found, twOnClick is re-run with the id and link
	 * now set.
	 */
	private static class TwWaitForPostAsyncTask extends ShareMilestoneDialogActivity.WaitForPostAsyncTask {
		public TwWaitForPostAsyncTask(Context aContext) {
			super(aContext);
		}
		
		public void onPostSuccess(Context aContext) {
			twOnClick(aContext);
		}
	}
	
	/**
	 * Polls the background upload for the post under the given key, showing a progress dialog
	 * meanwhile. The context is kept for the dialogs and the retry callback.
	 */
	private static abstract class WaitForPostAsyncTask extends AsyncTask<String, Void, Post> {
		private Context mContext;
		public WaitForPostAsyncTask(Context aContext) {
			super();
			mContext = aContext;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.ThemeProgressDialog.show(mContext, R.string.loading);
		}

		@Override
		protected Post doInBackground(String... args) {
			String key = args[0];
			// Up to 20 attempts one second apart, so the wait lasts about 20 seconds before giving
			// up. An interrupt ends the wait early with a null result.
			final int retries = 20;
			final long sleepTime = 1000L;

			Post post;
			for (int i = 0; i < retries; i++) {
				post = BackgroundUploadUtils.getPost(key);
				if (post != null) {
					Log.w(TAG, "Post found. key=" + key);
					return post;
				} else {
					try {
						Log.w(TAG, "Waiting for post " + key);
						Thread.sleep(sleepTime);
					} catch (InterruptedException ex) {
						Log.e(TAG, "Waiting for post  interrupted", ex);
						ex.printStackTrace();
						break;
					}
				}
			}

			Log.e(TAG, "ERROR: Post not found. key=" + key);
			return null; // failed
		}

		@Override
		protected void onPostExecute(Post aPost) {
			super.onPostExecute(aPost);
			
			Utils.ThemeProgressDialog.dismiss();
			// On the UI thread: a found post's id and link are copied into sPost before the retry,
			// so the retried click no longer waits. A null result shows a generic error.
			if (aPost != null) {
				sPost.setId(aPost.getId());
				sPost.setLink(aPost.getLink());
				onPostSuccess(mContext);
			} else {
				Utils.ThemeAlertDialog.showError(mContext, R.string.error);
			}
		}
		
		public abstract void onPostSuccess(Context aContext);
	}
	
}
