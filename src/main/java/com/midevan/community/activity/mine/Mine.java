/*
 * Drives the mine screen inside either a MineActivity or a MineFragment, and picks where views are
 * read from by whether a fragment was supplied. onCreate applies the theme, requires login for the
 * standalone activity, installs the layout, attaches the listeners and sets up the
 * categorized-groups switcher. onResume and onActivityResult fetch the data through ApiProxy on an
 * ApiAsyncTask, and each response becomes a new MineListAdapter that updateUI attaches to the
 * right ListView. A reload flag in CommunitySharedPreferences lets onActivityResult trigger a
 * refetch, and any fetch from onResume clears that flag.
 */
package com.midevan.community.activity.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.midevan.community.R;
import com.midevan.community.activity.CategorizedGroupsActivity;
import com.midevan.community.activity.EditProfileActivity;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.MineActivity;
import com.midevan.community.activity.MyMessagesActivity;
import com.midevan.community.activity.categorized_groups.CategorizedGroupsFragment;
import com.midevan.community.activity.signin.WelcomeActivity;
import com.midevan.community.adapters.MineListAdapter;
import com.midevan.community.interfaces.DrawerNavigation;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.response.DatasMineResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Prefs;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;

public class Mine implements View.OnClickListener, DialogInterface.OnCancelListener {
  private static final String TAG = Mine.class.getSimpleName();

  /**
   * Null when MineActivity hosts this directly; when set, views come from its root view and the
   * switcher navigates through its DrawerNavigation host.
   */
  private MineFragment      fragment;
  private Activity          activity;
  private MineListAdapter   mMineListAdapter;

  public Mine(MineActivity activity) {
    this.activity = activity;
  }

  public Mine(Activity activity, MineFragment fragment) {
    this.activity = activity;
    this.fragment = fragment;
  }

  public void onCreate(Bundle savedInstanceState) {
    activity.setTheme(Utils.getCurrentTheme(activity));

    // Only the standalone activity requires login here; the fragment path skips the check.
    // Execution continues after finish(), so the rest of the setup still runs on the finishing
    // activity.
    if ((this.fragment == null) && (!CommunitySharedPreferences.isLoggedIn(activity))) {
      WelcomeActivity.startActivity(activity, MineActivity.class, R.string.must_be_logged_in_to_use_mine_screen);
      activity.finish();
    }

    Prefs.putBoolean(activity, "lastPickedMine", true);

    if (InternetUtils.isInternetAvailable(activity)) {
      if (this.fragment == null) {
        ViewUtils.setContentView(activity, R.layout.community_mine_activity);
      }

      setListeners();
    } else {
      // With no connection a no-internet layout replaces the content and the edit-settings
      // listener is never attached; the switcher below is still tried and does nothing if its
      // button is absent.
      ViewUtils.setContentViewNoInternet(activity, activity.getClass());
    }
    initCategorizedMineSwitcher();
  }

  /**
   * In fragment mode this reads the fragment's root view, so it must run after onCreateView has
   * returned; MineFragment ensures this by calling onCreate from onActivityCreated.
   */
  private View findViewById(int id) {
    return fragment == null ? activity.findViewById(id) : fragment.getView().findViewById(id);
  }

