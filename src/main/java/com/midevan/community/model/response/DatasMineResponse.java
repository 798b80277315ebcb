/*
 * Parses the current user's summary: six required activity counts, an optional page count, and
 * optional lists of favorite and joined groups, each group unwrapped from a "group" key and
 * converted by JsonBeanUtils. A copy constructor duplicates another instance so that list changes
 * on one do not show in the other.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.Group;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatasMineResponse 
{
	/**
	 * Number of result pages. fromJSONObject sets it to 1 when the server omits it.
	 */
	int numPages;
	
	int myMessagesCount;
	int myPostsCount;	
	int myRepliesCount;
	int myPollsCount;
	int myPhotosCount;
	int myFavoritesCount;
	
	List<Group> favoriteGroups;
	List<Group> joinedGroups;
	
	public DatasMineResponse() {
		
	}
	
	/**
	 * Puts the groups into new ArrayLists, so adding to or removing from the copy's lists leaves
	 * the source untouched, but the Group objects themselves are shared. A null source leaves all
	 * counts at 0 and both lists null, and a null list in the source stays null in the copy.
	 */
	public DatasMineResponse(DatasMineResponse datasMineResponse) 
	{
		if (datasMineResponse != null)
		{
			if (datasMineResponse.getFavoriteGroups() != null)
			{
				this.favoriteGroups = new ArrayList<Group>(datasMineResponse.getFavoriteGroups());
			}
			
			if (datasMineResponse.getJoinedGroups() != null)
			{
				this.joinedGroups = new ArrayList<Group>(datasMineResponse.getJoinedGroups());
			}
			
			this.myMessagesCount = datasMineResponse.getMyMessagesCount();
			this.myPostsCount = datasMineResponse.getMyPostsCount();
			this.myPollsCount = datasMineResponse.getMyPollsCount();
			this.myPhotosCount = datasMineResponse.getMyPhotosCount();
			this.myFavoritesCount = datasMineResponse.getMyFavoritesCount();
			this.myRepliesCount = datasMineResponse.getMyRepliesCount();
			this.numPages = datasMineResponse.getNumPages();
		}
	}

	public static DatasMineResponse fromJSONObject(JSONObject json) throws JSONException
	{
		DatasMineResponse dmr = new DatasMineResponse();
        // getInt throws JSONException if any of these six count keys is missing, so each key is
        // mandatory.
        dmr.setMyMessagesCount(json.getInt("my_messages_count"));
        dmr.setMyPostsCount(json.getInt("my_posts_count"));
        dmr.setMyRepliesCount(json.getInt("my_replies_count"));
        dmr.setMyPollsCount(json.getInt("my_polls_count"));
        dmr.setMyPhotosCount(json.getInt("my_photos_count"));
        dmr.setMyFavoritesCount(json.getInt("my_favorites_count"));
        // The page count is optional and defaults to 1, so paging code can rely on at least one
        // page.
        if (json.has("num_pages")) {
        	dmr.setNumPages(json.getInt("num_pages"));
        } else {
        	dmr.setNumPages(1);
        }
        
        // Favorite groups
        JSONArray favoriteGroupsArray = json.getJSONArray("favorite_groups");
        // An empty array leaves favoriteGroups null rather than an empty list. Callers must
        // null-check getFavoriteGroups.
        if (favoriteGroupsArray != null && favoriteGroupsArray.length() > 0) {
        	List<Group> favoriteGroups = new ArrayList<Group>();
			for (int i = 0; i < favoriteGroupsArray.length(); i++) {
				JSONObject jsonObject = favoriteGroupsArray.getJSONObject(i);
				JSONObject groupJson = jsonObject.getJSONObject("group");
				Group group = JsonBeanUtils.convertJSONObjectToBean(groupJson, Group.class);
				favoriteGroups.add(group);
			}
			dmr.setFavoriteGroups(favoriteGroups);
        }
        
        // Joined groups
        JSONArray joinedGroupsArray = json.getJSONArray("joined_groups");
        // Same rule as the favorites: a present but empty "joined_groups" leaves joinedGroups
        // null.
        if (joinedGroupsArray != null && joinedGroupsArray.length() > 0) {
        	List<Group> joinedGroups = new ArrayList<Group>();
			for (int i = 0; i < joinedGroupsArray.length(); i++) {
				JSONObject jsonObject = joinedGroupsArray.getJSONObject(i);
				JSONObject groupJson = jsonObject.getJSONObject("group");
				Group group = JsonBeanUtils.convertJSONObjectToBean(groupJson, Group.class);
				joinedGroups.add(group);
			}
			dmr.setJoinedGroups(joinedGroups);
        }
        
        return dmr;
	}
	
	public List<Group> getFavoriteGroups() {
		return favoriteGroups;
	}
	public void setFavoriteGroups(List<Group> favoriteGroups) {
		this.favoriteGroups = favoriteGroups;
	}
	
	public List<Group> getJoinedGroups() {
		return joinedGroups;
	}
	public void setJoinedGroups(List<Group> joinedGroups) {
		this.joinedGroups = joinedGroups;
	}
	
	public int getMyMessagesCount() {
		return myMessagesCount;
	}
	public void setMyMessagesCount(int myMessagesCount) {
		this.myMessagesCount = myMessagesCount;
	}
	
	public int getMyPostsCount() {
		return myPostsCount;
	}
	public void setMyPostsCount(int myPostsCount) {
		this.myPostsCount = myPostsCount;
	}
	
	public int getMyRepliesCount() {
		return myRepliesCount;
	}
	public void setMyRepliesCount(int myRepliesCount) {
		this.myRepliesCount = myRepliesCount;
	}
	
	public int getMyPollsCount() {
		return myPollsCount;
	}
	public void setMyPollsCount(int myPollsCount) {
		this.myPollsCount = myPollsCount;
	}

	public int getMyPhotosCount() {
		return myPhotosCount;
	}
	public void setMyPhotosCount(int myPhotosCount) {
		this.myPhotosCount = myPhotosCount;
	}

	public int getMyFavoritesCount() {
		return myFavoritesCount;
	}
	public void setMyFavoritesCount(int myFavoritesCount) {
		this.myFavoritesCount = myFavoritesCount;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}
}
