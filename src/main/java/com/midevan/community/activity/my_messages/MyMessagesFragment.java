/*
 * Shows the private-messages list inside a support Fragment and hands the list logic to a
 * MyMessages helper. onActivityCreated finds the ListView and creates the helper. onResume sets
 * the app parameters and, when online, replaces the helper with a new one that requests the first
 * page. Context-menu calls go to whichever helper is current, and getListView and setListAdapter
 * let the helper fill the list.
 */
package com.midevan.community.activity.my_messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.midevan.community.R;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.ViewUtils;

public class MyMessagesFragment extends Fragment {
	private static final String TAG = MyMessagesFragment.class.getName();
	public ListView listView;
	public MyMessages myMessages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.community_my_messages_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// listView must be set before MyMessages.onCreate runs, because that method calls
		// getListView.
		listView = (ListView)getView().findViewById(R.id.my_messages_list);
		myMessages = new MyMessages(getActivity(), this);
		myMessages.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A failure is only logged, so the fragment still starts.
		try {
			CommunityHttpUtils.setAppParams(getActivity());
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			CommunityHttpUtils.setAppParams(getActivity());
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		if (InternetUtils.isInternetAvailable(getActivity())) {
			// Each resume reads the list again from its first page.
			myMessages = new MyMessages(getActivity(), this);
			myMessages.requestMyMessageNextPageToServer(getActivity());
		}
	}

	@Override
	public void onDestroyView() {
		// Drawables under the root view are unbound before the view is released.
		ViewUtils.unbindDrawables(getView().findViewById(R.id.RootView), true);
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The helper records the pressed row's message so a later selection can delete it.
		myMessages.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return myMessages.onContextItemSelected(item);
	}

	/**
	 * Returns null until onActivityCreated has run.
	 */
	public ListView getListView() {
		return listView;
	}
	public void setListAdapter(ListAdapter listAdapter) {
		getListView().setAdapter(listAdapter);
	}
}
