/*
 * Builds list rows for a post thread. Position 0 becomes a post row, laid out by post type, and
 * every other position becomes a reply row. A row is inflated only when no old view is handed in;
 * its child views are found once and kept in a holder set as the row's tag, and that holder is
 * reused when the list recycles the row. All click listeners are the activity passed in, and
 * buttons carry the holder as their tag. Photo and video pictures are scaled off the UI thread,
 * and the last scaled bitmap and its URL are kept in shared fields, so binding the same URL again
 * skips the load.
 */
package com.midevan.community.activity.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.interfaces.PostWithRepliesListRowGenerator;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.BitmapUtils;
import com.midevan.community.util.Resources;
import com.midevan.community.util.TimeIntervalUtils;
import com.midevan.community.util.Utils;

import java.io.IOException;
import java.util.Date;

public class DropShadowPostWithRepliesListRowGenerator implements PostWithRepliesListRowGenerator  {
	/**
	 * Activity given at construction. It is used only for the progress dialog and the display size
	 * when a picture must be scaled; listeners use the act argument of each call instead.
	 */
	private Activity mActivity;
	/**
	 * Last bitmap scaled by AsyncGetFittedBitmap, and below it the URL it came from. Both are null
	 * until the first load succeeds and are then set together on the UI thread. Only one entry is
	 * kept, so a load for a different URL replaces it.
	 */
	protected Bitmap mScaledBitmap = null;
	protected String mScaledBitmapUrl = null;
	
	public DropShadowPostWithRepliesListRowGenerator(Activity aActivity) {
		mActivity = aActivity;
	}

	/**
	 * The row kind comes from the position, not from the object, and object is cast to Reply in
	 * both branches. For the post row, that reply supplies the header's photo, name and time. The
	 * instanceof checks run from subclasses down to Post, so a PhotoPost gets the photo layout. A
	 * null post matches none of them and the method returns null. vItemView must be a row of the
	 * same kind built here earlier, because its tag is cast to the matching holder.
	 */
	public View createRow(Post post, Object object, int iPosition, View vItemView, 
			ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		View vElementView = null;
		boolean bIsPost = (iPosition == 0);
		if ( bIsPost ) {
			Post postWithReplies = post;
			if ( postWithReplies instanceof PhotoPost ) {
				PhotoPost photoPostWithReplies = (PhotoPost)postWithReplies;
				vElementView = this.createKidFolioPhotoPostWithRepliesView(photoPostWithReplies, (Reply)object,
						vItemView, vgParent, liInflater, act);
			} else if ( postWithReplies instanceof AudioPost ) {
				AudioPost audioPostWithReplies = (AudioPost)postWithReplies;
				vElementView = this.createKidFolioAudioPostWithRepliesView(audioPostWithReplies, (Reply)object, vItemView, 
												vgParent, liInflater, act); 
			} else if ( postWithReplies instanceof VideoPost ) {
				VideoPost videoPostWithReplies = (VideoPost)postWithReplies;
				vElementView = this.createKidFolioVideoPostWithRepliesView(videoPostWithReplies, (Reply)object, vItemView, 
												vgParent, liInflater, act); 
			} else if ( postWithReplies instanceof Post ) {
				vElementView = this.createKidFolioPostWithRepliesView(postWithReplies, (Reply)object, vItemView, 
								vgParent, liInflater, act);
			}
		} else {
			vElementView = this.createReplyView((Reply)object, vItemView, vgParent, liInflater, act);
		}
		return vElementView;
	}
	
	/**
	 * Audio rows use the post holder plus a click listener on the picture. The data step tags that
	 * picture with a Boolean instead of the post.
	 */
	private ViewGroup createKidFolioAudioPostWithRepliesView(AudioPost post, Reply reply, View vItemView, 
			ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		ViewGroup vgAudioPostReplyItemContainer = null;
		DropShadowPostViewHolder holder = null;
		if (vItemView == null) {
			vgAudioPostReplyItemContainer = (ViewGroup)liInflater.inflate(R.layout.community_dropshadow_audiopost_with_replies_item, vgParent, false);
			holder = this.createPostViewHolderAndSetAudioViewHandlers(vgAudioPostReplyItemContainer, act);
		} else {
			vgAudioPostReplyItemContainer = (ViewGroup)vItemView;
			holder = (DropShadowPostViewHolder)vgAudioPostReplyItemContainer.getTag();
	    }
	    
	    setAudioPostViewData(holder, post, reply, act);
	    return vgAudioPostReplyItemContainer;
	}
	
