/*
 * Hosts the mine screen as a support fragment: it inflates the fragment layout, then hands setup
 * and data loading to a Mine built once the host activity exists, and it refreshes the app
 * parameters on start and on resume.
 */
package com.midevan.community.activity.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midevan.community.R;
import com.midevan.community.util.CommunityHttpUtils;

public class MineFragment extends Fragment {
    private static final String TAG = MineFragment.class.getName();
    private Mine mine;

    public MineFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_mine_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here and not in onCreateView, because Mine.onCreate reads the fragment's root
        // view, which exists only after onCreateView returns.
        mine = new Mine(getActivity(), this);
        mine.onCreate(savedInstanceState);
    }

    public ListView getListView() {
        // Searches the host activity's whole view tree for android.R.id.list, not just this
        // fragment's layout.
        return (ListView)getActivity().findViewById(android.R.id.list);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            CommunityHttpUtils.setAppParams(getActivity());
        }
        catch (Exception e) {
            // A failure to set the parameters is logged and does not stop the lifecycle.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            CommunityHttpUtils.setAppParams(getActivity());
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        mine.onResume();
    }
}
