/*
 * Static helpers that inflate and fill community list rows and detail views, and load their
 * images. The covered views are loading and load-more footers, private message rows, poll details,
 * group cards and user info. Row builders accept an optional recycled view; when one is given, a
 * view holder kept in the view's tag is reused instead of looking up children again, and that tag
 * also lets click handlers find the bound model. Every image goes through
 * ImageViewUtils.setViewImage, which shows a default resource for a null or "default" URL and
 * otherwise hands the URL to one lazily configured Universal Image Loader. The nested Queue can
 * hold image requests while paused and replays them in order on resume.
 */
package com.midevan.community.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.R;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Group;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.PrivateMessage;
import com.midevan.community.model.User;
import com.midevan.community.os.Log;
import com.midevan.community.util.Resources;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.community.util.TimeIntervalUtils;
import com.midevan.community.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CommonLib {

	/**
	 * Chooses the group card layout in createGroupFeedItemView: ROUND_RECT selects the rounded
	 * layout, and any other value, including RECT, selects the rect layout.
	 */
	final public static int FEEDITEM_CONTAINER_TYPE_RECT = 2;
	final public static int FEEDITEM_CONTAINER_TYPE_ROUND_RECT = 1;

	
	final public static int HANDLER_WHAT_MSG_THUMBNAIL_IMAGE = 1000;
	final public static int HANDLER_WHAT_MSG_CACHED_THUMBNAIL_IMAGE = 1001;
	final public static int HANDLER_WHAT_MSG_AUTHOR_THUMBNAIL_IMAGE = 1002;
	final public static int HANDLER_WHAT_MSG_CACHED_AUTHOR_THUMBNAIL_IMAGE = 1003;
	final public static int HANDLER_WHAT_MSG_PHOTO_IMAGE = 1004;
	final public static int HANDLER_WHAT_MSG_CACHED_PHOTO_IMAGE = 1005;
	final public static int HANDLER_WHAT_MSG_BADGE_IMAGE = 1006;
	final public static int HANDLER_WHAT_MSG_CACHED_BADGE_IMAGE = 1007;
	
	
/**
 * Returns the given view untouched when it is non-null, so an adapter can pass its recycled footer
 * back in; only a null view is inflated, and it is not attached to parent.
 */
public static View createLoadingView(LayoutInflater layoutInflater, View vLoadingView, ViewGroup parent){
		
		if(vLoadingView == null) 
			vLoadingView = layoutInflater.inflate(R.layout.community_loading_item, parent, false);			
		

		return vLoadingView;
	}
	

	//BUTTON
	public static View createLoadMoreView(LayoutInflater layoutInflater, View.OnClickListener clickListener, View vLoadMoreView, ViewGroup parent){
		
		// The click listener is bound only when the view is first inflated; a recycled view keeps
		// whatever listener it was given then.
		if(vLoadMoreView == null){
			vLoadMoreView = layoutInflater.inflate(R.layout.community_load_more_item, parent, false);
			Button bnLoadMore = (Button) vLoadMoreView.findViewById(R.id.bn_load_more);
			bnLoadMore.setOnClickListener(clickListener);
		}
		
		return vLoadMoreView;
	}
	
	
	//MY MESSAGES ITEM
	public static class MyMessageViewHolder{
		public PrivateMessage privateMessage;
		public ImageView ivThumbnailImage;
		public TextView tvMessageTitle;
		public TextView tvFrom;
		public TextView tvReceivedOn;		
	}
	
	/**
	 * Builds or refills a private-message row. A null vMyMessageView is inflated and gets a new
	 * holder; otherwise the holder is read from the view's tag, which this method sets at the end
	 * of every call, so a recycled view passed in must come from an earlier call here.
	 */
	public static View createMyMessageItemView(LayoutInflater layoutInflater, Activity activity, Handler asyncTaskEventHandler, View.OnClickListener clickListener, View vMyMessageView, ViewGroup parent, PrivateMessage privateMessage){
		
		MyMessageViewHolder myMessageHolder;
		
		if(vMyMessageView == null){
			vMyMessageView = layoutInflater.inflate(R.layout.community_my_messages_item, parent, false);
			myMessageHolder = new MyMessageViewHolder();
			myMessageHolder.tvMessageTitle = (TextView) vMyMessageView.findViewById(R.id.tv_message_title);
			myMessageHolder.tvFrom = (TextView) vMyMessageView.findViewById(R.id.tv_from);
			myMessageHolder.tvReceivedOn = (TextView) vMyMessageView.findViewById(R.id.tv_received_on);
			myMessageHolder.ivThumbnailImage = (ImageView) vMyMessageView.findViewById(R.id.iv_thumbnail);

			//setup listeners
			vMyMessageView.setOnClickListener(clickListener);	
			// Row and thumbnail share one listener but carry different tags: the row's tag is the
			// holder, the thumbnail's tag is the message itself.
			myMessageHolder.ivThumbnailImage.setOnClickListener(clickListener);
			//long click
			activity.registerForContextMenu(vMyMessageView);
		}
		else 
			myMessageHolder = (MyMessageViewHolder) vMyMessageView.getTag();
		
		
		//update privatemessage reference
		myMessageHolder.privateMessage = privateMessage;		
		
		myMessageHolder.ivThumbnailImage.setTag(privateMessage);
		
		//update title
		myMessageHolder.tvMessageTitle.setText(privateMessage.getSubject());
		
		//update bold or not
		if (privateMessage.hasBeenRead())
			myMessageHolder.tvMessageTitle.setTypeface(null, Typeface.NORMAL);
		else
			myMessageHolder.tvMessageTitle.setTypeface(null, Typeface.BOLD);
	            
		//username	
		myMessageHolder.tvFrom.setText(String.format(activity.getString(R.string.from_colon_username_format), privateMessage.getSenderUsername()));
		// The received text is filled when a creation date is present, and cleared otherwise.
		if(privateMessage.getCreatedAt()!=null)
		myMessageHolder.tvReceivedOn.setText(String.format(activity.getString(R.string.received_format),  TimeIntervalUtils.convertToTimeAgoString(activity, TimeIntervalUtils.getElapsedTimeFromDate(activity, privateMessage.getCreatedAt()))));
		else
		myMessageHolder.tvReceivedOn.setText("");

		// Stored on every call so the else branch above finds the holder when this view comes back
		// recycled.
		vMyMessageView.setTag(myMessageHolder);		
		
		// The thumbnail is looked up by id again rather than through the holder; a null sender
		// photo URL shows the default user photo.
		ImageViewUtils.setViewImage(activity, (ImageView) vMyMessageView.findViewById(R.id.iv_thumbnail), privateMessage.getSenderPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());

		return vMyMessageView;
	}
	

	/**
	 * Unlike the row builders, this always inflates a fresh view and appends it to viewContainer;
	 * the poll is the container's tag, and the thumbnail, author name and like button all report
	 * to clickListener.
	 */
	public static void addPollDetailsView(LayoutInflater layoutInflater, Poll poll, ViewGroup viewContainer, Context context, View.OnClickListener clickListener){
		
		ViewGroup vgPollDetailsItemContainer = (ViewGroup) layoutInflater.inflate(R.layout.community_poll_details_item, viewContainer, false);
		//post container
		TextView tvAuthorUserName = (TextView) vgPollDetailsItemContainer.findViewById(R.id.tv_author_username);
		TextView tvCreatedOn = (TextView) vgPollDetailsItemContainer.findViewById(R.id.tv_created_on);
		TextView tvPollTitle = (TextView) vgPollDetailsItemContainer.findViewById(R.id.tv_poll_title);
		Button bnLike = (Button) vgPollDetailsItemContainer.findViewById(R.id.bn_like);
		ImageView ivThumbnailImage = (ImageView) vgPollDetailsItemContainer.findViewById(R.id.iv_thumbnail);

		//update buttons
		setLikeButtonState(context, bnLike, poll.isLike(), poll.getLikeCount());
		
		vgPollDetailsItemContainer.setTag(poll);

		//updated standard properties
		//author name
		tvAuthorUserName.setText(poll.getAuthorUsername());			
		//created by		
		tvCreatedOn.setText(TimeIntervalUtils.convertToTimeAgoString(context, TimeIntervalUtils.getElapsedTimeFromDate(context, poll.getCreatedAt())));
		//post name
		tvPollTitle.setText(poll.getName());			

		//fetch the thumbnail 
		ImageViewUtils.setViewImage(context, (ImageView) vgPollDetailsItemContainer.findViewById(R.id.iv_thumbnail), poll.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());

		//Setup listener's
		ivThumbnailImage.setOnClickListener(clickListener);

		tvAuthorUserName.setOnClickListener(clickListener);
		bnLike.setOnClickListener(clickListener);


		viewContainer.addView(vgPollDetailsItemContainer);		
		
	}
	
	/**
	 * Always builds a new card, because the delegate is given null for existingView.
	 */
	public static View createGroupFeedItemView(LayoutInflater layoutInflater, Group group, ViewGroup viewContainer, Context context, Handler asyncTaskEventHandler, View.OnClickListener clickListener, int feedItemContainerType){
		return createGroupFeedItemView(layoutInflater, group, viewContainer, context,  clickListener, feedItemContainerType, null);
	}

	/**
	 * Cached child views of a group card plus the bound group; the card's tag holds this holder,
	 * which is how CommunityActivity.onClick recognizes a group card and reads getGroup.
	 */
	public static class GroupFeedViewHolder {

		TextView tvGroupName;
		TextView tvPostCount;
		TextView tvMemberCount;
		TextView tvGroupType;
		Group group;
 
		public Group getGroup(){
			return group;
		}
		
	}
	
	/**
	 * Reuses existingView only when it is a ViewGroup; its tag is then read as a
	 * GroupFeedViewHolder, and a null tag makes a new holder below. A null or non-ViewGroup
	 * existingView inflates the layout picked by feedItemContainerType, unattached to
	 * viewContainer.
	 */
	public static View createGroupFeedItemView(LayoutInflater layoutInflater, Group group, ViewGroup viewContainer, Context context, View.OnClickListener clickListener, int feedItemContainerType, View existingView){

		ViewGroup vgGroupInfoContainer;	
		GroupFeedViewHolder viewHolder = null;

		if(existingView!=null && existingView instanceof ViewGroup) {
			vgGroupInfoContainer = (ViewGroup)existingView;			
			viewHolder = (GroupFeedViewHolder)vgGroupInfoContainer.getTag();
		}
		else{
			//group container	
			// NOTE: Attach to root is left false so the view is not attached to viewcontainer!!!
			vgGroupInfoContainer = (ViewGroup) layoutInflater.inflate((feedItemContainerType == FEEDITEM_CONTAINER_TYPE_ROUND_RECT) ?  R.layout.community_group_feed_item_round_rect : R.layout.community_group_feed_item_rect, viewContainer, false);
			// The click listener is set only on freshly inflated cards; reused cards keep their
			// earlier one.
			vgGroupInfoContainer.setOnClickListener(clickListener);
		}


		// Also reached for a reused view whose tag was null, so its children are looked up once
		// here.
		if(viewHolder==null){
			viewHolder = new GroupFeedViewHolder();
			viewHolder.tvGroupName = (TextView) vgGroupInfoContainer.findViewById(R.id.tv_group_name);
			viewHolder.tvPostCount = (TextView) vgGroupInfoContainer.findViewById(R.id.tv_group_post_count);
			viewHolder.tvMemberCount = (TextView) vgGroupInfoContainer.findViewById(R.id.tv_group_member_count);
			viewHolder.tvGroupType = (TextView) vgGroupInfoContainer.findViewById(R.id.tv_group_type);


		}
		

		viewHolder.group = group;
		
		viewHolder.tvGroupName.setText(group.getName());
		viewHolder.tvPostCount.setText(""+group.getPostsCount());
		viewHolder.tvMemberCount.setText(""+group.getMembershipsCount());
		
		// Membership type 2 shows the secret label and 1 the private one; any other value, such as
		// 0, falls to public.
		if (group.getMembershipType() == 2 )
			viewHolder.tvGroupType.setText(R.string.secret);
		else if (group.getMembershipType() == 1 )
			viewHolder.tvGroupType.setText(R.string.grouptype_private);
		else
			viewHolder.tvGroupType.setText(R.string.grouptype_public);
		
		vgGroupInfoContainer.setTag(viewHolder);
		
		// The group placeholder drawable is shown for a null or "default" thumbnail URL and also
		// while a real URL loads.
		ImageViewUtils.setViewImage(context, (ImageView) vgGroupInfoContainer.findViewById(R.id.iv_thumbnail), group.getGroupPhotoThumbnailUrl(), R.drawable.iv_community_group_photo_default, 666);


		return vgGroupInfoContainer;
	}
	
	
	public static void addGroupFeedItemView(LayoutInflater layoutInflater, Group group, ViewGroup viewContainer, Context context, Handler asyncTaskEventHandler, View.OnClickListener clickListener, int feedItemContainerType){
		
		View vgGroupInfoContainer = createGroupFeedItemView(layoutInflater,  group,  viewContainer,  context,  asyncTaskEventHandler,  clickListener, feedItemContainerType);
		viewContainer.addView(vgGroupInfoContainer);
		
	}
	
	/**
	 * Returns null for a null user, so callers must check before adding it, as addUserInfoView
	 * does. For a non-null user the thumbnail URL is preferred over the full photo URL; when both
	 * are null no load is started, so the image view keeps what the layout gives it.
	 */
	public static View createUserInfoView(LayoutInflater layoutInflater, User user, ViewGroup viewContainer, Context context, View.OnClickListener clickListener){
		ViewGroup vgUserInfoContainer = null;
		
		if(user != null){
			vgUserInfoContainer = (ViewGroup) layoutInflater.inflate(R.layout.community_user_info_item, viewContainer, false);
			vgUserInfoContainer.setTag(user);

			TextView tvUserName = (TextView) vgUserInfoContainer.findViewById(R.id.tv_name);
			tvUserName.setText(user.getUsername());
			
			// The member-since line is filled only when a creation date exists; otherwise the
			// layout's own text stays.
			if (user.getCreatedAt() != null) {
				TextView tvMemberSince = (TextView) vgUserInfoContainer.findViewById(R.id.tv_member_since);
				String createdAtStr = SlipDateUtils.mediumDateString(user.getCreatedAt());
				tvMemberSince.setText(context.getString(R.string.member_since) + " " + createdAtStr);
			}

			
			//fetch the views!
			if(user.getUserPhotoThumbnailUrl()!=null || user.getUserPhotoUrl()!=null)  
				ImageViewUtils.setViewImage(context, (ImageView) vgUserInfoContainer.findViewById(R.id.iv_thumbnail), user.getUserPhotoThumbnailUrl()!=null ? user.getUserPhotoThumbnailUrl(): user.getUserPhotoUrl(), Resources.getDefaultUserPhoto(), Resources.getDefaultUserPhotoWidth());

			
			//Setup listener's
			vgUserInfoContainer.setOnClickListener(clickListener);
		}

		return vgUserInfoContainer;
	}

	/**
	 * Does nothing for a null user. Otherwise it appends the info view and then a spacer as wide
	 * as the parent and 20 pixels high, since LayoutParams take raw pixels, so consecutive user
	 * entries are separated.
	 */
	public static void addUserInfoView(LayoutInflater layoutInflater, User user, ViewGroup viewContainer, Context context, Handler asyncTaskEventHandler, View.OnClickListener clickListener){
		if(user != null){
			View vgUserInfoContainer = createUserInfoView(layoutInflater,  user,  viewContainer,  context, 	 clickListener);
			viewContainer.addView(vgUserInfoContainer);
			//add a spacer
			View spacer = new View(context);
			//LayoutParams
			ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 20);
			spacer.setLayoutParams(layoutParam);
			viewContainer.addView(spacer);
		}
	}
	
	/**
	 * Shows a modal error with the response's message; the OK button has no listener, so tapping
	 * it only dismisses the dialog.
	 */
	public static void showRESTStatusErrorDialog( Context context, ApiResponse status) {
		Utils.getAlertDialogBuilder(context).setTitle(R.string.error).setMessage(status.getErrorMessage()).setPositiveButton(R.string.ok, null).create().show();
	}
	

	/**
	 * A null button is ignored. The selected state drives the button's look, and the text is the
	 * liked or like format string filled with likeCount, so a count of 3 puts 3 into the chosen
	 * format.
	 */
	public static void setLikeButtonState(Context aContext, Button likeButton, boolean isLiked, int likeCount){
		if(likeButton != null){
			likeButton.setSelected(isLiked);				
			likeButton.setText(String.format(isLiked ? aContext.getString(R.string.liked_format)  : aContext.getString(R.string.like_format), likeCount));	
		}
	}

	/**
	 * Flips one reaction flag on the poll and moves its count by one to match, only in memory:
	 * liked with 5 likes becomes unliked with 4, unliked with 5 becomes liked with 6. Toggle
	 * values not listed in the switch leave the poll unchanged.
	 */
	public static void updatePollObject(Post.Toggle type, Poll poll){
		
		//change the object and decide its state
		switch(type){
		
		case LIKE:
			if(poll.isLike()){
				poll.setIsLike(false);
				poll.setLikeCount(poll.getLikeCount() - 1);
			}
			else{
				poll.setIsLike(true);
				poll.setLikeCount(poll.getLikeCount() + 1);					
			}
			break;
		case HELPFUL:
			if(poll.isHelpful()){
				poll.setIsHelpful(false);
				poll.setHelpfulCount(poll.getHelpfulCount() - 1);
			}
			else{
				poll.setIsHelpful(true);
				poll.setHelpfulCount(poll.getHelpfulCount() + 1);					
			}
			break;
		case SUPPORTIVE:
			if(poll.isSupportive()){
				poll.setIsSupportive(false);
				poll.setSupportiveCount(poll.getSupportiveCount() - 1);
			}
			else{
				poll.setIsSupportive(true);
				poll.setSupportiveCount(poll.getSupportiveCount() + 1);					
			}
			break;				

		}
	}
	   
	
	/**
	 * Collapses the view to aHeigh pixels and clears its text when aBody is null, empty or only
	 * whitespace, such as "  "; otherwise height and width wrap the content. The view must already
	 * have layout params, since they are read and changed in place before being set back.
	 */
	public static void setTextViewOrHide(TextView aTextView, String aBody, int aHeigh){
		ViewGroup.LayoutParams lpCatBtnOverFlow = aTextView.getLayoutParams();
		if(aBody==null|| aBody.trim().equals("")){
			lpCatBtnOverFlow.height = aHeigh;
			lpCatBtnOverFlow.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			aBody = "";
		}else{
			lpCatBtnOverFlow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpCatBtnOverFlow.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		aTextView.setLayoutParams(lpCatBtnOverFlow);
		aTextView.setText(aBody);

	}

	
	/**
	 * Image loading helpers shared by all builders above; every overload ends in the six-argument
	 * setViewImage.
	 */
	public static class ImageViewUtils {
		
		private static ImageLoader sImageLoader;
		/**
		 * Creates and configures the loader once, on the first call, using that call's context;
		 * later contexts do not change it. The disc cache is capped at 5 * 1024 * 1024 * 10 =
		 * 52,428,800 bytes and 5,000 files.
		 */
		public static ImageLoader getImageLoader(Context context){


			if (sImageLoader == null) {
				sImageLoader = ImageLoader.getInstance();
				ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context).discCacheSize(5 * 1024 * 1024 * 10).discCacheFileCount(5 * 1000).build();
				sImageLoader.init(imageLoaderConfiguration);
			}
			return sImageLoader;
		}
		
		/**
		 * These overloads fill in a default resource of 0 where none is given and draw into the
		 * image itself, not the background.
		 */
		public static void setViewImage(Context context, ImageView view, String urlStr){
			setViewImage(context, view, urlStr, 0, false, 0);
		}
		
		public static void setViewImage(Context context, ImageView view, String urlStr, int maxWidth){
			setViewImage(context, view, urlStr, 0, false, maxWidth);
		}
		
		public static void setViewImage(Context context, ImageView view, String urlStr, int defaultResource, int maxWidth){
			setViewImage(context, view, urlStr, defaultResource, false,  maxWidth);
		}

		/**
		 * The StrongRef variants forward exactly the same arguments as the plain overloads above,
		 * so both behave alike.
		 */
		public static void setViewImageStrongRef(Context context, ImageView view, String urlStr){
			setViewImage(context, view, urlStr, 0, false, 0);
		}
		
		public static void setViewImageStrongRef(Context context, ImageView view, String urlStr, int maxWidth){
			setViewImage(context, view, urlStr, 0, false, maxWidth);
		}
		
		public static void setViewImageStrongRef(Context context, ImageView view, String urlStr, int defaultResource, int maxWidth){
			setViewImage(context, view, urlStr, defaultResource, false,  maxWidth);
		}
		
		/**
		 * Defers image updates while a list is being flung. pause sets a shared static flag; while
		 * it is set, setViewImage and setImageDrawable store entries in sQueue instead of applying
		 * them. resume replays them in arrival order, then clear empties the queue and lifts the
		 * pause. All state is static, so one pause affects every caller in the process.
		 */
		public static class Queue {

			private static final String TAG = Queue.class.getSimpleName();
			private static final boolean useWeakRef = false;

			private interface QueueEntry {
				/**
				 * Applies the deferred update; it may throw, and resume catches that per entry.
				 */
				void resume() throws Exception;
			}

			/**
			 * Deferred URL load; resume goes to the three-argument setViewImage, so a null URL
			 * shows resource 0 and no placeholder is used.
			 */
			static class EntryImageView implements QueueEntry {
				public Context mContext;
				public WeakReference<Context> weakContext;

				public ImageView mImageView;
				public WeakReference<ImageView> weakImageView;
				public String mUrlString;
				public String debugContext;
				public String debugImageView;

				public static EntryImageView create(Context aContext, ImageView aImageView ,String aUrlStr) {
					return new EntryImageView(aContext, aImageView, aUrlStr);
				}

				public EntryImageView(Context aContext, ImageView aImageView, String aUrlStr) {
					Log.e(TAG, "EntryImageView: " + aImageView + " " + aUrlStr);
					this.mUrlString = aUrlStr;
					this.mContext = aContext;
					this.mImageView = aImageView;
				}

				@Override
				public void resume() throws Exception {

					Log.e(TAG, "resume: " + mImageView + " " + mUrlString);
					ImageViewUtils.setViewImage(mContext, mImageView, mUrlString);

				}
			}

			static class EntryDrawable implements QueueEntry {
				public Drawable mDrawable;
				public WeakReference<Drawable> weakDrawable;

				public ImageView mImageView;
				public WeakReference<ImageView> weakImageView;

				public String debugDrawable;
				public String debugImageView;

				public static EntryDrawable create(ImageView aImageView, Drawable aDrawable) {
					return new EntryDrawable(aImageView, aDrawable);
				}

				public EntryDrawable(ImageView aImageView, Drawable aDrawable) {
					Log.w(TAG, "EntryDrawable: " + aImageView + " " + aDrawable);
					this.mDrawable = aDrawable;
					this.mImageView = aImageView;
				}

				@Override
				public void resume() throws Exception {

					// A null drawable clears the image view rather than leaving its previous
					// picture.
					if (mDrawable == null) {
						mImageView.setImageDrawable(null);
					} else {
						Log.e(TAG, "resume: " + mImageView + " " + mDrawable);

						mImageView.setImageDrawable(mDrawable);
					}
				}

			}

			private static final boolean sQueueEnabled = true;

			private static ArrayList<QueueEntry> sQueue = new ArrayList<QueueEntry>();
			private static boolean sQueuePaused = false;

			/**
			 * Queued entries keep strong references to the context and view until resume or clear
			 * drops them.
			 */
			public static void setViewImage(Context context, ImageView view, String urlStr) {

				if (sQueuePaused) {
					Log.e(TAG, "paused. Url queued: " + urlStr);
					sQueue.add(EntryImageView.create(context, view,urlStr));
				} else {
					Log.w(TAG, "pass thru: " + urlStr);
					ImageViewUtils.setViewImage(context, view, urlStr);
				}

			}

			public static void setImageDrawable(Context context, ImageView view, Drawable imageDrawable) {

				if (sQueuePaused) {
					Log.e(TAG, "paused. Drawable queued: " + imageDrawable);
					sQueue.add(EntryDrawable.create(view, imageDrawable));
				} else {
					Log.e(TAG, "pass thru: " + imageDrawable);

					view.setImageDrawable(imageDrawable);
				}
			}

			// should be issued on scroll state fling or scroll state touch start
			public static void pause() {
				Log.e(TAG, "paused:");
				// Calling pause again before resume is allowed; entries already queued stay, and a
				// non-empty queue is only logged.
				sQueuePaused = true;
				if (sQueue.size() > 0) {
					Log.e(TAG, "ERROR: paused queue is not empty " + sQueue.size());
				}

			}

			// should be issued on scroll state idle
			public static void resume() {
				Log.e(TAG, "resume:");

				// Entries run in insertion order; a failure in one is logged and the loop moves
				// on. clear then drops every entry, so a failed entry is not retried.
				for (int i = 0; i < sQueue.size(); i++) {
					try {
						QueueEntry entry = sQueue.get(i);
						entry.resume();
					} catch (Exception e) {
						Log.e(TAG, "resume error: " + e);
					}

				}
				clear();
			}

			/**
			 * Nulls each entry's context, view and drawable before emptying the list, then
			 * unpauses; pending updates are discarded without being applied, so call resume
			 * instead to apply them.
			 */
			public static void clear() {
				Log.e(TAG, "Clear");
				for (int i = 0; i < sQueue.size(); i++) {
					QueueEntry entry = sQueue.get(i);
					if (entry instanceof EntryDrawable) {
						EntryDrawable ed = (EntryDrawable) entry;
						ed.mDrawable = null;
						ed.mImageView = null;
					}
					if (entry instanceof EntryImageView) {
						EntryImageView ei = (EntryImageView) entry;
						ei.mContext = null;
						ei.mImageView = null;
					}

				}

				sQueue.clear();
				sQueuePaused = false;
			}
		}
		
		public enum ViewImageType {
			THUMBNAIL,
			AUTHOR_THUMBNAIL,
			BADGE,
			PHOTO
		}

		public static void setViewImage(Context context, ImageView imageView, String urlStr, int defaultResource, boolean setBackgroundImage, int maxWidth){

			// A null URL or the literal "default" skips the loader and shows defaultResource at
			// once, either as the background or as the image.
			if (urlStr == null || urlStr.equals("default")) {
				if (setBackgroundImage) {
					imageView.setBackgroundResource(defaultResource);					
				} else
					imageView.setImageResource(defaultResource);
			}
			else{
			
				// Downloaded images are cached on disc but not in memory; defaultResource shows
				// while loading, and the view is reset first so a recycled view does not show its
				// old picture.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.showImageOnLoading(defaultResource)
				.resetViewBeforeLoading(true)
				.build();

				// The loader is built here on first use if no earlier call created it.
				CommonLib.ImageViewUtils.getImageLoader(context).displayImage(urlStr, imageView, options);
			}

		}
	}
}
