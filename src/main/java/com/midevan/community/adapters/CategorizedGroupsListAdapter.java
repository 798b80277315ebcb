/*
 * Flattens a categorized groups response into one scrolling list: a search header view added to
 * the ListView, then each category name followed by the groups whose category name matches it,
 * then an optional empty footer row. getItem resolves a position by walking categories and groups
 * in order, and isEnabled, getItemId, getItemViewType and getView all go through it. Constructors
 * copy the response lists, pick listeners (defaulting to the adapter itself), then call init,
 * which adds the search header only when the list has none. With the default listeners, a search
 * action opens a search-all feed and a click on a group row opens that group's feed.
 */
package com.midevan.community.adapters;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.CommonLib.GroupFeedViewHolder;
import com.midevan.community.activity.GeneralFeedActivity;
import com.midevan.community.model.Group;
import com.midevan.community.model.response.CategorizedGroupsResponse;

import java.util.ArrayList;
import java.util.List;

public class CategorizedGroupsListAdapter implements ListAdapter, OnClickListener, OnEditorActionListener
{
	/* attributes **************************************************/
	
	private Activity mActivity;
	private ListView mListView;
	private List<String> mGroupCategories;
	private List<Group> mGroups;
	private OnClickListener mOnClickListener;
	private OnEditorActionListener mOnEditorActionListener;
	/**
	 * Only its sign is read in this class: above zero, one footer row is appended as the last
	 * position and a third view type is reported.
	 */
	private int mBottomMarginHeight = 80;


	/**
	 * View types must stay in the range 0 to getViewTypeCount() - 1, so the footer type 2 is valid
	 * only while the footer is enabled.
	 */
	private final static int VIEW_TYPE_GROUP = 0;
	private final static int VIEW_TYPE_CATEGORY_HEADER = 1;
	private final static int VIEW_TYPE_FOOTER = 2;

	/* constructors/init/destroy ***********************************/

	public CategorizedGroupsListAdapter(final ListActivity aActivity,
										final CategorizedGroupsResponse aCategorizedGroupsResponse)
	{
		// Null listeners make the adapter handle group clicks and search actions itself.
		this(aActivity, aCategorizedGroupsResponse, null, null);
	}

	/**
	 * ListActivity form: mListView stays null because getListView asks the activity for its list.
	 */
	public CategorizedGroupsListAdapter(final ListActivity aActivity,
										final CategorizedGroupsResponse aCategorizedGroupsResponse,
										final OnClickListener aOnClickListener,
										final OnEditorActionListener aOnEditorActionListener)

	{
		mActivity = aActivity;
		
		// A null response or a null list leaves the field null, which makes isEmpty true and
		// getCount count only the footer.
		mGroupCategories = ((aCategorizedGroupsResponse != null) && (aCategorizedGroupsResponse.getGroupCategoriesPopulated() != null)) 
						   ? new ArrayList<String>(aCategorizedGroupsResponse.getGroupCategoriesPopulated())
						   : null;
		
		mGroups = ((aCategorizedGroupsResponse != null) && (aCategorizedGroupsResponse.getGroups() != null))
				  ? new ArrayList<Group>(aCategorizedGroupsResponse.getGroups())
				  : null;

		mOnClickListener = (aOnClickListener == null)
						   ? this				// this adapter is the default listener
						   : aOnClickListener;  

		mOnEditorActionListener = (aOnEditorActionListener == null)
								  ? this		// this adapter is the default listener
								 : aOnEditorActionListener;
		
		init();
	}

	/**
	 * For a plain Activity hosting its own ListView; aListView must be non-null unless the
	 * activity is a ListActivity, since init dereferences it.
	 */
	public CategorizedGroupsListAdapter(final Activity aActivity,
										final ListView aListView,
										final CategorizedGroupsResponse aCategorizedGroupsResponse,
										final OnClickListener aOnClickListener,
										final OnEditorActionListener aOnEditorActionListener)

	{
		mActivity = aActivity;
		mListView = aListView;
		
		mGroupCategories = ((aCategorizedGroupsResponse != null) && (aCategorizedGroupsResponse.getGroupCategoriesPopulated() != null)) 
						   ? new ArrayList<String>(aCategorizedGroupsResponse.getGroupCategoriesPopulated())
						   : null;
		
		mGroups = ((aCategorizedGroupsResponse != null) && (aCategorizedGroupsResponse.getGroups() != null))
				  ? new ArrayList<Group>(aCategorizedGroupsResponse.getGroups())
				  : null;

		mOnClickListener = (aOnClickListener == null)
						   ? this				// this adapter is the default listener
						   : aOnClickListener;  

		mOnEditorActionListener = (aOnEditorActionListener == null)
								  ? this		// this adapter is the default listener
								 : aOnEditorActionListener;
		
		init();
	}

	
	/* methods *****************************************************/
	
