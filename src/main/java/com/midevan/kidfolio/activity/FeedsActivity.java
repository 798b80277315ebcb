/*
 * Shows the app's main feed with a filter button whose dropdown picks one of up to five feed
 * sources (recent, popular, by age, mine, friends), and stores the chosen index in a static field
 * so the choice outlives the activity. For the by-age filter, a range seek bar in the list header
 * picks a month range. Each thumb drag shows a small popup with the age as text and re-arms a 3
 * second delayed message. When that message fires, the popup is dismissed and the feed reloads for
 * the selected range, so the feed is only reloaded once dragging pauses.
 */
package com.midevan.kidfolio.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.ui.OnThumbPositionUpdateListener;
import com.midevan.kidfolio.ui.RangeSeekBar;
import com.midevan.kidfolio.util.KidfolioApiProxy;

public class FeedsActivity extends GeneralFeedActivity implements OnThumbPositionUpdateListener{
	
	/**
	 * Analytics event name prefix; " Pressed" is appended when a filter menu item is logged.
	 */
	protected static final String EVENTID = "Feed Filter";
	private static final String EVENTID_STARTUP = "Startup";
	
	/**
	 * Analytics labels indexed by the same filter position (0 to 4) used by the menu, the switch
	 * in onItemClick and getCustomUrl.
	 */
	protected static final String BUTTONID[] = {"Kidfolio Recent", "Kidfolio Popular", "Kidfolio By Age", "Mine", "Friends"};
	
	/**
	 * Age range of the seek bar in months: 0 to 144, which is 0 to 12 years.
	 */
	private static final int BY_AGE_MIN = 0;
	private static final int BY_AGE_MAX = 144;
	
	protected Button mBnRecent; 
	protected TextView mTvAgeInfo;
	/**
	 * Popups showing the min and max thumb values; at most one of them is open at a time, since
	 * each thumb update dismisses the other.
	 */
	protected PopupWindow mPwMinAge;
	protected PopupWindow mPwMaxAge;
	protected boolean mIncludeRangeBar;
	protected RangeSeekBar<Integer> mSbByAge = null;
	
	/**
	 * Pixel width of the current age popup, which is the measured label text plus 10.
	 */
	private int mPopupWindowWidth;
	/**
	 * Screen x and y of the seek bar, filled by getLocationOnScreen before each popup is
	 * repositioned.
	 */
	private int[] mPopupWindowTopLeft = new int[2];
	private ArrayAdapter<String> mAdapterPopup = null;
	private String[] mFeedTypeButtonList = null;
	private String[] mFeedTypeMenuList = null;
	/**
	 * True while the matching popup is on screen, so a thumb update moves it with update() instead
	 * of creating a new one.
	 */
	private boolean mShownMinPopupWindow = false;
	private boolean mShownMaxPopupWindow = false;
	
	/**
	 * Static, so the last chosen filter is shared by every instance and restored when the activity
	 * is created again; 0 means recent.
	 */
	protected static int sCustomUrlFilterType=0; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These fields are assigned before super.onCreate so they are already set when the base
		// class builds the screen.
		mLayoutOverride = R.layout.feeds_activity;
		// The range bar is wanted only when the stored filter is 2 (by age); otherwise the search
		// field is shown.
		mIncludeRangeBar = getCustomUrlFilterType() == 2;
		mIncludeSearchBar = !mIncludeRangeBar;
		mIntentData = null;
		mFeedType = GroupFeedType.CUSTOM_URL;
		// The base class reads the feed type back from what the last feed opened stored
		setIntentInfo(this, GroupFeedType.CUSTOM_URL, 0);
		mCustomURL = getCustomUrl();
		mTitle = getString(R.string.app_name);
		setTheme(Utils.getCurrentTheme(this));
		// The lists must exist before super.onCreate, because setListeners reads
		// mFeedTypeButtonList during setup.
		createFeedTypeList();
		super.onCreate(savedInstanceState);
		
