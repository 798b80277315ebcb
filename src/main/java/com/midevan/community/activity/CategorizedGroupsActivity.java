/*
 * Shows groups organised by category in a list. On resume, when internet is available, it sets the
 * layout, wires the More Groups button, and fills the list from a cached
 * CategorizedGroupsResponse. If nothing is cached, it fetches a response in the background using
 * the last known location, caches it and fills the list. Without internet a no-internet screen is
 * shown instead. A Mine button switches to MineActivity with the same clear-top launch mode, back
 * presses go through ViewUtils.warnOnBack, and one click handler serves both list rows and the
 * More Groups button.
 */
package com.midevan.community.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.adapters.CategorizedGroupsListAdapter;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.response.CategorizedGroupsResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.LocationUtils;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipCacheUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class CategorizedGroupsActivity extends BaseListActivity
	implements TextView.OnEditorActionListener, DialogInterface.OnCancelListener, View.OnClickListener {

	protected static final String EVENTID = "Categorized Groups";

	public static void callCategorizedGroupsActivity(Context context) {

		Intent i = new Intent(context, CategorizedGroupsActivity.class);
		context.startActivity(i);
	}
	/**
	 * Code below tests getIntent().getFlags() for exact equality with FLAG_ACTIVITY_CLEAR_TOP, so
	 * only this entry point makes the Mine switch and the back warning treat the screen as
	 * clear-top launched.
	 */
	public static void callCategorizedGroupsActivityClearTop(Context context) {

		Intent i = new Intent(context, CategorizedGroupsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	private void getCategorizedGroups() {

		new ApiAsyncTask(this) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiResponse response = null;
				// Runs in doInBackground, so the location read and the API call stay off the UI
				// thread.
				response = ApiProxy.getCategorizedGroups(LocationUtils.getLastKnownLocation(CategorizedGroupsActivity.this.getApplicationContext()));
				return response;
			}

			@Override
			protected void onPostSuccess(Object aObject) {

	            AnalyticsUtils.logEvent("Categorized Groups Loaded", "categorized_groups", "Type", "All");

				CategorizedGroupsResponse zCategorizedGroupsResponse = (CategorizedGroupsResponse) aObject;

				// Once cached, later onResume calls render this response instead of fetching
				// again; the network is used again only while the cache reads null.
				SlipCacheUtils.setCachedCategorizedGroupsResponse(zCategorizedGroupsResponse);

				updateUI(zCategorizedGroupsResponse);
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(Utils.getCurrentTheme(this));

		Prefs.putBoolean(this, "lastPickedMine", false );

		// onCreate sets the layout but loads no data; onResume, which follows, sets the layout
		// again and fills the list.
		if (InternetUtils.isInternetAvailable(this)) {

			ViewUtils.setContentView(this, R.layout.community_categorized_groups_activity);
			setListeners();
		} else {

			ViewUtils.setContentViewNoInternet(this, getClass());
		}
		
		// Called in both branches; the null check in initCategorizedMineSwitcher skips wiring when
		// the current layout has no mine_button.
		initCategorizedMineSwitcher();
	}
	
	protected void initCategorizedMineSwitcher() {

		Button button = (Button)findViewById(R.id.mine_button);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Exact comparison: a launch with FLAG_ACTIVITY_CLEAR_TOP plus any other flag
					// counts as a normal launch. Mine is opened in the matching mode, then this
					// activity finishes so the two screens do not stack.
					if(getIntent().getFlags()==Intent.FLAG_ACTIVITY_CLEAR_TOP) {
						MineActivity.callMineActivityClearTop(CategorizedGroupsActivity.this);
					}
					else {
						MineActivity.callMineActivity(CategorizedGroupsActivity.this);
					}
					finish();
				}
				
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setPressedLeftNav();
		if (InternetUtils.isInternetAvailable(this)) {

			ViewUtils.setContentView(this, R.layout.community_categorized_groups_activity);
			setListeners();
			// The cache getter is called twice: once for the null test and once to read the
			// response.
			if(SlipCacheUtils.getCachedCategorizedGroupsResponse() != null) {
				CategorizedGroupsResponse zCategorizedGroupsResponse = SlipCacheUtils.getCachedCategorizedGroupsResponse();
				updateUI(zCategorizedGroupsResponse);
			} else {
				getCategorizedGroups();
			}
		} else {

			ViewUtils.setContentViewNoInternet(this, getClass());
		}
		initCategorizedMineSwitcher();
	}
	private void setPressedLeftNav() {
		// Highlights the groups entry only when SlipConfig reports a left nav for this layout.
		if(SlipConfig.isNavLeft(R.layout.community_categorized_groups_activity)) {
			SlipConfig.getNavLeft(this).setPressedGroups(this);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	@Override
	public void onBackPressed() {
		// The default back handling runs only from onConfirmedBack, so this activity stays open
		// unless warnOnBack invokes the callback.
		ViewUtils.warnOnBack(getIntent().getFlags()==Intent.FLAG_ACTIVITY_CLEAR_TOP, this, new ViewUtils.ConfirmedBack(){
			@Override
			public void onConfirmedBack() {
				CategorizedGroupsActivity.super.onBackPressed();
			}});
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean rc = false;
				
		// this is set to always be in "all slip" search mode
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			// The keyboard is hidden before the search feed is launched.
			hideSoftInput(v);
        	String query = v.getEditableText().toString();
            GeneralFeedActivity.callGeneralFeedActivityForSearchAll(this, query);
            rc = true;
		}

		return rc;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling any dialog that uses this activity as its cancel listener also closes the
		// activity.
		finish();
	}

	public void onClick(View view) {

		// Any view other than bn_more_groups that is passed to this listener must carry a
		// GroupFeedViewHolder tag, or the cast fails.
		if (view.getId() == R.id.bn_more_groups) {

			AnalyticsUtils.logEvent("More Groups Pressed", "more_groups");
			startActivity(new Intent(this, MoreGroupsActivity.class));
		} else {

			CommonLib.GroupFeedViewHolder vh = (CommonLib.GroupFeedViewHolder) view.getTag();
			GeneralFeedActivity.callGeneralFeedActivityForGroup(this, vh.group);
		}
	}

	private void setListeners() {

		// Called only after the groups layout is set, which provides bn_more_groups; a layout
		// without it would throw here.
		Button button = (Button) findViewById(R.id.bn_more_groups);
		button.setOnClickListener(this);
	}

	private void updateUI(CategorizedGroupsResponse aCategorizedGroupsResponse) {
		
		// A cache colour hint of 0 is transparent, and the list is drawn with no dividers.
		getListView().setCacheColorHint(0);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		// A new adapter is built on every call, so each resume re-renders the response from
		// scratch.
		setListAdapter( new CategorizedGroupsListAdapter(this, aCategorizedGroupsResponse, this, this));
	}

	private void hideSoftInput(View view) {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
