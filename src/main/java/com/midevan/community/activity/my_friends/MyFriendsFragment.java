/*
 * Inflates community_my_friends_activity as this fragment's view, then, once the host activity
 * exists, passes that activity and this fragment to a new MyFriends and calls its onCreate.
 */
package com.midevan.community.activity.my_friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midevan.community.R;

/**
 * Hosts MyFriends inside another activity, as MineFragment does for Mine.
 */
public class MyFriendsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves the inflated layout detached; the fragment manager attaches the
		// returned view to container itself.
		return inflater.inflate(R.layout.community_my_friends_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new MyFriends(getActivity(), this).onCreate(savedInstanceState);
	}

	/**
	 * getView() is null until onCreateView has returned, so this works only after that point.
	 */
	public ListView getListView() {
		return (ListView)getView().findViewById(android.R.id.list);
	}
}
