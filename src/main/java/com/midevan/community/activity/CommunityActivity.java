/*
 * Group list screen that opens a group's feed when a group card is tapped and hands other clicks
 * to its parent activity.
 */
package com.midevan.community.activity;

import android.os.Bundle;
import android.view.View;

import com.midevan.community.R;
import com.midevan.community.util.ViewUtils;

public class CommunityActivity extends CategorizedGroupsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View view) {
		Object object = view.getTag();
		
		// Group cards carry the GroupFeedViewHolder tag set by CommonLib.createGroupFeedItemView;
		// any other tag falls back to the superclass handler.
		if (object instanceof CommonLib.GroupFeedViewHolder) {
				CommonLib.GroupFeedViewHolder viewHolder = (CommonLib.GroupFeedViewHolder) view.getTag();
				GeneralFeedActivity.callGeneralFeedActivityForGroup(this, viewHolder.getGroup());
		}

		else {
			super.onClick(view);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind every bit of reference to android resources from views setup.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}	
}
