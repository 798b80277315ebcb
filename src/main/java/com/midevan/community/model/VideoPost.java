/*
 * Models a video post as a Post subclass that adds photo, thumbnail and video URLs, a video
 * filename and a resolution string, and builds instances from JSON by bean conversion through
 * JsonBeanUtils. getScreenDimensions parses the resolution text into a width and a height, and
 * getSceenRatio divides them, falling back to 1 when parsing yields null. Equality depends only on
 * the post id.
 */
package com.midevan.community.model;

import android.util.Log;

import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPost 
extends Post
{	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "VideoPost";

	
	/**
	 * Key that wraps a video post inside a feed item. GeneralFeedResponse tests this same
	 * constant, so changing it changes which feed items are parsed as videos.
	 */
	public static final String JSON_KEY = "video_post";
	
	String photoUrl;
	String thumbUrl;
	String videoFilename;
	String resolution;
	String videoUrl;
	
	
	public static VideoPost fromJSONObject(JSONObject json) throws JSONException
	{
		return JsonBeanUtils.convertJSONObjectToBean(json, VideoPost.class);
	}
	
	@Override
	public String getJsonKeyName() {
		return JSON_KEY;
	}

	@Override
	public String getPostType() {
		return "VideoPost";
	}

	
	@Override
    public boolean equals(Object obj) {
	    if (obj instanceof VideoPost) {
	    	VideoPost post = (VideoPost) obj;
            // Only getId is compared, so two VideoPosts with different URLs or resolution but the
            // same id are equal.
            return post.getId() == (this.getId()) ? true : false;
	    }
	    return false;
    }
	
	public String getVideoUrl() { return this.videoUrl; }	
	public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
	
	public String getPhotoUrl() { return this.photoUrl; }	
	public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
	
	public String getThumbUrl() { return this.thumbUrl; }	
	public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
	
	public String getVideoFilename() { return this.videoFilename; }	
	public void setVideoFilename(String videoFilename) { this.videoFilename = videoFilename; }
	
	public String getResolution() { return this.resolution; }	
	public void setResolution(String resolution) { this.resolution = resolution; }
	
	/**
	 * Width over height, so "1920x1080" gives 1920/1080 ≈ 1.78. When the resolution is missing or
	 * malformed the result stays 1. A height of 0 gives Infinity rather than an exception, because
	 * the division is done in float.
	 */
	public float getSceenRatio() {
		float ratio = 1;
		int[] dim = getScreenDimensions();
		if (dim == null) {
			Log.e(TAG, "dimensions undefined");
		} else {
			ratio = (float)dim[0] / (float)dim[1];
		}
		return ratio;
	}
	
	// Parses a resolution of the form "WIDTHxHEIGHT"; null if missing or malformed.
	public int[] getScreenDimensions() {
		int[] dimensions = null;
		if (resolution == null || resolution.isEmpty()) {
			Log.e(TAG, "resolution field undefined");
		} else {
			// "1280x720" splits into two parts and passes. "1280X720" (capital X) stays one part
			// and "1280x720x2" gives three, so both are rejected. A trailing "1280x" also leaves
			// one part, because split drops trailing empty strings.
			String[] dim = resolution.split("x");
			if (dim.length != 2) {
				Log.e(TAG, "resolution unknown format: " + resolution);
			} else {
				try {
					// Text with spaces, such as "1280 x 720", or any non-digit part throws
					// NumberFormatException, which is caught so that dimensions stays null.
					int x = Integer.parseInt(dim[0]);
					int y = Integer.parseInt(dim[1]);
					dimensions = new int[]{x,y};
				} catch(NumberFormatException e) {
					Log.e(TAG, "resolution number format error: " + resolution);
				}
			}
		}
		return dimensions;
	}
}