	/**
	 * Video rows attach the picture's click listener here, not in a separate builder. They are
	 * then filled by the same code as photo rows, which reads the VideoPost's picture URL.
	 */
	private ViewGroup createKidFolioVideoPostWithRepliesView(VideoPost post, Reply reply, View vItemView, 
			ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		ViewGroup vgVideoPostReplyItemContainer = null;
		DropShadowPostViewHolder holder = null;
		if (vItemView == null) {
			vgVideoPostReplyItemContainer = (ViewGroup)liInflater.inflate(R.layout.community_dropshadow_videopost_with_replies_item, vgParent, false);
			holder = this.createPostViewHolderAndSetViewHandlers(vgVideoPostReplyItemContainer, act);
			holder.ivPhotoImage.setOnClickListener((OnClickListener)act);
		} else {
			vgVideoPostReplyItemContainer = (ViewGroup)vItemView;
			holder = (DropShadowPostViewHolder)vgVideoPostReplyItemContainer.getTag();
	    }
	    
	    setPhotoPostViewData(holder, post, reply, act);
	    return vgVideoPostReplyItemContainer;
	}
	
	/**
	 * Plain post rows get no listener on the picture. setPostViewData hides the picture only when
	 * the badge and milestone are missing.
	 */
	private ViewGroup createKidFolioPostWithRepliesView(Post post, Reply reply, View vItemView, 
			ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		ViewGroup vgPostReplyItemContainer = null;
		DropShadowPostViewHolder holder = null;
		if (vItemView == null) {
			vgPostReplyItemContainer = (ViewGroup)liInflater.inflate(R.layout.community_dropshadow_post_with_replies_item, vgParent, false);
			holder = this.createPostViewHolderAndSetViewHandlers(vgPostReplyItemContainer, act);
		} else {
			vgPostReplyItemContainer = (ViewGroup)vItemView;
			holder = (DropShadowPostViewHolder)vgPostReplyItemContainer.getTag();
	    }
	    
	    setPostViewData(holder, post, reply, act);
	    return vgPostReplyItemContainer;
	}

	/**
	 * Unlike video and audio rows, photo rows set no click listener on the picture, although the
	 * picture is still tagged with the post.
	 */
	private ViewGroup createKidFolioPhotoPostWithRepliesView(PhotoPost post, Reply reply, View vItemView, 
			ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		ViewGroup vgPhotoPostReplyItemContainer = null;
		DropShadowPostViewHolder holder = null;
		if (vItemView == null) {
			vgPhotoPostReplyItemContainer = (ViewGroup)liInflater.inflate(R.layout.community_dropshadow_photopost_with_replies_item, vgParent, false);
			holder = this.createPostViewHolderAndSetViewHandlers(vgPhotoPostReplyItemContainer, act);
		} else {
			vgPhotoPostReplyItemContainer = (ViewGroup)vItemView;
			holder = (DropShadowPostViewHolder)vgPhotoPostReplyItemContainer.getTag();
	    }
	    
	    setPhotoPostViewData(holder, post, reply, act);
	    return vgPhotoPostReplyItemContainer;
	}
	
	/**
	 * Reply rows use their own layout and holder type. A recycled view passed here must therefore
	 * be a reply row, or the cast of its tag fails.
	 */
	private ViewGroup  createReplyView(Reply reply, View vItemView, ViewGroup vgParent, LayoutInflater liInflater, Activity act) {
		ViewGroup vgReplyItemContainer = null;
		DropShadowReplyViewHolder holder = null;
		if (vItemView == null) {
			vgReplyItemContainer = (ViewGroup)liInflater.inflate(R.layout.community_dropshadow_reply_item, vgParent, false);
			holder = this.createReplyViewHolderAndSetViewHandlers(vgReplyItemContainer, act);
		} else {
			vgReplyItemContainer = (ViewGroup)vItemView;
			holder = (DropShadowReplyViewHolder)vgReplyItemContainer.getTag();
	    }
	    
	    setReplyViewData(holder, reply, act);
	    return vgReplyItemContainer;
	}
	
