/*
 * Builds list rows for a community feed from photo, video and audio posts, using the drop-shadow
 * layouts. createRow picks a builder by post type. Each builder either inflates a fresh layout and
 * caches its subviews in a view holder, or reuses a recycled view's holder read from its tag. It
 * then binds the author line, badge, body, comment summary and images. Photo rows stay hidden
 * until a CallbackHandler receives the loaded image's width/height ratio; it then sizes the shadow
 * to match and reveals both.
 */
package com.midevan.community.activity.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.interfaces.GeneralFeedListRowGenerator;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.Resources;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.TimeIntervalUtils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.CallbackImageView;

public class DropShadowGeneralFeedListRowGenerator implements GeneralFeedListRowGenerator
{
	/**
	 * Used only to read the display density when sizing thumbnails; all other binding uses the
	 * activity passed in on each call.
	 */
	private Context	mContext;

	public DropShadowGeneralFeedListRowGenerator(final Context aContext)
	{
		mContext = aContext;
	}
	
	@Override
	public View createRow(Object currentObject, int index, View recycleView,
			ViewGroup parent, LayoutInflater layoutInflator, Activity activity) 
	{
		// Any other object, including null or a plain Post, yields a null row. When recycleView is
		// given, it is assumed to come from the same builder, because its tag is cast to that
		// builder's holder type.
		return ( currentObject instanceof PhotoPost ) 
				? createPhotoPostRow((PhotoPost) currentObject, recycleView, parent, layoutInflator, activity)
				: (( currentObject instanceof AudioPost ) ? createAudioPostRow((AudioPost) currentObject, recycleView, parent, layoutInflator, activity) : 
						( currentObject instanceof VideoPost ) ? createVideoPostRow((VideoPost)currentObject, recycleView, parent, layoutInflator, activity):null);
	}

	/**
	 * Create audio post item row
	 */
	private View createAudioPostRow(final AudioPost audioPost, View convertView, ViewGroup parent, LayoutInflater layoutInflator, Activity activity)
	{
		ViewGroup vgAudioPostItemContainer;
	
		FeedsPostViewHolder audioPostHolder;
		// A null convertView means there is no recycled row: inflate, cache the subviews and
		// attach the click listeners once. The holder is stored as the tag later, during binding.
		if (convertView == null)
		{
			vgAudioPostItemContainer = (ViewGroup)ViewUtils.inflateWithGCRetry(layoutInflator,  
															  R.layout.community_dropshadow_audio_post_item,
															  parent, false);
			audioPostHolder = createPostViewHolderFromView(null, vgAudioPostItemContainer);
			
			
			// The activity must implement View.OnClickListener or these casts throw. The thumbnail
			// and author line carry the post as their tag, and the container carries the holder,
			// so the listener can tell which row was tapped.
			vgAudioPostItemContainer.setOnClickListener((android.view.View.OnClickListener) activity);
			audioPostHolder.ivThumbnailImage.setOnClickListener((android.view.View.OnClickListener) activity);
			audioPostHolder.tvAuthorNameMilestoneDateInfo.setOnClickListener((android.view.View.OnClickListener) activity);
		}
		else
		{
			vgAudioPostItemContainer = (ViewGroup)convertView;
			// Reuse relies on setPostViewData having stored the holder as this view's tag on an
			// earlier bind.
			audioPostHolder = (FeedsPostViewHolder) vgAudioPostItemContainer.getTag();
		}
		setPostViewData(audioPost, audioPostHolder, vgAudioPostItemContainer, activity);
		return vgAudioPostItemContainer;
	}
	
	/**
	 * Create video post item row
	 */
	private View createVideoPostRow(final VideoPost pPost, View convertView, ViewGroup parent, LayoutInflater layoutInflator, Activity activity)
	{
		ViewGroup vgVideoPostItemContainer;
		VideoPhotoPostViewHolder videoPostHolder;
		if (convertView == null)
		{
			vgVideoPostItemContainer = (ViewGroup)ViewUtils.inflateWithGCRetry(layoutInflator,  
					R.layout.community_dropshadow_video_post_item,
					parent, false);
			
			// Video and photo rows share the extended holder, which adds the photo, shadow and
			// frame views to the common ones.
			videoPostHolder =  createVideoPhotoPostViewHolderFromView(vgVideoPostItemContainer);
			
			vgVideoPostItemContainer.setOnClickListener((android.view.View.OnClickListener) activity);
			videoPostHolder.ivThumbnailImage.setOnClickListener((android.view.View.OnClickListener) activity);
			videoPostHolder.tvAuthorNameMilestoneDateInfo.setOnClickListener((android.view.View.OnClickListener) activity);
		}
		else
		{
			vgVideoPostItemContainer = (ViewGroup)convertView;
			videoPostHolder = (VideoPhotoPostViewHolder)vgVideoPostItemContainer.getTag();
		}
		setVideoImagePostViewData(pPost, videoPostHolder, vgVideoPostItemContainer, activity);
		return vgVideoPostItemContainer;
	}
	
