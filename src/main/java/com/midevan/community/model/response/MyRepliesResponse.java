/*
 * Wraps the user's replies in a GeneralFeedResponse. fromJSONObject sets the page count, parses
 * each reply together with its post, and stores the replies as the feed items;
 * getGeneralFeedResponse hands that feed to callers.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.Reply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's replies as a feed: each {"reply": {...}} carries its post in "post_json". A missing
 * "num_pages" means 1.
 */
public class MyRepliesResponse
{
	GeneralFeedResponse generalFeedResponse;

	public static MyRepliesResponse fromJSONObject(JSONObject json) throws JSONException
	{
		GeneralFeedResponse feed = new GeneralFeedResponse();
		feed.setNumPages(json.optInt("num_pages", 1));
		// Typed as List<Object> to match setFeedItems; every entry added here is a Reply.
		List<Object> replies = new ArrayList<Object>();
		JSONArray repliesArray = json.getJSONArray("replies");
		for (int i = 0; i < repliesArray.length(); i++) {
			// Each array element is unwrapped under Reply.JSON_KEY first. An element without that
			// key makes getJSONObject throw and fails the whole response.
			replies.add(Reply.fromJSONObjectWithPost(repliesArray.getJSONObject(i).getJSONObject(Reply.JSON_KEY)));
		}
		feed.setFeedItems(replies);
		MyRepliesResponse response = new MyRepliesResponse();
		response.generalFeedResponse = feed;
		return response;
	}

	public GeneralFeedResponse getGeneralFeedResponse() { return generalFeedResponse; }
}