	/**
	 * Looks each child up once by id. bnComment comes from the bn_reply id and bnMore from
	 * bn_option. A view missing from a layout comes back null, and setPostViewData null-checks
	 * tvPostTitle, ivPhotoImage and llBadgeAndMilestone before use.
	 */
	private DropShadowPostViewHolder createPostReplyViewHolderFromView(ViewGroup vgPostReplyItemContainer) {
		DropShadowPostViewHolder  holder = new DropShadowPostViewHolder();
	    holder.ivThumbnailImage = (ImageView)vgPostReplyItemContainer.findViewById(R.id.iv_thumbnail);
	    holder.tvAuthorUserName = (TextView)vgPostReplyItemContainer.findViewById(R.id.tv_author_username);
	    holder.tvCreatedOn = (TextView)vgPostReplyItemContainer.findViewById(R.id.tv_created_on);
	    holder.tvPostTitle = (TextView)vgPostReplyItemContainer.findViewById(R.id.tv_post_title);
	    holder.llBadgeAndMilestone = (LinearLayout)vgPostReplyItemContainer.findViewById(R.id.ll_badge_and_milestone);
	    holder.ivBadge = (ImageView)vgPostReplyItemContainer.findViewById(R.id.iv_badge);
	    holder.tvMilestoneTitle = (TextView)vgPostReplyItemContainer.findViewById(R.id.tv_milestone_title);
	    holder.ivPhotoImage = (ImageView)vgPostReplyItemContainer.findViewById(R.id.iv_photo);
	    holder.tvBody = (TextView)vgPostReplyItemContainer.findViewById(R.id.tv_body);
	    holder.bnLike = (Button)vgPostReplyItemContainer.findViewById(R.id.bn_like);
	    holder.bnComment = (Button)vgPostReplyItemContainer.findViewById(R.id.bn_reply);
	    holder.bnMore = (Button)vgPostReplyItemContainer.findViewById(R.id.bn_option);
	    return holder;
	}
	
	/**
	 * Reply layouts are read for only six views: no title, badge, picture or comment button.
	 */
	private DropShadowReplyViewHolder createReplyViewHolderFromView(ViewGroup vgReplyItemContainer) {
		DropShadowReplyViewHolder  holder = new DropShadowReplyViewHolder();
	    holder.ivThumbnailImage = (ImageView)vgReplyItemContainer.findViewById(R.id.iv_thumbnail);
	    holder.tvAuthorUserName = (TextView)vgReplyItemContainer.findViewById(R.id.tv_author_username);
	    holder.tvCreatedOn = (TextView)vgReplyItemContainer.findViewById(R.id.tv_created_on);
	    holder.tvBody = (TextView)vgReplyItemContainer.findViewById(R.id.tv_body);
	    holder.bnLike = (Button)vgReplyItemContainer.findViewById(R.id.bn_like);
	    holder.bnMore = (Button)vgReplyItemContainer.findViewById(R.id.bn_option);
	    return holder;
	}
	
	private DropShadowPostViewHolder createPostViewHolderAndSetAudioViewHandlers(ViewGroup vgPostReplyItemContainer, Activity act) {
		DropShadowPostViewHolder holder = this.createPostViewHolderAndSetViewHandlers(vgPostReplyItemContainer, act);
		holder.ivPhotoImage.setOnClickListener((OnClickListener)act);
		
		return holder;
	}
	
	/**
	 * Every listener is the activity cast to OnClickListener, so an activity that does not
	 * implement it throws ClassCastException here. Setting the holder as the row's tag is what
	 * lets a recycled row skip these lookups and listener calls.
	 */
	private DropShadowPostViewHolder createPostViewHolderAndSetViewHandlers(ViewGroup vgPostReplyItemContainer, Activity act) {
		DropShadowPostViewHolder holder = this.createPostReplyViewHolderFromView(vgPostReplyItemContainer);
		
		holder.ivThumbnailImage.setOnClickListener((OnClickListener)act);
		holder.tvAuthorUserName.setOnClickListener((OnClickListener)act);
		holder.bnLike.setOnClickListener((OnClickListener)act);
		holder.bnComment.setOnClickListener((OnClickListener)act);
		holder.bnMore.setOnClickListener((OnClickListener)act);
		vgPostReplyItemContainer.setTag(holder);
		
		return holder;
	}
	
