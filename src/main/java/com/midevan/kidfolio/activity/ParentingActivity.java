/*
 * Shows parenting content for a selected child, with arrows to step to the previous and next
 * entries and a menu to share the entry on screen. On resume, a logged-in user with no cached
 * children triggers a profile download that fills the cache and redraws one second later.
 * Otherwise updateViews reads the cached children, builds the child picker, and loads content for
 * the selected child, or general content when there is no child. Each content load runs as an
 * ApiAsyncTask and ends in handleParentingInfoResponse, which rebuilds the screen and stores the
 * response and neighbour links that the arrow and share handlers later read. The selected child
 * index is static, so setSelectedChild callers and later instances see the same value.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.activity.signin.SigninActivity;
import com.midevan.community.activity.PostWithRepliesActivity;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Child;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.FacebookShare;
import com.midevan.community.model.Group;
import com.midevan.community.model.IntentRequestCodes;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.VideoPost;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.AppStoreUtils;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.FacebookSdk3Utils;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SystemServices;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.model.ParentingInfoResponse;
import com.midevan.kidfolio.model.ParentingInfoSection;
import com.midevan.kidfolio.util.KidfolioApiProxy;
import com.midevan.kidfolio.util.KidfolioCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ParentingActivity extends BaseKidfolioActivity implements View.OnClickListener {    

    private static final String EVENTID          = "Parenting";
    
    /**
     * Logged when the child-name button is pressed while online, and when the picker's add-child
     * entry is chosen.
     */
    private static final String EVENTID_ADDCHILD = "Parenting / Add Child Pressed";
    /**
     * Logged with a "Parenting Prev" or "Parenting Next" label on every arrow press, even when
     * there is no link to follow.
     */
    private static final String EVENTID_UPDOWN   = "Parenting Up/Down Pressed";
    /**
     * Event name sent by logEvent together with the share type and the entry's time type and
     * value.
     */
    private static final String EVENTID_SHARE    = "Parenting Share";
    private static final String TAG = "ParentingActivity";
    
    /**
     * This is static, so the selection is shared by every instance and outlives the activity. A
     * value of -1 means no child is selected. It is an index into the cached children list and is
     * checked against that list's size before use.
     */
    private static int           sSelectedChildIndex        = -1;
          
    private Button               mBnChildName;
    /**
     * Built by createChildListPopup only when the child list is non-empty; onClick checks the list
     * size before showing it.
     */
    private PopupWindow          mPpwChildList;
    /**
     * Filled from the cache by getCachedChildren, which puts an empty list in its place when the
     * cache has none, so code run after updateViews can call size() without a null check.
     */
    private List<Child>          mChildList;
    /**
     * Null means content for the current child has not been requested yet. updateUIForCurrentChild
     * fetches only in that case, and resetUIForCurrentChild sets it back to null to force a new
     * fetch.
     */
    private String               currentUrl = null;
    private ImageView            mBnNextEnabled;
    private ImageView            mBnPrevEnabled;

    /**
     * Neighbour links from the latest response. A null or blank value disables the matching arrow
     * and makes a press on it do nothing.
     */
    private String               mNextLinkUrl;
    private String               mPrevLinkUrl;
    
    /**
     * Latest successfully loaded response, read by the share builders and logEvent; it stays null
     * until the first load succeeds.
     */
    private ParentingInfoResponse mParentingInfoResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before the layout is inflated so the inflated views use it.
        setTheme(Utils.getCurrentTheme(this));
        
        ViewUtils.setContentView(this, R.layout.kidfolio_parenting_activity);

        // Views are looked up first because setListeners and initViews use those references;
        // initViews hides the content until the first response arrives.
        fetchReferenceToViews();
        setListeners();
        initViews();
        // The Facebook helper gets the saved state here, and the other lifecycle overrides forward
        // their calls to it in the same way.
        FacebookSdk3Utils.onCreate(this, savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        FacebookSdk3Utils.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null or empty child cache counts as missing. Only a logged-in user can have children
        // fetched, so a signed-out user goes straight to updateViews with no children.
        if( CommunitySharedPreferences.isLoggedIn(this) && (KidfolioCache.getCachedChildren(this) == null || KidfolioCache.getCachedChildren(this).isEmpty() ) ) {
            // In this branch updateViews is not called now; it runs later from the profile task's
            // success callback.
            requestKidfolioUserProfile(this);
        }
        else{
            updateViews();
            FacebookSdk3Utils.onResume(this);
        }
    }
    
    
    /**
     * The two fetch methods differ only in how the request is made. Both cast the result to
     * ParentingInfoResponse and pass it to handleParentingInfoResponse, so every load updates the
     * screen in one place.
     */
    private void fetchParentingInfoForChildId(final Activity aActivity, final String aChildId) {
        new ApiAsyncTask(aActivity, R.string.loading) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // A null child id picks the overload without an id, which requests content that is
                // not tied to a child.
                return aChildId == null ? 
                    KidfolioApiProxy.RESTParentingInfo.parentingInfoForChildId(aActivity) :
                    KidfolioApiProxy.RESTParentingInfo.parentingInfoForChildId(aActivity, aChildId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                ParentingInfoResponse parentingInfoResponse = (ParentingInfoResponse) aObject;
                Log.e(TAG, parentingInfoResponse.getTitle());
                
                handleParentingInfoResponse(parentingInfoResponse);
            }
        }.execute();
    }

    /**
     * Used by the arrows to follow a prev or next link taken from an earlier response.
     */
    private void fetchParentingInfoForURL( final String aUrl) {
        new ApiAsyncTask(this, R.string.loading) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return KidfolioApiProxy.RESTParentingInfo.parentingInfoForURL(ParentingActivity.this, aUrl);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                ParentingInfoResponse parentingInfoResponse = (ParentingInfoResponse) aObject;
                Log.e(TAG, parentingInfoResponse.getTitle());
                
                handleParentingInfoResponse(parentingInfoResponse);
            }
        }.execute();
    }

    /**
     * Fills the header texts and renders the body as HTML, rebuilds the section list, then records
     * the neighbour links and the response. The share button's tag and mParentingInfoResponse both
     * point at this response afterwards.
     */
    protected void handleParentingInfoResponse(ParentingInfoResponse aParentingInfoResponse) {
        ((TextView)findViewById(R.id.parentingTimeTitle)).setText(aParentingInfoResponse.getFriendlyTimeTitle());
        ((TextView)findViewById(R.id.parentingChildAge)).setText(aParentingInfoResponse.getFriendlyChildAge());
        ((TextView)findViewById(R.id.parentingContentTitle)).setText(aParentingInfoResponse.getTitle());
        ((TextView)findViewById(R.id.parentingContentBody)).setText(Html.fromHtml(aParentingInfoResponse.getBody()));
    
        LinearLayout zSectionsRoot = (LinearLayout)findViewById(R.id.parentingSectionsRoot);
        // Clearing first makes each load replace the sections instead of appending to those of the
        // last entry.
        zSectionsRoot.removeAllViews();
        for (ParentingInfoSection zParentingInfoSection : aParentingInfoResponse.getSections()) {
            zSectionsRoot.addView(getSectionLayout(zParentingInfoSection));
        }
        
        mNextLinkUrl = aParentingInfoResponse.getNextLink();
        mPrevLinkUrl = aParentingInfoResponse.getPrevLink();
        
        // The arrows must be updated after the two link fields are set, because updateUiButtons
        // reads them.
        updateUiButtons();    
        
        findViewById(R.id.parentingShareButton).setTag(aParentingInfoResponse);
        
        this.mParentingInfoResponse = aParentingInfoResponse;
        
        // Finally show the whole content root
        findViewById(R.id.parentingContentRoot).setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one section with its title and adds a row for each item in list order. Items that
     * are not a Group, PhotoPost or VideoPost get no row.
     */
    private View getSectionLayout(ParentingInfoSection aParentingInfoSection) {
        LinearLayout zSectionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kidfolio_parenting_section, null);
            
        ((TextView)zSectionLayout.findViewById(R.id.parentingSectionTitle)).setText(aParentingInfoSection.getTitle());
        
        LinearLayout zItemsRoot = (LinearLayout)zSectionLayout.findViewById(R.id.parentingSectionItemsRoot);
        zItemsRoot.removeAllViews();
        for (Object zItem : aParentingInfoSection.getItems()) {
            if (zItem instanceof Group) {
                zItemsRoot.addView(getGroupLayout((Group)zItem));
            }
            else if (zItem instanceof PhotoPost) {
                zItemsRoot.addView(getPhotoPostLayout((PhotoPost)zItem));
            }
            else if (zItem instanceof VideoPost) {
                zItemsRoot.addView(getVideoPostLayout((VideoPost)zItem));
            }
        }
        
        return zSectionLayout;
    }

    /**
     * A group row shows both the group name and its thumbnail, and a tap opens that group's feed
     * through onClickGroup.
     */
    private View getGroupLayout(final Group aItem) {
        LinearLayout zItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kidfolio_parenting_item, null);
        
        ((TextView)zItemLayout.findViewById(R.id.parentingItemText)).setText(aItem.getName());
        ((TextView)zItemLayout.findViewById(R.id.parentingItemText)).setVisibility(View.VISIBLE);
        
        ImageView zImageView = (ImageView)zItemLayout.findViewById(R.id.parentingItemPhoto);
        String zUrl = aItem.getGroupPhotoThumbnailUrl();
        CommonLib.ImageViewUtils.setViewImage(this, zImageView, zUrl);
        
        zItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroup(aItem);
            }
        });
        
        return zItemLayout;
    }
    
    protected void onClickGroup(Group aGroup) {
        GeneralFeedActivity.callGeneralFeedActivityForGroup(this, aGroup);
    }

    /**
     * Photo and video rows show only the thumbnail. A tap passes the post id to onClickPost, which
     * loads the full post first.
     */
    private View getPhotoPostLayout(final PhotoPost aItem) {
        LinearLayout zItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kidfolio_parenting_item, null);
        
        ImageView zImageView = (ImageView)zItemLayout.findViewById(R.id.parentingItemPhoto);
        String zUrl = aItem.getThumbUrl();
        CommonLib.ImageViewUtils.setViewImage(this, zImageView, zUrl);
        
        zItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPost(ParentingActivity.this, aItem.getId());
            }
        });
        
        return zItemLayout;
    }
    
    /**
     * Fetches the post by id in the background and, only on success, opens it with its replies as
     * a for-result activity.
     */
    protected void onClickPost(final Activity aActivity, final int aPostId) {
        new ApiAsyncTask(aActivity, R.string.loading) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiProxy.RESTPost.get(aPostId);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                Post post = (Post) aObject;
                PostWithRepliesActivity.callPostWithRepliesActivityForResult(aActivity, post);
            }
        }.execute();
    }
    
    private View getVideoPostLayout(final VideoPost aItem) {
        LinearLayout zItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kidfolio_parenting_item, null);

        ImageView zImageView = (ImageView)zItemLayout.findViewById(R.id.parentingItemPhoto);
        String zUrl = aItem.getThumbUrl();
        CommonLib.ImageViewUtils.setViewImage(this, zImageView, zUrl);
        
        zItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPost(ParentingActivity.this, aItem.getId());
            }
        });
        
        return zItemLayout;
    }

    /**
     * Downloads the user's profile and stores it in the cache, which is where getCachedChildren
     * later reads the children from.
     */
    private void requestKidfolioUserProfile( final Context aContext) {
        String userId = CommunitySharedPreferences.getUserId(aContext); 
        new KidfolioApiProxy.KidfolioUserProfileTask(aContext, userId) {

            @Override
            protected void onPostSuccess(Object aObject) {
                KidfolioCache.setCachedKidfolioUserProfile(aContext, (KidfolioUserProfile) aObject);
                // updateViews runs 1000 ms after the profile is cached instead of at once.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updateViews();
                    }
                }, 1000);
            }

        }.execute();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the drawables under the root view before the Facebook helper is told of the
        // destroy.
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
        FacebookSdk3Utils.onDestroy(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookSdk3Utils.onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookSdk3Utils.onSaveInstanceState(this, outState);
    }

    /**
     * Stores any value unchecked. updateUIForCurrentChild later resets an out-of-range index to 0
     * when children exist, and the share builders check the range themselves.
     */
    public static void setSelectedChild(int aSelectedChildIndex) {
        sSelectedChildIndex = aSelectedChildIndex;
    }
    
    @Override
    public final void onClick(View view) {
        // Dispatches the child-name button and both arrows; the share button has its own listener
        // set in setListeners.
        switch (view.getId()) {
            case R.id.bn_child_name: {
                // Without internet the button does nothing at all, not even logging.
                if (InternetUtils.isInternetAvailable(this)) {
                    AnalyticsUtils.logEvent(EVENTID_ADDCHILD);
                    // With children, the picker is shown. With none, a logged-in user goes to add
                    // a child, and anyone else is sent to sign in with the add-child request code.
                    if (mChildList != null && mChildList.size() > 0) {
                        mPpwChildList.showAsDropDown(mBnChildName);
                    } 
                    else if (CommunitySharedPreferences.isLoggedIn(this)){
                        AddChildActivity.startActivity(this);
                    } else {
                        SigninActivity.callLoginActivityForResult(
                                this,
                                getString(R.string.must_be_logged_in_to_add_child),
                                IntentRequestCodes.LOGIN_ACTIVITY__INTENT_REQUEST_CODE__ADD_CHILD);
                    }
                }
                break;
            }
            case R.id.parentingArrowPrevButton: {
                AnalyticsUtils.logEvent(EVENTID_UPDOWN, "Button", "Parenting Prev");
                // A press with no link is logged but does not fetch, so a disabled arrow that
                // still gets a click stays harmless.
                if (!isEmpty(mPrevLinkUrl)) {
                    fetchParentingInfoForURL(mPrevLinkUrl);
                }
                break;
            }
            case R.id.parentingArrowNextButton: {
                AnalyticsUtils.logEvent(EVENTID_UPDOWN, "Button", "Parenting Next");
                if (!isEmpty(mNextLinkUrl)) {
                    fetchParentingInfoForURL(mNextLinkUrl);
                }
                break;
            }
        }
    }

    /**
     * Whitespace counts as empty, so "  " returns true just like null or "".
     */
    private boolean isEmpty(String aString) {
        return aString == null || aString.trim().equals("");
    }


    private void fetchReferenceToViews() {
        mBnChildName = (Button) findViewById(R.id.bn_child_name);
        mBnNextEnabled = (ImageView) findViewById(R.id.parentingArrowNextButton);
        mBnPrevEnabled = (ImageView) findViewById(R.id.parentingArrowPrevButton);
    }

    private void setListeners() {
        mBnChildName.setOnClickListener(this);
        mBnNextEnabled.setOnClickListener(this);
        mBnPrevEnabled.setOnClickListener(this);
        
        // The share button passes itself as the anchor, so the share menu drops down beneath it.
        findViewById(R.id.parentingShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare(ParentingActivity.this, v);
            }
        });
    }
    
    /**
     * The menu is already on screen when createSharePopupWindow returns; its three buttons are
     * wired afterwards and each one dismisses the menu before starting its share.
     */
    protected void onClickShare(final Activity aActivity, View aParentView) {
        final PopupWindow zPopupWindow = createSharePopupWindow(aActivity, aParentView);
        View zPopupView = zPopupWindow.getContentView() ;

        zPopupView.findViewById(R.id.shareFacebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zPopupWindow.dismiss();
                shareByFacebook(aActivity);
            }
        });

        zPopupView.findViewById(R.id.shareEmailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zPopupWindow.dismiss();
                shareByEmail(aActivity);
            }
        });

        zPopupView.findViewById(R.id.shareTwitterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zPopupWindow.dismiss();
                shareByTwitter(aActivity);
            }
        });
    }
    
    protected void onClickShareFacebook(Activity aActivity, int i, int j) {
    }

    /**
     * Inflates the share menu into a focusable, wrap-content popup and shows it below the anchor
     * at once, returning it so the caller can wire the buttons and dismiss it.
     */
    public static PopupWindow createSharePopupWindow(final Activity aActivity, View aParentView) {
        LayoutInflater zLayoutInflater = (LayoutInflater)aActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View zMenuView = zLayoutInflater.inflate(R.layout.community_share_menu , null);
        PopupWindow zPopupWindow = new PopupWindow(zMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) ;
        zPopupWindow.setOutsideTouchable(true);
        // The background drawable, together with outside-touchable, lets a touch outside the popup
        // close it.
        zPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Attach to view.
        zPopupWindow.showAsDropDown(aParentView, 0, 0);
        
        return zPopupWindow;
    }

    private void initViews() {
        findViewById(R.id.parentingContentRoot).setVisibility(View.INVISIBLE);
    }
    
    private void updateViews() {
        // getCachedChildren has to run first: the popup builder and updateUIForCurrentChild both
        // call size() on mChildList.
        getCachedChildren();
        createChildListPopup();
        updateUIForCurrentChild();
        HelpPopup.show(this, R.id.RootView, R.layout.kidfolio_parenting_activity_help);
    }
    
    /*
     * Shows the currently selected child's name and, if not loaded yet,
     * fetches the parenting info for that child.
     */
    private void updateUIForCurrentChild() {
        // When children exist but none is validly selected, the first child is chosen by default.
        if( mChildList.size() > 0 && (sSelectedChildIndex < 0 || sSelectedChildIndex >= mChildList.size()) ) {
            sSelectedChildIndex = 0;
        }
        // With children the button shows the selected child's first name; with none it shows the
        // add-child label, and the fetch below asks for general content.
        String name = mChildList.size() > 0 && sSelectedChildIndex >= 0 ? mChildList.get(sSelectedChildIndex).getFirstName() : getString(R.string.add_child);
        mBnChildName.setText(name);
        
        // When no fetch is due, only the query parameters below are appended to the stored URL.
        if (this.currentUrl == null) {
            if( mChildList.size() > 0 && sSelectedChildIndex >= 0 ) {
                String selectedChildId = mChildList.get(sSelectedChildIndex).getId();
                fetchParentingInfoForChildId(this, selectedChildId);    
                // The stored URL is built separately from the fetch; the fetch itself goes through
                // fetchParentingInfoForChildId.
                this.currentUrl = KidfolioApiProxy.getParentingInfosUrl( selectedChildId );
            }
            else{
                fetchParentingInfoForChildId(this, null);
                this.currentUrl = KidfolioApiProxy.getParentingInfosUrl();
            }
        }
        this.currentUrl = CommunityHttpUtils.addCommonParams( this, currentUrl );
        // The raw offset excludes daylight saving and is divided in whole hours: -18000000 ms
        // gives -5, and 19800000 ms gives 5.
        this.currentUrl = this.currentUrl + "&tz_offset=" + (TimeZone.getDefault().getRawOffset()/3600000);
    }
    
    /**
     * Clearing the URL makes the next updateUIForCurrentChild call fetch again, which the picker
     * uses after a new child is chosen.
     */
    private void resetUIForCurrentChild(){
        this.currentUrl = null;
    }
    
    /**
     * Each arrow is enabled exactly when its link is non-blank, so the arrows always match the
     * latest response.
     */
    private void updateUiButtons() {
        if (isEmpty(mNextLinkUrl)) {
            setNextDisabled();
        } else {
            setNextEnabled();
        }
        
        if (isEmpty(mPrevLinkUrl)) {
            setPrevDisabled();
        } else {
            setPrevEnabled();
        }
    }

    private void setNextEnabled() {
        mBnNextEnabled.setEnabled(true);
    }

    private void setNextDisabled() {
        mBnNextEnabled.setEnabled(false);
    }

    private void setPrevEnabled() {
        mBnPrevEnabled.setEnabled(true);
    }

    private void setPrevDisabled() {
        mBnPrevEnabled.setEnabled(false);
    }
    
    private void getCachedChildren(){
        mChildList = KidfolioCache.getCachedChildren(this);
        if( mChildList == null ) mChildList = new ArrayList<Child>();
    }
    
    /**
     * Builds the picker rows: each child's first name, then a separator and the add-child label.
     * Two children A and B give [A, B, "----------", add-child]; with no children only the
     * add-child label is returned.
     */
    private List<String> getChildPopUpList(List<Child> aChildList) {
        
        List<String> popUp = new ArrayList<String>();
        if( aChildList != null && aChildList.size() > 0 ){
            for (Child child : aChildList) {
                popUp.add(child.getFirstName());
            }
            popUp.add("----------");
        }
        popUp.add(getString(R.string.add_child));
        return popUp;
    }

    /**
     * Does nothing when there are no children, so mPpwChildList keeps its earlier value or null.
     * The width is 105 density-scaled units, stretched by 1.4 on normal-density tablets.
     */
    private void createChildListPopup() {
        AdapterView.OnItemClickListener lsnItemList;
        if( mChildList.size() > 0 ) {
            LayoutInflater zInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            ViewGroup zViewGroup = (ViewGroup) zInflater.inflate(R.layout.community_popup_window, null);    
            boolean isTablet = ViewUtils.isNormalDensityTablet(this);
            // At density 2.0 on a phone the width is (int)(105 * 2.0 + 0.5) = 210 px; on a tablet
            // at density 1.0 it is (int)(105 * 1.4 + 0.5) = 147 px.
            float dens = getResources().getDisplayMetrics().density * ((isTablet) ? 1.4f : 1.0f);
            mPpwChildList = new PopupWindow(zViewGroup, (int) (105 * dens + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPpwChildList.setOutsideTouchable(true);
            mPpwChildList.setBackgroundDrawable(new BitmapDrawable());
            ListView listView = (ListView) zViewGroup.findViewById(R.id.lv_list);
            ArrayAdapter<String> listItemAdapter = new ArrayAdapter<String>(this, R.layout.community_popup_window_list_item, getChildPopUpList(mChildList));
            listView.setAdapter(listItemAdapter);
            
            /**
             * listeners
             */
            lsnItemList = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    mPpwChildList.dismiss();
                    // Rows below the child count are children. Picking the already selected child
                    // changes nothing; a different one resets and reloads the content for that
                    // child.
                    if( position < mChildList.size() ) {
                        if( position != sSelectedChildIndex ) {
                            sSelectedChildIndex = position;
                            resetUIForCurrentChild();
                            updateUIForCurrentChild();
                        }
                    }
                    // With two children, position 2 is the separator and is ignored, and position
                    // 3, the add-child row, starts AddChildActivity.
                    if (position > mChildList.size()) {
                        AnalyticsUtils.logEvent(EVENTID_ADDCHILD);
                        AddChildActivity.startActivity(ParentingActivity.this);
                    } 
                }
            };
            listView.setOnItemClickListener(lsnItemList);
        }
    } 

    /**
     * Sends the share event with the share type and a "Value" made of the entry's time type and
     * time value joined by one space.
     */
    protected void logEvent(String shareType) {
        Map<String, String> zParams = new HashMap<String, String>(2);
        zParams.put("Share Type", shareType);
        String zType = mParentingInfoResponse.getTimeType();
        String zTimeValue = mParentingInfoResponse.getTimeValue();
        String zValue = zType + " " + zTimeValue;
        zParams.put("Value", zValue);
        AnalyticsUtils.logEvent(EVENTID_SHARE, zParams);
    }
    
    /**
     * Any exception while building the message or starting the Twitter intent is caught and shown
     * to the user as an error dialog.
     */
    protected void shareByTwitter(final Activity aActivity) {
        try {
            final String zMessage = getTwitterMessage(mParentingInfoResponse);
            final Intent zTwitterIntent = SystemServices.Twitter.getIntent(aActivity, zMessage);
            startActivity(zTwitterIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Utils.ThemeAlertDialog.showError(aActivity, "Error launching Twitter");
        }
    }
    
    /**
     * The first template takes the child's first name, the friendly time title and the HTML link.
     * When the index is outside the child list, the second template is used and the name is left
     * out.
     */
    private String getTwitterMessage(ParentingInfoResponse aParentingInfoResponse) {
        
        String zMessage;
        // An in-range index selects the message template that includes the child's first name.
        if (sSelectedChildIndex >= 0 && sSelectedChildIndex < mChildList.size()) {
            zMessage = String.format(getString(R.string.parenting_twitter_message_1), mChildList.get(sSelectedChildIndex).getFirstName(), aParentingInfoResponse.getFriendlyTimeTitle(), aParentingInfoResponse.getHtmlLink());
        }
        else {
            zMessage = String.format(getString(R.string.parenting_twitter_message_2), aParentingInfoResponse.getFriendlyTimeTitle(), aParentingInfoResponse.getHtmlLink());
        }
        return zMessage;
    }

    protected void shareByEmail(final Activity aActivity) {
        SystemServices.Email.sendHtmlEmail(aActivity, getEmailSubject(mParentingInfoResponse), getEmailBody(mParentingInfoResponse));
    }

    /**
     * The same range check as the Twitter message picks between the subject templates, but with
     * the branches swapped: an out-of-range index gives the template without the child's name.
     */
    private String getEmailSubject(ParentingInfoResponse aParentingInfoResponse) {
        String emailSubject;
        if (sSelectedChildIndex < 0 || sSelectedChildIndex >= mChildList.size()) {
            emailSubject = String.format(getString(R.string.parenting_subject_1), aParentingInfoResponse.getFriendlyTimeTitle());
        } else {
            emailSubject = String.format(getString(R.string.parenting_subject_2), mChildList.get(sSelectedChildIndex).getFirstName(), aParentingInfoResponse.getFriendlyTimeTitle());
        }
        return emailSubject;
    }
    
    /**
     * The body template gets the friendly time title and the raw body, and a footer with the app
     * store link and the base server URL is appended after it.
     */
    private String getEmailBody(ParentingInfoResponse aParentingInfoResponse) {
        String zEmailBody = String.format(getString(R.string.parenting_email_body), aParentingInfoResponse.getFriendlyTimeTitle(), aParentingInfoResponse.getBody()); 
        
        String zFooter = String.format(getString(R.string.parenting_footer), AppStoreUtils.getAppStoreLink(this), SlipConfig.getBaseServerURL());
        
        return zEmailBody + zFooter;
    }

    /**
     * Does nothing until a response has been loaded. The share uses the time type as the entity
     * type and the time value as the entity id, with the gender passed as a parameter.
     */
    protected void shareByFacebook(final Activity aActivity) {
        if( mParentingInfoResponse != null ) {
            FacebookShare fbShare = new FacebookShare();
            fbShare.setEntityType(mParentingInfoResponse.getTimeType());
            fbShare.setEntityId(mParentingInfoResponse.getTimeValue());
            Map<String, String> params = new HashMap<String, String>();
            params.put("gender", mParentingInfoResponse.getGender());
            // child_id is added only when children exist, taken from the child at the static
            // selected index.
            if( mChildList.size() > 0 ) {
                params.put("child_id", mChildList.get(sSelectedChildIndex).getId());
            }
            fbShare.setParams(params);
            FacebookSdk3Utils.share(this, R.string.share_on_facebook, fbShare);
        }
    }
    
}
