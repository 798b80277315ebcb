/*
 * Shows the groups held in a cached Kidfolio user profile, and on click opens a group's feed or
 * the group-creation screen. The profile lives in mCachedKidfolioUserProfile. onCreate seeds it
 * from KidfolioCache, onResume refreshes it from the cache or fetches it from the server when
 * logged in, and a successful fetch writes it back to the cache. Each time the profile changes a
 * fresh MyGroupsListAdapter is set, because that adapter keeps no data-set observers and cannot
 * announce changes. Clicks on the create button and on every list row all go to this activity's
 * onClick.
 */
package com.midevan.kidfolio.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import com.midevan.community.activity.BaseListActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.CreateGroupActivity;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.IntentRequestCodes;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioCache;

/**
 * Lists the groups of the user's cached Kidfolio profile.
 */
public class MyGroupsActivity extends BaseListActivity implements View.OnClickListener{

	/**
	 * Null until a profile is cached or fetched. The adapter reads this field on every call, so
	 * replacing it must be followed by setting a new adapter.
	 */
	private KidfolioUserProfile mCachedKidfolioUserProfile;

	/**
	 * Lets the inner adapter pass the activity as context and click listener, since inside the
	 * adapter this means the adapter.
	 */
	private final MyGroupsActivity thisActivity = this;

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCachedKidfolioUserProfile = KidfolioCache.getCachedKidfolioUserProfile();

		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentViewWithGCRetry(this, R.layout.kidfolio_my_groups_activity);
        initUI();
    }

    @Override
	protected void onResume()
	{
    	super.onResume();

    	// With no connection the whole content view is replaced by the no-internet layout instead
    	// of the list.
    	if ( InternetUtils.isInternetAvailable(this) ) { //if there is not internet, do not even TRY to make a call out to the internets

	    	if ( KidfolioCache.getCachedKidfolioUserProfile() != null ) {
		    	mCachedKidfolioUserProfile = KidfolioCache.getCachedKidfolioUserProfile();
		    	setListAdapter(new MyGroupsListAdapter());
		    } else {
	    		// A logged-out user with no cached profile just sees an empty list, since getCount
	    		// is zero for a null profile.
	    		if ( CommunitySharedPreferences.isLoggedIn(this) ) {
		    		requestKidfolioUserProfile(this);
		    	}
		    }
	    
    	} else {
    		ViewUtils.setContentViewWithGCRetry(this, R.layout.community_no_internet);
		}
  	}

    private void initUI() {

		Button bnCreate = (Button) findViewById(R.id.bn_create);
		bnCreate.setOnClickListener(this);

		// Clears the cache color hint and removes the dividers, so rows are drawn with no
		// separators between them.
		getListView().setCacheColorHint(0);
		getListView().setDividerHeight(0);
        getListView().setDivider(null);

		setListAdapter(new MyGroupsListAdapter());
    }


	@Override
	public void onClick(View v) {

		switch(v.getId()) {
		case R.id.bn_create:
			if(CommunitySharedPreferences.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, CreateGroupActivity.class), IntentRequestCodes.CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP);
			} else {
				//must be logged in in order to create a group
				SigninActivity.callLoginActivityForResult(this,
						getString(R.string.must_be_logged_in_to_create_group),
						2);
			}
			break;
		default:
			// Rows reach this branch because createGroupView sets this activity as their click
			// listener. Any view other than the create button must carry a GroupFeedViewHolder
			// tag, or the cast fails.
			CommonLib.GroupFeedViewHolder holder = (CommonLib.GroupFeedViewHolder) v.getTag();
			GeneralFeedActivity.callGeneralFeedActivityForGroup(this, holder.getGroup());
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A group just created is listed once the profile is fetched again
		if (requestCode == IntentRequestCodes.CREATE_GROUP__INTENT_REQUEST_CODE_CREATED_GROUP && resultCode == RESULT_OK) {
			requestKidfolioUserProfile(this);
		}
	}

	private void requestKidfolioUserProfile(Context aContext)
	{
		// The fetch is keyed by the stored user id. Only onPostSuccess is overridden here, so only
		// a successful result is cast to KidfolioUserProfile and handled.
		String userId = CommunitySharedPreferences.getUserId(aContext);

		new KidfolioApiProxy.KidfolioUserProfileTask(aContext, userId)
		{
			@SuppressWarnings("synthetic-access")
			@Override
			protected void onPostSuccess(Object aObject)
			{
				handleReceivedKidfolioUserProfile(aContext, (KidfolioUserProfile)aObject);
			}
		}.execute();
	}

	@SuppressWarnings("synthetic-access")
	private void handleReceivedKidfolioUserProfile(Context aContext, KidfolioUserProfile aKidfolioUserProfile)
	{
		// Updates the field, the shared cache and the list together, so later onResume calls find
		// the new profile in the cache.
		mCachedKidfolioUserProfile = aKidfolioUserProfile;

		KidfolioCache.setCachedKidfolioUserProfile(aContext, mCachedKidfolioUserProfile);

		setListAdapter(new MyGroupsListAdapter());
	}

	class MyGroupsListAdapter implements ListAdapter {

		private static final int VIEW_TYPE_GROUP = 0;

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			// A null profile yields zero rows, which is why initUI can set this adapter before any
			// profile has been loaded.
			return mCachedKidfolioUserProfile == null ? 0 : mCachedKidfolioUserProfile.getGroups().size();
		}

		@Override
		public Object getItem(int position) {
			return mCachedKidfolioUserProfile.getGroups().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the groups' own ids, which backs the true returned by hasStableIds.
			return ((Group) mCachedKidfolioUserProfile.getGroups().get(position)).getId();
		}

		@Override
		public int getItemViewType(int position) {
			return VIEW_TYPE_GROUP;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return mCachedKidfolioUserProfile == null || mCachedKidfolioUserProfile.getGroups().size() == 0; 
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Group g = (Group) getItem(position);
			return createGroupView(g, convertView, parent);
	    }

		private View createGroupView(Group g, View convertView, ViewGroup parent) {
			// convertView is passed through for reuse; every row has the same single view type, so
			// any recycled row fits.
			final View result = CommonLib.createGroupFeedItemView(getLayoutInflater(), g, parent, thisActivity, thisActivity, 1, convertView);
			result.setOnClickListener(thisActivity);
			return result;
		}
	}

}
