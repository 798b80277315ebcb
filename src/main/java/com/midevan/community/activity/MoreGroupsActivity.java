/*
 * Lets the user browse and search groups page by page, filtered to public or private membership
 * and sorted by popularity or by name. The two filter choices are saved in preferences and read
 * back when the page is first built. resetGroupSearchPage starts a new search by clearing the page
 * count and list and bumping a generation counter. makeGroupSearchRequestToServer then fetches one
 * page. Each response of the current generation flows through handleGroupSearchResponseFromServer
 * into updateUI, which merges the groups without duplicates and rebuilds the list. The list
 * adapter adds a trailing "more" row while pages remain, and building that row asks for the next
 * page once.
 */
package com.midevan.community.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.response.GroupsSearchResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.PrefsManager;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity handles the search field's editor action, dialog cancel (it finishes) and every
 * button and row click.
 */
public class MoreGroupsActivity extends BaseListActivity implements TextView.OnEditorActionListener, DialogInterface.OnCancelListener, View.OnClickListener {
	private static final int GROUP_MEMBERSHIP_TYPE_PUBLIC = 0;
	private static final int GROUP_MEMBERSHIP_TYPE_PRIVATE = 1;

	private static final int GROUP_ORDER_TYPE_POPULAR = 0;
	private static final int GROUP_ORDER_TYPE_ALPHA = 1;

	private static final String LAST_PICKED_MEMBERSHIP_TYPE = "lastPickedMembershipType";
	private static final String LAST_PICKED_GROUP_ORDER_TYPE = "lastPickedGroupOrderType";
	/**
	 * Holds the last page response. It is static, so every instance of this activity reads and
	 * writes the same value. The adapter reads its page total.
	 */
	private static GroupsSearchResponse mGroupsSearchResponse = null;

	/**
	 * Groups accumulated across pages, unique by id. It is replaced with a new list on each reset.
	 */
	private List<Group> mGroups = new ArrayList<Group>();
	private Button mBnPublic;
	private Button mBnPrivate;
	private Button mBnPopular;
	private Button mBnAlpha;
	private Button mBnLoadMore;

	private EditText mEtSearchText;

