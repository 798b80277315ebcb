/*
 * Shows the logged-in user's friendships in a list, hosted by either MyFriendsActivity or a
 * MyFriendsFragment. The friendship list and the id of the user it belongs to are static, so they
 * outlive any single screen. A caller can preload them through callMyFriendsActivity or
 * setFriendship, and onCreate fetches from ApiProxy only when the user id has changed or no list
 * is cached. initUI shows each received or cached list through a new MyFriendsListAdapter, and its
 * rows open the chosen user's profile.
 */
package com.midevan.community.activity.my_friends;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.MyFriendsActivity;
import com.midevan.community.activity.UserInfoActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Friendship;
import com.midevan.community.model.User;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyFriends {
  private Activity activity;
  private MyFriendsFragment fragment;
  /**
   * Static and shared by every instance; null until it is preloaded or fetched.
   */
  private static List<Friendship> mFriendships;
  /**
   * Starts at 0, so the first onCreate for any user id other than 0 starts a fetch.
   */
  private static int mLoggedInUserId;

  public static void callMyFriendsActivity(final Activity parentActivity, final List<Friendship> aFriendships) {
    // Stored before the launch so the new screen's onCreate can show it without a request, as long
    // as the same user is still logged in.
    mFriendships = aFriendships;
    parentActivity.startActivity(new Intent(parentActivity, MyFriendsActivity.class));
  }

  public static void setFriendship(final List<Friendship> aFriendships) {
    mFriendships = aFriendships;
  }

  public MyFriends(MyFriendsActivity activity) {
    this.activity = activity;
  }

  public MyFriends(Activity activity, MyFriendsFragment fragment) {
    this.activity = activity;
    this.fragment = fragment;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (fragment == null) {
      ViewUtils.setContentView(activity, R.layout.community_my_friends_activity);
    }

    if (!CommunitySharedPreferences.isLoggedIn(activity)) {
      SigninActivity.callLoginActivityForResult(activity, activity.getString(R.string.must_be_logged_in_to_view_your_friends), -1);
    } else {
      // The stored user id must be a decimal integer string, or Integer.parseInt throws. Example:
      // a stored "42" against a cached 0 differs, so the id becomes 42 and a fetch starts; a later
      // visit with 42 and a cached list skips the fetch.
      int userId = Integer.parseInt(CommunitySharedPreferences.getUserId(activity));

      if (userId != mLoggedInUserId) {
        mLoggedInUserId = userId;
        requestUserFriendships(activity);
      } else if (mFriendships == null) {
        requestUserFriendships(activity);
      } else {
        initUI();
      }
    }
  }

  public void setPressedLeftNav() {
    if (SlipConfig.isNavLeft(R.layout.community_my_friends_activity)) {
      SlipConfig.getNavLeft(activity).setPressedMyFriends(activity);
    }
  }

  private void initUI() {
    // An empty list only shows the no-friends text, which is looked up in the activity, and sets
    // no adapter.
    if (mFriendships.size() == 0) {
      activity.findViewById(R.id.tv_no_friends).setVisibility(View.VISIBLE);
    } else {
      if (activity instanceof MyFriendsActivity) {
        MyFriendsActivity myFriendsActivity = (MyFriendsActivity)activity;
        myFriendsActivity.getListView().setCacheColorHint(0);
        myFriendsActivity.getListView().setDividerHeight(0);
        myFriendsActivity.getListView().setDivider(null);
        // The adapter gets a copy of the static list, so a later reassignment of mFriendships does
        // not change the rows already shown.
        myFriendsActivity.setListAdapter(new MyFriendsListAdapter(mFriendships != null ? new ArrayList<>(mFriendships) : null));
      } else {
        ListView listView = fragment.getListView();
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(new MyFriendsListAdapter(mFriendships != null ? new ArrayList<>(mFriendships) : null));
      }
    }
  }

  public void onClickUser(final View aView) {
    User user = (User)aView.getTag();
    UserInfoActivity.callUserInfoActivity(activity, user.getId(), user.getUsername(), 1);
  }

  // Api methods
  // --------------------------------------------------------------------------------------------

  private void requestUserFriendships(final Activity aContext) {
    // Read on the UI thread before the task starts, so the background call uses the id current at
    // request time.
    final String userId = CommunitySharedPreferences.getUserId(aContext);

    new ApiAsyncTask(aContext) {
      @Override
      protected ApiResponse doInBackground(Void... aParams) {
        return ApiProxy.getFriendships(userId);
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void onPostSuccess(Object aObject) {
        handleReceivedFriendship(aContext, (List<Friendship>)aObject);
      }
    }.execute();
  }

  protected void handleReceivedFriendship(final Activity aContext, List<Friendship> aFriendships) {
    // Overwrites the shared cache, so each later onCreate for the same user reuses this list until
    // it is replaced.
    mFriendships = aFriendships;
    initUI();
  }

  // Inner classes
  // ----------------------------------------------------------------------------------------------------

  /**
   * The Class MyFriendsListAdapter.
   */
  class MyFriendsListAdapter implements ListAdapter {
    private List<Friendship> mListAdapterFriendships;
    private final static int VIEW_TYPE_USER = 0;

    /**
     * Instantiates a new friends list adapter.
     * 
     * @param aFriendships friendships
     */
    public MyFriendsListAdapter(List<Friendship> aFriendships) {
      super();
      this.mListAdapterFriendships = aFriendships;
    }

    public boolean areAllItemsEnabled() { return true; }

    public boolean isEnabled(int position) { return true; }

    public int getCount() { return mListAdapterFriendships.size(); }

    public Object getItem(int position) {
      Friendship friendship = mListAdapterFriendships.get(position);
      // Shows the other party of the friendship. With user 42 logged in, a friendship whose friend
      // id is 42 and whose user is 7 yields user 7. Otherwise, or when that user is null, the
      // friend is shown.
      return ((mLoggedInUserId == friendship.getFriendId()) && (friendship.getUser() != null)) ? friendship.getUser() : friendship.getFriend();
    }

    public long getItemId(int position) {
      User user = ((User)getItem(position));
      // Item ids are user ids, which the true from hasStableIds relies on.
      return user.getId();
    }

    public int getItemViewType(int position) { return VIEW_TYPE_USER; }

    public int getViewTypeCount() { return 1; }

    public boolean hasStableIds() { return true; }

    public boolean isEmpty() { return mListAdapterFriendships.size() == 0; }

    /**
     * Observers are never notified, so changed data needs a new adapter, and initUI builds one
     * each time.
     */
    public void registerDataSetObserver(DataSetObserver arg0) {}

    public void unregisterDataSetObserver(DataSetObserver arg0) {}

    /**
     * {@inheritDoc}
     */
    public View getView(final int position, final View aConvertView, final ViewGroup aParent) {
      User user = ((User)getItem(position));
      Friendship friendship = mListAdapterFriendships.get(position);
      return createUserView(friendship, user, aConvertView, aParent);
    }

    private View createUserView(final Friendship aFriendship, final User aUser, View v, ViewGroup aParent) {
      // The recycled view v is not reused; every call builds a new row through CommonLib.
      final View view = CommonLib.createUserInfoView(activity.getLayoutInflater(), aUser, aParent, activity, new View.OnClickListener() {
        public void onClick(View v) {
          onClickUser(v);
        }
      });


      String status = aFriendship.getState();
      // The state must be non-null; the value requested shows the pending label.
      if (status.equals("requested")) {
        TextView statusText = (TextView)view.findViewById(R.id.tv_pending);
        statusText.setVisibility(View.VISIBLE);
      }

      // onClickUser casts the clicked view's tag to User, so the row that CommonLib builds must
      // carry its User as tag.
      view.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onClickUser(v);
        }
      });

      return view;
    }
  }
}
