/*
 * Shows one paged, scrollable feed chosen by a GroupFeedType: a group's items (all, posts, polls
 * or photos), search results across all groups or within one group, the signed-in user's own
 * posts, replies, polls, photos or favorites, or a feed at a custom URL. Static launcher methods
 * store the feed type, group id, search phrase, custom URL or Group in the application's
 * StaticStorage and start the activity; getIntentInfo reads them back in onCreate, and http deep
 * links can override them. Loading starts when onResume sees the reload flag set in onCreate:
 * resetGroupFeedPage clears state, requestNextGroupFeedPage picks the ApiProxy call for the type,
 * and each result goes through handleFeedResultsResponseFromServer to updateUI, which merges new
 * items and rebuilds the list adapter. Clicks are routed by the tapped view's id and tag to post,
 * poll, user or group screens, and creating a post, poll or photo goes through sign-in when the
 * user is logged out.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.midevan.community.R;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.CommonLib.GroupFeedViewHolder;
import com.midevan.community.activity.feed.DropShadowGeneralFeedListRowGenerator;
import com.midevan.community.activity.feed.FeedsPostViewHolder;
import com.midevan.community.activity.feed.VideoPhotoPostViewHolder;
import com.midevan.community.adapters.GeneralFeedListAdapter;
import com.midevan.community.adapters.GeneralFeedListAdapter.PhotoPostHolder;
import com.midevan.community.adapters.GeneralFeedListAdapter.PollHolder;
import com.midevan.community.adapters.GeneralFeedListAdapter.PostHolder;
import com.midevan.community.adapters.GeneralFeedListAdapter.ReplyHolder;
import com.midevan.community.interfaces.StaticStorage;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.User;
import com.midevan.community.model.VideoPost;
import com.midevan.community.model.response.CategorizedGroupsResponse;
import com.midevan.community.model.response.GeneralFeedResponse;
import com.midevan.community.model.response.MyRepliesResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.CommunityViewUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.SlipCacheUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.Utils.ThemeAlertDialog;
import com.midevan.community.util.Utils.ThemeProgressDialog;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.util.ViewUtils.ConfirmedBack;

import java.util.ArrayList;
import java.util.List;

public class GeneralFeedActivity extends BaseListActivity implements DialogInterface.OnCancelListener, View.OnClickListener, OnEditorActionListener {

    /**
     * Keys under which the launcher methods write, and getIntentInfo reads, the feed settings in
     * the application's StaticStorage; only the USERS title travels as an Intent extra instead.
     */
    private static final String GENERAL_FEED_STATIC_STORAGE_FEED_TYPE = "GeneralFeed-feedType";
    private static final String GENERAL_FEED_STATIC_STORAGE_GROUP_ID = "GeneralFeed-groupId";
    private static final String GENERAL_FEED_STATIC_STORAGE_CUSTOM_URL = "GeneralFeed-customUrl";
    private static final String GENERAL_FEED_STATIC_STORAGE_SEARCH_PHRASE = "GeneralFeed-searchPhrase";

    /**
     * Request code given to CreatePollActivity from the create-new dialog, from the group search
     * header, and after a sign-in that resumes the poll flow.
     */
    public static final int INTENT__GENERAL_FEED__REQUEST_CODE__CREATE_NEW_POLL = 2000;

    /**
     * Intent extra key holding the title of a USERS feed; getIntentInfo reads it only for that
     * type.
     */
    public static String INTENT_EXTRA_NAME__TITLE = "Title";

    /**
     * Selects which feed is loaded and how the screen is set up. The four group types carry a real
     * path value, which getGroupFeed passes to ApiProxy.getGroupFeed; every other type gets the
     * text undefined through the no-argument constructor, and getUrlString is called here only for
     * group feeds.
     */
    public enum GroupFeedType {
        NONE,
        GROUP("all"),
        GROUP_POSTS("posts"),
        GROUP_POLLS("polls"),
        GROUP_PHOTOS("photo_posts"),
        USERS,
        SEARCH_ALL_RESULTS,
        SEARCH_GROUP_RESULTS,
        MY_POSTS,
        MY_REPLIES,
        MY_POLLS,
        MY_PHOTOS,
        MY_VIDEOS,
        MY_MILESTONES,
        MY_FAVORITES,
        CUSTOM_URL;

        private String urlString;

        GroupFeedType(String urlString) {
            this.urlString = urlString;
        }

        GroupFeedType() {
            this.urlString = "undefined";
        }

        public String getUrlString() {
            return this.urlString;
        }
    }

    protected ImageView mBnFavorite;
    
    /**
     * Group whose feed or search is shown; 0 for the MY_* feeds, in which case
     * handleFeedResultsResponseFromServer may fill it from a response's group.
     */
    protected int mGroupId;
    /**
     * Set from StaticStorage for GROUP launches or from the API for http deep links; the favorite,
     * read-only and create-new actions read it.
     */
    protected Group mGroup;
    protected String mTitle;
    protected Object mIntentData = null;
    /**
     * Number of pages already shown. It rises only in initializeListView when a response arrives,
     * so each request is for mCurrentPage + 1; resetGroupFeedPage puts it back to 0.
     */
    protected int mCurrentPage;
    /**
     * Set by initViews per feed type and read by createHeaderRow when the list is first filled, so
     * initViews has to run before the first page arrives.
     */
    protected boolean mIncludeSearchBar;
    protected GroupFeedType mFeedType;
    /**
     * Feed address for CUSTOM_URL; showNoItemsDialog also checks it for the child_feed substring.
     */
    protected String mCustomURL = null;
    protected Bitmap mPhoto;
    protected Uri mUri;

    protected int mMonthsMin;
    protected int mMonthsMax;
    protected boolean mByAgeFirst = true;
    protected String mSelectedFeedType = null;

    // UI Elements
    protected Button mBnInfo;
    protected RelativeLayout mRlBottomBar;
    protected Button mBnInvite;
    protected Button mBnCreateNew;
    protected ImageView mIvRefresh;
    protected FrameLayout mFlTopRightButtonContainers;
    protected EditText mSearchEditText;

    protected final int HANDLER_WHAT_MSG_FEED_RESULTS = 1;
    protected final int HANDLER_WHAT_MSG_REST_STATUS_FEED_RESULTS = 2;
    protected final int HANDLER_WHAT_MSG_FAVORITE_GROUP = 3;
    protected final int HANDLER_WHAT_MSG_REMOVE_FAVORITE_GROUP = 4;
    protected String mSearchPhrase;
    /**
     * Most recent page response; when it is null updateUI shows the no-internet alert instead of
     * touching the list.
     */
    protected GeneralFeedResponse mGeneralFeedResponse = null;
    /**
     * Layout resource used instead of the default feed layout when non-zero.
     */
    protected int mLayoutOverride = 0;
    protected GeneralFeedListAdapter mListAdapter;
    /**
     * Search header, inflated at most once and then reused by addSearchViewAsListViewHeader.
     */
    protected ViewGroup mVgSearchView = null;
    
    /**
     * Every item shown so far across pages, without duplicates; the adapter receives a copy of it
     * each time the list is rebuilt.
     */
    protected List<Object> mFeedItems = new ArrayList<Object>();

    /**
     * Navigate to the feed for a group
     * @param aContext
     * @param aObject
     */
    public static void callGeneralFeedActivityForGroup(Activity aContext, Object aObject) {
        // Accepts either a Group or a GroupFeedViewHolder carrying one and returns silently for
        // anything else. The group is stored under the Group class name, where getIntentInfo reads
        // it for GROUP feeds; a group that is not accessible opens GroupInfoActivity instead of
        // the feed.
        Group group = null;
        
        if(aObject instanceof Group) {
            group = (Group) aObject;
        } else if(aObject instanceof GroupFeedViewHolder) {
            group = ((GroupFeedViewHolder) aObject).group;
        } else {
            return;
        }

        ((StaticStorage) aContext.getApplication()).setStatic(Group.class.getName(), group);
        
        if(group.isAccessible()) {
            setIntentInfo(aContext, GroupFeedType.GROUP, group.getId());
            aContext.startActivity(new Intent(aContext, GeneralFeedActivity.class));
        } else {
        	GroupInfoActivity.callGroupInfoActivity(aContext, group.getId());
        }
    }
    
    /**
     * Navigate to the feed for a group
     * @param aContext
     * @param aGroupId
     */
    public static void callGeneralFeedActivityForGroup(Activity aContext, int aGroupId) {
        // Resolves the id against the cached categorized groups, shows an error when the cache is
        // empty or lacks the group, and otherwise hands the Group to the overload above, which
        // stores it again and decides between feed and info screen.
        CategorizedGroupsResponse mCategorizedGroupsResponse = SlipCacheUtils.getCachedCategorizedGroupsResponse();
        if (mCategorizedGroupsResponse == null) {
            ThemeAlertDialog.showError(aContext, R.string.error_no_groups);
        } else {
            // A group id missing from the cache is reported with the id appended to the error
            // text.
            Group group = mCategorizedGroupsResponse.getGroupById(aGroupId);
            if (group == null) {
                ThemeAlertDialog.showError(aContext, aContext.getString(R.string.error_group_not_found) + aGroupId);
            } else {
                ((StaticStorage) aContext.getApplication()).setStatic(Group.class.getName(), group);
                callGeneralFeedActivityForGroup(aContext, group);
            }
        }
    }

    /**
     * Start a general feed activity for a user's posts
     * @param context
     * @param username
     */
    public static void callGeneralFeedActivityForUser(Activity context, String username) {
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_FEED_TYPE, GroupFeedType.USERS);
        // Only the feed type goes into StaticStorage; the username travels as the Title extra that
        // getIntentInfo reads for USERS, and the stored group id is not written.
        Intent lIntent = new Intent(context, GeneralFeedActivity.class);
        lIntent.putExtra(INTENT_EXTRA_NAME__TITLE, username);

        context.startActivity(lIntent);
    }

    /**
     * Search all results for a phrase
     * @param context
     * @param searchPhrase
     */
    public static void callGeneralFeedActivityForSearchAll(Activity context, String searchPhrase) {
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_FEED_TYPE, GroupFeedType.SEARCH_ALL_RESULTS);
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_SEARCH_PHRASE, searchPhrase);
        // getIntentInfo picks the phrase up as mSearchPhrase, and requestNextGroupFeedPage passes
        // it to searchAcrossAllGroups.
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Search only one group for posts matching this phrase
     * @param context
     * @param searchPhrase
     * @param groupId
     */
    public static void callGeneralFeedActivityForSearchWithinGroup(Activity context, String searchPhrase, int groupId) {
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_FEED_TYPE, GroupFeedType.SEARCH_GROUP_RESULTS);
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_SEARCH_PHRASE, searchPhrase);
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_GROUP_ID, groupId);
        // All three values are written before the start because getIntentInfo reads them in
        // onCreate of the new instance; onEditorAction uses this launcher for the group being
        // viewed.
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to My Posts
     * @param context
     */
    public static void callGeneralFeedActivityForMyPosts(Activity context) {
        // Group id 0 means no group; handleFeedResultsResponseFromServer can then take the id from
        // a response that carries a group.
        setIntentInfo(context, GroupFeedType.MY_POSTS, 0);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to My Replies
     * @param context
     */
    public static void callGeneralFeedActivityForMyReplies(Activity context) {
        setIntentInfo(context, GroupFeedType.MY_REPLIES, 0);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to My Polls
     * @param context
     */
    public static void callGeneralFeedActivityForMyPolls(Activity context) {
        setIntentInfo(context, GroupFeedType.MY_POLLS, 0);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to My Photo Posts
     * @param context
     */
    public static void callGeneralFeedActivityForMyPhotoPost(Activity context) {
        setIntentInfo(context, GroupFeedType.MY_PHOTOS, 0);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to My Favorites
     * @param context
     */
    public static void callGeneralFeedActivityForMyFavorites(Activity context) {
        setIntentInfo(context, GroupFeedType.MY_FAVORITES, 0);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Call General Feed to Custom URL Feed
     * @param context
     * @param customURL
     */
    public static void callGeneralFeedActivityForCustomURL(Activity context, String customURL) {
        // setIntentInfo writes the type and a 0 group id, then the URL is stored on its own for
        // getFeedCustomUrl.
        setIntentInfo(context, GroupFeedType.CUSTOM_URL, 0);
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_CUSTOM_URL, customURL);
        context.startActivity(new Intent(context, GeneralFeedActivity.class));
    }

    /**
     * Sets the Intent info that dictates how this activity will function
     * @param context
     * @param groupFeedType
     * @param data
     */
    public static void setIntentInfo(Activity context, GroupFeedType groupFeedType, int data) {
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_FEED_TYPE, groupFeedType);        
        ((StaticStorage) context.getApplication()).setStatic(GENERAL_FEED_STATIC_STORAGE_GROUP_ID, data);
    }

    /**
     * Check to see if we opened from a remote URI such as: http://community.example/group/4-someone/polls/998-hey 
     */
    protected boolean openedByRemoteUri() {
        // Handles http deep links by their path segments. With three segments the third, such as
        // 4-someone, is split at its first hyphen and the part before it parsed as the group id
        // (4); getGroupById then loads the group and sets up the views. With five segments the
        // same rule yields the group id and, from the fifth, the post or poll id; the detail
        // screen opens and this activity finishes. A leading part that is not a number makes
        // parseInt throw.
        if ("http".equals(getIntent().getScheme())) {
            final Uri intentUri = getIntent().getData();
            final List<String> pathSegments = intentUri.getPathSegments();

            //group/4-someone
            if (pathSegments.size() == 3) {
                // The stored intent's flags become exactly FLAG_ACTIVITY_CLEAR_TOP, which
                // onBackPressed checks later.
                getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                mFeedType = GroupFeedType.GROUP;
                mGroupId = Integer.parseInt(pathSegments.get(2).split("-", 2)[0]);
                mCurrentPage = 0;

                getGroupById();
                return true;
            } 
            //group/4-someone/polls/998-hey 
            else if (pathSegments.size() == 5) {
                // A fourth segment other than posts or polls falls through to false, so onCreate
                // carries on with the stored feed settings.
                final int groupId = Integer.parseInt(pathSegments.get(2).split("-", 2)[0]);
                if (pathSegments.get(3).equals("posts")) {
                    getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final int postId = Integer.parseInt(pathSegments.get(4).split("-", 2)[0]);
                    // The detail screen replaces this one, which finishes without building its
                    // views.
                    PostWithRepliesActivity.callPostWithRepliesActivityForResult(this, groupId, postId);
                    finish();
                    return true;
                } else if (pathSegments.get(3).equals("polls")) {
                    getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final int pollId = Integer.parseInt(pathSegments.get(4).split("-", 2)[0]);
                    PollDetailsActivity.callPollDetailsActivity(this, groupId, pollId);
                    finish();
                    return true;
                } 
            }
        }
        return false;
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        this.setTheme(Utils.getCurrentTheme(this));
        
        // Must always get the intent data
        getIntentInfo();
        
        // Without a connection only the no-internet view is set: no views are looked up, no load
        // is scheduled, and onResume skips loading as well.
        if(InternetUtils.isInternetAvailable(this)){

            if( mLayoutOverride != 0) {
                ViewUtils.setContentView(this, mLayoutOverride);
            } else {
                ViewUtils.setContentView(this, R.layout.community_general_feed_activity);
            }

            // Views are looked up before setListeners, which skips any that the layout lacks.
            fetchReferenceToViews();

            setListeners();

            // openedByRemoteUri may replace the mFeedType and mGroupId that getIntentInfo set, so
            // it has to run after it.
            if (openedByRemoteUri()) {
                //there will be redirection within the openedByRemoteUri so, don't initializeUI
            } else {
                // initViews relies on mFeedType, mTitle and, for group feeds, mGroup from
                // getIntentInfo.
                initViews();
                // Setting the reload flag is what starts the first load: onResume, which runs
                // after onCreate, sees it, clears it and calls resetGroupFeedPage.
                CommunitySharedPreferences.setReloadGroup(this, true);
            }    
        }else{
            ViewUtils.setContentViewNoInternet(this, getClass());
        }
    }
    
    @Override
    protected void onDestroy() {
        mIntentData = null;
        mFeedType = GroupFeedType.NONE;
        mCustomURL = null;
        ThemeProgressDialog.dismiss();
        
        super.onDestroy();
        
        ViewUtils.unbindDrawables(findViewById(R.id.RootView),true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The flag is cleared before reloading, so one reload happens per time it is set; onCreate
        // sets it, and getGroupById sets it again after requesting its first page.
        if (InternetUtils.isInternetAvailable(this)) {
            if (CommunitySharedPreferences.getReloadGroup(GeneralFeedActivity.this)) {
                CommunitySharedPreferences.setReloadGroup(GeneralFeedActivity.this, false);
                resetGroupFeedPage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through ViewUtils.warnOnBack, told whether the intent's flags are exactly
        // FLAG_ACTIVITY_CLEAR_TOP as set for deep links; the real back happens only in
        // onConfirmedBack, which needs GeneralFeedActivity.super to reach the activity's own
        // handler from inside the anonymous class.
        ViewUtils.warnOnBack(
                getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP, 
                this,
                new ConfirmedBack() {
                    @Override
                    public void onConfirmedBack() {
                        GeneralFeedActivity.super.onBackPressed();
                    }
                });
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                // Codes 11, 12 and 13 are the request codes SigninActivity is started with from the
                // create-new dialog and the search-bar buttons. After a successful login the post,
                // poll or photo flow the user picked is resumed.
                case 11: {
                    SendMessageActivity.callSendMessageActivityForResult(GeneralFeedActivity.this, mGroup, 103);
                }
                break;
                case 12: {
                    CreatePollActivity.callCreatePollActivityForResult(GeneralFeedActivity.this, 
                            INTENT__GENERAL_FEED__REQUEST_CODE__CREATE_NEW_POLL, 
                            mGroup != null ? mGroup.getId() : mGroupId);
                }
                break;
                case 13: {
                    PhotoUtils.showPhotoGalleryOptionsDialog(GeneralFeedActivity.this);
                }
                break;
                case PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT: {
                    try {
                        // A null data Intent throws here and lands in the catch, which logs and
                        // shows the image error dialog; a null URI does nothing.
                        final Uri selectedImageUri = data.getData();
                        if (selectedImageUri != null) {
                            mUri = selectedImageUri;
                            SendMessageActivity.callSendMessageActivityForResult(GeneralFeedActivity.this, mGroup, 104, mUri);
                        }
                    } catch (Throwable e) {
                        Log.e("Main", e.getMessage());
                        Utils.getAlertDialogBuilder(GeneralFeedActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.error_loading_image_description))
                        .create().show();
                    }
                }
                break;
                case PhotoUtils.USE_CAMERA_ACTIVITY_RESULT: {
                    try {
                        // An Intent with extras sends the returned bitmap; with no Intent at all
                        // the picture is taken from Filename.getCaptureImageUri; an Intent without
                        // extras does nothing.
                        if(data != null) {
                            final Bundle extras = data.getExtras();
                            if (extras != null) {
                                // The camera thumbnail arrives as the data extra and is kept in
                                // mPhoto before being handed on.
                                mPhoto = (Bitmap) extras.getParcelable("data");
                                SendMessageActivity.callSendMessageActivityForPhotoPostResult(GeneralFeedActivity.this, mGroup, 104, mPhoto);
                            }
                        } else {
                            SendMessageActivity.callSendMessageActivityForResult(GeneralFeedActivity.this, mGroup, 104, Filename.getCaptureImageUri());
                        }
                    } catch (Throwable e) {
                        Log.e("Main", e.getMessage());
                        Utils.getAlertDialogBuilder(GeneralFeedActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.error_loading_image_description))
                        .create().show();
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;

        // Only the search key is handled: the keyboard is hidden and a new instance shows
        // SEARCH_GROUP_RESULTS for the typed text in the current group; other actions return false
        // so the field keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideSoftInput(v);
            callGeneralFeedActivityForSearchWithinGroup(GeneralFeedActivity.this, v.getEditableText().toString(), this.mGroupId);
            handled = true;
        }

        return handled;
    }
    
    /**
     * Cancelling a dialog that uses this activity as its cancel listener closes the activity.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
    }
    
    @Override
    public void onClick(View view) {
        // Clicks are routed first by the tag's type, then by view id, and for any other id by the
        // tag again.
        Object tag = view.getTag();
        
        if (tag != null) {
            // Media posts in a FeedsPostViewHolder open with the group's read-only state, which is
            // false when no group is loaded.
            if (tag instanceof FeedsPostViewHolder) {
                Post post = ((FeedsPostViewHolder)tag).mPost;
                if (post instanceof PhotoPost || post instanceof AudioPost || post instanceof VideoPost) {
                    PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, 
                                                                                 post, 
                                                                                 mGroup != null ? mGroup.isReadOnly() : false, 
                                                                                 mGroup);
                    return;
                }
            }
            // Since post instanceof Post holds for any non-null post, every PostHolder with a post
            // opens its replies screen here and returns before the view-id checks below, whatever
            // view was tapped.
            if(tag instanceof PostHolder) {
                Post post = ((PostHolder) tag).post;
                if (post instanceof Post || post instanceof PhotoPost || post instanceof AudioPost || post instanceof VideoPost) {
                    PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, 
                                                                                 post, 
                                                                                 mGroup != null ? mGroup.isReadOnly() : false, 
                                                                                 mGroup);
                    return;
                }
            }
        }
        
        // Favoriting needs a login; the dialog shown depends on the group's current favorite
        // state, so mGroup has to be loaded whenever this button is shown.
        if(view.getId() == R.id.bn_favorite) {
            if(CommunitySharedPreferences.isLoggedIn(this)){                
                if (mGroup.isFavorite()) {
                    showRemoveFavoriteConfirmationDialog();
                } else {
                    showAddFavoriteConfirmationDialog();
                }
            } else {
                SigninActivity.callLoginActivityForResult(this, getString(R.string.must_be_logged_in_to_add_favorite), -1);
            }
        }
        else if(view.getId() == R.id.bn_info) {
            showFilterOptionsPopup(this);
        } else if(view.getId() == R.id.bn_create_new) {
            showCreateNewOptionsDialog();
        } else if(view.getId() == R.id.bn_invite) {

        } else if(view.getId() == R.id.bn_load_more) {
            // The load-more footer is swapped for the loading indicator; updateUI hides the
            // indicator again when the page arrives.
            makeLoadMoreButtonVisible(false);
            makeLoadingButtonVisible(true);
            requestNextGroupFeedPage();
        } else if(view.getId() == R.id.iv_refresh) {
            resetGroupFeedPage();
        } else if(view.getId() == R.id.iv_reply_user_thumbnail) {
            // Reply avatars open the replier's profile; other tags on this view do nothing.
            if (tag != null&& tag instanceof ReplyHolder) {
                UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((ReplyHolder) tag).reply.getUserId(), ((ReplyHolder) tag).reply.getAuthorUsername(), 1);
            }
        } else if(view.getId() == R.id.iv_author_thumbnail ||
                view.getId() == R.id.iv_thumbnail ||
                view.getId() == R.id.tv_author_username_milestone_date_info ||
                view.getId() == R.id.tv_author_username) {

            // User and Group tags on these views are left alone; the other tag types open the
            // author's profile, taking the creator id for polls.
            if(tag != null) {
                if (tag instanceof PostHolder) {
                    UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((PostHolder)tag).post.getUserId(), ((PostHolder) tag).post.getAuthorUsername(), 1);
                } else if (tag instanceof PhotoPostHolder) {
                    UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((PhotoPostHolder)tag).photoPost.getUserId(), ((PhotoPostHolder) tag).photoPost.getAuthorUsername(), 1);
                } else if (tag instanceof PollHolder) {
                    UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((PollHolder)tag).poll.getCreatedById(), ((PollHolder) tag).poll.getAuthorUsername(), 1);
                } else if (tag instanceof Post) {
                    UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((Post)tag).getUserId(), ((Post) tag).getAuthorUsername(), 1);
                } else if (tag instanceof Poll) {
                    UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, ((Poll)tag).getCreatedById(), ((Poll) tag).getAuthorUsername(), 1);
                } else if (tag instanceof User) {
                    // Don't do anything here.
                } else if (tag instanceof Group) {
                    // Don't do anything here.
                } 
            }
        } else {
            // For any other view the tag decides the target: posts and photos open their replies
            // screen, polls their details, replies the post they answer, users their profile and
            // groups their info screen.
            if(tag instanceof PostHolder) {
                Post post = ((PostHolder) tag).post;
                if(post instanceof Post || post instanceof PhotoPost || post instanceof AudioPost || post instanceof VideoPost) {
                    PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, post);
                }
            } else if(tag instanceof PhotoPostHolder) {
                PhotoPost photoPost = ((PhotoPostHolder) tag).photoPost;
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, photoPost, mGroup != null ? mGroup.isReadOnly() : false, mGroup);
            } else if(tag instanceof VideoPhotoPostViewHolder) {
                Post post = ((VideoPhotoPostViewHolder)tag).mPost;
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, post, mGroup != null ? mGroup.isReadOnly() : false, mGroup);
            } else if(tag instanceof PollHolder) {
                Poll poll = ((PollHolder) tag).poll;
                PollDetailsActivity.callPollDetailsActivity(GeneralFeedActivity.this, poll.getGroupId(), poll.getId());
            } else if(tag instanceof ReplyHolder) {
                Reply reply = ((ReplyHolder) tag).reply;
                // Replies open the post they belong to, always without the read-only restriction.
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, reply.getReplyToPost(), false, mGroup);
            } else if(tag instanceof Post) {
                Post post = (Post) tag;
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, post, mGroup != null ? mGroup.isReadOnly() : false, mGroup);
            } else if(tag instanceof Poll) {
                Poll poll = (Poll) tag;
                PollDetailsActivity.callPollDetailsActivity(GeneralFeedActivity.this, poll.getGroupId(), poll.getId());
            } else if(tag instanceof Reply) {
                Reply reply = (Reply) tag;
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, reply.getReplyToPost(), false, mGroup);
            } else if(tag instanceof User) {
                User user = (User) tag;
                UserInfoActivity.callUserInfoActivity(GeneralFeedActivity.this, user.getId(), user.getUsername(), 1);
            } else if(tag instanceof Group) {
                Group group = (Group) tag;
                GroupInfoActivity.callGroupInfoActivity(GeneralFeedActivity.this, group.getId(), group.getName());
            } else if(tag instanceof FeedsPostViewHolder) {
                Post post = ((FeedsPostViewHolder) tag).mPost;
                if(post instanceof PhotoPost || post instanceof AudioPost || post instanceof VideoPost) {
                    PostWithRepliesActivity.callPostWithRepliesActivityForResult(GeneralFeedActivity.this, post);
                }
            }
        }
    }


    /**
     * findViewById returns null for ids the current layout lacks, so any of these fields may be
     * null.
     */
    protected void fetchReferenceToViews() {
        mBnFavorite = (ImageView) this.findViewById(R.id.bn_favorite);
        mIvRefresh = (ImageView) findViewById(R.id.iv_refresh);
        mFlTopRightButtonContainers = (FrameLayout) findViewById(R.id.fl_top_right_button_container);
        mBnInfo = (Button) findViewById(R.id.bn_info);
        mRlBottomBar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);
        mBnInvite = (Button) findViewById(R.id.bn_invite);
        mBnCreateNew = (Button) findViewById(R.id.bn_create_new);
    }


    /**
     * Each view is wired only when present; all of them route to onClick.
     */
    protected void setListeners() {
        if (mBnInfo != null)
            mBnInfo.setOnClickListener(this);
        if (mIvRefresh != null)
            mIvRefresh.setOnClickListener(this);
        if (mBnCreateNew != null)
            mBnCreateNew.setOnClickListener(this);
        if (mBnInvite != null)
            mBnInvite.setOnClickListener(this);
        if (mBnFavorite != null)
            mBnFavorite.setOnClickListener(this);
    }

    protected void getIntentInfo() {

        // Each value is read in its own try, so a failed read or cast leaves just that field as it
        // was; the field's current value is passed along to getStatic. The group id is cast to
        // Integer, so a stored null fails on unboxing and is swallowed the same way.
        try { mFeedType = (GroupFeedType) ((StaticStorage) getApplication()).getStatic(GENERAL_FEED_STATIC_STORAGE_FEED_TYPE, mFeedType); } catch (Throwable err) { }
        try { this.mCustomURL = (String) ((StaticStorage) getApplication()).getStatic(GENERAL_FEED_STATIC_STORAGE_CUSTOM_URL, mCustomURL); } catch (Throwable err) { }
        try { mSearchPhrase = (String) ((StaticStorage) getApplication()).getStatic(GENERAL_FEED_STATIC_STORAGE_SEARCH_PHRASE, mSearchPhrase); } catch (Throwable err) { }
        try { mGroupId = (Integer) ((StaticStorage) getApplication()).getStatic(GENERAL_FEED_STATIC_STORAGE_GROUP_ID, mGroupId); } catch (Throwable err) { }


        // A missing type becomes NONE so that the switches here and in initViews never receive
        // null.
        if (mFeedType == null) {
            mFeedType = GroupFeedType.NONE;
        }

        switch(mFeedType) {
            case GROUP:{
                // Reads the Group stored by callGeneralFeedActivityForGroup; when present it
                // overrides the stored group id and supplies the title.
                mGroup = (Group) ((StaticStorage) getApplication()).getStatic(Group.class.getName());

                if(mGroup != null) {
                    mGroupId = mGroup.getId();
                    mTitle = mGroup.getName();
                }
            }
            break;
            case USERS: {
                // The Title extra is put by callGeneralFeedActivityForUser.
                mTitle = getIntent().getExtras().getString(INTENT_EXTRA_NAME__TITLE);
            }
            break;
            case SEARCH_ALL_RESULTS: {
                mTitle = getString(R.string.search_results);
            }
            break;
            case SEARCH_GROUP_RESULTS: {
                mTitle = getString(R.string.search_results);
            }
            break;
            case MY_POSTS: {
                mTitle = getString(R.string.my_posts);
            }
            break;
            case MY_REPLIES: {
                mTitle = getString(R.string.my_replies);
            }
            break;
            case MY_POLLS: {
                mTitle = getString(R.string.my_polls);
            }
            break;
            case MY_PHOTOS: {
                mTitle = getString(R.string.my_photos);
            }
            break;
            case MY_FAVORITES: {
                mTitle = getString(R.string.my_favorites);
            }
            // CUSTOM_URL, NONE and the GROUP_POSTS, GROUP_POLLS and GROUP_PHOTOS types leave
            // mTitle unset here.
            default:
                break;
        }
    }
    
    protected void initViews() {
        // TOP BAR ----------------------------------------------------------------------------
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // setDivider(null) follows the height call, and ListView resets the divider height to 0
        // for a null drawable, so no divider is drawn.
        getListView().setDividerHeight(1);
        getListView().setDivider(null);

        // TITLE
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(mTitle);
        }

        // Per feed type, hides top and bottom bar controls and decides whether the search header
        // is added. Group feeds read mGroup for the read-only check and favorite icon, so it must
        // already be loaded; read-only groups lose the create-new button.
        switch (mFeedType) {
        case GROUP:
        case GROUP_PHOTOS:
        case GROUP_POLLS:
        case GROUP_POSTS:
        {
            if (mBnInvite != null) {
                mBnInvite.setVisibility(View.GONE);
            }
            if(mGroup.isReadOnly()) {
                mBnCreateNew.setVisibility(View.GONE);
            }
            updateFavoriteButton();
            mIncludeSearchBar = true;
            break;
        }
        // User feeds keep the search header but drop the filter button and the bottom bar.
        case USERS: {
            if (mBnInfo != null) {
                mBnInfo.setVisibility(View.GONE);
            }
            if (mRlBottomBar != null) {
                mRlBottomBar.setVisibility(View.GONE);
            }
            mIncludeSearchBar = true;
            break;
        }
        // Search results drop refresh, the top-right buttons, the bottom bar and the search
        // header.
        case SEARCH_ALL_RESULTS: 
        case SEARCH_GROUP_RESULTS: {
            if (mIvRefresh != null) {
                mIvRefresh.setVisibility(View.GONE);
            }
            if (mFlTopRightButtonContainers != null) {
                mFlTopRightButtonContainers.setVisibility(View.GONE);
            }
            mIncludeSearchBar = false;
            if (mRlBottomBar != null) {
                mRlBottomBar.setVisibility(View.GONE);
            }
            break;
        }
        // The user's own feeds show no refresh, invite or filter button, no bottom bar and no
        // search header.
        case MY_POSTS : 
        case MY_REPLIES: 
        case MY_POLLS: 
        case MY_PHOTOS: 
        case MY_FAVORITES: {
            if (mIvRefresh != null) {
                mIvRefresh.setVisibility(View.GONE);
            }
            if (mBnInvite != null) {
                mBnInvite.setVisibility(View.GONE);
            }
            if (mBnInfo != null) {
                mBnInfo.setVisibility(View.GONE);
            }
            mIncludeSearchBar = false;
            if (mRlBottomBar != null) {
                mRlBottomBar.setVisibility(View.GONE);
            }
            break;
        }
        case CUSTOM_URL: {
            mIncludeSearchBar = true;
            break;
        }
        // NONE, MY_VIDEOS and MY_MILESTONES leave the visibility and mIncludeSearchBar as they
        // were.
        default:
           break;
        }
    }    
    
    /**
     * Update UI with data extracted from the web service
     */
    protected void updateUI() {
        // Runs after each page response; the loading indicator is hidden whether or not data came
        // back.
        ThemeProgressDialog.dismiss();
        makeLoadingButtonVisible(false);

        if (mGeneralFeedResponse == null) {
            CommunityViewUtils.showNoInternetAlert(this);
        } else {
            addNewFeedItems(mGeneralFeedResponse.getFeedItems());
            initializeListView();
        }
    }    
    
    /**
     * Rebuilds the whole adapter for each page. Example: after a reset mCurrentPage goes from 0 to
     * 1 and the list jumps to the top; after load more it goes from 1 to 2, and the first visible
     * row and its top offset, read before the adapter is replaced, are restored so the view does
     * not jump. The adapter gets a copy of mFeedItems and the page count from the latest response.
     */
    protected void initializeListView() {
        if( mFeedItems != null){
            mCurrentPage ++;

            int index = 0;
            int top = 0;

            // Keep the scroll position when a further page is appended
            if (mCurrentPage > 1) {
                index = this.getListView().getFirstVisiblePosition();
                View v = this.getListView().getChildAt(0);
                top = (v == null) ? 0 : v.getTop();
            }

            // The header and footer are added only before the first adapter is set, which also
            // keeps a reset from adding a second header.
            if (getListAdapter() == null) {
                intializeSearchView();
                createFooterView();
            }

            mListAdapter = new GeneralFeedListAdapter(
                    this,
                    this.getLayoutInflater(),
                    new ArrayList<Object>(mFeedItems),
                    mCurrentPage,
                    mGeneralFeedResponse.getNumPages(),
                    mFeedType,
                    false,
                    mTitle,
                    new DropShadowGeneralFeedListRowGenerator(this));

            setListAdapter(mListAdapter);

            if (mCurrentPage > 1) {
                getListView().setSelectionFromTop(index, top);
            } else {
                getListView().setSelectionFromTop(0, 0);
            }

            // An empty first page shows the no-items dialog; an empty later page does not.
            if (mCurrentPage == 1 && mFeedItems.size() == 0) {
                showNoItemsDialog();
            }
        }
    }

    /**
     * Footer can be overriden in subclasses to add a footer to the list view after the list is populated with items.
     */
    protected void createFooterView() {

    }

    /**
     * Present options to the User for filtering the view
     */
    public void showFilterOptionsPopup(final Context aContext) {
        
        // Choices are matched by their displayed text against string resources, so the array
        // entries must equal those strings. Group info opens the info screen without reloading;
        // any other choice sets the feed type (an unmatched label keeps the current one), shows
        // the label on the filter button and reloads from page 1.
        final String[] feedFilterList = aContext.getResources().getStringArray(R.array.community_general_feed_filter_options);
        
        final AlertDialog.Builder builder = Utils.getAlertDialogBuilder(aContext);
        builder.setTitle(R.string.show);
        builder.setItems(feedFilterList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the index of the tapped label in feedFilterList.
                final String selectedFilterType = feedFilterList[which];
                
                if (selectedFilterType.equals(getString(R.string.group_info))) {
                    GroupInfoActivity.callGroupInfoActivity(aContext, mGroupId, mTitle);
                } else {
                    if(selectedFilterType.equals(aContext.getString(R.string.all))) {
                        mFeedType = GroupFeedType.GROUP;
                    } else if(selectedFilterType.equals(aContext.getString(R.string.posts_capitalized))) {
                        mFeedType = GroupFeedType.GROUP_POSTS;
                    } else if(selectedFilterType.equals(aContext.getString(R.string.photos_capitalized))) {
                        mFeedType = GroupFeedType.GROUP_PHOTOS;
                    } else if(selectedFilterType.equals(aContext.getString(R.string.polls_capitalized))) {
                        mFeedType = GroupFeedType.GROUP_POLLS;
                    }    
                    mBnInfo.setText(selectedFilterType);
                    resetGroupFeedPage();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }    
    
    /**
     * Shows the remove icon when the group is a favorite and the add icon otherwise; needs mGroup
     * whenever the button exists.
     */
    protected void updateFavoriteButton() {
        if(mBnFavorite != null) {
            if (mGroup.isFavorite()) {
                mBnFavorite.setImageResource(R.drawable.iv_heart_remove_favorite);
            } else {
                mBnFavorite.setImageResource(R.drawable.iv_heart_add_favorite);
            }
        }
    }

    /**
     * Both helpers do nothing before the first adapter exists, as during the reset that precedes
     * the first page.
     */
    protected void makeLoadMoreButtonVisible(boolean visible) {
        if (mListAdapter != null) {
            mListAdapter.makeLoadMoreButtonVisible(visible);
        }
    }

    protected void makeLoadingButtonVisible(boolean visible) {
        if (mListAdapter != null) {
            mListAdapter.makeLoadingButtonVisible(visible);
        }
    }

    /**
     * Closes the keyboard attached to the given view's window.
     */
    protected void hideSoftInput(View view) {
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),0); 
    }


    /**
     * Filter out duplicate items and only add the non duplicates
     * @param feedItemsToAdd new feed items
     */
    protected void addNewFeedItems(List<Object> feedItemsToAdd) {
        // Each incoming item is compared with equals against everything already kept, including
        // items added earlier in the same batch, so duplicates within one page are dropped too.
        // Example: kept [A, B] and incoming [B, C, C] leave [A, B, C]. The work grows with kept
        // items times incoming items.
        for (Object objectToAdd : feedItemsToAdd) {
            boolean found = false;
            for (Object existingObject : mFeedItems) {
                if (objectToAdd.equals(existingObject)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mFeedItems.add(objectToAdd);
            }
        }
    }

    protected void intializeSearchView() {
        createHeaderRow();
    }

    /**
     * Create an header view to be used on the list view
     **/
    protected void createHeaderRow() {
        // The header is added once, and only for feed types for which initViews turned the search
        // bar on.
        if( (this.getListView().getHeaderViewsCount() == 0) &&
                mIncludeSearchBar){
            addSearchViewAsListViewHeader();
        }
    }

    /**
     * Add a this vg view as a header on the list view
     */
    protected void addSearchViewAsListViewHeader() {
        // The header view is inflated once and reused. Group feeds get the variant with add post,
        // poll and photo buttons; every feed gets a search field whose hint is formatted with the
        // title and whose search key goes to onEditorAction. Inflating with the list as parent but
        // without attaching gives the row the list's layout params.
        if (mVgSearchView == null) {
            if(mFeedType == GroupFeedType.GROUP){
                mVgSearchView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.community_search_row_group, this.getListView(), false);
                ((Button)mVgSearchView.findViewById(R.id.searchBarOptionsAddPost)).setOnClickListener( searchBarOptionsListener );
                ((Button)mVgSearchView.findViewById(R.id.searchBarOptionsAddPoll)).setOnClickListener( searchBarOptionsListener );
                ((Button)mVgSearchView.findViewById(R.id.searchBarOptionsAddPhoto)).setOnClickListener( searchBarOptionsListener );
            } else {
                mVgSearchView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.community_search_row, this.getListView(), false);
            }

            mSearchEditText = (EditText) mVgSearchView.findViewById(R.id.et_search);
            mSearchEditText.setHint(getString(R.string.search_group_name, mTitle));
            mSearchEditText.setOnEditorActionListener(this);
        }
        // Added as a non-selectable header; createHeaderRow calls this only while the list has no
        // header.
        this.getListView().addHeaderView(mVgSearchView, null, false);
    }
    
    /**
     * Mirrors the create-new dialog: logged-in users go straight to the post, poll or photo flow,
     * others to sign-in with request code 11, 12 or 13, which onActivityResult resumes after a
     * successful login.
     */
    private View.OnClickListener searchBarOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if( v.getId() == R.id.searchBarOptionsAddPost ) {
                if( CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                    SendMessageActivity.callSendMessageActivityForResult(GeneralFeedActivity.this, mGroup, 103);
                } else {
                    SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_post), 11);
                }
            } else if ( v.getId() == R.id.searchBarOptionsAddPoll ) {
                if(CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                    CreatePollActivity.callCreatePollActivityForResult(GeneralFeedActivity.this, INTENT__GENERAL_FEED__REQUEST_CODE__CREATE_NEW_POLL, mGroup != null ? mGroup.getId() : mGroupId);    
                } else {
                    SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_poll), 12);
                }
            } else if( v.getId() == R.id.searchBarOptionsAddPhoto ) {
                if(CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                    PhotoUtils.showPhotoGalleryOptionsDialog(GeneralFeedActivity.this);
                }
                else {
                    SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_photo), 13);
                }
            }
        }
    };

    /**
     * Asks for the page after the last one shown. The four group types share getGroupFeed and
     * differ only by their path value; CUSTOM_URL computes its page inside getFeedCustomUrl;
     * USERS, NONE and the remaining types reach default and request nothing.
     */
    protected void requestNextGroupFeedPage() {
        switch(mFeedType) {
            case GROUP:
            case GROUP_PHOTOS:
            case GROUP_POLLS:
            case GROUP_POSTS: getGroupFeed(mGroupId, mCurrentPage + 1, mFeedType);
            break;
            case SEARCH_ALL_RESULTS: searchAcrossAllGroups(mSearchPhrase, mCurrentPage + 1);
            break;
            case SEARCH_GROUP_RESULTS: searchWithinGroup(mSearchPhrase, mGroupId, mCurrentPage + 1);
            break;
            case MY_POSTS: getMyPosts(mCurrentPage + 1);
            break;
            case MY_REPLIES: getMyReplies(mCurrentPage + 1);
            break;
            case MY_POLLS: getMyPolls(mCurrentPage + 1);
            break;
            case MY_PHOTOS: getMyPhotos(mCurrentPage + 1);
            break;
            case MY_FAVORITES: getMyFavorites(mCurrentPage + 1);
            break;
            case CUSTOM_URL: getFeedCustomUrl();
            break;
            default:
                break;
        }
    }

    /**
     * Used for group deep links: loads the group, then sets the title and views before asking for
     * its first page, because initViews reads mGroup. The reload flag is set again afterwards, so
     * the next onResume reloads the feed from page 1.
     */
    private void getGroupById() {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getGroupInfo(mGroupId);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                mGroup = (Group)aObject;
                mTitle = mGroup.getName();
                initViews();
                // mCurrentPage is 0 here from openedByRemoteUri, so page 1 is requested.
                getGroupFeed(mGroupId, mCurrentPage + 1, mFeedType);
                CommunitySharedPreferences.setReloadGroup(GeneralFeedActivity.this, true);
            }
        }.execute();
    }

    /**
     * The replies endpoint answers with a MyRepliesResponse, whose embedded GeneralFeedResponse
     * goes down the same path as the other feeds.
     */
    private void getMyReplies(final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMyReplies(aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer(((MyRepliesResponse)aObject).getGeneralFeedResponse());
            }
        }.execute();
    }

    /**
     * Each of these helpers runs its ApiProxy call in ApiAsyncTask's background step and passes
     * the success result, cast to GeneralFeedResponse, to handleFeedResultsResponseFromServer.
     */
    private void getMyFavorites(final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMyFavorites(aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
    }
    
    private void getMyPhotos(final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMyPhotos(aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
    }
    
    private void getMyPosts(final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMyPosts(aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
    }
    
    private void getMyPolls(final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.getMyPolls(aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
    }
    
    private void searchWithinGroup(final String aSearchPhrase, final int aGroupId, final int aPageNum) {
        new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.searchWithinGroup(aGroupId, aSearchPhrase, aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
    }

	private void searchAcrossAllGroups(final String aSearchPhrase, final int aPageNum) {
	    new ApiAsyncTask(this) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.searchAcrossAllGroups(aSearchPhrase, aPageNum);
            }
            @Override
            protected void onPostSuccess(final Object aObject) {
                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
            }
        }.execute();
	}

    /**
     * The feed type's path value, such as posts for GROUP_POSTS, selects which items of the group
     * come back.
     */
    private void getGroupFeed(final int aGroupId, final int aPageNum, final GroupFeedType aFeedType) {
	    new ApiAsyncTask(this) {
	        @Override
	        protected ApiResponse doInBackground(Void... params) {
	            return ApiProxy.getGroupFeed(aGroupId, aPageNum, aFeedType.getUrlString());
	        }
	        @Override
	        protected void onPostSuccess(final Object aObject) {
	            handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
	        }
	    }.execute();
	}

	/**
	 * Does nothing without a URL. The page number is read from mCurrentPage when the background
	 * step runs, not when this method is called.
	 */
	private void getFeedCustomUrl() {
	    if (mCustomURL != null) {
	        new ApiAsyncTask(this) {
	            @Override
	            protected ApiResponse doInBackground(Void... params) {
	                return ApiProxy.getGroupFeedForCustomURL(mCustomURL, mCurrentPage + 1);
	            }
	            @Override
	            protected void onPostSuccess(final Object aObject) {
	                handleFeedResultsResponseFromServer((GeneralFeedResponse)aObject);
	            }
	        }.execute();

	    }
	}

	/**
	 * Stores the response and, when no group id is known yet (0, as for the MY_* feeds), takes it
	 * from the response's group before updateUI merges the items.
	 */
	protected void handleFeedResultsResponseFromServer(final GeneralFeedResponse aGeneralFeedResponse) { 
	    mGeneralFeedResponse = aGeneralFeedResponse;
	    if (mGeneralFeedResponse != null && mGeneralFeedResponse.getGroup() != null && mGroupId == 0) {
	        mGroupId = mGeneralFeedResponse.getGroup().getId();
	    }
	    updateUI();
	}    

	/**
	 * Starts the feed over: the page counter and item list are cleared so deduplication starts
	 * fresh, both footer indicators are hidden, and page 1 is requested. The old adapter stays on
	 * screen until the new page arrives and initializeListView replaces it.
	 */
	protected void resetGroupFeedPage() {
	    mCurrentPage = 0;
	    mFeedItems = new ArrayList<Object>();
	    makeLoadMoreButtonVisible(false);
	    makeLoadingButtonVisible(false);
	    requestNextGroupFeedPage();
	}


	/**
	 * Positions 0, 1 and 2 of the options array are taken as post, poll and photo; logged-out
	 * users go to sign-in with request code 11, 12 or 13 so onActivityResult can resume the chosen
	 * flow.
	 */
	protected void showCreateNewOptionsDialog() {
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.create_new)
        .setItems(R.array.general_feed_create_new_options_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case 0: {
                    if( CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                        SendMessageActivity.callSendMessageActivityForResult(GeneralFeedActivity.this, mGroup, 103);
                    } else {
                        SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_post), 11);
                    }
                    break;
                }
                case 1: {
                    if( CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                        CreatePollActivity.callCreatePollActivityForResult(GeneralFeedActivity.this, INTENT__GENERAL_FEED__REQUEST_CODE__CREATE_NEW_POLL, mGroup != null ? mGroup.getId() : mGroupId);    
                    } else {
                        SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_poll), 12);
                    }
                    break;
                }
                case 2: {
                    if( CommunitySharedPreferences.isLoggedIn(GeneralFeedActivity.this)){
                        PhotoUtils.showPhotoGalleryOptionsDialog(GeneralFeedActivity.this);
                    }
                    else {
                        SigninActivity.callLoginActivityForResult(GeneralFeedActivity.this, getString(R.string.must_be_logged_in_to_create_photo), 13);
                    }
                    break;
                }
                };
            }
        })
        .create().show();
    }    

	/**
	 * Reached only for an empty first page. Search feeds close the activity when OK is pressed;
	 * other feeds stay open with a message tailored to polls, photos or a custom URL containing
	 * child_feed.
	 */
	protected void showNoItemsDialog() {
	    
	    if (mFeedType == GroupFeedType.SEARCH_ALL_RESULTS || mFeedType == GroupFeedType.SEARCH_GROUP_RESULTS) {
	        //Searches have their own unique message and are forced back
	        Utils.getAlertDialogBuilder(this)
            .setTitle(R.string.no_items_found)
            .setMessage(R.string.no_items_found_for_search_description)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            })
            .create().show();
	    } else { 
	        String description = getString(R.string.no_items_found_description);
	        // Polls and photos fill the shared format with their plural and singular nouns; other
	        // group feeds keep the generic message.
	        if (mFeedType == GroupFeedType.GROUP_POLLS) {
	            description = String.format(getString(R.string.no_items_found_description_format), getString(R.string.polls), getString(R.string.poll));   
	        } else if (mFeedType == GroupFeedType.GROUP_PHOTOS) {
	            description = String.format(getString(R.string.no_items_found_description_format), getString(R.string.photos), getString(R.string.photo)); 
	        } else if (mFeedType == GroupFeedType.CUSTOM_URL && mCustomURL.contains("child_feed")) {
	            description = getString(R.string.no_items_found_yet_description);
	        }
            Utils.getAlertDialogBuilder(this)
            .setTitle(R.string.no_items_found)
            .setMessage(description)
            .setPositiveButton(R.string.ok, null)
            .create().show();
	    }
	}
	/**
     * Show a Alert Dialog as a Confirmation
     **/
    private void showAddFavoriteConfirmationDialog() {        
        // Confirms, then calls the favorite API for mGroupId with a progress message; only in
        // onPostSuccess is the local flag set and the icon updated, so the button changes only
        // after the call succeeds.
        String addFavoriteDescription = String.format(getString(R.string.add_favorite_q_description), mGroup.getName());
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.add_favorite_q)
        .setMessage(addFavoriteDescription)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new ApiAsyncTask(GeneralFeedActivity.this, R.string.favoriting) {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        return ApiProxy.favoriteGroup(GeneralFeedActivity.this, mGroupId);
                    }
                    @Override
                    protected void onPostSuccess(final Object aObject) {
                        String favoriteAdded = String.format(getString(R.string.favorite_added_description), mGroup.getName());
                        // The flag is set locally rather than reloaded, and updateFavoriteButton
                        // reads it right after.
                        mGroup.setIsFavorite(true);
                        updateFavoriteButton();
                        Utils.getAlertDialogBuilder(GeneralFeedActivity.this, getString(R.string.favorite_added), favoriteAdded).show();
                    }
                }.execute();

            }
        })
        .create().show();
    }
    
    /**
     * Show a Alert Dialog as a Confirmation
     **/
    private void showRemoveFavoriteConfirmationDialog() {
        
        // Mirror of the add dialog: on success the local favorite flag is cleared, the add icon is
        // restored and a confirmation is shown.
        String removeFavoriteDescription = String.format(getString(R.string.remove_favorite_q_description), mGroup.getName());
        Utils.getAlertDialogBuilder(this)
        .setTitle(R.string.remove_favorite_q)
        .setMessage(removeFavoriteDescription)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new ApiAsyncTask(GeneralFeedActivity.this, R.string.unfavoriting) {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        return ApiProxy.removeFavoriteGroup(GeneralFeedActivity.this, mGroupId);
                    }
                    @Override
                    protected void onPostSuccess(final Object aObject) {
                        String favoriteAdded = String.format(getString(R.string.favorite_removed_description), mGroup.getName());
                        mGroup.setIsFavorite(false);
                        updateFavoriteButton();
                        Utils.getAlertDialogBuilder(GeneralFeedActivity.this, getString(R.string.favorite_removed), favoriteAdded).show();
                    }
                }.execute();

            }
        })
        .create().show();
    }    
}