	private int mGroupOrderType;
	private int mMembershipType;
	/**
	 * Number of pages merged so far in the current search: 0 after a reset, 1 after the first
	 * response.
	 */
	private int mCurrentPage;
	/**
	 * Incremented on every reset. A response is applied only if the counter has not changed since
	 * its request was made.
	 */
	private int mSearchGeneration;
	/**
	 * The page number most recently asked for (mCurrentPage + 1 at request time). The more row
	 * uses it so it does not request the same page twice.
	 */
	private int mRequestedPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		
		if (InternetUtils.isInternetAvailable(this)) {
			ViewUtils.setContentViewWithGCRetry(this, R.layout.community_more_groups_activity);

			fetchReferenceToViews();
			setListeners();
		} else {
            ViewUtils.setContentViewNoInternet(this, getClass());
        }
		// Sets the reload flag so that the first onResume builds the search page from the saved
		// filters.
		CommunitySharedPreferences.setReloadMoreGroups(this, true);
	} 

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (InternetUtils.isInternetAvailable(this)) {
			// When reloading, the flag is cleared and a fresh search starts. Otherwise the held
			// groups are shown again with the button states restored, and nothing is fetched.
			if (CommunitySharedPreferences.getReloadMoreGroups(this)) {
				CommunitySharedPreferences.setReloadMoreGroups(this, false);
				initGroupSearchPage();
			} else {
				setMembershipType(mMembershipType);
				setGroupOrderType(mGroupOrderType);
				initializeListView();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before teardown, then drawables under the root view are
		// released.
		dismissProgressBar();

		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Code 2 is the sign-in started from the create button; once it succeeds, group
			// creation opens. Code 500 is group creation, whose result carries the new group id.
			// An id of 0 means there is no group to open.
			if (requestCode == 2) {
				startActivityForResult(new Intent(this, CreateGroupActivity.class),
						500);
			} else if (requestCode == 500) {
				final int groupId = data.getIntExtra(GroupInfoActivity.INTENT_EXTRAS_KEY__GROUPID, 0);
				if (groupId != 0) {
					GroupInfoActivity.callGroupInfoActivity(this, groupId);
				}
			}
		}
	}

	// Starts a new search when the keyboard's search action is pressed
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean returnBoolean = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(mEtSearchText.getWindowToken(), 0); //Hide the keyboard

			// A submitted search starts over from page 1 with the current text.
			resetGroupSearchPage();
			returnBoolean = true;
		}

		return returnBoolean;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bn_create) {
            if (CommunitySharedPreferences.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, CreateGroupActivity.class),
						500);
            } else {
				SigninActivity.callLoginActivityForResult(this,
						getString(R.string.must_be_logged_in_to_create_group),
						2);
            }
		} else if (v.getId() == R.id.bn_public) {
			// Each filter button acts only when it changes the current value. It saves the choice
			// and restarts the search. Pressing the already-selected choice does nothing.
			if (mMembershipType != GROUP_MEMBERSHIP_TYPE_PUBLIC) {
				mMembershipType = GROUP_MEMBERSHIP_TYPE_PUBLIC;
				PrefsManager.put(getApplicationContext(), LAST_PICKED_MEMBERSHIP_TYPE, mMembershipType);
				resetGroupSearchPage();
			}
		} else if (v.getId() == R.id.bn_private) {
			if (mMembershipType != GROUP_MEMBERSHIP_TYPE_PRIVATE) {
				mMembershipType = GROUP_MEMBERSHIP_TYPE_PRIVATE;
				PrefsManager.put(getApplicationContext(), LAST_PICKED_MEMBERSHIP_TYPE, mMembershipType);
				resetGroupSearchPage();
			}
		} else if (v.getId() == R.id.bn_popular) {
			if (mGroupOrderType != GROUP_ORDER_TYPE_POPULAR) {
				mGroupOrderType = GROUP_ORDER_TYPE_POPULAR;
				PrefsManager.put(getApplicationContext(), LAST_PICKED_GROUP_ORDER_TYPE, mGroupOrderType);
				resetGroupSearchPage();
			}
		} else if (v.getId() == R.id.bn_alpha) {
			if (mGroupOrderType != GROUP_ORDER_TYPE_ALPHA) {
				mGroupOrderType = GROUP_ORDER_TYPE_ALPHA;
				PrefsManager.put(getApplicationContext(), LAST_PICKED_GROUP_ORDER_TYPE, mGroupOrderType);
				resetGroupSearchPage();
			}
		} else if (v.getId() == R.id.bn_load_more) {
			// Fetches the page after mCurrentPage without resetting, so the results are appended.
			makeGroupSearchRequestToServer(MoreGroupsActivity.this);
		} else {
			// Any other click comes from a group row, whose tag holds the view holder. An
			// accessible group opens its feed, and any other group opens its info screen.
			CommonLib.GroupFeedViewHolder holder = (CommonLib.GroupFeedViewHolder)v.getTag();
			Group group = holder.getGroup();
            if (group.isAccessible()) {
                GeneralFeedActivity.callGeneralFeedActivityForGroup(this, holder.getGroup());
            } else {
                GroupInfoActivity.callGroupInfoActivity(this, group.getId());
            }
		}
	}

	private void fetchReferenceToViews() {
		mEtSearchText = (EditText)findViewById(R.id.et_search);
		mBnPublic = (Button)findViewById(R.id.bn_public);
		mBnPrivate = (Button)findViewById(R.id.bn_private);
		mBnPopular = (Button)findViewById(R.id.bn_popular);
		mBnAlpha = (Button)findViewById(R.id.bn_alpha);

		// Divider height is set before the divider is cleared, so rows end up with no divider
		// drawn.
		getListView().setCacheColorHint(0);
		getListView().setDividerHeight(1);
		getListView().setDivider(null);
	}

	private void setListeners() {
		Button bnCreate = (Button)findViewById(R.id.bn_create);
		bnCreate.setOnClickListener(this);
		mEtSearchText.setOnEditorActionListener(this);

		mBnPublic.setOnClickListener(this);
		mBnPrivate.setOnClickListener(this);
		mBnPopular.setOnClickListener(this);
		mBnAlpha.setOnClickListener(this);
	}

	/**
	 * Appends each incoming group whose id is not already held, keeping first-seen order. For
	 * example, held ids [3,5] plus incoming [5,7] give [3,5,7]. The lookup is linear for each
	 * incoming group.
	 */
	private void addNewGroups(List<Group> aGroups) {
		// Add all unique groups to mGroups
		for (Group gd : aGroups) {
			boolean foundGroup = false;
			for (Group sgd : mGroups) {
				if (sgd.getId() == gd.getId()) {
					foundGroup = true;
					break;
				}
			}
			if (!foundGroup) {
				mGroups.add(gd);
			}
		}
	}

	private void updateUI() {	
		List<Group> listFromServer = mGroupsSearchResponse.getGroups();
		String searchValue = mEtSearchText.getText().toString();
		// The no-groups dialog appears only for a non-empty search text with an empty page.
		// Browsing with no text never shows it.
		if (searchValue != null && searchValue.length() > 0) {
			if (listFromServer.size() <= 0) {
			    showNoGroupsDialog();
			}
		}

		addNewGroups(listFromServer);
		// The page is counted even when it adds no new groups.
		mCurrentPage++;

		setMembershipType(mMembershipType);
		setGroupOrderType(mGroupOrderType);

		initializeListView();
	}

	protected void initializeListView() {
		int index = 0;
		int top = 0;
		// From the second page on, the first visible row and its pixel offset are saved. Setting a
		// new adapter resets the scroll position, so they are restored afterward to keep the
		// user's place.
		if (mCurrentPage > 1) {
			index = getListView().getFirstVisiblePosition();
		    View v = getListView().getChildAt(0);
		    top = (v == null) ? 0 : v.getTop();
		}
    	
		setListAdapter(new MoreGroupsListAdapter(mGroups));
		
		if (mCurrentPage > 1) {
			getListView().setSelectionFromTop(index, top);
		}
	}
	
	private void initGroupSearchPage() {
		// Popular and public are the defaults when no choice has been saved.
		mGroupOrderType = PrefsManager.getInt(getApplicationContext(), LAST_PICKED_GROUP_ORDER_TYPE, GROUP_ORDER_TYPE_POPULAR);
		mMembershipType = PrefsManager.getInt(getApplicationContext(), LAST_PICKED_MEMBERSHIP_TYPE, GROUP_MEMBERSHIP_TYPE_PUBLIC);
		resetGroupSearchPage();
	}

	private void resetGroupSearchPage() {
		// Clearing the page, list and generation before the request means the response is treated
		// as page 1 and any reply still pending from the old search is dropped.
		mCurrentPage = 0;
		mSearchGeneration++;
		mGroups = new ArrayList<Group>();
		setMembershipType(mMembershipType);
		setGroupOrderType(mGroupOrderType);
		makeGroupSearchRequestToServer(MoreGroupsActivity.this);
	}

	/**
	 * Shows the current choice by holding exactly one of the pair pressed. Nothing happens before
	 * the buttons are bound.
	 */
	private void setMembershipType(int aMembershipType) {
		if (mBnPublic != null && mBnPrivate != null) {
			boolean statePublic = aMembershipType == GROUP_MEMBERSHIP_TYPE_PUBLIC;
			mBnPublic.setPressed(statePublic);
			mBnPrivate.setPressed(statePublic ? false : true);
		}
	}

	private void setGroupOrderType(int aGroupOrderType) {
		if (mBnPopular != null && mBnAlpha != null) {
			boolean statePopular = aGroupOrderType == GROUP_ORDER_TYPE_POPULAR;
			mBnPopular.setPressed(statePopular);
			mBnAlpha.setPressed(statePopular ? false : true);
		}
	}

	@SuppressLint("DefaultLocale")
	private void makeGroupSearchRequestToServer(Context aContext) {
		// No request is made unless the search field was bound, which happens only with the normal
		// layout.
		if (mEtSearchText != null && mEtSearchText.getText() != null) {

			final String searchText = mEtSearchText.getText().toString();
			final int generation = mSearchGeneration;
			// Recorded before the task starts, so a more row built while this page loads will not
			// ask for it again.
			mRequestedPage = mCurrentPage + 1;
			// The order parameter is the popular or alpha string resource, lowercased with the
			// English locale so it does not depend on the device locale.
			final String order = (mGroupOrderType == GROUP_ORDER_TYPE_POPULAR) ? 
					getString(R.string.popular).toLowerCase(Locale.ENGLISH) : getString(R.string.alpha).toLowerCase(Locale.ENGLISH);

        	new ApiAsyncTask(aContext) {
        		
    			@Override
    			protected ApiResponse doInBackground(Void... aVoids) {
    				return ApiProxy.RESTGroup.search(order, mCurrentPage+1, mMembershipType, searchText);
    			}

    			@Override
    			protected void onPostSuccess(Object aObject) {
    				// For example, a request made at generation 4 whose reply arrives after a
    				// filter change (now 5) is discarded.
    				if (generation == mSearchGeneration) {
    					handleGroupSearchResponseFromServer((GroupsSearchResponse)aObject);
    				}
    			}
    			
    		}.execute();
		}
	}

	private void handleGroupSearchResponseFromServer(GroupsSearchResponse aGroupsSearchResponse) {
		mGroupsSearchResponse = aGroupsSearchResponse;
		updateUI();
	}

	/**
	 * A fresh adapter over a copy of the group list is created on each redraw. The row after the
	 * last group is the "more" row.
	 */
	private class MoreGroupsListAdapter extends BaseAdapter {
		private List<Group> shallowCopyGroups = new ArrayList<Group>();

		public MoreGroupsListAdapter(List<Group> aGroups) {
			shallowCopyGroups = new ArrayList<Group>(aGroups);
		}

		@Override
		public int getCount() {
		    // There are no rows when no groups are held. Otherwise one extra row is added while
		    // pages remain. For example, 20 groups on page 1 of 3 give 21 rows, and on page 3 of 3
		    // give 20.
		    return shallowCopyGroups.size() == 0 ? 0 : mCurrentPage < mGroupsSearchResponse.getNumPages() ?
		            shallowCopyGroups.size() + 1 : shallowCopyGroups.size();
		}

		@Override
		public Object getItem(int position) {
		    // The more row has no item and id 0.
		    return position == shallowCopyGroups.size() ? null : shallowCopyGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
		    return position == shallowCopyGroups.size() ? 0 : shallowCopyGroups.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    return ((position == shallowCopyGroups.size()) && (shallowCopyGroups.size() > 0)) ?
		            getMoreView(parent) : getGroupView(position, convertView, parent);
		}

		private View getMoreView(ViewGroup parent) {
		    ViewGroup moreRow = (ViewGroup)getLayoutInflater().inflate(R.layout.community_more_row_clear,
		            parent, false);

		    mBnLoadMore = (Button)moreRow.findViewById(R.id.bn_load_more);
		    mBnLoadMore.setOnClickListener(MoreGroupsActivity.this);

			// getView runs on the UI thread, so runOnUiThread runs this at once. Building the more
			// row requests the next page, once per page.
			if (mRequestedPage != mCurrentPage + 1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Load the next page as soon as the more row is shown
						mBnLoadMore.performClick();
					}
				});
			}

		    return moreRow;
		}

		private View getGroupView(int position, View convertView, ViewGroup parent) {
		    // A recycled view is reused only if its tag is a group holder. The more row is built
		    // fresh by getMoreView.
		    if (convertView == null || !(convertView.getTag() instanceof CommonLib.GroupFeedViewHolder)) {
		        convertView = getLayoutInflater().inflate(
		                R.layout.community_group_feed_item_rect, parent,
		                false);
		        convertView.setOnClickListener(MoreGroupsActivity.this);
		    }

		    CommonLib.GroupFeedViewHolder viewHolder = (CommonLib.GroupFeedViewHolder)convertView.getTag();

		    // The holder is created on first use and attached to the view through setTag below, so
		    // a recycled row skips the findViewById lookups.
		    if (viewHolder == null) {
		        viewHolder = new CommonLib.GroupFeedViewHolder();
		        viewHolder.tvGroupName = (TextView)convertView.findViewById(R.id.tv_group_name);
		        viewHolder.tvPostCount = (TextView)convertView.findViewById(R.id.tv_group_post_count);
		        viewHolder.tvMemberCount = (TextView)convertView.findViewById(R.id.tv_group_member_count);
		        viewHolder.tvGroupType = (TextView)convertView.findViewById(R.id.tv_group_type);
		    }

		    Group group = null;
		    if (shallowCopyGroups != null && position < shallowCopyGroups.size()) {
		        group = shallowCopyGroups.get(position);
		        if (group != null && viewHolder.tvGroupName != null) {
		            viewHolder.group = group;
		            viewHolder.tvGroupName.setText(group.getName());

		            viewHolder.tvPostCount.setText(group.getPostsCount() + "");
		            viewHolder.tvMemberCount.setText(group.getMembershipsCount() + "");

		            // Membership type 2 is labeled secret, 1 private, and any other value public.
		            if (group.getMembershipType() == 2) {
		                viewHolder.tvGroupType.setText(R.string.secret);
		            } else if (group.getMembershipType() == 1) {
		                viewHolder.tvGroupType.setText(R.string.grouptype_private);
		            } else {
		                viewHolder.tvGroupType.setText(R.string.grouptype_public);
		            }
		        }
		    }

		    convertView.setTag(viewHolder);

		    // The thumbnail is loaded only when a group was bound, with the default group photo
		    // used as the placeholder.
		    if (group != null) {
		        CommonLib.ImageViewUtils.setViewImage(MoreGroupsActivity.this, (ImageView)convertView.findViewById(R.id.iv_thumbnail),
		                group.getGroupPhotoThumbnailUrl(), R.drawable.iv_community_group_photo_default, 666);
		    }

		    return convertView;
		}
	}

	private void dismissProgressBar() {
		Utils.ThemeProgressDialog.dismiss();
	}

	private void showNoGroupsDialog() {
		// An alert with only an OK button that closes it.
		Utils.getAlertDialogBuilder(this)
		.setTitle(R.string.no_groups_found)
		.setMessage(R.string.no_groups_found_description)
		.setPositiveButton(R.string.ok, null)
		.create()
		.show();
	}
}
