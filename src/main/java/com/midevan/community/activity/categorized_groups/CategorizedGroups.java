/*
 * Runs a screen that lists groups by category, either as the logic of a full activity or inside a
 * fragment. A null fragment field selects activity mode throughout. onCreate and onResume set the
 * content (in activity mode only) and wire the more-groups button, or show a no-internet view
 * instead. onResume then fills the list from a process-wide cached response, or fetches one near
 * the last known location and caches it before building the adapter. The class also implements the
 * search-action, dialog-cancel and click listeners, and passes itself to the list adapter.
 */
package com.midevan.community.activity.categorized_groups;

import android.app.Activity;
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
import com.midevan.community.activity.CategorizedGroupsActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.MineActivity;
import com.midevan.community.activity.mine.MineFragment;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.adapters.CategorizedGroupsListAdapter;
import com.midevan.community.interfaces.DrawerNavigation;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.response.CategorizedGroupsResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.LocationUtils;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipCacheUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class CategorizedGroups implements TextView.OnEditorActionListener, 
										  DialogInterface.OnCancelListener, 
										  View.OnClickListener{
	protected static final String EVENTID = "Categorized Groups";
	
	private Activity activity;
	private CategorizedGroupsFragment fragment;
	
	/**
	 * Activity mode: fragment stays null, so views come from the activity and this class sets the
	 * content view.
	 */
	public CategorizedGroups(CategorizedGroupsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Fragment mode: the fragment inflates its own view, so no content view is set here.
	 */
	public CategorizedGroups(Activity activity, CategorizedGroupsFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		activity.setTheme(Utils.getCurrentTheme(activity));
        
        Prefs.putBoolean(activity, "lastPickedMine", false);

		
		if(InternetUtils.isInternetAvailable(activity)) {
			if(fragment == null) {
				ViewUtils.setContentView(activity, R.layout.community_categorized_groups_activity);
			}
			
			setListeners();
		} else {
			ViewUtils.setContentViewNoInternet(activity, activity.getClass());
		}
        
        // This runs offline too. initCategorizedMineSwitcher does nothing when the current views
        // hold no mine button.
        initCategorizedMineSwitcher();

	}
	
	public void onResume() {
		if(InternetUtils.isInternetAvailable(activity)) {
			if(fragment == null) {
				// In activity mode each resume sets the content again, which replaces the earlier
				// views, so the switcher listener has to be attached again right after. Fragment
				// mode keeps the listener from onCreate.
				ViewUtils.setContentView(activity, R.layout.community_categorized_groups_activity);
				initCategorizedMineSwitcher();
			}
			setListeners();
			// A cached response is reused, so the network fetch runs only while SlipCacheUtils
			// holds none.
			if(SlipCacheUtils.getCachedCategorizedGroupsResponse() != null) {
				CategorizedGroupsResponse categorizedGroupsResponse = SlipCacheUtils.getCachedCategorizedGroupsResponse();
				updateUI (categorizedGroupsResponse);
			} else {
				getCategorizedGroups();
			}
		} else {
			ViewUtils.setContentViewNoInternet(activity, activity.getClass());
		}
	}
	
	
	private void getCategorizedGroups() {
		new ApiAsyncTask(activity) {
			
			@Override
			protected ApiResponse doInBackground(Void... params) {		
				return ApiProxy.getCategorizedGroups(LocationUtils.getLastKnownLocation(activity.getApplicationContext()));
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				AnalyticsUtils.logEvent("Categorized Groups Loaded", "Type", "All");
				CategorizedGroupsResponse categorizedGroupsResponse = (CategorizedGroupsResponse)aObject;
				// The response is cached before the UI update, so later resumes reuse it without a
				// request.
				SlipCacheUtils.setCachedCategorizedGroupsResponse(categorizedGroupsResponse);
				updateUI (categorizedGroupsResponse);
			}
		}.execute();
	}
	
	private View findViewById(final int id) {
		// In fragment mode, lookups go through the fragment's view. That view is null until
		// onCreateView has returned.
		return fragment == null? activity.findViewById(id) : fragment.getView().findViewById(id);
	}
	
	protected void initCategorizedMineSwitcher() {
		Button mineButton = (Button)findViewById(R.id.mine_button);
		if(mineButton != null) {
			mineButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if(fragment == null) {
						// An exact flag match keeps the CLEAR_TOP launch style when switching to
						// Mine. In both cases this activity finishes, so the two screens replace
						// each other.
						if(activity.getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
							MineActivity.callMineActivityClearTop(activity);
						} else {
							MineActivity.callMineActivity(activity);				}
						activity.finish();
					} else {
						// Fragment mode checks sign-in itself and sends a signed-out user to the
						// welcome screen instead of switching.
						if(!CommunitySharedPreferences.isLoggedIn(activity)) {
							WelcomeActivity.startActivity(activity, MineFragment.class, R.string.must_be_logged_in_to_use_mine_screen);
							return;
						}
						
						// The hosting activity must implement DrawerNavigation, because the cast
						// below uses it to swap in the Mine fragment.
						MineFragment mineFragment = new MineFragment();
						((DrawerNavigation)fragment.getActivity()).transitionToFragment(mineFragment);
					}
					
				}			
			});
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		
		// Only the search action is consumed. Returning false for other actions leaves them to the
		// editor's default handling.
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			// The keyboard is hidden before the search screen opens with the typed text.
			hideSoftInput(v);
			GeneralFeedActivity.callGeneralFeedActivityForSearchAll(activity, v.getEditableText().toString());
			handled = true;
		}
		
		return handled;
	}
	
	public void onCancel(DialogInterface dialog) {
		// Cancelling any dialog that uses this listener closes the whole activity.
		activity.finish();
	}


	
	/**
	 * A call-back for clicks on the more groups button and on group rows.
	 */
	@Override
	public void onClick(View view) {	
	    if(view.getId()== com.midevan.community.R.id.bn_more_groups){
	    	// Only the analytics event is logged here.
	    	AnalyticsUtils.logEvent("More Groups Pressed");

	    	
	    } else {
	    	// Open the feed of the group that was selected.
	    	CommonLib.GroupFeedViewHolder holder = (CommonLib.GroupFeedViewHolder) view.getTag();
	        // This assumes the clicked view's tag is a GroupFeedViewHolder. Every clicked view
	        // other than the more-groups button must carry one, or the cast fails.
	        GeneralFeedActivity.callGeneralFeedActivityForGroup(activity, holder.getGroup());
	    }
	}
	
	private void setListeners() {
		Button button = (Button)findViewById(R.id.bn_more_groups);
		// Skipped when the current view tree has no such button.
		if(button != null) {
			button.setOnClickListener(this);
		}
	}
	
	private void updateUI (CategorizedGroupsResponse aCategorizedGroupsResponse) {
		// The activity's type, not the fragment field, picks the branch. Any activity that is not
		// a CategorizedGroupsActivity therefore needs a non-null fragment.
		if(activity instanceof CategorizedGroupsActivity) {
			CategorizedGroupsActivity categorizedGroupsActivity = (CategorizedGroupsActivity) activity;
			// A cache color hint of 0 and a null divider of height 0 remove the scroll-time
			// background tint and the separators between rows.
			categorizedGroupsActivity.getListView().setCacheColorHint(0);
			categorizedGroupsActivity.getListView().setDivider(null);
			categorizedGroupsActivity.getListView().setDividerHeight(0);	
			
			categorizedGroupsActivity.setListAdapter(new CategorizedGroupsListAdapter(categorizedGroupsActivity, aCategorizedGroupsResponse, this, this));
		} else {
			fragment.getListView().setCacheColorHint(0);
			fragment.getListView().setDivider(null);
			fragment.getListView().setDividerHeight(0);	
			
			// In fragment mode the adapter is given the ListView itself and is set on that view
			// directly.
			fragment.getListView().setAdapter(new CategorizedGroupsListAdapter(activity, fragment.getListView(), aCategorizedGroupsResponse, this, this));
		}

	}
	
	private void hideSoftInput(View view) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE ); 
		// Uses the given view's window token, so the view must still be attached to a window.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
