/*
 * Turns a mixed list of feed objects into rows for an Android ListView, with an optional search
 * bar as the first row and a "more" row after the last item while pages remain. Every
 * position-based method first moves the position back by one when the search bar is on, then
 * treats the index equal to the list size as the "more" row and any lower index as a list item.
 * getView hands each item to the optional row generator and falls back to per-type builders that
 * reuse recycled rows through holder objects stored in view tags. The hosting activity is cast to
 * the click, focus and editor listener types, so it must implement them. The "more" row saves its
 * button and loading panel in fields so the activity can toggle them later.
 */
package com.midevan.community.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.GeneralFeedActivity.GroupFeedType;
import com.midevan.community.interfaces.GeneralFeedListRowGenerator;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.User;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.Resources;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.TimeIntervalUtils;

import java.util.List;

/**
 * Each row builder registers the same activity as the click listener, and puts the model object in
 * a view's tag so the handler can tell which item was tapped.
 */
public class GeneralFeedListAdapter extends BaseAdapter 
{
	/**
	 * Mixed feed objects; their runtime class picks the row type. When null, getCount reports no
	 * feed rows.
	 */
	private List<Object> mFeedItems = null;
	private Activity mActivity = null;
	private LayoutInflater mLayoutInflater = null; 
	/**
	 * Together with mNumPages, this decides whether a trailing "more" row is counted: it is only
	 * counted while mCurrentPage < mNumPages.
	 */
	private int mCurrentPage = 0;
	private int mNumPages = 0;
	private GroupFeedType mGroupFeedType = null;
	private boolean mIncludeSearchBar = false;
	private EditText mSearchEditText = null;
	private String mSearchHintText = null;
	/**
	 * Both fields are null until getView builds the "more" row, and each later build replaces
	 * them.
	 */
	private Button mBnLoadMore = null;
	private LinearLayout mLlLoading = null;
	/**
	 * Optional; when it returns a view for an item, the built-in row builders are skipped.
	 */
	private GeneralFeedListRowGenerator mFeedRowGenerator = null;
	
	
	/**
	 * Row type codes returned by getItemViewType; ListView only hands a recycled convertView back
	 * to a row of the same code, which keeps the holder casts in the builders valid.
	 */
	private static final int VIEW_TYPE_POST = 0;
	private static final int VIEW_TYPE_POLL = 1;
	private static final int VIEW_TYPE_REPLY = 2;
	private static final int VIEW_TYPE_MORE = 3;
    private static final int VIEW_TYPE_PHOTO_POST = 4;
    private static final int VIEW_TYPE_AUDIO_POST = 5;
    private static final int VIEW_TYPE_VIDEO_POST = 6;
    private static final int VIEW_TYPE_SEARCH_BAR = 7;
    private static final int VIEW_TYPE_GROUP = 8;
    private static final int VIEW_TYPE_USER = 9;

	
	/**
	 * Keeps the list reference passed in, so changes to that list show up on the next layout pass.
	 */
	public GeneralFeedListAdapter(Activity aActivity, LayoutInflater aInflater, List<Object> aFeedItems, int currentPage, int numPages, GroupFeedType groupFeedType, boolean includeSearchBar, String searchHintText, GeneralFeedListRowGenerator feedRowGenerator)
	{
		mActivity = aActivity;
		mLayoutInflater = aInflater; 
		mFeedItems = aFeedItems;
		mCurrentPage = currentPage;
		mNumPages = numPages;
		mGroupFeedType = groupFeedType;
		mIncludeSearchBar = includeSearchBar;
		mSearchHintText = searchHintText;
		mFeedRowGenerator = feedRowGenerator;
	}	
	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)	
	{
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}
	
	/**
	 * True only when there is no list at all; an empty list still counts as not empty.
	 */
	@Override
	public boolean isEmpty()
	{
		return (mFeedItems == null);
	}
	
	@Override
	public boolean hasStableIds()
	{
		// Ids come from getItemId, which returns the shifted list index, -1 for the "more" row and
		// -2 for the search bar.
		return true;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public int getViewTypeCount()
	{
		// ListView sizes its recycling pools by this count; every code in the constants above is
		// below it.
		return 11;
	}

	@Override
	public int getItemViewType(int position)
	{
		// With the search bar on, position 0 is the bar and position n maps to list index n - 1.
		if (mIncludeSearchBar)
		{
			if (position == 0)
				return VIEW_TYPE_SEARCH_BAR;
			else
				position--;
		}
		
		// Example with the bar on and 5 items: position 6 becomes 5, equals the size, so it is the
		// "more" row.
		if (position == mFeedItems.size()) 
		{
			return VIEW_TYPE_MORE; 	
		}
		else
		{
			Object feedItem = mFeedItems.get(position);
			
			// The photo, audio and video kinds are tested before Post, so if they subclass Post
			// they still get their own code. An object of any other class gets -1.
			if (feedItem instanceof PhotoPost)
				return VIEW_TYPE_PHOTO_POST;
			else if (feedItem instanceof AudioPost)
				return VIEW_TYPE_AUDIO_POST;
			else if (feedItem instanceof VideoPost)
				return VIEW_TYPE_VIDEO_POST;
			else if (feedItem instanceof Post)
				return VIEW_TYPE_POST;
			else if (feedItem instanceof Poll)
				return VIEW_TYPE_POLL;
			else if (feedItem instanceof Reply)
				return VIEW_TYPE_REPLY;
			else if (feedItem instanceof Group)
				return VIEW_TYPE_GROUP;
			else if (feedItem instanceof User)
				return VIEW_TYPE_USER;
			else
				return -1;
		}
	}

	@Override
	public int getCount()
	{
		int count = 0;
		
		// Example: 5 items on page 1 of 3 gives 6 rows, 7 with the search bar. On the last page no
		// "more" row is counted.
		if (mFeedItems != null)
		{
			count = mFeedItems.size();
			
			if (mCurrentPage < mNumPages)
				count++;
		}

		if (mIncludeSearchBar)
			count++;
		
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		Object item = null;
		
		// The search bar has no model object, so its position returns null.
		if (mIncludeSearchBar)
		{
			if (position == 0)
				return item;
			else
				position--;
		}
		
		// The "more" row index also returns null.
		if (position != mFeedItems.size()) {
			item = mFeedItems.get(position);
		}
		
		return item;
	}

	@Override
	public long getItemId(int position)
	{
		if (mIncludeSearchBar)
		{
			if (position == 0)
				return -2;
			else
				position--;
		}
		
		return (position == mFeedItems.size()) ? -1 : position;
	}

	public void makeLoadMoreButtonVisible(boolean visible)
	{
		// Does nothing until getView has built the "more" row; any exception from the view is
		// swallowed.
		try
		{
			if (mBnLoadMore != null)
				mBnLoadMore.setVisibility(visible? View.VISIBLE: View.GONE);
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * Same as the method above, but for the loading panel in the "more" row.
	 */
	public void makeLoadingButtonVisible(boolean visible)
	{
		try
		{
			if (mLlLoading != null)
				mLlLoading.setVisibility(visible? View.VISIBLE: View.GONE);
		}
		catch (Exception e)
		{
		}
	}

	
	public View createSearchRow(ViewGroup parent)
	{
		// A new row is inflated on each call, and mSearchEditText is pointed at its field, so only
		// the latest search row receives focus requests.
		ViewGroup searchView = (ViewGroup)mLayoutInflater.inflate(R.layout.community_search_row, parent, false);
		
		mSearchEditText = (EditText)searchView.findViewById(R.id.et_search);

		// The activity must implement OnFocusChangeListener and OnEditorActionListener, or these
		// casts throw ClassCastException.
		mSearchEditText.setOnFocusChangeListener((OnFocusChangeListener)mActivity);
		// The hint is the localized search word, a space, and the hint text. A null hint text
		// shows up as the literal text "null" through string concatenation.
		mSearchEditText.setHint(mActivity.getString(R.string.search) + " " +  mSearchHintText);
		mSearchEditText.setOnEditorActionListener((OnEditorActionListener)mActivity);

		return searchView;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The search row ignores convertView and is rebuilt on each call.
		if (mIncludeSearchBar)
		{
			if (position == 0)
				return createSearchRow(parent);
			else
				position--;
		}
		
		if (position == mFeedItems.size()) 
		{
			// This row is always inflated fresh and not recycled, so the button and panel fields
			// always point at the row that was built most recently.
			ViewGroup moreRow = (ViewGroup)mLayoutInflater.inflate(R.layout.community_more_row_clear, parent, false);
			mBnLoadMore = (Button) moreRow.findViewById(R.id.bn_load_more);
			mLlLoading = (LinearLayout) moreRow.findViewById(R.id.ll_loading);

			// The activity's onClick must handle this button, because the click performed below
			// goes to it.
			mBnLoadMore.setOnClickListener((android.view.View.OnClickListener) mActivity);
			
			// Trigger loading the next page as soon as the "more" row is shown
			mActivity.runOnUiThread(new Runnable() {
				public void run()
				{
					// getView runs on the UI thread, where runOnUiThread runs the Runnable at
					// once, so the click fires before this row is returned. The field is read when
					// the Runnable runs.
					mBnLoadMore.performClick();
				}
			});

			return moreRow;
		}
		else
		{	
			Object feedItem = mFeedItems.get(position);
			
			// The generator gets the position after the search-bar shift, which is the index into
			// mFeedItems.
			if (mFeedRowGenerator != null)
			{
				View view = mFeedRowGenerator.createRow(feedItem, position, convertView, parent, mLayoutInflater, mActivity);
				if (view != null)
					return view;
			}
			
			// Uses the same type order as getItemViewType, so the row's holder type matches the
			// type code ListView recycles by.
			if (feedItem instanceof PhotoPost)
    			return createPhotoPostRow((PhotoPost)feedItem, convertView, parent);
			else if (feedItem instanceof AudioPost)
    			return createAudioPostRow((AudioPost)feedItem, convertView, parent);
			else if (feedItem instanceof VideoPost)
    			return createVideoPostRow((VideoPost)feedItem, convertView, parent);
			else if (feedItem instanceof Post)
    			return createPostRow((Post)feedItem, convertView, parent);
			else if (feedItem instanceof Poll)
				return createPollRow((Poll)feedItem, convertView, parent);
			else if (feedItem instanceof Reply)
    			return createReplyRow((Reply)feedItem, convertView, parent);
			else if (feedItem instanceof Group)
    			return createGroupRow((Group)feedItem, convertView, parent);
			else if (feedItem instanceof User)
    			return createUserRow((User)feedItem, convertView, parent);
		}
		
		// Reached only for objects of a class with no builder.
		return null;
	}
	
	
	public void giveFocusToSearchText()
	{
		// Does nothing until a search row has been built.
		if (mSearchEditText != null)
			mSearchEditText.requestFocus();
	}
	
	
	private View createPostRow(Post post, View convertView, ViewGroup parent)
	{
		PostHolder postHolder;
   		
   		// Standard holder pattern: sub-views are looked up once on inflation. A recycled view's
   		// tag is assumed to be a PostHolder, which the matching type code guarantees.
   		if (convertView == null)
    	{
   			postHolder = new PostHolder();
        	
			int resourceId = R.layout.community_general_feed_post_item_clip;

   			ViewGroup generalFeedPostItemView = (ViewGroup) mLayoutInflater.inflate(resourceId, parent, false);

   			postHolder.tvAuthorUserName = (TextView)generalFeedPostItemView.findViewById(R.id.tv_author_username);
   			postHolder.tvCreatedOn = (TextView)generalFeedPostItemView.findViewById(R.id.tv_created_on);
   			postHolder.tvPostTitle = (TextView)generalFeedPostItemView.findViewById(R.id.tv_post_title);
   			postHolder.tvBody = (TextView)generalFeedPostItemView.findViewById(R.id.tv_body);
   			postHolder.tvReplyInfo = (TextView)generalFeedPostItemView.findViewById(R.id.tv_reply_info);
   			postHolder.ivThumbnailImage = (ImageView)generalFeedPostItemView.findViewById(R.id.iv_thumbnail);
   			postHolder.ivPaperclip = (ImageView)generalFeedPostItemView.findViewById(R.id.iv_clip);

   			convertView = generalFeedPostItemView;
    	}
    	else
    	{
    		postHolder = (PostHolder)convertView.getTag();
    	}
   		
   		// Re-tagging after reuse keeps the holder bound to the item now on screen.
   		postHolder.post = post;
   		convertView.setTag(postHolder);
   		
   		// The model object goes on the tappable sub-views so the shared click handler can read it
   		// back from the view it receives.
   		postHolder.ivThumbnailImage.setTag(post);
   		postHolder.tvAuthorUserName.setTag(post);

   		if (postHolder.tvGroupName != null)
   			postHolder.tvGroupName.setText(post.getGroupName());
   		
   		postHolder.tvAuthorUserName.setText(post.getAuthorUsername());
   		// The creation time is turned into elapsed time first, then into a relative "time ago"
   		// text.
   		postHolder.tvCreatedOn.setText(TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity,post.getCreatedAt())));
   		postHolder.tvPostTitle.setText(post.getTitle());
   		postHolder.tvBody.setText(post.getBody());
   		postHolder.tvReplyInfo.setText(getReplyInfo(post));
   		// Loads the author photo, using the default photo and width when the URL does not give
   		// one.
   		CommonLib.ImageViewUtils.setViewImage(mActivity, postHolder.ivThumbnailImage, post.getUserPhotoUrl(), Resources.getDefaultUserPhoto(),Resources.getDefaultUserPhotoWidth());
   		
   		// The clip icon is only present in some layouts. When it is present, the global config
   		// decides whether it is shown.
   		if (postHolder.ivPaperclip != null)
   		{
	   		if (SlipConfig.shouldShowPaperclip())
	   			postHolder.ivPaperclip.setVisibility(View.VISIBLE);
	   		else
	   			postHolder.ivPaperclip.setVisibility(View.GONE);
   		}
   		
   		// Listeners are set again on every bind; this is cheap and keeps recycled rows wired to
   		// the activity.
   		convertView.setOnClickListener((android.view.View.OnClickListener) mActivity);
   		postHolder.ivThumbnailImage.setOnClickListener((OnClickListener) mActivity);
   		postHolder.tvAuthorUserName.setOnClickListener((OnClickListener) mActivity);

		return convertView;
	}

   
	/**
	 * Shows a reply next to the post it answers. The author thumbnail is tagged with that post,
	 * and the replier's thumbnail is tagged with the reply itself.
	 */
	private View createReplyRow(Reply reply, View convertView, ViewGroup parent)
	{
		ReplyHolder replyHolder;
		
		if (convertView == null)
    	{
			replyHolder = new ReplyHolder();
			
    		int resourceId = R.layout.community_general_feed_my_replies_item;
			ViewGroup generalFeedMyRepliesItemView = (ViewGroup)mLayoutInflater.inflate(resourceId, parent, false);
			
			replyHolder.tvGroupName = (TextView) generalFeedMyRepliesItemView.findViewById(R.id.tv_group_name);
			replyHolder.ivAuthorThumbnailImage = (ImageView)generalFeedMyRepliesItemView.findViewById(R.id.iv_author_thumbnail);
			replyHolder.tvPostTitle = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_post_title);
			replyHolder.tvPostOrigBody = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_post_orignal_body);
			replyHolder.tvAuthorUserName = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_author_username);
			replyHolder.tvReplyBody = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_reply_body);
			replyHolder.ivReplyUserThumbnailImage = (ImageView)generalFeedMyRepliesItemView.findViewById(R.id.iv_reply_user_thumbnail);
			replyHolder.tvReplyAuthorUserName = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_reply_author_username);
			replyHolder.tvReplyInfo = (TextView)generalFeedMyRepliesItemView.findViewById(R.id.tv_reply_info);

			convertView = generalFeedMyRepliesItemView;
    	}
    	else
    	{
    		replyHolder = (ReplyHolder)convertView.getTag();
    	}
   		
   		replyHolder.reply = reply;
   		convertView.setTag(replyHolder);
   		
   		replyHolder.ivAuthorThumbnailImage.setTag(reply.getReplyToPost());
   		replyHolder.ivReplyUserThumbnailImage.setTag(reply);
   		
   		replyHolder.tvGroupName.setText(reply.getGroupName());
   		replyHolder.tvPostTitle.setText(reply.getPostTitle());
   		// The post being replied to is dereferenced with no null check, so every reply shown here
   		// must carry one.
   		replyHolder.tvPostOrigBody.setText(reply.getReplyToPost().getBody());
   		replyHolder.tvAuthorUserName.setText(reply.getReplyToPost().getAuthorUsername());
   		replyHolder.tvReplyBody.setText(reply.getBody());
   		replyHolder.tvReplyAuthorUserName.setText(reply.getAuthorUsername());
   		replyHolder.tvReplyInfo.setText(TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity,reply.getCreatedAt())));
   		CommonLib.ImageViewUtils.setViewImage(mActivity, replyHolder.ivAuthorThumbnailImage, reply.getReplyToPost().getUserPhotoUrl(), Resources.getDefaultUserPhoto(),Resources.getDefaultUserPhotoWidth());
   		// The replier's photo is loaded with a width of 0, while the post author's photo uses the
   		// default width.
   		CommonLib.ImageViewUtils.setViewImage(mActivity, replyHolder.ivReplyUserThumbnailImage, reply.getUserPhotoUrl(), Resources.getDefaultUserPhoto(),0); 

   		convertView.setOnClickListener((android.view.View.OnClickListener) mActivity);
   		replyHolder.ivReplyUserThumbnailImage.setOnClickListener((OnClickListener) mActivity);
   		replyHolder.ivAuthorThumbnailImage.setOnClickListener((OnClickListener) mActivity);
   		replyHolder.ivReplyUserThumbnailImage.setOnClickListener((OnClickListener) mActivity);

		return convertView;
	}
	
	
	 /**
	  * Same binding steps as createPostRow, but the title comes from the poll name and the info
	  * line shows votes instead of replies.
	  */
	 private View createPollRow(Poll poll, View convertView, ViewGroup parent)
	 {
		 PollHolder pollHolder;
    	
   		 if(convertView == null)
    	 {
   			pollHolder = new PollHolder();
   			
    		int resourceId = R.layout.community_general_feed_poll_item_clip;
    		ViewGroup generalFeedPollItemView = (ViewGroup)mLayoutInflater.inflate(resourceId, parent, false);
    		pollHolder.tvAuthorUserName = (TextView) generalFeedPollItemView.findViewById(R.id.tv_author_username);
    		pollHolder.tvCreatedOn = (TextView) generalFeedPollItemView.findViewById(R.id.tv_created_on);
    		pollHolder.tvPostTitle = (TextView) generalFeedPollItemView.findViewById(R.id.tv_poll_title);
    		pollHolder.tvReplyInfo = (TextView) generalFeedPollItemView.findViewById(R.id.tv_vote_info);
    		pollHolder.ivThumbnailImage = (ImageView) generalFeedPollItemView.findViewById(R.id.iv_thumbnail);
   			pollHolder.ivPaperclip = (ImageView)generalFeedPollItemView.findViewById(R.id.iv_clip);

    		convertView = generalFeedPollItemView;
    	}
    	else
    	{
    		pollHolder = (PollHolder)convertView.getTag();
    	}
   		
   		pollHolder.poll = poll;
   		convertView.setTag(pollHolder);
   		
   		pollHolder.ivThumbnailImage.setTag(poll);
   		pollHolder.tvAuthorUserName.setTag(poll);
   		
   		if (pollHolder.tvGroupName != null)
   			pollHolder.tvGroupName.setText(poll.getGroupName());
   		
   		pollHolder.tvAuthorUserName.setText(poll.getAuthorUsername());
   		pollHolder.tvCreatedOn.setText(TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity,poll.getCreatedAt())));
   		pollHolder.tvPostTitle.setText(poll.getName());
   		// The layout field tv_vote_info is held in the tvReplyInfo slot.
   		pollHolder.tvReplyInfo.setText(getVoteInfo(poll));
   		CommonLib.ImageViewUtils.setViewImage(mActivity, pollHolder.ivThumbnailImage, poll.getUserPhotoUrl(), Resources.getDefaultUserPhoto(),Resources.getDefaultUserPhotoWidth()); 
   		
   		if (pollHolder.ivPaperclip != null)
   		{
	   		if (SlipConfig.shouldShowPaperclip())
	   			pollHolder.ivPaperclip.setVisibility(View.VISIBLE);
	   		else
	   			pollHolder.ivPaperclip.setVisibility(View.GONE);
   		}
   		
   		convertView.setOnClickListener((android.view.View.OnClickListener) mActivity);
   		pollHolder.ivThumbnailImage.setOnClickListener((OnClickListener) mActivity);
   		pollHolder.tvAuthorUserName.setOnClickListener((OnClickListener) mActivity);

		return convertView;       
	 }


	private View createPhotoPostRow(PhotoPost photoPost, View convertView, ViewGroup parent)
	{
		PhotoPostHolder photoHolder;
		
		// A new row is also inflated when the post reports no holder, even if a recycled view is
		// offered.
		if (convertView == null || photoPost.getHolder() == null)
    	{
			photoHolder = new PhotoPostHolder();
			
    		int resourceId = R.layout.community_general_feed_photopost_item;

    		// The favorites and my-photos feeds use a layout with a group name. Only then is
    		// tvGroupName looked up, so in other feeds it stays null and is skipped below.
    		if (mGroupFeedType == GroupFeedType.MY_FAVORITES || mGroupFeedType == GroupFeedType.MY_PHOTOS)
    			resourceId = R.layout.community_general_feed_my_photopost_item;

    		ViewGroup photoPostView = (ViewGroup)mLayoutInflater.inflate(resourceId, parent, false);

    		if (mGroupFeedType == GroupFeedType.MY_FAVORITES || mGroupFeedType == GroupFeedType.MY_PHOTOS)
    			photoHolder.tvGroupName = (TextView) photoPostView.findViewById(R.id.tv_group_name);
    		
    		photoHolder.tvAuthorUserName = (TextView) photoPostView.findViewById(R.id.tv_author_username);
    		photoHolder.tvCreatedOn = (TextView) photoPostView.findViewById(R.id.tv_created_on);
    		photoHolder.tvPostTitle = (TextView) photoPostView.findViewById(R.id.tv_post_title);
    		photoHolder.tvReplyInfo = (TextView) photoPostView.findViewById(R.id.tv_reply_info);
    		photoHolder.ivThumbnailImage = (ImageView) photoPostView.findViewById(R.id.iv_thumbnail);
    		photoHolder.ivPhotoImage = (ImageView)photoPostView.findViewById(R.id.iv_photo);

    		convertView = photoPostView;	
    	}
    	else
    	{
    		photoHolder = (PhotoPostHolder) convertView.getTag();
    	}

		photoHolder.photoPost = photoPost;
		convertView.setTag(photoHolder);
   		
		photoHolder.ivThumbnailImage.setTag(photoPost);
		photoHolder.tvAuthorUserName.setTag(photoPost);
		photoHolder.ivPhotoImage.setTag(photoPost);

   		if (photoHolder.tvGroupName != null)
   			photoHolder.tvGroupName.setText(photoPost.getGroupName());
   		
		photoHolder.tvAuthorUserName.setText(photoPost.getAuthorUsername());
		photoHolder.tvCreatedOn.setText(TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity,photoPost.getCreatedAt())));
		// The photo row shows the post body in its title field.
		photoHolder.tvPostTitle.setText(photoPost.getBody());
		photoHolder.tvReplyInfo.setText(getReplyInfo(photoPost));
		
		CommonLib.ImageViewUtils.setViewImage(mActivity, photoHolder.ivThumbnailImage, photoPost.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
   		float scale = mActivity.getResources().getDisplayMetrics().density;
   		// Converts 300 density-independent pixels to pixels, with the +0.5 rounding to nearest.
   		// Density 2.0 gives 600.5, which truncates to 600; density 1.5 gives 450.
   		int bmpIntendedWidth = (int) (300 * scale + 0.5f);
		CommonLib.ImageViewUtils.setViewImage(mActivity, photoHolder.ivPhotoImage, photoPost.getPhotoUrl(), bmpIntendedWidth);

		convertView.setOnClickListener((android.view.View.OnClickListener) mActivity);
		photoHolder.ivThumbnailImage.setOnClickListener((OnClickListener) mActivity);
		photoHolder.tvAuthorUserName.setOnClickListener((OnClickListener) mActivity);

		return convertView;
	}
	
		
	private View createAudioPostRow(AudioPost audioPost, View convertView, ViewGroup parent)
	{
		return null;
	}
	
	
	private View createVideoPostRow(VideoPost videoPost, View convertView, ViewGroup parent)
	{
		return null;
	}
	
	
	private View createGroupRow(Group group, View convertView, ViewGroup parent)
	{
		return null;
	}

	
	/**
	 * Builds a new user view on each call, with the activity as its click listener; convertView is
	 * not reused.
	 */
	private View createUserRow(User user, View convertView, ViewGroup parent)
	{
		return CommonLib.createUserInfoView(mLayoutInflater, user, parent, mActivity, (OnClickListener) mActivity);
	}

	
	private String getReplyInfo(Post aPost) 
	{
		// Example: 3 replies are shown as 2 with the plural text; 1 reply becomes 0 and shows the
		// no-reply text.
		int repliesCount = aPost.getRepliesCount();
	
		// The shown count leaves out one reply
		if (repliesCount > 0)
			repliesCount--;
		
		// The same three arguments (count, time ago, replier name) are always passed.
		// String.format ignores the ones the chosen pattern does not use.
		return String.format(repliesCount == 0 ? mActivity.getString(R.string.no_reply) : mActivity.getResources().getQuantityString(R.plurals.post_reply_info, repliesCount), 
				repliesCount, TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity, aPost.getRepliedAt())), aPost.getRepliedByUsername());
	}


	private String getVoteInfo(Poll poll) 
	{
		int votesCount = poll.getVotesCount();
	
		// The count is used as is here. Zero picks the no-vote text, and any other count picks the
		// plural form for that count.
		return String.format(votesCount == 0 ? mActivity.getString(R.string.no_vote) : mActivity.getResources().getQuantityString(R.plurals.poll_vote_info, votesCount), 
				votesCount, TimeIntervalUtils.convertToTimeAgoString(mActivity, TimeIntervalUtils.getElapsedTimeFromDate(mActivity, poll.getLastVoteAt())));
	}

	
	/**
	 * Replaces the data and display options but keeps the activity, inflater and row generator.
	 * Rows already on screen keep their old content until ListView asks for them again.
	 */
	public void set(List<Object> aFeedItems, int aCurrentPage, int numPages, GroupFeedType groupFeedType, boolean includeSearchBar, String searchHintText)
	{
		mFeedItems = aFeedItems;
		mCurrentPage = aCurrentPage;
		mNumPages = numPages;
		mGroupFeedType = groupFeedType;
		mIncludeSearchBar = includeSearchBar;
		mSearchHintText = searchHintText;
	}
	
	
	public void requestRelease()
	{
	}
	
	
	/**
	 * The views of one post row plus the post now bound to it; stored as the row's tag.
	 */
	public class PostHolder 
   	{
   		public Post post;
   		
   		public TextView tvGroupName;
   		public TextView tvAuthorUserName;
   		public TextView tvCreatedOn;
   		public TextView tvPostTitle;
   		public TextView tvBody;
   		public TextView tvReplyInfo;
   		public ImageView ivThumbnailImage;
   		public ImageView ivPaperclip;
  	}
	
	
   	/**
   	 * Holder for poll rows. tvReplyInfo holds the vote line.
   	 */
   	public class PollHolder
    {
    	public Poll poll;
    		
    	public TextView tvGroupName;
    	public TextView tvAuthorUserName;
    	public TextView tvCreatedOn;
    	public TextView tvPostTitle;
    	public TextView tvReplyInfo;
    	public ImageView ivThumbnailImage;
    	public ImageView ivPaperclip;
    }

   	
   	/**
   	 * Holder for reply rows: fields for the original post's text and author, plus fields for the
   	 * reply and its author.
   	 */
   	public class ReplyHolder
    {
    	public Reply reply;
    		
    	public TextView tvGroupName;
    	public TextView tvPostTitle;
    	public TextView tvPostOrigBody;
    	public TextView tvAuthorUserName;
    	public TextView tvReplyBody;
    	public TextView tvReplyAuthorUserName;
    	public TextView tvReplyInfo;
    	public ImageView ivAuthorThumbnailImage;
    	public ImageView ivReplyUserThumbnailImage;
    }


	/**
	 * Holder for photo rows. Its private fields are still reachable from the enclosing adapter
	 * because it is a nested class.
	 */
	public class PhotoPostHolder
    {
    	public PhotoPost photoPost;
    		
    	private TextView tvGroupName;
    	private TextView tvAuthorUserName;
    	private TextView tvCreatedOn;
    	private TextView tvPostTitle;
    	private TextView tvReplyInfo;
    	private ImageView ivThumbnailImage;
    	private ImageView ivPhotoImage;		
    }

}