	/**
	 * Create photo post item row
	 */
	private View createPhotoPostRow(final PhotoPost photoPost, View convertView, ViewGroup parent, LayoutInflater layoutInflator, Activity activity)
	{
		ViewGroup vgPhotoPostItemContainer;
		VideoPhotoPostViewHolder photoPostHolder;
		if (convertView == null)
		{
			vgPhotoPostItemContainer =  (ViewGroup)ViewUtils.inflateWithGCRetry(layoutInflator,  
					R.layout.community_dropshadow_photo_post_item,
					parent, false);
					
			photoPostHolder = createVideoPhotoPostViewHolderFromView(vgPhotoPostItemContainer);
							
			vgPhotoPostItemContainer.setOnClickListener((android.view.View.OnClickListener) activity);
			photoPostHolder.ivThumbnailImage.setOnClickListener((android.view.View.OnClickListener) activity);
			photoPostHolder.tvAuthorNameMilestoneDateInfo.setOnClickListener((android.view.View.OnClickListener) activity);
		}
		else
		{
			vgPhotoPostItemContainer = (ViewGroup)convertView;
			photoPostHolder = (VideoPhotoPostViewHolder) vgPhotoPostItemContainer.getTag();
		}
	
		setVideoImagePostViewData(photoPost, photoPostHolder, vgPhotoPostItemContainer, activity);
		return vgPhotoPostItemContainer;
	}

	/**
	 * Look up the common post item views and store them in a view holder,
	 * creating the holder if none is given
	 */
	private FeedsPostViewHolder createPostViewHolderFromView(FeedsPostViewHolder postViewHolder, ViewGroup vgPostItemContainer)
	{
		// With a null holder a plain FeedsPostViewHolder is created (the audio path). The
		// video/photo path passes in its subclass so the common fields are filled on that object.
		if (postViewHolder == null)
			postViewHolder = new FeedsPostViewHolder();
		
		postViewHolder.tvAuthorNameMilestoneDateInfo = (TextView)vgPostItemContainer.findViewById(R.id.tv_author_username_milestone_date_info);
		postViewHolder.tvMilestoneTitle = (TextView)vgPostItemContainer.findViewById(R.id.tv_milestone_title);
		postViewHolder.tvPostTitle = (TextView)vgPostItemContainer.findViewById(R.id.tv_post_title);
		postViewHolder.tvCommentInfo = (TextView)vgPostItemContainer.findViewById(R.id.tv_comment_info);
		postViewHolder.ivThumbnailImage = (ImageView)vgPostItemContainer.findViewById(R.id.iv_thumbnail);
		postViewHolder.ivBadge = (ImageView)vgPostItemContainer.findViewById(R.id.iv_badge);
		postViewHolder.llBadgeAndMilestone = (LinearLayout)vgPostItemContainer.findViewById(R.id.ll_badge_and_milestone);
		// iv_clip may be absent from a layout; setPostViewData checks ivPaperclip for null before
		// using it.
		postViewHolder.ivPaperclip = (ImageView)vgPostItemContainer.findViewById(R.id.iv_clip);
		
		return postViewHolder;
	}
	
	private VideoPhotoPostViewHolder createVideoPhotoPostViewHolderFromView(ViewGroup vgPostItemContainer)
	{
		VideoPhotoPostViewHolder postViewHolder = new VideoPhotoPostViewHolder();
		createPostViewHolderFromView(postViewHolder, vgPostItemContainer);
		// These views are looked up only for photo and video layouts.
		postViewHolder.ivPhoto = (CallbackImageView)vgPostItemContainer.findViewById(R.id.iv_photo);
		postViewHolder.ivPhotoShadow = (ImageView)vgPostItemContainer.findViewById(R.id.iv_photo_shadow);
		
		postViewHolder.ivPhotoFrame = (FrameLayout)vgPostItemContainer.findViewById(R.id.iv_photo_frame);
		if (postViewHolder.ivPhotoShadow != null)
			postViewHolder.ivPhotoShadow.setVisibility(View.INVISIBLE);//hide till the photo is displayed
		
		return postViewHolder;
	}
	
