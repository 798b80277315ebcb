/*
 * Shows a searchable grid of badges grouped by category and returns the one the user picks, with
 * its image snapshot and a title, to the calling activity. onCreate builds the views only when
 * internet is available. onResume then takes the badge data from KidfolioCache or fetches it with
 * an ApiAsyncTask, and updateUI hands it to Helper. Helper sorts the badges, filters them by the
 * search term and builds listViewMap, a list of header strings and rows of indices into the
 * filtered list. BadgeAdapter draws one ListView row per map entry. Tapping a cell toggles its
 * selection, and Save blocks pro badges unless the cached usage info reports a pro plan.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Badge;
import com.midevan.community.model.response.BadgesWithCategoriesResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.InternetUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.model.UsageInfo;
import com.midevan.kidfolio.util.KidfolioCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Dialog cancellation finishes the activity; button clicks are dispatched by view id in onClick.
 */
public class ChooseBadgeActivity extends BaseKidfolioActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
 
	public static final String TAG = ChooseBadgeActivity.class.getSimpleName();	//String TAG for logging.
	private static final String EVENTID = "Choose Badge";
	/**
	 * Source for every Helper rebuild; filled from the cache or from the network response before
	 * updateUI runs.
	 */
	private BadgesWithCategoriesResponse mBadgesWithCategoriesResponse;
	private EditText mSearchTermEditText;
	private ListView mListView;
	private BadgeAdapter mAdapter;
	/**
	 * Cell currently showing the check mark, kept so a later tap can hide that check without
	 * redrawing the whole list.
	 */
	private RelativeLayout mSelectedBadgeRelativeLayout;
	/**
	 * Selected badge, or null when nothing is picked or the pick was toggled off; Save and getView
	 * both read it.
	 */
	private Badge mSelectedBadge;
	/**
	 * Static so Helper can size rows from it; getRowSize overwrites it in onCreate, and it must
	 * stay at 8 or less because getBadgeCell only knows badgeCell0 to badgeCell7.
	 */
	private static int ROW_SIZE = 4;
	private Helper helper;
	private Button mSaveBadgeBtn;
	private Button mCancelBadgeBtn;
	private Button mEditBtn;
	/**
	 * Snapshot of the most recently tapped badge image; Save sends it as the badgeBitmap extra.
	 */
	private Bitmap mResultBmap = null;
	
