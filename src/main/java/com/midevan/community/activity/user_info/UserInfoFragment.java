/*
 * Hosts the user profile as a fragment and hands all screen logic to a UserInfo helper. The user
 * id and title go in as arguments, are copied into a fresh helper when the view is created, and
 * the helper binds its views once the activity is created. Each onStart and onResume sets the HTTP
 * app parameters, and each resume also reloads the user.
 */
package com.midevan.community.activity.user_info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midevan.community.R;
import com.midevan.community.util.CommunityHttpUtils;

public class UserInfoFragment extends Fragment {

	private static final String TAG = UserInfoFragment.class.getName();

	private UserInfo userInfo;

	/**
	 * The framework re-creates the fragment through this constructor; the id and title come back
	 * from its arguments.
	 */
	public UserInfoFragment() {
	}

	/**
	 * The id and title are kept as fragment arguments, so a re-created fragment still has them.
	 */
	public UserInfoFragment(int userId, String title){
		Bundle arguments = new Bundle();
		arguments.putInt("userId", userId);
		arguments.putString("title", title);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new helper is made each time the view is created, so it never holds views from an
		// earlier view.
		userInfo = new UserInfo(getActivity(), this);
		userInfo.setUserId(getArguments().getInt("userId"));
		userInfo.setTitle(getArguments().getString("title"));
		return inflater.inflate(R.layout.community_user_info_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the helper can find its buttons under getView().
		userInfo.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			CommunityHttpUtils.setAppParams(getActivity());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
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

		// Reloading on every resume keeps the profile and friendship buttons current after
		// returning from other screens.
		userInfo.requestUserInfoPage();
	}
}
