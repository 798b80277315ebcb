/*
 * Builds a widget response that holds the latest photo post and the latest poll, each read from a
 * fixed two-level path ("latest_photo" then "photo_post", "latest_poll" then "poll") and handed to
 * its model's own parser. If any level is missing, getJSONObject throws JSONException, so the
 * method never returns a partially filled response.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Poll;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonHeroWidgetItemsResponse 
{
	PhotoPost photoPost;
	Poll poll;
	
	public static AmazonHeroWidgetItemsResponse fromJSONObject(JSONObject json) throws JSONException
	{
		JSONObject photoPostJson = json.getJSONObject("latest_photo").getJSONObject("photo_post");
		PhotoPost photoPost = PhotoPost.fromJSONObject(photoPostJson);
		
		JSONObject pollJson = json.getJSONObject("latest_poll").getJSONObject("poll");
		Poll poll = Poll.fromJSONObject(pollJson);
		
		AmazonHeroWidgetItemsResponse response = new AmazonHeroWidgetItemsResponse();
		response.setPhotoPost(photoPost);
		response.setPoll(poll);
		
		return response;	
	}

	public PhotoPost getPhotoPost() {
		return photoPost;
	}

	public void setPhotoPost(PhotoPost photoPost) {
		this.photoPost = photoPost;
	}

	public Poll getPoll() {
		return poll;
	}

	public void setPoll(Poll poll) {
		this.poll = poll;
	}
}