	/**
	 * Same as the post version, but with no comment button, and the row is tagged with a
	 * DropShadowReplyViewHolder.
	 */
	private DropShadowReplyViewHolder createReplyViewHolderAndSetViewHandlers(ViewGroup vgReplyItemContainer, Activity act) {
		DropShadowReplyViewHolder replyHolder= this.createReplyViewHolderFromView(vgReplyItemContainer);

	    replyHolder.ivThumbnailImage.setOnClickListener((OnClickListener)act);
	    replyHolder.tvAuthorUserName.setOnClickListener((OnClickListener)act);
	    replyHolder.bnLike.setOnClickListener((OnClickListener)act);
	    replyHolder.bnMore.setOnClickListener((OnClickListener)act);
	    vgReplyItemContainer.setTag(replyHolder);
	    
	    return replyHolder;
	}
	
	/**
	 * Header fields come from the reply, while the title, badge, body and like state come from the
	 * post. The thumbnail and name are tagged with the reply so a click can tell whose profile was
	 * chosen. This runs on every bind, new or recycled, and overwrites each field, so stale values
	 * from a recycled row do not survive. reply must not be null.
	 */
	private void setPostViewData(DropShadowPostViewHolder holder, Post post, 
			                     Reply reply, Context context)
	{
		holder.mPost = post;
		holder.ivThumbnailImage.setTag(reply);
		CommonLib.ImageViewUtils.setViewImageStrongRef(context, holder.ivThumbnailImage, reply.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
		holder.tvAuthorUserName.setTag(reply);
		holder.tvAuthorUserName.setText(reply.getAuthorUsername());
		Date repliedDate = reply.getCreatedAt();
		String sRepliedOn = TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, repliedDate));
		holder.tvCreatedOn.setText(sRepliedOn);
		
		if (holder.tvPostTitle != null) {
			// This is an exact class test, so the title shows only for a plain Post. Any subclass,
			// such as PhotoPost, hides it even if it has a title.
			if (post.getClass().equals(Post.class)) {
				holder.tvPostTitle.setText(post.getTitle());
				holder.tvPostTitle.setVisibility(View.VISIBLE);
			} else {
				holder.tvPostTitle.setVisibility(View.GONE);
			}
		}
		
		// Both the badge URL and the milestone text must be present; if either is null, the badge
		// row is hidden. ivBadge and tvMilestoneTitle are used here without a null check.
		if (post.getBadgeUrl() != null  && post.getMilestoneText() != null) {
			if (holder.llBadgeAndMilestone != null) {
				holder.llBadgeAndMilestone.setVisibility(View.VISIBLE);
			}
			
			holder.ivBadge.setTag(post);
			CommonLib.ImageViewUtils.setViewImage(context, holder.ivBadge, post.getBadgeUrl());
			holder.tvMilestoneTitle.setText(post.getMilestoneText());
		} else {
			// For photo, video and audio rows, the picture's visibility is set again afterwards.
			if (holder.ivPhotoImage != null) {
				holder.ivPhotoImage.setVisibility(View.GONE);
			}
			
			if (holder.llBadgeAndMilestone != null) {
				holder.llBadgeAndMilestone.setVisibility(View.GONE);
			}
		}
		
		CommonLib.setTextViewOrHide(holder.tvBody, post.getBody(), View.GONE);
		
		// The like, comment and more buttons carry the holder, so the click handler can reach
		// mPost and the row's views.
		holder.bnLike.setTag(holder);
		changeLikeButtonState(context, holder.bnLike, post.isLike(), post.getLikeCount());
		
