/*
 * Parses a paged feed whose items come from a caller-named array. Each element is converted into a
 * Post, Poll, PhotoPost, AudioPost, VideoPost or User depending on which wrapper key it has, and
 * all of them are collected into one List<Object>. The response also carries a page count, which
 * defaults to 1, and an optional group that may or may not be wrapped in an extra "group" key.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.AudioPost;
import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFeedResponse {

	List<Object> feedItems;
	int numPages;
	Group group;
	
	/**
	 * arrayItemName chooses which array holds the items, so one parser serves feeds whose item
	 * array has different names. That array must exist, or getJSONArray throws.
	 */
	public static GeneralFeedResponse fromJSONObject(JSONObject json, String arrayItemName) throws JSONException
	{
		GeneralFeedResponse gfr = new GeneralFeedResponse();
        if (json.has("num_pages")) {
        	gfr.setNumPages(json.getInt("num_pages"));
        } else {
        	gfr.setNumPages(1);
        }
        
        List<Object> feedItems = new ArrayList<Object>();
        JSONArray feedItemsArray = json.getJSONArray(arrayItemName);
        if (feedItemsArray != null && feedItemsArray.length() > 0) {
		    
		    // Iterate through all the feed items
			for (int i = 0; i < feedItemsArray.length(); i++) {

				// Only one feed item will be present, check for its type
				JSONObject feedItemJson = feedItemsArray.getJSONObject(i);
				// The keys are tested in a fixed order and only the first match is used, so an
				// element with both "post" and "poll" becomes a Post. An element with none of the
				// six keys is skipped without logging, which means feedItems can be shorter than
				// the JSON array.
				if(feedItemJson.has("post"))
				{
					feedItemJson = feedItemJson.getJSONObject("post");
					Post post = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, Post.class);
					feedItems.add(post);
				}
				else if(feedItemJson.has("poll"))
				{
					feedItemJson = feedItemJson.getJSONObject("poll");
					Poll poll = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, Poll.class);
					feedItems.add(poll);
				}
				else if(feedItemJson.has("photo_post"))
				{
					feedItemJson = feedItemJson.getJSONObject("photo_post");
					PhotoPost photoPost = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, PhotoPost.class);
					feedItems.add(photoPost);
				}
				else if(feedItemJson.has("audio_post"))
				{
					feedItemJson = feedItemJson.getJSONObject("audio_post");
					AudioPost audioPost = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, AudioPost.class);
					feedItems.add(audioPost);
				}
				else if(feedItemJson.has(VideoPost.JSON_KEY))
				{
					feedItemJson = feedItemJson.getJSONObject(VideoPost.JSON_KEY);
					VideoPost videoPost = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, VideoPost.class);
					feedItems.add(videoPost);
				}
				else if(feedItemJson.has("user"))
				{
					feedItemJson = feedItemJson.getJSONObject("user");
					User user = JsonBeanUtils.convertJSONObjectToBean(feedItemJson, User.class);
					feedItems.add(user);
				}
			}
        }
        
        // The list is always set, even when it is empty, so after fromJSONObject getFeedItems is
        // never null.
        gfr.setFeedItems(feedItems);
        
        // Both a missing key and an explicit JSON null leave group unset. Either {"group":{...}}
        // or {"group":{"group":{...}}} is accepted, because the inner wrapper is unwrapped only
        // when present.
        if (json.has("group") && !json.isNull("group"))
        {
        	JSONObject groupJson = json.getJSONObject("group");
        	if (groupJson.has("group")) {
        		groupJson = groupJson.getJSONObject("group");
        	}
        	Group group = JsonBeanUtils.convertJSONObjectToBean(groupJson, Group.class);
           	gfr.setGroup(group);
        }
        
        return gfr;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}
	
	public List<Object> getFeedItems() {
		return feedItems;
	}

	public void setFeedItems(List<Object> feedItems) {
		this.feedItems = feedItems;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Group getGroup() {
		return group;
	}
	
	@Override
	public String toString() {
		// Uses the fully qualified class name, unlike the other responses, which use the simple
		// name.
		String s = this.getClass().getCanonicalName();
		s += " num_pages:" + this.getNumPages();
		if (this.getFeedItems() != null) {
			s += " feed_items:" + this.getFeedItems().size();
		}
		if (this.getGroup() != null)
			s += " group:" + this.getGroup().getName();
		return s;
	}
}