  protected void initCategorizedMineSwitcher() {
    Button categorizedMineButton = (Button)findViewById(R.id.categorized_groups_button);
    if (categorizedMineButton != null) {
      categorizedMineButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (fragment == null) {
            // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly; an intent carrying that flag
            // plus any other takes the plain launch path.
            if (activity.getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
              CategorizedGroupsActivity.callCategorizedGroupsActivityClearTop(activity);
            } else {
              CategorizedGroupsActivity.callCategorizedGroupsActivity(activity);
            }
            activity.finish();
          } else {
            // The fragment path swaps fragments inside the same host, which must implement
            // DrawerNavigation or the cast fails.
            CategorizedGroupsFragment categorizedGroupsFragment = new CategorizedGroupsFragment();
            ((DrawerNavigation)fragment.getActivity()).transitionToFragment(categorizedGroupsFragment);
          }
        }
      });
    }

  }

  public void onResume() {
    if (InternetUtils.isInternetAvailable(activity)) {
      // Clearing the flag before fetching means a later onActivityResult does not fetch again for
      // the same pending reload.
      CommunitySharedPreferences.setReloadMine(activity, false);
      requestMine(activity);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request codes 21 to 26 each open one follow-up screen once the launched screen returns
    // RESULT_OK. Any other code skips the switch, and only the reload check below runs; this
    // includes 27, which onClick uses.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 21:
          MyMessagesActivity.callMyMessagesActivityForResult(activity, 100);
          break;
        case 22:
          GeneralFeedActivity.callGeneralFeedActivityForMyPosts(activity);
          break;
        case 23:
          GeneralFeedActivity.callGeneralFeedActivityForMyReplies(activity);
          break;
        case 24:
          GeneralFeedActivity.callGeneralFeedActivityForMyPolls(activity);
          break;
        case 25:
          GeneralFeedActivity.callGeneralFeedActivityForMyPhotoPost(activity);
          break;
        case 26:
          GeneralFeedActivity.callGeneralFeedActivityForMyFavorites(activity);
          break;
      }
    }

    // Runs whatever the result code: if the reload flag is set, it is cleared first so the next
    // check finds it false, and the data is fetched again.
    if (CommunitySharedPreferences.getReloadMine(activity)) {
      CommunitySharedPreferences.setReloadMine(activity, false);
      requestMine(activity);
    }
  }

  // dialog listeners
  // --------------------------------------------------------------------------------------------
  public void onCancel(DialogInterface dialog) {
    // Cancelling any dialog this object listens to closes the whole host activity.
    activity.finish();
  }

  // Button listeners
  // --------------------------------------------------------------------------------------------

  public void onClick(View v) {
    if (v.getId() == R.id.bn_edit_settings) {
      if (CommunitySharedPreferences.isLoggedIn(activity)) {
        activity.startActivity(new Intent(activity, EditProfileActivity.class));
      }
      else {
        // A logged-out user is sent to sign-in with request code 27 instead of to the profile
        // editor.
        SigninActivity.callLoginActivityForResult(activity, activity.getString(R.string.must_be_logged_in_to_edit_settings), 27);
      }
    }
    else {
      Log.e(TAG, "onClick unknown object: " + v.getTag());
    }
  }

  // UI methods
  // --------------------------------------------------------------------------------------------

  private void setListeners() {
    if (SlipConfig.isMineEditSettingEnabled()) {
      Button btnEditSettings = (Button) findViewById(R.id.bn_edit_settings);
      if (btnEditSettings != null) {
        btnEditSettings.setOnClickListener(this);
        btnEditSettings.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateUI(MineListAdapter aMineListAdapter) {
    if (activity instanceof MineActivity) {
      MineActivity mineActivity = (MineActivity)activity;
      mineActivity.getListView().setVisibility(View.VISIBLE);
      mineActivity.getListView().setCacheColorHint(0);
      mineActivity.getListView().setDivider(null);
      mineActivity.getListView().setDividerHeight(0);
      // updateUI runs after every successful fetch, so this count check keeps repeated refreshes
      // from stacking extra footers.
      if (mineActivity.getListView().getFooterViewsCount() == 0) {
        mineActivity.getListView().addFooterView(mineActivity.getLayoutInflater().inflate(R.layout.community_mine_activity_footer_view, mineActivity.getListView(), false), null, false);
      }
      mineActivity.setListAdapter(aMineListAdapter);
    } else {
      // Any host that is not a MineActivity is treated as fragment mode, so fragment must be
      // non-null here.
      ListView listView = fragment.getListView();
      listView.setVisibility(View.VISIBLE);
      listView.setCacheColorHint(0);
      listView.setDivider(null);
      listView.setDividerHeight(0);
      if (listView.getFooterViewsCount() == 0) {
        listView.addFooterView(fragment.getActivity().getLayoutInflater().inflate(R.layout.community_mine_activity_footer_view, listView, false), null, false);
      }
      listView.setAdapter(aMineListAdapter);
    }
  }

  // Api methods
  // --------------------------------------------------------------------------------------------

  private void requestMine(final Activity aActivity) {
    new ApiAsyncTask(aActivity) {
      @Override
      protected ApiResponse doInBackground(Void... params) {
        // Runs off the UI thread; onPostSuccess receives the payload, which is cast to
        // DatasMineResponse.
        return ApiProxy.getMine();
      }

      @Override
      protected void onPostSuccess(Object aObject) {
        handleMineResponse(aActivity, (DatasMineResponse)aObject);
      }
    }.execute();
  }

  /**
   * Mine data received.
   * 
   * @param aActivity
   * @param aMineResponse
   */
  private void handleMineResponse(final Activity aActivity, final DatasMineResponse aMineResponse) {
    // Each response gets a new adapter that replaces the stored one instead of updating it.
    mMineListAdapter = new MineListAdapter(aActivity, new DatasMineResponse(aMineResponse));
    updateUI(mMineListAdapter);
  }
}
