/*
 * Keeps one post row's child views and the post it currently shows. It is set as the row's tag, so
 * a recycled row can be refilled without finding its views again.
 */
package com.midevan.community.activity.post;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.community.model.Post;

public class DropShadowPostViewHolder {
	/**
	 * The picture loader compares this by reference to check that the row still shows the same
	 * post.
	 */
	public Post        mPost;
    public ImageView   ivThumbnailImage;
    public TextView    tvAuthorUserName;
    public TextView    tvCreatedOn;
    public TextView    tvPostTitle;
    public LinearLayout   llBadgeAndMilestone;
    public ImageView   ivBadge;
    public TextView    tvMilestoneTitle;
    public ImageView   ivPhotoImage;
    public TextView    tvBody;
    public Button      bnLike;
    public Button      bnComment;
    public Button      bnMore;
}