		// disable backgound list drawing
		getListView().setCacheColorHint(0);  
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The login state may have changed while the activity was paused, and it decides which
		// string arrays fill the button and menu lists.
		createFeedTypeList();
	}
	
	@Override
	protected void updateUI() {
		// The header shows the range bar or the search field for the filter picked last.
		if ( mSbByAge != null )
			intializeSearchView();
		super.updateUI();
		if ( mGeneralFeedResponse != null ) 
			HelpPopup.show(this, R.id.RootView, R.layout.feeds_activity_help);
	}
	
	protected void onPause() {
		super.onPause();
		// Pending close messages would reload the feed, so they are dropped along with any open
		// age popup whenever the activity leaves the foreground.
		cleanupPopupDelayedMessages();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanupPopupDelayedMessages();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
	}
	
	private void cleanupPopupDelayedMessages() {
		// Message 0 closes the min popup and message 1 closes the max popup; removing both stops a
		// delayed feed reload. Any error here is ignored.
		try {
			handlerPopupClose.removeMessages(0);
			handlerPopupClose.removeMessages(1);
			if ( mPwMinAge!=null ) {
				mPwMinAge.dismiss();
				mShownMinPopupWindow = false;
				mPwMinAge = null;
			}
			if ( mPwMaxAge!=null ) {
				mShownMaxPopupWindow = false;
				mPwMaxAge.dismiss();
				mPwMaxAge = null;
			}
		}
		catch(Throwable t) {}
	}
	
	private void createFeedTypeList() {
		mFeedTypeButtonList = getFeedTypeButtonList();
		mFeedTypeMenuList = getFeedTypeMenuList();
		mAdapterPopup = new ArrayAdapter<String>(this, R.layout.community_popup_window_list_item, mFeedTypeMenuList);
	}
	
	private String[] getFeedTypeButtonList() {
		// Logged-in and logged-out users get different arrays, so the entries can differ in count
		// and order.
		return CommunitySharedPreferences.isLoggedIn(this) ?
			getResources().getStringArray(R.array.feed_filter_button_options)
			:
			getResources().getStringArray(R.array.feed_filter_button_options_not_logged_in);
	}
	
	private String[] getFeedTypeMenuList() {
		return CommunitySharedPreferences.isLoggedIn(this) ?
				getResources().getStringArray(R.array.feed_filter_menu_options)
				:
				getResources().getStringArray(R.array.feed_filter_menu_options_not_logged_in);
	}
	
	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.bn_recent:
			showFeedFilterOptionsDialog();
			break;
		default:
			super.onClick(view);
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		
		// filter options
		mBnRecent = (Button)findViewById(R.id.bn_recent);
		mBnRecent.setOnClickListener(this);
		// The label comes from the stored filter index, so it matches the feed being loaded.
		mBnRecent.setText(mFeedTypeButtonList[getCustomUrlFilterType()]);
	}
	
	@Override
	protected void initViews() {
		// One TextView is shared as the content of both age popups; it is created before
		// super.initViews so it already exists during setup.
		mTvAgeInfo = new TextView(this);
		super.initViews();
	}
	
	@Override
	protected void intializeSearchView() {
		// The header is built first, so the seek bar with id 1234 can be found below.
		createHeaderRow();
		if (mIncludeRangeBar || mIncludeSearchBar ) {
			// Only one of the range bar and the search field is visible, depending on whether the
			// by-age filter is selected.
			mSbByAge = (RangeSeekBar<Integer>) mVgSearchView.findViewById(1234);
			mSbByAge.setVisibility( mIncludeRangeBar ? View.VISIBLE : View.GONE );
			EditText ed = (EditText)mVgSearchView.findViewById(R.id.et_search);
			ed.setVisibility( !mIncludeRangeBar ? View.VISIBLE : View.GONE );
		}
	}
	
	@Override
	protected void createHeaderRow() {
		// A header is added when the list has none yet or the seek bar was never created, and only
		// if a search or range bar is wanted.
		if ( 
				(getListView().getHeaderViewsCount()==0 || mSbByAge==null) && 
				(mIncludeSearchBar || mIncludeRangeBar)
			) {
			// On older platform versions a ListView only accepts header views before an adapter is
			// set, so the adapter is cleared first.
			if ( getListAdapter()!=null )
				setListAdapter(null);
			addSearchViewAsListViewHeader();
			addAgeSeekBarView(mVgSearchView);
		}
	}
	
	protected void addAgeSeekBarView(ViewGroup parent) {
		// The bar is created once and reused, so the range the user chose survives header
		// rebuilds.
		if ( mSbByAge==null ) {
			mSbByAge = new RangeSeekBar<Integer>(BY_AGE_MIN, BY_AGE_MAX, this);
			// This fixed id is how intializeSearchView finds the bar again.
			mSbByAge.setId(1234);
			mSbByAge.setVisibility(View.GONE);
			mSbByAge.setNotifyWhileDragging(true);
			// A maximum of 0 means no range has been chosen yet, so the bar keeps its full 0 to
			// 144 default.
			if ( mMonthsMax>0 ) {
				// ensure last position is set according to previous selection
				mSbByAge.setSelectedMinValue(mMonthsMin);
				mSbByAge.setSelectedMaxValue(mMonthsMax);
			}
		}
		parent.addView(mSbByAge);
	}

	@Override
	protected void createFooterView() {
		// footer buttons
		getListView().addFooterView(getLayoutInflater().inflate(R.layout.kidfolio_feeds_activity_footer_view, 
				getListView(), false), null, false);
	}
	
	private void showFeedFilterOptionsDialog() {
		// inflate view
		ViewGroup view =  (ViewGroup)((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.community_popup_window, null);

		final PopupWindow pwRecentOptions;
		// calculate sizes
		float scale = this.getResources().getDisplayMetrics().density;
		// widen the popup on tablets
		scale *= ViewUtils.isNormalDensityTablet(this)?1.4f:1f;
		int unitHeight = 34;
		int windowHeight = unitHeight*mFeedTypeMenuList.length + 20;
		 pwRecentOptions = new PopupWindow(
				view, 
				(int)(145*scale+0.5f),
				(int)(windowHeight*scale+0.5f), 
				true
		 );    
		 
		 pwRecentOptions.setOutsideTouchable(true);
		 // With a background drawable set, an outside touch dismisses the popup.
		 pwRecentOptions.setBackgroundDrawable(new BitmapDrawable());
		 view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pwRecentOptions.dismiss();
				}
		});
		// adapter
		ListView lView = (ListView)view.findViewById(R.id.lv_list);
		lView.setAdapter(mAdapterPopup);
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			protected String logEvent(int position) {
				AnalyticsUtils.logEvent(EVENTID + " Pressed",
						"feed_filter", 
						"Filter Type", 
						BUTTONID[position]);
				return null;
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Logging uses BUTTONID by position, so the labels must stay aligned with the menu
				// order.
				logEvent(position);
				
				// The index is stored first, so a later onCreate rebuilds the same filter through
				// getCustomUrl().
				setCustomUrlFilterType(position);
				
				mBnRecent.setText(mFeedTypeButtonList[position]);
				// Picking by age (2) switches the header to the range bar; any other position
				// brings back the search field.
				mIncludeRangeBar = position==2;
				mIncludeSearchBar = !mIncludeRangeBar;
				switch ( position ) {
				case 0: // RECENT
					mCustomURL = getCustomUrl(position);
					resetGroupFeedPage();
					break;
				case 1: // POPULAR
					mCustomURL = getCustomUrl(position);
					resetGroupFeedPage();
					break;
				case 2: // BY_AGE
					if ( mSbByAge!=null ) {
						mMonthsMin = mSbByAge.getSelectedMinValue();
						mMonthsMax = mSbByAge.getSelectedMaxValue();
						// The first by-age pick only rebuilds the UI so the range bar appears.
						// Later picks load the feed for the range currently on the bar. Nothing
						// loads if the bar has not been created.
						if ( mByAgeFirst ) {
							mByAgeFirst = false;
							updateUI();
						}
						else {
							mCustomURL = KidfolioApiProxy.getFeedItemsURLByAge(mMonthsMin, mMonthsMax);
							resetGroupFeedPage();
						}
					}
					break;
				case 3: // MINE
					mCustomURL = getCustomUrl(position);
					resetGroupFeedPage();
					break;
				case 4: // FRIENDS
					mCustomURL = getCustomUrl(position);
					resetGroupFeedPage();
					break;
				default:
					break;
				}
				pwRecentOptions.dismiss();
			}
		});
		// show dialog
		pwRecentOptions.showAsDropDown(mBnRecent, -(int)(90*scale+0.5f), 0);  
	}

	@Override
	public void onFirstThumbUpdate(int xPos, int yPos) {
		// Only one age popup is shown, so the max popup is closed before the min popup is drawn.
		if ( mPwMaxAge!=null ) {
			mShownMaxPopupWindow = false;
			mPwMaxAge.dismiss();
			mPwMaxAge = null;
		}
		
		// Removing the pending close and posting it again at the end means the close and reload
		// happen 3 seconds after the last drag movement.
		handlerPopupClose.removeMessages(0);
		mSbByAge.getLocationOnScreen(mPopupWindowTopLeft);

		String textTobeDisplayed = getRangeToAge( mSbByAge.getSelectedMinValue() );
		mPopupWindowWidth = (int) mTvAgeInfo.getPaint().measureText(textTobeDisplayed)+10;		
    	// Centres the popup on the thumb: with xPos 200 and a width of 90, the popup's left edge
    	// is at 155.
    	int i = xPos - mPopupWindowWidth / 2;
    	mTvAgeInfo.setText(textTobeDisplayed);
    	mTvAgeInfo.setGravity(Gravity.CENTER);
    	Bitmap back = BitmapFactory.decodeResource(getResources(),
    			R.drawable.popup_bg_top);
    	if (mPwMinAge != null) 
    		mPwMinAge.setBackgroundDrawable(new BitmapDrawable(back));
    	if (!mShownMinPopupWindow) {
    		mPwMinAge = new PopupWindow(mTvAgeInfo, mPopupWindowWidth, 60);
    		mPwMinAge.setBackgroundDrawable(new BitmapDrawable(back));
    		mPwMinAge.showAsDropDown(mSbByAge, i, 10);
    		mShownMinPopupWindow = true;
    	}
    	else {
    		mPwMinAge.setContentView(mTvAgeInfo);
    		// A popup already on screen is moved rather than recreated: it is placed 10 px below
    		// the bar's bottom edge, in screen coordinates.
    		mPwMinAge.update(i, mPopupWindowTopLeft[1] + mSbByAge.getMeasuredHeight() + 10, mPopupWindowWidth, 60);    
    	}
    	handlerPopupClose.sendEmptyMessageDelayed(0, 3000);
	}
	
	@Override
	public void onSecondThumbUpdate(int xPos, int yPos) {
		// Mirror of onFirstThumbUpdate for the max thumb, using message 1 and mPwMaxAge.
		if ( mPwMinAge!=null ) {
			mPwMinAge.dismiss();
			mShownMinPopupWindow = false;
			mPwMinAge = null;
		}
		
		handlerPopupClose.removeMessages(1);
		mSbByAge.getLocationOnScreen(mPopupWindowTopLeft);
		
		String textTobeDisplayed = getRangeToAge( mSbByAge.getSelectedMaxValue() );
		mPopupWindowWidth = (int) mTvAgeInfo.getPaint().measureText(textTobeDisplayed)+10;		
    	int i = xPos - mPopupWindowWidth / 2;
    	mTvAgeInfo.setText(textTobeDisplayed);
    	mTvAgeInfo.setGravity(Gravity.CENTER);
    	
    	Bitmap back = BitmapFactory.decodeResource(getResources(),
    			R.drawable.popup_bg_top);
    	if (mPwMaxAge != null) 
    		mPwMaxAge.setBackgroundDrawable(new BitmapDrawable(back));
    	if (!mShownMaxPopupWindow) {
    		mPwMaxAge = new PopupWindow(mTvAgeInfo, mPopupWindowWidth, 60);
    		mPwMaxAge.setBackgroundDrawable(new BitmapDrawable(back));
    		mPwMaxAge.showAsDropDown(mSbByAge, i, 10);
    		mShownMaxPopupWindow = true;
    	}
    	else {
    		mPwMaxAge.setContentView(mTvAgeInfo);
    		mPwMaxAge.update(i, mPopupWindowTopLeft[1] + mSbByAge.getMeasuredHeight() + 10, mPopupWindowWidth, 60);    
    	}
    	handlerPopupClose.sendEmptyMessageDelayed(1, 3000);
	}
	
	/**
	 * Turns a month count into years and months. For example, 30 gives year 2 and remainder 6: "2"
	 * plus the years string, then " 6 " plus the months string. A value of 7 gives "7 " plus the
	 * months string. The singular strings are used only when a count is exactly 1.
	 */
	private String getRangeToAge(int range) {
		String yearsText = getString(R.string.years);
		String yearText = getString(R.string.year);
		String months = getString(R.string.months);
		String monthText = getString(R.string.month);
		int totalMonths = range;
		int monthsRemainder = totalMonths%12;
		int year = totalMonths/12;
		return 
				year==0?
					monthsRemainder 	+ " " + (monthsRemainder!=1?months:monthText)
					:
					year  				+ (year!=1?yearsText:yearText) + " " + monthsRemainder 	+ " " + (monthsRemainder!=1 ? months:monthText);
	}

    /**
     * Runs on the main thread. It closes the popup named by msg.what, then reloads the feed with
     * the bar's current range whatever the message was; errors are logged, not thrown.
     */
    private Handler handlerPopupClose = new Handler() {
    	public void handleMessage(Message msg) {
    		try {
    			if ( msg.what==0 ) {
    	    		if ( mPwMinAge!=null ) {
    	    			mPwMinAge.dismiss();
    	    			mShownMinPopupWindow = false;
    	    			mPwMinAge = null;
    	    		}
    			}
    			else if ( msg.what==1 ) {
    	    		if ( mPwMaxAge!=null ) {
    	    			mShownMaxPopupWindow = false;
    	    			mPwMaxAge.dismiss();
    	    			mPwMaxAge = null;
    	    		}
    			}
    			
    			// reload the feed for the selected age range
    			mMonthsMin = mSbByAge.getSelectedMinValue();
    			mMonthsMax = mSbByAge.getSelectedMaxValue();
    			mCustomURL = KidfolioApiProxy.getFeedItemsURLByAge(mMonthsMin, mMonthsMax);
				resetGroupFeedPage();
				
    			super.handleMessage(msg);
    		}
    		catch(Throwable t) {
    			Log.e(FeedsActivity.class.getSimpleName() + ".handlerPopupClose", t.getMessage(), t);
    		}
    	};
    };
    
    protected int getCustomUrlFilterType() {
    	return sCustomUrlFilterType;
    }

	protected void setCustomUrlFilterType(int filterType) {
		sCustomUrlFilterType = filterType;
	}
    
	/**
	 * Static so other screens can reset the remembered filter to recent (0) before this activity
	 * is created.
	 */
	public static void resetCustomUrlFilterType() {
		sCustomUrlFilterType = 0;
	}
	
	protected String getCustomUrl() {
		return getCustomUrl(getCustomUrlFilterType());
	}
	
	/**
	 * Maps a filter index to its feed URL. By age uses the stored mMonthsMin and mMonthsMax, and
	 * an unknown index is logged and falls back to recent.
	 */
	protected String getCustomUrl(int filterType) {
		String url;
		switch (filterType) {
		case 0: // RECENT
			url = KidfolioApiProxy.getFeedItemsURLForRecent();
			break;
		case 1: // POPULAR
			url = KidfolioApiProxy.getFeedItemsURLForPopular();
			break;
		case 2: // BY_AGE
			url = KidfolioApiProxy.getFeedItemsURLByAge(mMonthsMin, mMonthsMax);
			break;
		case 3: // MINE
			url = KidfolioApiProxy.getFeedItemsURLForMine();
			break;
		case 4: // FRIENDS
			url = KidfolioApiProxy.getFeedItemsURLForFriends();
			break;
		default:
			Log.e("GET_CUSTOM_URL", "ERROR unknown filter type "+filterType);
			url = KidfolioApiProxy.getFeedItemsURLForRecent();
			break;
		}
		return url;
	}
}
