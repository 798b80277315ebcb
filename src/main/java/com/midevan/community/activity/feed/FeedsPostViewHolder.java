/*
 * Caches one feed row's looked-up views, kept as the row container's tag, together with the post
 * currently bound to that row.
 */
package com.midevan.community.activity.feed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.model.Post;

public class FeedsPostViewHolder {
	public ImageView ivThumbnailImage;
	public ImageView ivBadge;
	public TextView tvAuthorNameMilestoneDateInfo;
	public TextView tvMilestoneTitle;
	public TextView tvPostTitle;
	public TextView tvCommentInfo;
	public LinearLayout llBadgeAndMilestone;
	
	public Post mPost;
	public ImageView ivPaperclip;
}