/*****************************************************************************************
 * Life Cycle
 *****************************************************************************************/
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.logEvent("Choose Badge Loaded", "choose_badge");
        setTheme( Utils.getCurrentTheme( this ) );
        // Must be set before Helper builds any map, since row lengths come from ROW_SIZE.
        ROW_SIZE = getRowSize(this);
        helper = new Helper();
        // Without internet only the no-internet layout is set and mListView stays null, which
        // onResume uses to skip loading.
        if ( InternetUtils.isInternetAvailable( this ) ) {
	        ViewUtils.setContentViewWithGCRetry( this, R.layout.choose_badge);
	        mSearchTermEditText = (EditText) findViewById( R.id.chooseBadgeSearchTerm );
	        mSaveBadgeBtn = (Button) findViewById( R.id.saveBadgeBtn );
	        mCancelBadgeBtn = (Button) findViewById( R.id.cancelBadgeBtn );
	        mListView = (ListView) findViewById( R.id.badgeGrid );
	        mEditBtn = (Button) findViewById( R.id.saveMilestoneBtn );
	        mEditBtn.setOnClickListener( this );
	        
	        mAdapter = new BadgeAdapter( this );
	        mListView.setAdapter( mAdapter );
	        mListView.setCacheColorHint( 0 );
	        mCancelBadgeBtn.setOnClickListener( this );
	        mSaveBadgeBtn.setOnClickListener( this );
	        mSearchTermEditText.addTextChangedListener(searchTermTextWatcher);
	        mSearchTermEditText.setOnEditorActionListener(searchTermEditorListener);
	        // setText fires onTextChanged, which gives Helper a non-null search term of "";
	        // createFilteredList calls equals on that term, so it must be set before updateUI
	        // reaches invalidate.
	        mSearchTermEditText.setText("");
        } else {
        	ViewUtils.setContentViewWithGCRetry( this, R.layout.community_no_internet);
        }
    }
	
	/**
	 * Phones get 4 columns. On normal-density tablets the width is converted to dp, e.g. 1024 px
	 * at density 2.0 gives 512 dp, so 5 columns; 1280 px at density 1.0 gives 1280 dp, so 6.
	 */
	private int getRowSize(Activity aActivity) {
		int retVal = 4;
		if(!ViewUtils.isNormalDensityTablet( aActivity ) ) {
			retVal = 4;  //phone
	    } else {
	       DisplayMetrics dm = aActivity.getResources().getDisplayMetrics();
			double widthDpExact = (double) dm.widthPixels / dm.density;
			int widthDp = (int) widthDpExact;
			if(widthDp >= 600){
				retVal = 6;  //big tablets
			}else{
				retVal = 5;  //tablets
			}
	    }          	
		return retVal;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null list means the no-internet layout is showing, so there is nothing to fill.
		if ( mListView == null ) {
			return;
		}
		// A cached response avoids a network round trip each time the activity resumes.
		if ( KidfolioCache.getCachedBadgesWithCategories() != null ) {
			mBadgesWithCategoriesResponse = KidfolioCache.getCachedBadgesWithCategories();
			updateUI();
		} else {
			getBadgesWithCategories( this );
		}
	}
	
	/**
	 * Fetches the badges in the background; on success it stores them in the cache for later
	 * resumes and refreshes the grid.
	 */
	private void getBadgesWithCategories( final Context aContext ) {
		
		new ApiAsyncTask( aContext ) {
			
			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiProxy.getBadgesWithCategories();
			}
			
			@Override
			protected void onPostSuccess(Object aObject) {
				mBadgesWithCategoriesResponse = (BadgesWithCategoriesResponse) aObject;
				KidfolioCache.setBadgesWithCategoriesResponse( mBadgesWithCategoriesResponse );
				updateUI();
			}
			
		}.execute();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.unbindDrawables(findViewById(R.id.RootView),true);
	}
	
	/***************************************************************************************
	 * Switch
	 **************************************************************************************/
	
	 @Override
	 public void onClick(View v) {
		 // Save first checks pro badges: if usage info is missing or the plan is not pro, it shows
		 // the upgrade alert and the activity stays open.
		 if(v.getId() == R.id.saveBadgeBtn) {
			AnalyticsUtils.logEventButton(EVENTID, "choose_badge_saved", "Save");
			if (mSelectedBadge != null && mSelectedBadge.isUnlockTypePro()) {
				UsageInfo usageInfo = KidfolioCache.getUsageInfo();
				if ( usageInfo == null || !usageInfo.isPlanPro() ) {
					createProBadgeAlert(this);
					return;
				}
			}
			// The bitmap and title are always sent; the badge id and category are added only when
			// a badge is still selected.
			Intent intent = new Intent();
		    intent.putExtra("badgeBitmap", mResultBmap);
		    String text = ((EditText) findViewById(R.id.badgeTitleEd)).getText().toString();
		    intent.putExtra("milestoneText", text);
		    if (mSelectedBadge != null) {
		    		intent.putExtra("badgeId", mSelectedBadge.getId());
		    		intent.putExtra("badgeType", mSelectedBadge.getCategoryName());
		    }
		    // The result code is ChooseMilestoneActivity's return code rather than RESULT_OK;
		    // Cancel below passes 0, which equals RESULT_CANCELED.
		    setResult(ChooseMilestoneActivity.INTENT_CHOOSE_BADGE_RETURN_CODE, intent);
			finish();
		} else if(v.getId() == R.id.cancelBadgeBtn) {
			AnalyticsUtils.logEventButton(EVENTID, "choose_badge_cancelled", "Cancel");
			setResult(0);
			finish();
		} else if(v.getId() == R.id.saveMilestoneBtn) {
			InputMethodManager inputMgr =  (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMgr.toggleSoftInput(0,0);
		 }
	 }
	 
	 /***************************************************************************************
	  * Pro Badge
	  **************************************************************************************/
	 
	 private void createProBadgeAlert(final Activity aActivity) {
	 	// The dialog context is wrapped in the current theme so the alert matches the rest of the
	 	// screen.
	 	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(aActivity, Utils.getCurrentTheme(aActivity)));
		builder.setTitle(R.string.pro_badge_alert_title);
		builder.setMessage(R.string.pro_badge_alert_message);
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// TODO: upgrade 
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(aActivity, Utils.getCurrentTheme(aActivity)));
				builder.setTitle(R.string.coming_soon);
				builder.setMessage(R.string.coming_soon);
				builder.setNegativeButton(R.string.ok, null);
				AlertDialog dialog2 = builder.create();
				dialog2.show();
			}
		});
		// Cancel just closes the alert, leaving the badge picker open with its selection intact.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss(); 
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	 }
	 
	/***********************************************************************************
	* Event Handlers
	***********************************************************************************/
	
	private void onClickBadge(View v, RelativeLayout aBadgeCell) {
		AnalyticsUtils.logEventButton(EVENTID, null, "Badge Selected");
		ImageView badgeImage = (ImageView)v;
		// The image is copied from the view's drawing cache. On any Throwable, such as running out
		// of memory, the cache is destroyed and garbage collection and finalization are forced,
		// then the copy is retried once. A second failure is only logged, and mResultBmap keeps
		// its previous value.
		try {
	   		badgeImage.buildDrawingCache();
	   		mResultBmap = Bitmap.createBitmap( badgeImage.getDrawingCache() );
	   		badgeImage.destroyDrawingCache();
		} catch (Throwable t1) {
			try {
				badgeImage.destroyDrawingCache();
			} catch (Throwable t3) { 	
			}
			
			System.gc();
			System.runFinalization();
			System.gc();
			
			try {
				badgeImage.buildDrawingCache();
		   		mResultBmap = Bitmap.createBitmap( badgeImage.getDrawingCache() );
		   		badgeImage.destroyDrawingCache();
			} catch (Throwable t2) {
				try {
					badgeImage.destroyDrawingCache();
				} catch (Throwable t4) { 	
				}
				Log.e(TAG,t2.getMessage(),t2);
			}
			
		}
		
		// The badge was attached as the tag in getView.
		mSelectedBadge = (Badge) badgeImage.getTag();
		
		// Tapping the badge that is already selected clears its check, the selection and the title
		// field.
		if (mSelectedBadge.isSelected()) {
			
			((ImageView)aBadgeCell.findViewById( R.id.badgeCellCheck )).setVisibility( View.INVISIBLE );
			mSelectedBadge.setSelected(false);
			mSelectedBadge = null;
			setBadgeTitleEd( "" );
			
		} else {
			
			((ImageView)aBadgeCell.findViewById( R.id.badgeCellCheck )).setVisibility( View.VISIBLE );
			// Clears the flag on every badge in the full list before setting this one, so at most
			// one badge is flagged.
			helper.setSelected( mSelectedBadge );
			setBadgeTitleEd( mSelectedBadge.getDefaultMilestoneName() );

		}
		
		// The previous cell's check is hidden only when it is a different cell; the same cell was
		// already updated above.
		if ( mSelectedBadgeRelativeLayout != null && mSelectedBadgeRelativeLayout != aBadgeCell ) {
			((ImageView)mSelectedBadgeRelativeLayout.findViewById( R.id.badgeCellCheck )).setVisibility( View.INVISIBLE );
			mSelectedBadgeRelativeLayout.invalidate();
		}
		
		// Remembered even after a deselect, so the next tap on another cell still clears this one.
		mSelectedBadgeRelativeLayout = aBadgeCell;
		aBadgeCell.invalidate();
		
	}
	
	private TextWatcher searchTermTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable edit) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence chars, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence chars, int arg1, int arg2, int arg3) {
			// Every keystroke logs the phrase and rebuilds the filtered list and row map before
			// the list is redrawn.
			AnalyticsUtils.logEvent("Choose Badge Search", "choose_badge_search", "Phrase", chars.toString());
			helper.setSearchTerm( chars.toString() );
			mAdapter.notifyDataSetChanged();
		}
		
	};
	
	private TextView.OnEditorActionListener searchTermEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean retVal = false;
			// Only the search action is consumed, by hiding the keyboard; returning false for
			// other actions leaves them to default handling.
			if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
				retVal = true;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			}
			return retVal;
		}
	};
	
	private void setBadgeTitleEd(String aText) {
		EditText ed = (EditText)findViewById( R.id.badgeTitleEd );
		ed.setText( aText );
		// Moves the cursor to the end so further typing appends to the preset title.
		ed.setSelection( ed.getText().length() );
	}
	
	private void updateUI() {
		String mSelectedBadgeId = getIntent().getStringExtra("badgeId");
		String milestoneText = getIntent().getStringExtra("milestoneText");
		// A null extra leaves the title field alone, while an empty string clears it.
		if ( milestoneText != null ) {
			setBadgeTitleEd( milestoneText );
		}
		helper.setBadgeList( mBadgesWithCategoriesResponse.getBadges(), mBadgesWithCategoriesResponse.getCategoryNames() );
		// Restores the selection by id among the filtered badges; when no id matches, every flag
		// is cleared and null is returned.
		mSelectedBadge = helper.setSelected( mSelectedBadgeId );
		// Scrolls to the row holding that badge, or to the top when it is not found.
		mListView.setSelection( helper.getBadgePosition( mSelectedBadgeId ) );
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCancel(DialogInterface arg0) {
		finish();
	}
	
	public static void startActivity(Context aContext) {
		Intent intent = new Intent(aContext, ChooseBadgeActivity.class);
		intent.putExtra("milestoneText", "");
		// Both launchers preset an empty title and a fixed badge id, which updateUI then looks up.
		intent.putExtra("badgeId", "0000");
		aContext.startActivity(intent);
	}
	
	public static void startActivityForResults(Activity aActivity, int aRequestCode) {
		Intent intent = new Intent(aActivity, ChooseBadgeActivity.class);
		intent.putExtra("milestoneText", "");
		intent.putExtra("badgeId", "0000");
		aActivity.startActivityForResult(intent, aRequestCode);
	}
	
/*****************************************************************************************
 * Helper class
 *****************************************************************************************/

	class Helper {
		
		/**
		 * Search matches from mBadgeList in sorted order; the integers in listViewMap rows index
		 * into this list, so the two must be rebuilt together.
		 */
		private List<Badge> filteredBadgeList = new ArrayList<Badge>();
		/**
		 * One entry per ListView position: a String header or a List<Integer> row of badge
		 * indices.
		 */
		private ArrayList listViewMap = new ArrayList();
		/**
		 * Full sorted list; while it is null, invalidate does nothing and both derived lists stay
		 * empty.
		 */
		private List<Badge> mBadgeList;
		private String mSearchTerm;
		
		public Helper() {
		}
		
		/**
		 * Returns the map position of the first row containing the id. With ROW_SIZE 4 and five
		 * badges in category A, the map is ["A",[0,1,2,3],[4],...], so badge index 4 yields
		 * position 2. Header entries are skipped, and a null id or no match yields 0.
		 */
		public int getBadgePosition(String aSelectedBadgeId) {
			int retVal = 0;
			if ( aSelectedBadgeId == null ) {
				return retVal;
			}
			outerloop:
			for( int i = 0; i < listViewMap.size(); i++ ) {
				Object current = listViewMap.get( i );
				if ( current instanceof List<?> ) {
					List<Integer> currentRow = (List<Integer>) current;
					for( int j = 0; j < currentRow.size(); j++ ) {
						int badgeIdx = currentRow.get( j );
						Badge badge = filteredBadgeList.get( badgeIdx );
						if ( badge.getId().equals( aSelectedBadgeId ) ) {
							retVal = i;
							break outerloop;
						}
					}
				}
			}
			
			return retVal;
		}
		
		/**
		 * Clears flags across the full list, including badges hidden by the current search.
		 */
		public void setSelected(Badge mSelectedBadge) {
			resetFilteredListSelection();
			mSelectedBadge.setSelected( true );
		}

		public Object getListViewRow(int position) {
			return listViewMap.get( position );
		}
		
		public String[] getImageUrlList() {
			String[] retVal = new String[filteredBadgeList.size()];
			for ( int i = 0; i < filteredBadgeList.size(); i++ ) {
				retVal[i] = filteredBadgeList.get( i ).getImageUrl();
			}
			return retVal;
		}
		
		/**
		 * Only badges in the filtered list are touched, so badges hidden by the search keep
		 * whatever flag they had.
		 */
		public Badge setSelected( String aSelectedBadgeId ) {
			Badge retVal = null;
			for ( Badge b : filteredBadgeList ) {
				if ( b.getId().equals( aSelectedBadgeId ) ){
					b.setSelected(true);
					retVal = b;
				} else {
					b.setSelected(false);
				}
			}
			return retVal;
		}
		
		public void setSearchTerm( String aSearchTerm ) {
			// Trimmed and lowercased so it compares directly with the lowercased names in
			// createFilteredList; null becomes "".
			mSearchTerm = ( aSearchTerm == null ? "" : aSearchTerm ).trim().toLowerCase(Locale.getDefault());
			invalidate();
		}
		
		public List<Badge> getFilteredBadgeList() {
			return filteredBadgeList;
		}

		public ArrayList getListViewMap() {
			return listViewMap;
		}
		
		public void setBadgeList(List<Badge> aBadgeList, final List<String> aCategoryNames) {
			// Collections.sort reorders the passed list in place, so the response's own badge list
			// ends up sorted too.
			mBadgeList = sort( aBadgeList, aCategoryNames );
			invalidate();
		}
		
		private List<Badge> sort( List<Badge> aBadgeList, final List<String> aCategoryNames ) {
			Collections.sort( aBadgeList, new Comparator<Badge>(){

				@Override
				public int compare(Badge lhs, Badge rhs) {
					int retVal = -1;
					// A category missing from aCategoryNames gets index -1, so its badges sort
					// ahead of every listed category.
					int categoryLeft = aCategoryNames.indexOf( lhs.getCategoryName() );
					int categoryRight = aCategoryNames.indexOf( rhs.getCategoryName() );
					if ( categoryLeft != categoryRight ) {
						retVal = ( categoryLeft < categoryRight ? -1 : 1 );
					} else {
						retVal = ( lhs.getOrder() < rhs.getOrder() ? -1 : ( lhs.getOrder() > rhs.getOrder() ? 1 : 0 ) );
					}
					return retVal;
				}
				
			});
			return aBadgeList;
		}
		
		/**
		 * The filtered list must be built first, because the map stores indices into it.
		 */
		public void invalidate() {
			if ( mBadgeList != null ) {
				filteredBadgeList = createFilteredList( mSearchTerm, mBadgeList );
				listViewMap = createListViewMap( mSearchTerm, filteredBadgeList );
			}
		}
		
		private List<Badge> createFilteredList( String aSearchTerm, List<Badge> aBadgeList ) {
			List<Badge> retVal = new ArrayList<Badge>();
			for ( Badge badge : aBadgeList ) {
				// An empty term keeps every badge; otherwise a badge matches on its lowercased
				// default milestone name or on any keyword getKeywordsContaining returns.
				if ( aSearchTerm.equals( "" ) ) {
					retVal.add( badge );
				} else if ( badge.getDefaultMilestoneName().trim().toLowerCase(Locale.getDefault()).indexOf( aSearchTerm ) >= 0 ) {
					retVal.add( badge );
				} else if (badge.getKeywordsContaining(aSearchTerm).size() > 0) {
					retVal.add( badge );
				}
			}
			return retVal;
		}
		
		private ArrayList createListViewMap( String aSearchTerm, List<Badge> aBadgeList ) {
			// An empty term shows the grid grouped by category; any other term shows one flat
			// block of results.
			return ( aSearchTerm.trim().equals( "" ) ? createListViewMapCategorized( aBadgeList ) : createListViewMapFiltered( aSearchTerm, aBadgeList ) );
		}
		
		/**
		 * Relies on the sort keeping each category contiguous. With ROW_SIZE 4 and categories
		 * A,A,A,A,A,B it yields ["A",[0,1,2,3],[4],"B",[5]]; a category split by the sort would
		 * get a second header.
		 */
		private ArrayList createListViewMapCategorized( List<Badge> aBadgeList ) {
			String lastHdr = "";
			ArrayList retVal = new ArrayList();  //List<Object>  -- object is String (category name) or List<Integer> (one row of badge indices)
			int i = 0;
			for ( Badge b : aBadgeList ) {
				String categoryName = b.getCategoryName();
				if ( ! categoryName.equals( lastHdr ) ) {  //new category: header plus a new row
					lastHdr = categoryName;
					retVal.add( categoryName );
					List<Integer> newRow = new ArrayList<Integer>( ChooseBadgeActivity.ROW_SIZE );
					newRow.add( i++ );  //add the first badge index to the row
					retVal.add( newRow );  //add to master list
				} else {
					List<Integer> currentRow = (List<Integer>) retVal.get( retVal.size() - 1 );
					// A full row starts a new row under the same header instead of a new header.
					if ( currentRow.size() < ChooseBadgeActivity.ROW_SIZE ) {  //add to current row unless ROW_SIZE <= this.size()
						currentRow.add( i++ );
					} else {
						List<Integer> newRow = new ArrayList<Integer>( ChooseBadgeActivity.ROW_SIZE );  //start a new row
						newRow.add( i++ );
						retVal.add( newRow );
					}
				}
			}
			return retVal;
		}
		
		//This does not group by category, it returns a list of the Search Results
		private ArrayList createListViewMapFiltered( String aSearchTerm, List<Badge> aBadgeList ) {
			ArrayList retVal = new ArrayList();  //List<Object>  -- object is String (results header) or List<Integer> (one row of badge indices)
			if ( aBadgeList.size() == 0 ) {
				retVal.add("No Results for " + aSearchTerm);
			} else {
				retVal.add("Search Results for " + aSearchTerm);
			}
			List<Integer> newRow = null;
			int i = 0;
			for ( Badge b : aBadgeList ) {
				// A row is appended only when the next one starts, so the last partial row is
				// added after the loop.
				if ( ( i % ChooseBadgeActivity.ROW_SIZE ) == 0 ) {
					if ( newRow != null ) {
						retVal.add( newRow );
					}
					newRow = new ArrayList<Integer>( ChooseBadgeActivity.ROW_SIZE );
				}
				newRow.add( i++ );
			}
			if ( newRow != null ) {
				retVal.add( newRow );
			}
			return retVal;
		}

		/**
		 * Clears the selected flag on every badge in the full list, not only the filtered ones.
		 */
		public void resetFilteredListSelection() {
			for ( int i = 0; i < mBadgeList.size(); i++ ) {
				mBadgeList.get( i ).setSelected(false);
			}
		}}
	
/*****************************************************************************************
 * Adapter class
 *****************************************************************************************/
	
	public class BadgeAdapter extends BaseAdapter {
		
		/**
		 * Built once from the activity context and reused to inflate every row.
		 */
		LayoutInflater inflater = null;
		
		public BadgeAdapter(Context context) {
			
			inflater = LayoutInflater.from(context);

		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // Recycled rows may still show an old header or cells, so every part is hidden first
			 // and only what this entry needs is shown again.
			 if ( convertView == null ) {
	                ViewGroup viewGroup = (ViewGroup)inflater.inflate( R.layout.badge_listview_row, null);
	                convertView = (ViewGroup)viewGroup;
	            }
			
			((TextView)convertView.findViewById( R.id.badgeCategoryText )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell0 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell1 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell2 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell3 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell4 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell5 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell6 )).setVisibility( View.GONE );
			((RelativeLayout) convertView.findViewById( R.id.badgeCell7 )).setVisibility( View.GONE );
			convertView.setClickable( false );
			
			Object row = helper.getListViewRow( position );
			if ( row instanceof String ) {  //this row is a category text
				TextView tv = (TextView) convertView.findViewById( R.id.badgeCategoryText );
				tv.setText( (String)row );
				tv.setVisibility( View.VISIBLE );
				
			} else {  //this row is a list of indices into the filtered badge list
				List<Integer> cells = (List<Integer>) row;
				// Slots past the row's length stay GONE, so a final partial row shows fewer cells.
				for ( int i = 0; i < ROW_SIZE; i++ ) {
					if ( i < cells.size() ) {
						int mIdx = cells.get( i );
						final Badge badge = helper.getFilteredBadgeList().get( mIdx );
						RelativeLayout cell = getBadgeCell( convertView, i );
						cell.setVisibility( View.VISIBLE );
						
						ImageView cellImage = (ImageView) cell.findViewById( R.id.badgeCellImage );
						// onClickBadge reads this tag back to learn which badge was tapped.
						cellImage.setTag( badge );
						cellImage.setClickable( true );
						
						final RelativeLayout badgeCell = cell;
						// A new listener is set on every bind so it captures the cell that
						// currently holds this badge.
						cellImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								onClickBadge( v, badgeCell );
							}
							
						});
						
						final float scale = getResources().getDisplayMetrics().density;
						// Converts 52 dp to pixels with rounding, e.g. density 2.0 gives 104.
						int dpHeight = (int) (52 * scale + 0.5f);
						CommonLib.ImageViewUtils.setViewImage(ChooseBadgeActivity.this, cellImage, badge.getImageUrl(), 0, true, dpHeight);
						if ( badge.isSelected() ) {
							((ImageView)cell.findViewById( R.id.badgeCellCheck )).setVisibility( View.VISIBLE );
						} else {
							((ImageView)cell.findViewById( R.id.badgeCellCheck )).setVisibility( View.INVISIBLE );
						}
						if (badge.isUnlockTypePro()) {
							((ImageView)cell.findViewById( R.id.badgeCellPro )).setVisibility( View.VISIBLE );
						} else {
							((ImageView)cell.findViewById( R.id.badgeCellPro )).setVisibility( View.INVISIBLE );
						}
						// Re-points the remembered cell at the recycled view now showing the
						// selected badge, so a later tap hides the correct check.
						if ( mSelectedBadge != null && mSelectedBadge.equals( badge ) ) {
							mSelectedBadgeRelativeLayout = cell;
						}
						
					}
				}
			}
			
			
			return convertView;
		}
		
		/**
		 * Maps a column number to its cell id; the row layout defines only eight cells, so any
		 * other number throws.
		 */
		private RelativeLayout getBadgeCell(View convertView, int i) {
			RelativeLayout retVal = null;
			switch ( i ) {
				case 0: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell0 );
					break;
				}
				case 1: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell1 );
					break;
				}
				case 2: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell2 );
					break;
				}
				case 3: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell3 );
					break;
				}
				case 4: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell4 );
					break;
				}
				case 5: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell5 );
					break;
				}
				case 6: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell6 );
					break;
				}
				case 7: {
					retVal = (RelativeLayout) convertView.findViewById( R.id.badgeCell7 );
					break;
				}
				default: {
					throw new RuntimeException( "Layout definition missing id badgeCell" + i);
				}
			}
			return retVal;
		}

		@Override
		public final int getCount() {
			// Each map entry, header or badge row, is one ListView row.
			return helper.getListViewMap().size();
		}

		@Override
		public final Object getItem(int position) {
			// Returns null because getView reads rows directly from helper instead of going
			// through getItem.
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return helper.getListViewMap().size();
		}
	}
}
