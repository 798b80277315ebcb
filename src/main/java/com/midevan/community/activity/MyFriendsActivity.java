/*
 * Hosts the friends screen by handing creation to a MyFriends helper, marking its left navigation
 * on each resume and asking for confirmation before going back.
 */
package com.midevan.community.activity;

import android.content.Intent;
import android.os.Bundle;

import com.midevan.community.activity.my_friends.MyFriends;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class MyFriendsActivity extends BaseListActivity {
	private MyFriends myFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		myFriends = new MyFriends(this);
		myFriends.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	    // The helper exists because onCreate ran first.
	    myFriends.setPressedLeftNav();
	}

	@Override
	public void onBackPressed() {
	    // Default back handling runs only after the user confirms, and warnOnBack gets whether
	    // this was a clear-top launch.
	    ViewUtils.warnOnBack(getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP, this, new ViewUtils.ConfirmedBack() {
            @Override
            public void onConfirmedBack() {
                MyFriendsActivity.super.onBackPressed();
            }
        });
	}

}
