/*
 * Feeds a ListView with one post and its replies, plus an optional trailing row that asks for the
 * next page. Row 0 uses the post's view type and the rest are replies. Each reply row goes first
 * to a drop-shadow row generator, and the adapter's own inflation runs only when that returns
 * null. The host Activity is cast to click and long-click listeners and receives every tap. A view
 * holder kept as each row's tag caches child views and carries the shown post or reply, so those
 * handlers can find their data.
 */
package com.midevan.community.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.activity.post.DropShadowPostWithRepliesListRowGenerator;
import com.midevan.community.interfaces.PostWithRepliesListRowGenerator;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.TimeIntervalUtils;

import java.util.ArrayList;

public class PostWithRepliesListAdapter extends BaseAdapter {
	
	/**
	 * These values index ListView's recycled-view pools, so each must stay below the 7 returned by
	 * getViewTypeCount.
	 */
	private static final int VIEW_TYPE_POST = 0;
	private static final int VIEW_TYPE_PHOTO_POST = 1; 
	private static final int VIEW_TYPE_AUDIO_POST = 2;
	private static final int VIEW_TYPE_VIDEO_POST = 3;
	private static final int VIEW_TYPE_REPLY = 4;
	private static final int VIEW_TYPE_LOAD_MORE_BUTTON = 5;
	private static final int VIEW_TYPE_LOADING_BUTTON = 6;
	
	private Activity mActivity;
	private Post mPost;
	private ArrayList<Reply> mReplies;
	/**
	 * getCount compares these two: a load row is added only while mCurrentPage is below mNumPages.
	 */
	private int mCurrentPage;
	private int mNumPages;
	private LayoutInflater mLayoutInflater;
	private boolean mPostLoadingInProgress;
	/**
	 * Shared scratch slot: createPostWithRepliesView sets it and the create*View caller reads it
	 * straight after, so the two calls must stay paired.
	 */
	private PostReplyViewHolder mViewHolder = null;
	private PostWithRepliesListRowGenerator mListRowGenerator;
	
	public PostWithRepliesListAdapter(Activity activity, Post post, ArrayList<Reply> replies, int currentPage, int numPages, LayoutInflater layoutInflater, boolean postLoadingInProgress) {
		this.mActivity = activity;
		this.mPost = post;
		// The copy keeps later changes to the caller's list out of the rows; a null list stays
		// null, and getCount then reports 0.
		this.mReplies = replies != null? new ArrayList<Reply>(replies) : null;
		this.mCurrentPage = currentPage;
		this.mNumPages = numPages;
		this.mLayoutInflater = layoutInflater;
		this.mPostLoadingInProgress = postLoadingInProgress;
		// The generator is always set here, so getView always offers it each reply row before the
		// fallback code.
		this.mListRowGenerator = new DropShadowPostWithRepliesListRowGenerator(activity);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Row 0 shows the post and can't be selected; the trailing load row is selectable only
		// while no load is running. It assumes mReplies is non-null, which holds whenever getCount
		// gave rows.
		if (position == 0) return false;
		if (position >= mReplies.size()) 
			return !mPostLoadingInProgress;
		return true;
	}

	@Override
	public int getCount() {
		int numItems = mReplies != null? mReplies.size() : 0;
		// With no replies the list is empty even if pages remain. Example: 5 replies, page 1 of 3,
		// gives 6 rows, with the load row at position 5; on page 3 of 3 it gives 5.
		if (numItems == 0) return 0;
		if (numItems > 0) {
			if (mCurrentPage < mNumPages) numItems++;
		}
		return numItems;
	}

