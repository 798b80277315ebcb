/*
 * Keeps one reply row's child views and its current reply. It is set as the row's tag, so a
 * recycled reply row can be refilled without new lookups.
 */
package com.midevan.community.activity.post;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.community.model.Reply;

public class DropShadowReplyViewHolder {
	public Reply       mReply;
	public ImageView   ivThumbnailImage;
    public TextView    tvAuthorUserName;
    public TextView    tvCreatedOn;
    public TextView    tvBody;
    public Button      bnLike;
    public Button      bnMore;
}
