/*
 * Parses a JSON object into a section holding a title and a mixed list of community items.
 * fromJSONObject reads the optional "title" and "items" keys and turns each item wrapper into a
 * Group, PhotoPost or VideoPost through that type's own fromJSONObject. The results are kept in
 * array order, so callers must check each element's type when reading getItems.
 */
package com.midevan.kidfolio.model;

import android.util.Log;

import com.midevan.community.model.Group;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.VideoPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentingInfoSection {

	private static final String TAG = ParentingInfoSection.class.getName();

	String title;
	/**
	 * Holds only Group, PhotoPost and VideoPost objects, and stays null rather than empty when the
	 * JSON has no "items" key.
	 */
	List<Object> items;

	public static ParentingInfoSection fromJSONObject(JSONObject aJSONObject) {
		
		ParentingInfoSection parentingInfoSection = new ParentingInfoSection();
		
		try {
			if (aJSONObject.has("title")) {
				parentingInfoSection.setTitle(aJSONObject.getString("title"));
			}
			if (aJSONObject.has("items")) {
				JSONArray items = aJSONObject.getJSONArray("items");
				List<Object> respItems = new ArrayList<Object>();
				
				for (int i=0; i<items.length(); i++) {
					try {
						JSONObject itemObj = items.getJSONObject(i);
						// Keys are tried in this order, so a wrapper with both "group" and
						// "photo_post" yields only a Group, and a wrapper with none of the three
						// keys is skipped.
						if (itemObj.has("group")){
							Group group = Group.fromJSONObject(itemObj.getJSONObject("group"));
							respItems.add(group);
						} else if (itemObj.has("photo_post")){
							PhotoPost photoPost = PhotoPost.fromJSONObject(itemObj.getJSONObject("photo_post"));
							respItems.add(photoPost);
						} else if (itemObj.has("video_post")){
							VideoPost videoPost = VideoPost.fromJSONObject(itemObj.getJSONObject("video_post"));
							respItems.add(videoPost);
						}
					} catch (Exception e) {
						// Catching inside the loop lets one bad entry be logged and dropped while
						// the other items are still kept.
						Log.e(TAG, e.getMessage(), e); 
					}
				}
				
				parentingInfoSection.setItems(respItems);
			}
		} catch (JSONException e) {
			// A non-string title or non-array items value lands here, and the partly filled
			// section is still returned.
			Log.e(TAG, e.getMessage(), e);
		}
	    
	    return parentingInfoSection;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Object> getItems() {
		return items;
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}
	
}