	private ListView getListView()
	{
		return (mActivity instanceof ListActivity)
				  ? ((ListActivity)mActivity).getListView()
				  : mListView;
		
	}

	
	/**
	 * The adapter never attaches itself to the list, and init may clear an existing adapter, so
	 * the caller sets it on the list after construction.
	 */
	private void init()
	{
		// we only add the search header if no header has been added yet
		if (getListView().getHeaderViewsCount() == 0)
		{
			// clear any previously set adapter before adding our own header
			if (getListView().getAdapter() != null)
				getListView().setAdapter(null);
			
	   		getListView().addHeaderView(getSearchHeaderView(getListView()));
		}
	}

	
	private View getSearchHeaderView(final ViewGroup aViewContainer)
	{
		// attachToRoot is false, so the container only supplies layout parameters and
		// addHeaderView does the attaching.
		final ViewGroup vSearchView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.community_search_row, aViewContainer, false);

		final EditText etSearch = (EditText) vSearchView.findViewById(R.id.et_search);
	    etSearch.setOnEditorActionListener(mOnEditorActionListener);

	    return vSearchView;
	}

	
	public boolean onEditorAction(TextView aTextView, int aActionId, KeyEvent aKeyEvent)
	{
		boolean vIsHandled = false;

		// Other actions return false so the event is not consumed.
		if (aActionId == EditorInfo.IME_ACTION_SEARCH) 
		{
			hideSoftInput(aTextView);
			vIsHandled = true;
			GeneralFeedActivity.callGeneralFeedActivityForSearchAll(mActivity, aTextView.getEditableText().toString());
		}

		return vIsHandled;
	}

	
	public void onClick(final View aView)
	{
		// Views without a GroupFeedViewHolder tag, such as headers, are ignored.
		if (aView.getTag() instanceof GroupFeedViewHolder)
		{
			GroupFeedViewHolder vGroupFeedHolder = (GroupFeedViewHolder) aView.getTag();
			GeneralFeedActivity.callGeneralFeedActivityForGroup(mActivity, vGroupFeedHolder.getGroup());
		}
	}

	
	private void hideSoftInput(View aView)
	{
		// get the input method used by the view (soft keyboard) and hide it
		final InputMethodManager vInputManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		vInputManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
	}

	
	// define ListAdapter interface ***********************************

	public boolean areAllItemsEnabled()
	{
		// Category headers and the footer are not selectable, so not every item is enabled.
		return false;
	}

	
	public boolean isEnabled(int aPosition)
	{
		// Only group rows are enabled; headers are Strings and the footer is the "Bottom Footer"
		// string.
		return (this.getItem(aPosition) instanceof Group);
	}

	
	public int getCount()
	{
		int vCount = 0;
		
		// one extra row for the bottom footer
		if (mBottomMarginHeight > 0) 
		{
			vCount++;
		}

		if ((mGroupCategories != null) && (mGroups != null))
		{
			// one row per category header plus one row per group
			vCount += mGroupCategories.size() + mGroups.size();
		}
		
		return vCount;
	}

	
	public Object getItem(int aPosition)
	{
		Object vItem = null;
		
		// Footer first, so it always takes the last position. Example with categories [A, B] and
		// groups g1(A), g2(B), g3(A): 0 is A, 1 is g1, 2 is g3, 3 is B, 4 is g2, 5 is the footer.
		if (mBottomMarginHeight > 0 && aPosition == getCount() - 1)
		{
			vItem = "Bottom Footer"; 
		}
		else
		{
			// walk each category header followed by its groups until the position is reached
			int count = 0;
			for (int i = 0; i < mGroupCategories.size(); i++)
			{
				// assign category item
				String vCategory = mGroupCategories.get(i);
				
				if (count == aPosition)
				{
					return vCategory;
				}
				count++;

				// Groups appear under their category in response order; each call scans every
				// group for every category, so lookup cost grows with categories times groups.
				for (Group vGroup : mGroups)
				{
					if (vGroup.getCategoryName().equals(vCategory))
					{
						// assign group item
						if (count == aPosition)
						{
							return vGroup;
						}
						count++;
					}
				}
			}
		}
		
		return vItem;
	}

	
	public long getItemId(int aPosition)
	{
		long vItemId = -1;
		
		if (mBottomMarginHeight > 0 && aPosition == getCount() - 1)
		{
			// The footer gets -2, category headers get their index in the category list, and
			// groups get their own id.
			vItemId = -2;
		}
		else
		{
			Object vItem = getItem(aPosition);
			// A non-Group item here is a category header, so the String cast holds for positions
			// from getItem.
			vItemId = (vItem instanceof Group)
					  ? ((Group)vItem).getId()
					  : mGroupCategories.indexOf((String)vItem);
		}

		return vItemId;
	}

	
	public int getItemViewType(int aPosition)
	{
		int vItemViewType = -1;

		if (mBottomMarginHeight > 0 && aPosition == getCount() - 1)
		{
			vItemViewType = VIEW_TYPE_FOOTER;
		}
		else
		{
			Object vItem = getItem(aPosition);
			vItemViewType = (vItem instanceof Group) ? VIEW_TYPE_GROUP : VIEW_TYPE_CATEGORY_HEADER;
		}
		
		return vItemViewType;
	}

	
	public View getView(int aPosition, View aConvertView, ViewGroup aViewContainer)
	{
		View vView = null;

		// The footer check comes before getItem, so the footer position never enters the category
		// walk.
		if (mBottomMarginHeight > 0 && aPosition == getCount() - 1)
		{
			// The footer is inflated fresh on each call; the convert view is not reused for it.
			vView = createBottomMarginView(aViewContainer);
		}
		else
		{
			Object vItem = getItem(aPosition);
			
			// The item's type picks the builder, matching the type getItemViewType reported for
			// the same position.
			vView = (vItem instanceof Group)
					? createGroupView((Group) vItem, aConvertView, aViewContainer)
					: createCategoryHeaderView((String) vItem, aConvertView, aViewContainer);
		}

		return vView;
	}

	
	public int getViewTypeCount()
	{
		// Two types without the footer (group and header), three with it; this must stay one above
		// the largest type returned.
		return (mBottomMarginHeight > 0) ? 3 : 2;
	}

	
	public boolean hasStableIds()
	{
		// group ids
		return true;
	}

	
	public boolean isEmpty()
	{
		// True only when a list is missing; empty but non-null lists report not empty even though
		// only the footer shows.
		return ((mGroups == null) || (mGroupCategories == null));
	}

	
	/**
	 * Observers are not stored, so the list is never told of changes; the data is fixed at
	 * construction and new data needs a new adapter.
	 */
	public void registerDataSetObserver(DataSetObserver aObserver)
	{
		// implicit data model
	}

	
	public void unregisterDataSetObserver(DataSetObserver aObserver)
	{
		// implicit data model
	}

	
	// view creation ***************************************//
	
	private View createCategoryHeaderView(final String aCategoryName, final View aConvertView, ViewGroup aViewContainer)
	{
		TextView tvCategoryName;

		// ListView recycles by view type, so a convert view given for a header position came from
		// another header; the instanceof check still guards the cast.
		if ((aConvertView != null) && (aConvertView instanceof TextView))
		{
			tvCategoryName = (TextView)aConvertView;
		}
		else
		{
			tvCategoryName = (TextView) mActivity.getLayoutInflater().inflate(R.layout.community_category_name, aViewContainer, false);
		}
		
		tvCategoryName.setText(aCategoryName);
		return tvCategoryName;
	}


	private View createGroupView(final Group aGroup, final View aConvertView, ViewGroup aViewContainer)
	{
		// The convert view is passed through so the shared group row builder can reuse it;
		// mOnClickListener routes row clicks to onClick or the caller's listener.
		View vGroupView = CommonLib.createGroupFeedItemView(mActivity.getLayoutInflater(), 
														    aGroup,
														    aViewContainer, 
														    mActivity, 
														    mOnClickListener, 
														    1,
														    aConvertView);

		return vGroupView;
	}
	
	
	private View createBottomMarginView(ViewGroup aViewContainer)
	{
		// Inflated against the container for layout parameters only, like the other rows.
		View vFooter = (View) mActivity.getLayoutInflater().inflate(R.layout.community_empty_footer, aViewContainer, false);

		return vFooter;
	}

	
}
