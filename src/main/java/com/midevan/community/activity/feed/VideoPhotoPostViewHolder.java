/*
 * Adds the photo, its shadow image and their enclosing frame for photo and video rows.
 */
package com.midevan.community.activity.feed;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.midevan.community.widget.CallbackImageView;

public class VideoPhotoPostViewHolder extends FeedsPostViewHolder {
	public CallbackImageView ivPhoto;
	public ImageView ivPhotoShadow;
	public FrameLayout ivPhotoFrame;
}
