/*
 * Shows the signed-in user's profile: photo, name, location, slogan, children, up to four badges,
 * up to four friends and up to four groups, with "none" labels where a list is empty or the user
 * is signed out. onCreate binds views through initUI. onResume either renders the profile held in
 * KidfolioCache or, when signed in with nothing cached, posts a delayed network request whose
 * success handler caches the profile and renders it. Each render runs clearAllUI and then
 * updateUI, and onClick routes every wired view to another screen by view id, or by the Child
 * stored in a row's tag.
 */
package com.midevan.kidfolio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.CreateGroupActivity;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.invite.InviterUserListActivity;
import com.midevan.community.activity.my_friends.MyFriends;
import com.midevan.community.model.Badge;
import com.midevan.community.model.Child;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Friendship;
import com.midevan.community.model.Group;
import com.midevan.community.model.IntentRequestCodes;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.ui.Resources;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileActivity extends BaseKidfolioActivity implements android.view.View.OnClickListener {

	
	private TextView mLoginToViewTv;

	private TextView mNoChildrenTv;
	
	private TextView mNoFriendsTv;
	
	private TextView mNoGroupsTv;
	
	private TextView mNoBadgesTv;

	private LinearLayout mMilestoneLayout;
	
	private Button mEditBtn;
	
	private ImageView mProfileImg;

	private LinearLayout mChildrenLayout;

	private TextView mLoginNameTv;
	private TextView mUserMessage;
	
	private LinearLayout mLoginContainer;

	private LinearLayout mFriendsLayout;


	private LinearLayout mGroupsLayout;
	
	/**
	 * Profile that updateUI renders; stays null until the cache or a network response supplies it,
	 * and onClick's friends case falls back to it when the cache is empty.
	 */
	private KidfolioUserProfile mKidfolioUserProfile = null;
	
	/**
	 * Numeric form of the stored user id, compared with each friendship's friend id to choose
	 * whose photo to show; stays 0 if no id has been stored.
	 */
	private int mLoggedInUserId;
	
    /**
     * Formats child birth dates in getChildView, using month abbreviations from the default
     * locale.
     */
    private SimpleDateFormat sp = new SimpleDateFormat("MMM dd, yyyy");

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.kidfolio_profile_activity);
		
		// Must follow setContentView, because initUI looks its views up in that layout and wires
		// the login-area listeners for the current login state.
		initUI();
		String userId = CommunitySharedPreferences.getUserId(this);
		// Integer.parseInt throws NumberFormatException if the stored id is not a plain integer,
		// so a non-numeric id stops onCreate here.
		if (userId != null)
			this.mLoggedInUserId = Integer.parseInt(userId);
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read again on resume because the user may have signed in through SigninActivity since
		// onCreate.
		String userId = CommunitySharedPreferences.getUserId(this);
		if (userId != null)
			this.mLoggedInUserId = Integer.parseInt(userId);
		
		// Request fresh copy of kidfolio profile if logged in
		if (KidfolioCache.getCachedKidfolioUserProfile() != null) {
			// use cached kidfolio profile
			mKidfolioUserProfile = KidfolioCache.getCachedKidfolioUserProfile();
			// Containers are emptied first because updateUI appends rows and images to them.
			clearAllUI();
			updateUI();
			HelpPopup.show(this, R.id.RootView, R.layout.kidfolio_profile_activity_help);
		} else if (CommunitySharedPreferences.isLoggedIn(this)) {
			// schedule a background download from the network
			requestKidfolioUserProfile(this, 500);
		}		
	}
	
    private void requestKidfolioUserProfile(final Context aContext, long aDelay) {
        // The Handler binds to the calling thread's Looper (the UI thread from onResume), so the
        // Runnable runs there after aDelay milliseconds instead of inside onResume.
        Handler handler = new Handler();     
        Runnable r = new Runnable() {           
          public void run() {
            requestKidfolioUserProfile(aContext);
          }      
        };     
        handler.postDelayed(r, aDelay); 
    }	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases drawable references held by the whole view tree once the activity is gone.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
    public void onClick(View v){
        switch (v.getId()) {
	        case R.id.bn_edit_login:
	        	// Signed in: drop the cached profile before opening the editor, so onResume on
	        	// return fetches the edited profile instead of showing the stale copy.
	        	if(CommunitySharedPreferences.getUserId(this)!=null){
	        		KidfolioCache.clearCachedKidfolioUserProfile(this);
	            	Intent i = new Intent(this, KidfolioEditProfileActivity.class);
	                startActivity(i);
	        	} else {
	        		startActivityForResult(new Intent(this, SigninActivity.class), 1);	        		
	        	}
	        	break;	
	        // These login-area ids reach onClick only while signed out; updateUiLoginClick gives
	        // them a no-op listener once signed in.
	        case R.id.layout_login_container:
	        case R.id.tv_login_name:
	        case R.id.tv_login_to_view:
	        case R.id.tv_user_message:
	        	startActivityForResult(new Intent(this, SigninActivity.class), 1);
	    		break;
	        case R.id.tv_no_children:
	        	if(CommunitySharedPreferences.isLoggedIn(this)){
	        		startActivity(new Intent(this,AddChildActivity.class));
	        	}else{
	        		startActivityForResult(new Intent(this, SigninActivity.class), 1);
	        	}
	        	break;
			// Opens the feed screen without child extras, unlike the child rows handled in the
			// default branch.
			case R.id.ln_milestone:
				startActivity(new Intent(this,ChildFeedActivity.class));
				break;
	        case R.id.ln_friends:
	        	// Uses the cached profile when there is one, otherwise the last rendered profile;
	        	// if both are null the tap does nothing.
	        	KidfolioUserProfile up = (KidfolioUserProfile) KidfolioCache.getCachedKidfolioUserProfile();
	        	if (up == null)
	        		up = mKidfolioUserProfile;
	        	if (up != null)
	        		MyFriends.callMyFriendsActivity(this, up.getFriendships());
	        	break;
	        case R.id.tv_no_friends:
	        	if (CommunitySharedPreferences.isLoggedIn(this)){
	        		InviterUserListActivity.callInviterUserList(this, null, "invite_friend", "alt12", null);
	        	}else{
	        		SigninActivity.callLoginActivityForResult(this,getString(R.string.must_be_logged_in_to_add_friends),1);
	        	}
	        	break;
	        case R.id.ln_groups:
	        	startActivity(new Intent(this, MyGroupsActivity.class));
	        	break;
	        case R.id.tv_no_groups:
	        	if(CommunitySharedPreferences.isLoggedIn(this)){
	        		// The create-group request code lets onActivityResult tell this result apart
	        		// from sign-in, which uses request code 1.
	        		startActivityForResult(new Intent(this, CreateGroupActivity.class),IntentRequestCodes.CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP);
	        	}else{
	        		SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_create_group), 1);
	        	}
				break;
	        default:
	        	// Child rows built by getChildView carry their Child as the tag. Badge, friend and
	        	// group images get no listener of their own, so taps on them never land here.
	        	Object tagObj = v.getTag();
	        	if (tagObj instanceof Child) {
		            Child child = (Child)tagObj;
		            Intent intent = new Intent(this, ChildFeedActivity.class);
		            intent.putExtra("childId", child.getId());
		            intent.putExtra("childName", child.getFirstName());
		            startActivity(intent);	        		
	        	}
	        	break;
        }
    }
	
	/**
	 * Resets every section to its signed-out, empty look: default photo, "not logged in" text, all
	 * "none" labels shown and all containers hidden and emptied.
	 */
	private void clearAllUI() {
		
		mMilestoneLayout.removeAllViews();
		mChildrenLayout.removeAllViews();
		mFriendsLayout.removeAllViews();
		mGroupsLayout.removeAllViews();
		
		mProfileImg.setImageResource(Resources.getDefaultUserPhoto());

			mLoginNameTv.setText(R.string.notLoggedIn);
			mLoginToViewTv.setText(R.string.loginToView);
			mUserMessage.setText(null);
			
			mNoBadgesTv.setVisibility(View.VISIBLE);
			
			mNoChildrenTv.setVisibility(View.VISIBLE);
			mChildrenLayout.setVisibility(View.GONE);
			mNoChildrenTv.setOnClickListener(this);
			
			mMilestoneLayout.setVisibility(View.GONE);
			
			mNoFriendsTv.setVisibility(View.VISIBLE);
			mFriendsLayout.setVisibility(View.GONE);
			
			mNoGroupsTv.setVisibility(View.VISIBLE);
			mGroupsLayout.setVisibility(View.GONE);

	}
	


	
	private void requestKidfolioUserProfile(final Context aContext) {
		final String userId = CommunitySharedPreferences.getUserId(aContext);
		// The task is built with the stored user id, and only onPostSuccess is overridden, so a
		// failed request leaves the screen unchanged.
		KidfolioApiProxy.KidfolioUserProfileTask task = new KidfolioApiProxy.KidfolioUserProfileTask(aContext, userId) {

			 @Override
			 protected void onPostSuccess(Object aObject) {
	            handleReceivedKidfolioUserProfile(aContext, (KidfolioUserProfile) aObject);
			 }
			    
		};

		task.execute();
		
	}
	
	
	private void handleReceivedKidfolioUserProfile(final Context aContext, KidfolioUserProfile aKidfolioUserProfile) {
		// cache new KidfolioUserProfile
		mKidfolioUserProfile = aKidfolioUserProfile;
		// The profile is cached before rendering, so the next onResume and the friends click can
		// use it without another fetch.
		KidfolioCache.setCachedKidfolioUserProfile(aContext, mKidfolioUserProfile);
		AnalyticsUtils.storeDemographicsForUserId(mKidfolioUserProfile.getUserProfile());
		clearAllUI();
		updateUI();
	}
	

	/**
	 * Looks up each view once and points the tappable ones at onClick; the login-area listeners
	 * are set by updateUiLoginClick according to the current login state.
	 */
	private void initUI() {
		
			mLoginNameTv = (TextView) findViewById(R.id.tv_login_name);
			mLoginToViewTv = (TextView) findViewById(R.id.tv_login_to_view);
			mNoChildrenTv = (TextView) findViewById(R.id.tv_no_children);
			mMilestoneLayout = (LinearLayout) findViewById(R.id.ln_milestone);
			mEditBtn = (Button) findViewById(R.id.bn_edit_login);
			mProfileImg = (ImageView) findViewById(R.id.iv_profile_face);
			mChildrenLayout = (LinearLayout) findViewById(R.id.ln_children);
			mUserMessage = (TextView)findViewById(R.id.tv_user_message);
			
			mLoginContainer = (LinearLayout) findViewById(R.id.layout_login_container);
			mFriendsLayout = (LinearLayout) findViewById(R.id.ln_friends);
			mGroupsLayout = (LinearLayout) findViewById(R.id.ln_groups);
			mNoFriendsTv = (TextView) findViewById(R.id.tv_no_friends);
			mNoGroupsTv = (TextView) findViewById(R.id.tv_no_groups);
			mNoBadgesTv = (TextView) findViewById(R.id.tv_no_badges);
			
			mEditBtn.setOnClickListener(this);
			mMilestoneLayout.setOnClickListener(this);
			mFriendsLayout.setOnClickListener(this);
			mGroupsLayout.setOnClickListener(this);
			mNoFriendsTv.setOnClickListener(this);
			mNoGroupsTv.setOnClickListener(this);
			mNoChildrenTv.setOnClickListener(this);

			updateUiLoginClick();
	}
	
	// this is the listener that's installed when
	// all touch events are to be disabled
	private View.OnClickListener dummyOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {};
	};
	
	private void updateUI() {
		HelpPopup.show(this, R.id.RootView, R.layout.kidfolio_profile_activity_help);		
		// With no profile, only the help popup and the login-area click wiring are refreshed, and
		// the views keep what clearAllUI left.
		if (mKidfolioUserProfile != null) {
			
			mProfileImg.setTag(mKidfolioUserProfile.getUserProfile());
			CommonLib.ImageViewUtils.setViewImage(this, mProfileImg,
					mKidfolioUserProfile.getUserProfile().getUserPhotoThumbnailUrl());
			
			if(mKidfolioUserProfile.getUserProfile().getFullName() != null){
				mLoginNameTv.setText(mKidfolioUserProfile.getUserProfile().getFullName());
			}else{
				mLoginNameTv.setText(mKidfolioUserProfile.getUserProfile().getFullName());
			}
	    	
			mLoginToViewTv.setText(mKidfolioUserProfile.getUserProfile().getLocationDescription());
			mUserMessage.setText(mKidfolioUserProfile.getUserProfile().getSlogan());
			
			List<Child> childList = mKidfolioUserProfile.getChildren();
			if (childList != null && childList.size() > 0){
				mNoChildrenTv.setVisibility(View.GONE);
				mChildrenLayout.setVisibility(View.VISIBLE);	
			}
			else{
				mNoChildrenTv.setVisibility(View.VISIBLE);
				mChildrenLayout.setVisibility(View.GONE);
				mNoChildrenTv.setOnClickListener(this);
			}
			Child childObj;
			if (childList != null) {
				// Every child gets a row in list order, with no limit, unlike badges, friends and
				// groups.
				for (Iterator<Child> iterator = childList.iterator(); iterator.hasNext();) {
					childObj = (Child) iterator.next();
					mChildrenLayout.addView(getChildView(childObj));
				}
			}
			
			Badge badgeObj;
			List<Badge> badgeList = mKidfolioUserProfile.getBadges();
			
			if(badgeList != null && badgeList.size() != 0){
				mNoBadgesTv.setVisibility(View.GONE);
			}else{
				mNoBadgesTv.setVisibility(View.VISIBLE);
			}
			
			if(badgeList != null && badgeList.size() > 0){
				mMilestoneLayout.setVisibility(View.VISIBLE);	
			}else{
				mMilestoneLayout.setVisibility(View.GONE);
			}
			
			// Only the first four badges are shown; with 6 badges, indices 0 to 3 get images and 4
			// and 5 are skipped.
			for(int i = 0; badgeList != null && i < 4 && i < badgeList.size();i++){	
				badgeObj = (Badge )badgeList.get(i);
				mMilestoneLayout.addView(getBadgeView(badgeObj));
			}
			
			
			Friendship friendshipObj;
			List<Friendship> friendshipList = mKidfolioUserProfile.getFriendships();
			// Friends are picked in two passes: first those with a real photo URL, then others to
			// fill the row up to four.
			if (friendshipList != null && friendshipList.size() > 0) {
				mFriendsLayout.setVisibility(View.VISIBLE);
				mNoFriendsTv.setVisibility(View.GONE);

				{
					// filter the list based on URLs
					
					String friendURL;
					List<Friendship> tmpList = new ArrayList<Friendship>();
					mFriendsLayout.removeAllViews();
					for (Iterator<Friendship> iterator = friendshipList.iterator(); iterator.hasNext();) {
						friendshipObj = (Friendship) iterator.next();
						
						friendURL = null;
						// A friendship may list the signed-in user as the friend, in which case
						// the other party is getUser, so that side's photo is checked.
						if (friendshipObj.getFriend() != null && mLoggedInUserId == friendshipObj.getFriend().getId() && friendshipObj.getUser() != null){
							friendURL = friendshipObj.getUser().getUserPhotoThumbnailUrl();
						}else if (friendshipObj.getFriend() != null){
							friendURL = friendshipObj.getFriend().getUserPhotoThumbnailUrl();
						}
						
						// if there's a URL, and if it isn't "default"
						if (friendURL != null && friendURL.length() > 0 && !friendURL.equals("default")) {
							tmpList.add(friendshipObj);
							if (tmpList.size() == 4)
								break;
						}
					}
					
					// just in case there were less than 4 friends with images
					// add friendships
					if (tmpList.size() < 4 && friendshipList.size() > tmpList.size()) {
						for (Iterator<Friendship> iterator = friendshipList.iterator(); iterator.hasNext();) {
							Friendship f = (Friendship) iterator.next();
							if (tmpList.contains(f) == false) {
								tmpList.add(f);
								if (tmpList.size() == 4)
									break;
							}
						}
					}
					
					// finally, populate friendship layout
					for (Iterator<Friendship> iterator = tmpList.iterator(); iterator.hasNext();) {
						Friendship f = (Friendship) iterator.next();
						mFriendsLayout.addView(getFriendshipView(f));
					}
				}
				
			}else{
				mFriendsLayout.setVisibility(View.GONE);	
				mNoFriendsTv.setVisibility(View.VISIBLE);
			}
			
			
			Group groupObj;
			List<Group> groupList = mKidfolioUserProfile.getGroups();
			if (groupList != null && groupList.size() > 0) {
				mGroupsLayout.setVisibility(View.VISIBLE);
				mNoGroupsTv.setVisibility(View.GONE);

				// Only groups with a non-empty thumbnail URL are added, stopping at four.
				int numGroupsAdded = 0;
				for (Iterator<Group> iterator = groupList.iterator(); iterator.hasNext();) {
					groupObj = (Group) iterator.next();
	
					String groupURL = groupObj.getGroupPhotoThumbnailUrl();
					if (groupURL != null && groupURL.length() > 0) {
						mGroupsLayout.addView(getGroupView(groupObj));
						numGroupsAdded++;
						if (numGroupsAdded == 4)
							break;
					}
				}
			}else{
				mGroupsLayout.setVisibility(View.GONE);
				mNoGroupsTv.setVisibility(View.VISIBLE);
			}
			
		}
		
		// Login state can change between renders, for example after SigninActivity returns, so the
		// click wiring is redone each time.
		updateUiLoginClick();
	}
	
	/**
	 * When logged in, the login area gets a no-op listener so taps do nothing. When logged out,
	 * taps go to onClick, which opens SigninActivity.
	 */
	private void updateUiLoginClick() {
		// Checked on each call, so the same views switch between the no-op listener and onClick as
		// the login state changes.
		if(CommunitySharedPreferences.isLoggedIn(this)){
			// the user is logged in, prevent clicks from opening the login screen
			mLoginContainer.setOnClickListener(dummyOnClickListener);
			mLoginNameTv.setOnClickListener(dummyOnClickListener);
			mLoginToViewTv.setOnClickListener(dummyOnClickListener);
			mUserMessage.setOnClickListener(dummyOnClickListener);
		}
		else {
			// the user is not logged in, take 'em to the the login screen
			mLoginContainer.setOnClickListener(this);
			mLoginNameTv.setOnClickListener(this);
			mLoginToViewTv.setOnClickListener(this);
			mUserMessage.setOnClickListener(this);
		}
	}
	
	private View getChildView(Child childObj) {
		// Each row is tagged with its Child and wired to onClick, whose default branch opens that
		// child's feed with its id and first name.
		View ln = LayoutInflater.from(this).inflate(R.layout.kidfolio_profile_child_list_item, null);
		ln.setTag(childObj);
		ln.setOnClickListener(this);
		
		TextView childName = (TextView)ln.findViewById(R.id.tv_child_name);
	    TextView childBday = (TextView)ln.findViewById(R.id.tv_bday);
	    ImageView childImg = (ImageView)ln.findViewById(R.id.iv_baby);
	    childImg.setScaleType(ScaleType.FIT_XY);
	    childName.setText(childObj.getFirstName() + " " + childObj.getLastName());
	    // The birthDay string resource is used as a format pattern, filled with the date text from
	    // sp.
	    childBday.setText(String.format(getString(R.string.birthDay),sp.format(childObj.getBirthDate()))); 

	    // A null or empty thumbnail URL shows the bundled default child photo instead of loading
	    // an image.
	    if (childObj.getThumbUrl() == null || childObj.getThumbUrl().length() == 0)
		    childImg.setImageResource(Resources.getDefaultChildPhoto());
	    else
	    	CommonLib.ImageViewUtils.setViewImage(this, childImg, childObj.getThumbUrl());
	    
	    childImg.setBackgroundResource(R.drawable.bg_photo_nine);

		return ln;
	}
	
	private View getBadgeView(Badge badgeObj) {
	
		ImageView badgeImg = new ImageView(this);
		LinearLayout.LayoutParams param;
	    float scale = getResources().getDisplayMetrics().density;
	    // Converts 55 dp to pixels, with +0.5 rounding to the nearest pixel; at density 2.0, 55 *
	    // 2.0 + 0.5 = 110.5, which truncates to 110 px.
	    param = new LinearLayout.LayoutParams((int) (55 * scale + 0.5f), (int) (55 * scale + 0.5f));
	    badgeImg.setLayoutParams(param);
	    badgeImg.setScaleType(ScaleType.FIT_XY);
	    badgeImg.setTag(badgeObj);
	    
	    CommonLib.ImageViewUtils.setViewImage(this, badgeImg, badgeObj.getImageUrl());
	    return badgeImg;
	}
	

	
	private View getFriendshipView(Friendship friendshipObj) {
		String friendURL = null;
	
		ImageView userImg = new ImageView(this);
		LinearLayout.LayoutParams param;
	    float scale = getResources().getDisplayMetrics().density;
	    param = new LinearLayout.LayoutParams((int) (55 * scale + 0.5f), (int) (55 * scale + 0.5f));
	    // The right margin is 10 raw pixels, not scaled by density the way the 55 dp size is.
	    param.setMargins(0, 0, 10, 0);
	    userImg.setLayoutParams(param);
	    userImg.setScaleType(ScaleType.FIT_XY);
	    userImg.setTag(friendshipObj);
	    
	    // Same choice of photo as the first pass in updateUI; friendURL stays null when the
	    // friendship has no friend.
	    if (friendshipObj.getFriend() != null && mLoggedInUserId == friendshipObj.getFriend().getId() && friendshipObj.getUser() != null){
	    	friendURL = friendshipObj.getUser().getUserPhotoThumbnailUrl();
	    }else if (friendshipObj.getFriend() != null){
	    	friendURL = friendshipObj.getFriend().getUserPhotoThumbnailUrl();
	    }
	    
	    // The default user photo and its width are passed along with the URL, which may be null.
	    CommonLib.ImageViewUtils.setViewImage(this, userImg, friendURL,
	    		Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
	    
	    return userImg;
	}

	private View getGroupView(Group groupObj) {
	
		ImageView groupImg = new ImageView(this);
		LinearLayout.LayoutParams param;
	    float scale = getResources().getDisplayMetrics().density;
	    param = new LinearLayout.LayoutParams((int) (55 * scale + 0.5f), (int) (55 * scale + 0.5f));
	    param.setMargins(0, 0, 10, 0);
	    groupImg.setLayoutParams(param);
	    groupImg.setScaleType(ScaleType.FIT_XY);
	    groupImg.setTag(groupObj);
	    
	    CommonLib.ImageViewUtils.setViewImage(this, groupImg, groupObj.getGroupPhotoThumbnailUrl());
	    
	    return groupImg;
	}

}
