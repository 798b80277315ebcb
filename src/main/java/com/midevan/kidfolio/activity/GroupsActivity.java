/*
 * Lists categorized groups and opens a group's feed when a row whose tag is a group view holder is
 * clicked. Tapping the search field hides the tab bar of the hosting activity, and submitting a
 * search shows it again; all other clicks and editor actions go to the base class.
 */
package com.midevan.kidfolio.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.midevan.community.activity.CategorizedGroupsActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.ui.TabWidget;

public class GroupsActivity extends CategorizedGroupsActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.et_search:
			showTabBar(false);
			break;
		default:
			break;
		}
		
		Object tag = view.getTag();
		// The search-field case above does not return, so that view is also checked here and
		// passed on to the base class.
		if( tag instanceof CommonLib.GroupFeedViewHolder ) {
			CommonLib.GroupFeedViewHolder viewHolder = (CommonLib.GroupFeedViewHolder) view.getTag();
			GeneralFeedActivity.callGeneralFeedActivityForGroup(this,viewHolder.getGroup());
		} else {
			super.onClick(view);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {		
		if(actionId==EditorInfo.IME_ACTION_SEARCH) {
			showTabBar(true);
		}
		
		return super.onEditorAction(v, actionId, event);
	}
	
	private void showTabBar(boolean shouldShow) {
		// The tab bar belongs to the parent activity hosting this one, so it is looked up there;
		// if it is missing, nothing changes.
		TabWidget tabs = (TabWidget) getParent().findViewById(R.id.tabs);
		if(tabs!=null) {
			if(shouldShow) {
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabs.setVisibility(View.GONE);
			}
		}
	}
	
}
