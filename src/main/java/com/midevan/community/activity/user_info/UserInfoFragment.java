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
	private int userId;
	private String title;

	/**
	 * The id and title are kept in fields rather than fragment arguments.
	 */
	public UserInfoFragment(int userId, String title){
		this.userId = userId;
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setting the id and title here, before onActivityCreated calls onCreate, makes UserInfo
		// skip reading intent extras. Its view lookups need getView, which exists only after this
		// method returns.
		userInfo = new UserInfo(getActivity(), this);
		userInfo.setUserId(userId);
		userInfo.setTitle(title);
		return inflater.inflate(R.layout.community_user_info_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

		// The profile is fetched on every resume, after the app params are set.
		userInfo.requestUserInfoPage();
	}
}