	private void setPostViewData(final Post post, FeedsPostViewHolder postViewHolder, ViewGroup vgPostItemContainer, Context context)
	{
		// Every bind overwrites mPost and the tags below, so a recycled row refers to the newly
		// bound post.
		postViewHolder.mPost = post;
		setAndStyleAuthorInfo(post, postViewHolder.tvAuthorNameMilestoneDateInfo, context);
		
		// The badge and milestone strip shows only when both the milestone text and the badge URL
		// are non-null. Otherwise it is hidden and the badge tag is cleared, because a recycled
		// row may still hold the earlier post there.
		if (post.getMilestoneText() != null && post.getBadgeUrl() != null)
		{
			postViewHolder.tvMilestoneTitle.setText(post.getMilestoneText());
			postViewHolder.llBadgeAndMilestone.setVisibility(View.VISIBLE);
		
			postViewHolder.ivBadge.setTag(post);
			CommonLib.ImageViewUtils.setViewImageStrongRef(context, postViewHolder.ivBadge, post.getBadgeUrl());
		}
		else
		{
			postViewHolder.llBadgeAndMilestone.setVisibility(View.GONE);
			postViewHolder.ivBadge.setTag(null);
		}
		
		CommonLib.setTextViewOrHide(postViewHolder.tvPostTitle, post.getBody(),0);
		postViewHolder.tvCommentInfo.setText(getCommentInfo(post, context));
		
		// This is the tag the recycle branches of the row builders read back through getTag.
		vgPostItemContainer.setTag(postViewHolder);
		
		postViewHolder.ivThumbnailImage.setTag(post);
		
		postViewHolder.tvAuthorNameMilestoneDateInfo.setTag(post);

		// Paperclip visibility follows a global setting, not anything on the post.
		if (postViewHolder.ivPaperclip != null)
		{
			if (SlipConfig.shouldShowPaperclip())
				postViewHolder.ivPaperclip.setVisibility(View.VISIBLE);
			else
				postViewHolder.ivPaperclip.setVisibility(View.GONE);
		}
		
		//	Load the author's photo, falling back to the default user photo.
		CommonLib.ImageViewUtils.setViewImageStrongRef(context, postViewHolder.ivThumbnailImage, post.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
	}
	
	private void setVideoImagePostViewData(final Post post, FeedsPostViewHolder postViewHolder, ViewGroup vgPostItemContainer, final Context context)
	{
		// Common fields are bound first. The work below assumes the holder is a
		// VideoPhotoPostViewHolder.
		setPostViewData(post, postViewHolder, vgPostItemContainer, context);
		
		((VideoPhotoPostViewHolder)postViewHolder).ivPhoto.setTag(post);

		// Converts 120 dp to pixels, rounding to the nearest pixel. At density 1.5, 120 × 1.5 +
		// 0.5 = 180.5, truncated to 180 px; at density 2.0 the result is 240 px.
		float scale = mContext.getResources().getDisplayMetrics().density;
		int imageScaleWidth = (int) (120 * scale + 0.5f);
		
		// Photo rows hide the photo and shadow, then install a handler that sizes and reveals them
		// when it receives a ratio message. Video rows only load the thumbnail and leave
		// visibility alone, so their shadow stays hidden from holder creation.
		if (post instanceof PhotoPost)
		{
			((VideoPhotoPostViewHolder)postViewHolder).ivPhotoShadow.setVisibility(View.INVISIBLE);
			((VideoPhotoPostViewHolder)postViewHolder).ivPhotoShadow.invalidate();
			((VideoPhotoPostViewHolder)postViewHolder).ivPhoto.setVisibility(View.INVISIBLE);
			
			((VideoPhotoPostViewHolder)postViewHolder).ivPhoto.setHandler(new CallbackHandler(((VideoPhotoPostViewHolder)postViewHolder).ivPhoto, ((VideoPhotoPostViewHolder)postViewHolder).ivPhotoShadow, ((VideoPhotoPostViewHolder)postViewHolder).ivPhotoFrame));
			CommonLib.ImageViewUtils.setViewImageStrongRef(context, ((VideoPhotoPostViewHolder)postViewHolder).ivPhoto, ((PhotoPost)post).getThumbUrl(), imageScaleWidth);
		}
		else if(post instanceof VideoPost)
		{
			CommonLib.ImageViewUtils.setViewImageStrongRef(context, ((VideoPhotoPostViewHolder)postViewHolder).ivPhoto, ((VideoPost)post).getThumbUrl(), imageScaleWidth);
		}
	}
	
	private void setAndStyleAuthorInfo(final Post post, TextView tvAuthorNameMilestoneDateInfo, final Context context)
	{
		// Elapsed time since the post was created, rendered as a relative phrase for the trailing
		// small italic text.
		String timeAgoStr = TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, post.getCreatedAt()));
		// A non-null, non-empty child name selects the added_post_for wording, with the child's
		// name in bold; otherwise the added_post wording is used.
		if ((post.getChildName() != null ) && (post.getChildName().length() >0))
		{
			//	Indicate the child to whom the post is directed, where available.
			CharSequence userdateInfo = Html.fromHtml("<b>"+post.getAuthorUsername()+"</b>"
					+getFeedItemText(context, post, R.string.added_post_for)+"<b>"+post.getChildName()+"</b>"
					+" <i><small>"+timeAgoStr+"</small></i>");
			tvAuthorNameMilestoneDateInfo.setText(userdateInfo, TextView.BufferType.SPANNABLE);
		}
		else
		{
			CharSequence userdateInfo = Html.fromHtml("<b>"+post.getAuthorUsername()+"</b>"
				  					+getFeedItemText(context, post, R.string.added_post)
								  	+" <i><small>"+timeAgoStr+"</small></i>");
			tvAuthorNameMilestoneDateInfo.setText(userdateInfo, TextView.BufferType.SPANNABLE);
		}
	
	}
	
	/**
	 * Get the action text for the type of post: photo, video, audio or plain post
	 */
	private String getFeedItemText(final Context context, Post currentPost, int resourceId)
	{
		// The post's subtype chooses the noun string, which fills the single format argument of
		// the given action string. Any unmatched subtype falls back to a_post.
		String actionText;
		if (currentPost instanceof PhotoPost)
			actionText = context.getString(resourceId, context.getString(R.string.a_photo));
		else if (currentPost instanceof VideoPost)
			actionText = context.getString(resourceId, context.getString(R.string.a_video));
		else if (currentPost instanceof AudioPost)
			actionText = context.getString(resourceId, context.getString(R.string.an_audio));
		else
			actionText = context.getString(resourceId, context.getString(R.string.a_post));
		
		return actionText;
	}
	
	/**
	 * Get the comment info text, formatted with the time of the last reply
	 */
	private String getCommentInfo(final Post post, final Context context)
	{
		String commentInfoFormat;
		int commentCount = post.getRepliesCount();
		// Zero or one reply uses the no_comment string; larger counts pick a plural form by count.
		// getQuantityString formats nothing here, so the only value filled in is the time-ago
		// phrase for the last reply. For example, a count of 5 gives the plural text containing
		// that phrase.
		if (commentCount <= 1)
			commentInfoFormat = context.getString(R.string.no_comment);
		else
			commentInfoFormat = context.getResources().getQuantityString(R.plurals.post_comment_info, commentCount);

		String commentTime = TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, post.getRepliedAt()));
		return String.format(commentInfoFormat, commentTime);
	}
	
	/**
	 * The no-argument Handler constructor ties it to the looper of the thread that binds the row.
	 * It updates only the views of the one photo row it was created for.
	 */
	private class CallbackHandler extends Handler
	{
		private ImageView 		mTargetImageView;
		private ImageView		mTargetShadowImageView;
		private FrameLayout 	mFrameLayout;
		
		public CallbackHandler(ImageView aTargetImageView, ImageView aTargetShadowImageView, FrameLayout aFrameLayout)
		{
			mTargetImageView = aTargetImageView;
			mTargetShadowImageView = aTargetShadowImageView;
			mFrameLayout = aFrameLayout;
		}
		
		/**
		 * Sizes the shadow to the loaded image's width/height ratio within the frame,
		 * then shows the shadow and the image.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			// Fits the shadow inside the frame while keeping the image's ratio and adding one
			// pixel after truncation. For a 200×150 frame: ratio 2.0 gives 200×101. Ratio 1.2
			// first gives a height of 167, which exceeds 150, so the size becomes 181×150. Ratio
			// 0.5 gives 76×150.
			int frameW = mFrameLayout.getWidth();
			int frameH = mFrameLayout.getHeight();
			// msg.obj must be a Float, or this cast throws.
			float imageWhRatio = (Float)msg.obj;
			android.view.ViewGroup.LayoutParams lp = mTargetShadowImageView.getLayoutParams();
			if (imageWhRatio > 1.0) //image width > height
			{
				lp.width = frameW;
				lp.height = (int)((float)frameW/imageWhRatio +1);
				if (lp.height > frameH)
				{
					lp.width = (int)((float)frameH*imageWhRatio +1);
					lp.height = frameH;
				}
			}
			else
			{
				// A ratio of exactly 1.0 also lands here, giving a width of frameH + 1.
				lp.height = frameH;
				lp.width = (int)((float)frameH*imageWhRatio +1);
			}
			
			mTargetShadowImageView.setVisibility(View.VISIBLE);
			// Reassigning the modified params makes the shadow lay out at its new size.
			mTargetShadowImageView.setLayoutParams(lp);
			mTargetShadowImageView.invalidate();
			mTargetImageView.setVisibility(View.VISIBLE);
			mTargetImageView.invalidate();
		}
	}
}
