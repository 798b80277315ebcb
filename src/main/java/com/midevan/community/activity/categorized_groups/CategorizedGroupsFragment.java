/*
 * A fragment wrapper that inflates the categorized groups layout and hands behavior to a
 * CategorizedGroups helper in fragment mode. The helper is created in onActivityCreated, after
 * onCreateView has produced the view, so the helper's lookups through getView() succeed. onResume
 * calls the helper and relies on onActivityCreated having run first.
 */
package com.midevan.community.activity.categorized_groups;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midevan.community.R;
import com.midevan.community.util.CommunityHttpUtils;

public class CategorizedGroupsFragment extends Fragment {
	private static final String TAG = CategorizedGroupsFragment.class.getName();
	
	private CategorizedGroups categorizedGroups;
	
	public CategorizedGroupsFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false keeps the inflated view detached, because the fragment manager adds it to
		// the container.
		return inflater.inflate(R.layout.community_categorized_groups_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		categorizedGroups = new CategorizedGroups(getActivity(), this);
		categorizedGroups.onCreate(savedInstanceState);
	}
	
	public ListView getListView() {
		// Searches the whole activity rather than only this fragment's view, returning the view
		// with id android.R.id.list wherever it sits.
		return (ListView) getActivity().findViewById(android.R.id.list);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// App parameters are set on both start and resume. Failures are only logged, so the
			// screen still opens.
			CommunityHttpUtils.setAppParams(getActivity());
		} catch (Exception e1) {
			Log.e(TAG, e1.getMessage(), e1);	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();	

		try {
			CommunityHttpUtils.setAppParams(getActivity());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// The helper then reuses a cached response or fetches the groups and fills the list.
		categorizedGroups.onResume();

	}
	
}