	@Override
	public Object getItem(int position) {
		// At the load-row position a marker string comes back instead of a Reply, so callers must
		// check the type before casting.
		return (position == mReplies.size()? (mPostLoadingInProgress? "Loading" : "LoadMore") : mReplies.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Reply rows use their position as id; the load row gets -1 while loading and -2
		// otherwise.
		return (position == mReplies.size()? (mPostLoadingInProgress? -1 : -2) : position);
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with a PhotoPost and 4 replies, position 0 gives 1, positions 1 to 3 give 4,
		// and position 4 gives 5, or 6 while loading.
		return (position == 0? 
				(mPost instanceof PhotoPost? VIEW_TYPE_PHOTO_POST : 
					(mPost instanceof AudioPost? VIEW_TYPE_AUDIO_POST :
						(mPost instanceof VideoPost? VIEW_TYPE_VIDEO_POST : VIEW_TYPE_POST)))  
				: (position == mReplies.size()? (mPostLoadingInProgress? VIEW_TYPE_LOADING_BUTTON : VIEW_TYPE_LOAD_MORE_BUTTON) : VIEW_TYPE_REPLY));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any position from the reply count up is the load row, which skips the generator and the
		// holder.
		if (position >= mReplies.size()) {
			return getMoreView(parent);
		}
		Reply reply = mReplies.get(position);
		View generatedView;
		if (mListRowGenerator != null) {
			generatedView = mListRowGenerator.createRow(mPost, reply, position, convertView, parent, mLayoutInflater, mActivity);
			if (generatedView != null) return generatedView;
		}
		// Only the plain and photo post types get their own fill; the audio and video post types
		// and every reply use the reply fill.
		switch(getItemViewType(position)) {
			case VIEW_TYPE_POST:
				generatedView = createPostView(convertView, parent, reply);
				break;
			case VIEW_TYPE_PHOTO_POST:
				generatedView = createPhotoPostView(convertView, parent, reply);
				break;
			default:
				generatedView = createReplyView(convertView, parent, reply);
				break;
		}
		return generatedView;
	}

	private View getMoreView(ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is ignored for this row.
		ViewGroup moreView = (ViewGroup) mLayoutInflater.inflate(R.layout.community_more_row_clear, parent, false);
		final Button bnLoadMore = (Button) moreView.findViewById(R.id.bn_load_more);
		bnLoadMore.setOnClickListener((View.OnClickListener) mActivity);
		// Trigger loading of the next page as soon as this row is shown
		mActivity.runOnUiThread(new Runnable() { 
	        @Override 
	        public void run() { 
	        	bnLoadMore.performClick(); 
	        } 
       });
		return moreView;
	}

	@Override
	public int getViewTypeCount() {
		// The count covers the seven type constants, 0 to 6.
		return 7;
	}

	@Override
	public boolean hasStableIds() {
		// Because ids come from positions and fixed markers, they are stable only while the reply
		// list stays fixed, and the constructor's copy keeps it so.
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness depends only on the post, not on getCount, so a post with no replies still
		// counts as non-empty.
		return (mPost == null);
	}

	/**
	 * With both methods empty, no observer is ever registered, so notifyDataSetChanged reaches no
	 * list.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
    
	public void setPostLoadingInProgressStatus (boolean status) {
    	// Only the flag changes; isEnabled, getItem, getItemId and getItemViewType read it on
    	// their next call.
    	mPostLoadingInProgress = status;
    }
	
	private ViewGroup createPostWithRepliesView(View convertView, ViewGroup parent, Reply reply) {
		ViewGroup vgPostReplyItemContainer;
		// A new row gets a fresh holder with its handlers. A recycled row already has its holder
		// as its tag, set in createViewHolderAndSetViewHandlers.
		if (convertView == null) {
			vgPostReplyItemContainer = (ViewGroup) mLayoutInflater.inflate(R.layout.community_dropshadow_post_with_replies_item, parent, false);
			mViewHolder = createViewHolderAndSetViewHandlers(vgPostReplyItemContainer);
		} else {
			vgPostReplyItemContainer = (ViewGroup) convertView;
			mViewHolder = (PostReplyViewHolder) vgPostReplyItemContainer.getTag();
		}
		return vgPostReplyItemContainer;
	}
	
	private View createPostView(View convertView, ViewGroup parent, Reply reply) {
		ViewGroup vgPostReplyItemContainer = createPostWithRepliesView(convertView, parent, reply);
		setPostViewData(vgPostReplyItemContainer, mViewHolder, reply);
		return vgPostReplyItemContainer;
	}
	
	private View createPhotoPostView(View convertView, ViewGroup parent, Reply reply) {
		ViewGroup vgPostReplyItemContainer = createPostWithRepliesView(convertView, parent, reply);
		setPhotoPostViewData(vgPostReplyItemContainer, mViewHolder, reply);
		return vgPostReplyItemContainer;
	}
	
	private View createReplyView(View convertView, ViewGroup parent, Reply reply) {
		ViewGroup vgPostReplyItemContainer = createPostWithRepliesView(convertView, parent, reply);
		setReplyViewData(vgPostReplyItemContainer, mViewHolder, reply);
		return vgPostReplyItemContainer;
	}

	private PostReplyViewHolder createPostReplyViewHolderFromView(ViewGroup vgPostReplyItemContainer) {
		// Each child view is looked up once here, so later binds skip the findViewById calls.
		PostReplyViewHolder postReplyItemViewHolder = new PostReplyViewHolder();
		postReplyItemViewHolder.tvAuthorUserName = (TextView) vgPostReplyItemContainer.findViewById(R.id.tv_author_username);
		postReplyItemViewHolder.tvCreatedOn = (TextView) vgPostReplyItemContainer.findViewById(R.id.tv_created_on);
		postReplyItemViewHolder.tvPostTitle = (TextView) vgPostReplyItemContainer.findViewById(R.id.tv_post_title);
		postReplyItemViewHolder.tvBody = (TextView) vgPostReplyItemContainer.findViewById(R.id.tv_body);
		postReplyItemViewHolder.bnLike = (LinearLayout) vgPostReplyItemContainer.findViewById(R.id.bn_like);
		postReplyItemViewHolder.ivThumbnailImage = (ImageView) vgPostReplyItemContainer.findViewById(R.id.iv_thumbnail);
		postReplyItemViewHolder.ivPhotoImage = (ImageView) vgPostReplyItemContainer.findViewById(R.id.iv_photo);
		return postReplyItemViewHolder;
	}
	private PostReplyViewHolder createViewHolderAndSetViewHandlers(ViewGroup vgPostReplyItemContainer) {
		PostReplyViewHolder postReplyItemViewHolder = createPostReplyViewHolderFromView(vgPostReplyItemContainer);
        // The casts here need the host Activity to implement View.OnClickListener and
        // View.OnLongClickListener, or a ClassCastException is thrown.
        vgPostReplyItemContainer.setLongClickable(true);
        vgPostReplyItemContainer.setOnLongClickListener((View.OnLongClickListener) mActivity);
		postReplyItemViewHolder.ivThumbnailImage.setOnClickListener((View.OnClickListener) mActivity);
		postReplyItemViewHolder.tvAuthorUserName.setOnClickListener((View.OnClickListener) mActivity);
		postReplyItemViewHolder.bnLike.setOnClickListener((View.OnClickListener) mActivity);
		postReplyItemViewHolder.bnHelpful.setOnClickListener((View.OnClickListener) mActivity);
		postReplyItemViewHolder.bnSupportive.setOnClickListener((View.OnClickListener) mActivity);
		// The tag is what lets createPostWithRepliesView recover this holder when the row is
		// recycled.
		vgPostReplyItemContainer.setTag(postReplyItemViewHolder);
		return postReplyItemViewHolder;
	}
	
	private void setPostViewData(ViewGroup vgPostReplyItemContainer, 
								 PostReplyViewHolder postReplyItemViewHolder, 
								 Reply reply) {
		// The post's row mixes sources: like states, title and avatar come from mPost, while
		// author, time and body come from the reply at row 0.
		postReplyItemViewHolder.postOrReply = mPost;
		
		// The thumbnail and username hand the reply to the click handler. The reaction buttons
		// hand over the holder, whose postOrReply names the item to update.
		postReplyItemViewHolder.ivThumbnailImage.setTag(reply);
		postReplyItemViewHolder.tvAuthorUserName.setTag(reply);
		postReplyItemViewHolder.bnLike.setTag(postReplyItemViewHolder);
		postReplyItemViewHolder.bnHelpful.setTag(postReplyItemViewHolder);
		postReplyItemViewHolder.bnSupportive.setTag(postReplyItemViewHolder);
			
		postReplyItemViewHolder.bnLike.setBackgroundResource(mPost.isLike() ? R.drawable.bg_like_selected : R.drawable.bg_like_unselected);
		postReplyItemViewHolder.bnHelpful.setBackgroundResource(mPost.isHelpful() ? R.drawable.bg_helpful_selected : R.drawable.bg_helpful_unselected);
		postReplyItemViewHolder.bnSupportive.setBackgroundResource(mPost.isSupportive() ? R.drawable.bg_supportive_selected : R.drawable.bg_supportive_unselected);
		
		postReplyItemViewHolder.tvAuthorUserName.setText(reply.getAuthorUsername());
		// The reply's creation date becomes an elapsed time, and that in turn becomes a relative
		// "time ago" label.
		postReplyItemViewHolder.tvCreatedOn.setText(TimeIntervalUtils.
											 		convertToTimeAgoString(
													mActivity, 
													TimeIntervalUtils.getElapsedTimeFromDate(mActivity, reply.getCreatedAt())));
		
		postReplyItemViewHolder.tvPostTitle.setVisibility(View.VISIBLE);
		// Photo posts show their body in the title slot.
		postReplyItemViewHolder.tvPostTitle.setText(mPost instanceof PhotoPost?
													mPost.getBody() : mPost.getTitle());
		// Video and photo posts skip the body text; the photo path hides that view right after.
		if (!(mPost instanceof VideoPost) && !(mPost instanceof PhotoPost)) {
			postReplyItemViewHolder.tvBody.setText(reply.getBody());
		}
		CommonLib.ImageViewUtils.setViewImage(mActivity, postReplyItemViewHolder.ivThumbnailImage, mPost.getUserPhotoUrl());
	}
	
	private void setPhotoPostViewData(ViewGroup vgPostReplyItemContainer, 
			 						  PostReplyViewHolder postReplyItemViewHolder, 
			 						  Reply reply) {
		// The shared post fill must run first, because the lines below change visibilities it
		// leaves alone. ListView recycles views only within one view type, so a photo-post row
		// never comes back as a reply row.
		setPostViewData(vgPostReplyItemContainer, postReplyItemViewHolder, reply);
		postReplyItemViewHolder.tvBody.setVisibility(View.GONE);
		postReplyItemViewHolder.ivPhotoImage.setVisibility(View.VISIBLE);
		postReplyItemViewHolder.ivPhotoImage.setTag(mPost);
		// The cast holds because this path is reached only for view type 1, which getItemViewType
		// gives only when mPost is a PhotoPost.
		CommonLib.ImageViewUtils.setViewImage(mActivity, postReplyItemViewHolder.ivPhotoImage, ((PhotoPost) mPost).getPhotoUrl());
	}

	private void setReplyViewData(ViewGroup vgPostReplyItemContainer, 
			 					  PostReplyViewHolder postReplyItemViewHolder, 
			 					  Reply reply) {
		// Unlike the post row, every field here comes from the reply itself, so reaction handlers
		// act on the reply.
		postReplyItemViewHolder.postOrReply = reply;
		
		postReplyItemViewHolder.ivThumbnailImage.setTag(reply);
		postReplyItemViewHolder.tvAuthorUserName.setTag(reply);		
		postReplyItemViewHolder.bnLike.setTag(postReplyItemViewHolder);
		postReplyItemViewHolder.bnHelpful.setTag(postReplyItemViewHolder);
		postReplyItemViewHolder.bnSupportive.setTag(postReplyItemViewHolder);
			
		postReplyItemViewHolder.bnLike.setBackgroundResource(reply.isLike() ? R.drawable.bg_like_selected : R.drawable.bg_like_unselected);
		postReplyItemViewHolder.bnHelpful.setBackgroundResource(reply.isHelpful() ? R.drawable.bg_helpful_selected : R.drawable.bg_helpful_unselected);
		postReplyItemViewHolder.bnSupportive.setBackgroundResource(reply.isSupportive() ? R.drawable.bg_supportive_selected : R.drawable.bg_supportive_unselected);
		
		postReplyItemViewHolder.tvAuthorUserName.setText(reply.getAuthorUsername());
		postReplyItemViewHolder.tvCreatedOn.setText(TimeIntervalUtils.
											 		convertToTimeAgoString(
													mActivity, 
													TimeIntervalUtils.getElapsedTimeFromDate(mActivity, reply.getCreatedAt())));		
		postReplyItemViewHolder.tvBody.setText(reply.getBody());
		CommonLib.ImageViewUtils.setViewImage(mActivity, postReplyItemViewHolder.ivThumbnailImage, reply.getUserPhotoUrl());
	}

	public void requestRelease() {
	}
	
	/**
	 * An inner class holding cached child views; postOrReply is either the Post or a Reply, set by
	 * the bind method that ran last.
	 */
	public class PostReplyViewHolder 
	{
		public Object postOrReply;
		public TextView tvAuthorUserName;
		public TextView tvCreatedOn;
		public TextView tvPostTitle;
		public TextView tvBody;
		public ImageView ivThumbnailImage;
		public LinearLayout bnLike;
		public LinearLayout bnHelpful;
		public LinearLayout bnSupportive;
		public ImageView ivPhotoImage;
	}
}