		holder.bnComment.setTag(holder);
		holder.bnMore.setTag(holder);
	}
	
	private void setAudioPostViewData(DropShadowPostViewHolder holder, AudioPost post, Reply reply, Context context) {
		setPostViewData(holder, post, reply, context);
		// Here the picture's tag is a Boolean, not a post, so a click handler has to check the
		// tag's type. The picture is the play button, so it shows whether or not a badge row does.
		holder.ivPhotoImage.setTag(new Boolean(false));
		holder.ivPhotoImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the cached bitmap at once when its URL matches. Otherwise it hides the picture, shows
	 * a progress dialog and starts a scaling task. Example: binding post A with URL u1, then post
	 * B with URL u2, then A again, reloads u1, because after B's load only u2 is kept.
	 */
	private void setPhotoPostViewData(DropShadowPostViewHolder holder, Post post, Reply reply, Context context) {
		setPostViewData(holder, post, reply, context);
		holder.ivPhotoImage.setTag(post);
		String photoUrl = "";
		if(post instanceof PhotoPost)
			photoUrl = ((PhotoPost)post).getPhotoUrl();
		else if(post instanceof VideoPost)
			photoUrl = ((VideoPost)post).getPhotoUrl();
		// mScaledBitmapUrl is set only together with mScaledBitmap, so the bitmap null test guards
		// the equals call.
		if (mScaledBitmap != null && mScaledBitmapUrl.equals(photoUrl)) {
			holder.ivPhotoImage.setImageBitmap(mScaledBitmap);
			holder.ivPhotoImage.setVisibility(View.VISIBLE);
		} else {	
			// While loading, the time label shows the post's own creation time in place of the
			// reply's. On a cache hit, the reply's time from setPostViewData stays.
			Date createdDate = post.getCreatedAt();
			String sCreatedOn = TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, createdDate));
			holder.tvCreatedOn.setText(sCreatedOn);
			holder.ivPhotoImage.setVisibility(View.GONE);
			
			// onPostExecute dismisses the dialog whether or not the load worked.
			Utils.ThemeProgressDialog.show(mActivity, R.string.loading);
			// The display is read now, on the UI thread, and handed to the task for sizing.
			AsyncTask<Void, Void, Void>  getFittedBitmapTask = 
				new AsyncGetFittedBitmap(photoUrl, mActivity.getWindow().getWindowManager().getDefaultDisplay(), holder); 
			getFittedBitmapTask.execute();
	
		}
	}
	
	/**
	 * Fills a reply row from the reply alone. Unlike the post row, the body is set directly and
	 * never hidden.
	 */
	private void setReplyViewData(DropShadowReplyViewHolder replyHolder, Reply reply, Context context)
	{
		replyHolder.mReply = reply;
	    replyHolder.ivThumbnailImage.setTag(reply);
	    CommonLib.ImageViewUtils.setViewImageStrongRef(context, replyHolder.ivThumbnailImage, reply.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());
	    replyHolder.tvAuthorUserName.setTag(reply);
	    replyHolder.tvAuthorUserName.setText(reply.getAuthorUsername());
	    Date repliedDate = reply.getCreatedAt();
	    String sRepliedOn = TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, repliedDate));
	    replyHolder.tvCreatedOn.setText(sRepliedOn);
	    replyHolder.tvBody.setText(reply.getBody());
	    replyHolder.bnLike.setTag(replyHolder);
	    changeLikeButtonState(context, replyHolder.bnLike, reply.isLike(), reply.getLikeCount());
	    replyHolder.bnMore.setTag(replyHolder);
	}

	
    /**
     * Picks the format string from the like flag and fills in the count, and the selected state
     * mirrors the flag. Example: like true with a count of 3 formats liked_format with 3.
     */
    protected void changeLikeButtonState(Context context, Button likeButton, boolean like, int likeCount)
    {
    	likeButton.setSelected(like);
    	likeButton.setText(
    		String.format(
    			context.getString(like ? R.string.liked_format : R.string.like_format), likeCount));
    }	
    
	/**
	 * Scales one picture in the background and applies it on the UI thread. It records the
	 * holder's post when created. If the holder has since been rebound to another post, the bitmap
	 * is still cached but is not drawn into that row. As an inner class, it writes the outer cache
	 * fields directly.
	 */
	class AsyncGetFittedBitmap extends AsyncTask<Void, Void, Void> {
		String mUrl;
		Display mDisplay;
		DropShadowPostViewHolder mViewHolder;
		Post mBoundPost;
		/**
		 * Stays null when loading throws, and onPostExecute treats that as failure.
		 */
		Bitmap mBitmap;
		
		public AsyncGetFittedBitmap(String url, Display display, DropShadowPostViewHolder viewHolder) {
			mUrl = url;
			mDisplay = display;
			mViewHolder = viewHolder;
			mBoundPost = viewHolder.mPost;
		}
		
		/**
		 * Every Throwable is caught and printed, so onPostExecute still runs and the dialog is
		 * dismissed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The cached fields are written on the UI thread only on success. A failure leaves
				// the previous bitmap and URL in place.
				mBitmap = BitmapUtils.getDisplayFittedBitmap(mUrl, mDisplay, 0.66f);
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mBitmap != null) {
				mScaledBitmap = mBitmap;
				mScaledBitmapUrl = mUrl;
				// Reference comparison: the row is updated only if it still holds the exact post
				// object this task started with.
				if (mViewHolder.mPost == mBoundPost) {
					mViewHolder.ivPhotoImage.setImageBitmap(mBitmap);
					mViewHolder.ivPhotoImage.setVisibility(View.VISIBLE);
				}
			}
			
			Utils.ThemeProgressDialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
}
