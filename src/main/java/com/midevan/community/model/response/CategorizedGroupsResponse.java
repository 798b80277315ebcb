/*
 * Holds groups and the category names they can belong to, parsed from the "groups" and
 * "group_categories" arrays of one JSON object. Each group element is unwrapped from its "group"
 * key and converted by JsonBeanUtils. The lookup helpers read the groups list, so they need a
 * filled response such as the one fromJSONObject returns, and on a bare instance they throw
 * NullPointerException.
 */
package com.midevan.community.model.response;

import android.util.Log;

import com.midevan.community.model.Group;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorizedGroupsResponse 
{
	private static final String TAG = "CategorizedGroupsResponse";
	List<Group> groups;
	List<String> groupCategories;
	
	public CategorizedGroupsResponse() {
	}
	
	public static CategorizedGroupsResponse fromJSONObject(JSONObject json) throws JSONException
	{
		List<String> groupCategories = new ArrayList<String>();
		List<Group> groups = new ArrayList<Group>();
		
		JSONArray groupCategoriesJsonArray = json.getJSONArray("group_categories");
		for(int i = 0; i < groupCategoriesJsonArray.length(); i++) {
			String groupCategoryName = groupCategoriesJsonArray.getString(i);
			groupCategories.add(groupCategoryName);
		}
		
		JSONArray groupsArray = json.getJSONArray("groups");
		for (int i = 0; i < groupsArray.length(); i++) {
			JSONObject jsonObject = groupsArray.getJSONObject(i);
			JSONObject groupJson = jsonObject.getJSONObject("group");
			Group group = JsonBeanUtils.convertJSONObjectToBean(groupJson, Group.class);
			groups.add(group);
		}
		
		CategorizedGroupsResponse response = new CategorizedGroupsResponse();
		response.setGroupCategories(groupCategories);
		response.setGroups(groups);
		
		return response;
	}
	
	public List<Group> getGroups() {
		return groups;
	}
	
	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<String> getGroupCategories() {
		return groupCategories;
	}

	public void setGroupCategories(List<String> groupCategories) {
		this.groupCategories = groupCategories;
	}
	
	/**
	 * The result is index-aligned with getGroups: urls[i] is the thumbnail URL of groups.get(i),
	 * and it can hold nulls if a group has no thumbnail.
	 */
	public String[] getGroupPhotoThumbnailUrlList()
	{
		List<Group> groups = this.getGroups();
		String[] urls = new String[groups.size()];
		
		for (int i = 0; i < groups.size(); i++)
		{
			Group group = groups.get(i);
			String url = group.getGroupPhotoThumbnailUrl();
			urls[i] = url;
		}
		
		return urls;
	}
	
	/**
	 * Linear scan that returns the first group whose id matches, or null when none does. A
	 * duplicate id later in the list is never reached.
	 */
	public Group getGroupById(int groupId)
	{
		List<Group> groups = this.getGroups();
		for (Group group : groups)
		{
			if (group.getId() == groupId)
			{
				return group;
			}
		}
		
		return null;
	}

	/**
	 * Keeps the server's category order but drops every category that no group names. For example,
	 * categories ["A","B"] with groups only in "A" give ["A"] and log "B". The match uses
	 * List.indexOf, which relies on String.equals, so it is case-sensitive and must be exact.
	 */
	public List<String> getGroupCategoriesPopulated()
	{
		List<String> populatedCategoryNames = new ArrayList<String>();
		
		for (Group group : this.getGroups()) {
			String categoryName = group.getCategoryName();
			populatedCategoryNames.add(categoryName);
		}
		
		List<String> filteredGroupCategories = new ArrayList<String>();
		for (String groupCategory : this.getGroupCategories()) {		
		    if (populatedCategoryNames.indexOf(groupCategory) > -1) {
		    	filteredGroupCategories.add(groupCategory);
		    } else {
		    	Log.e(TAG, "Group category with no groups:" + groupCategory);
		    }
		}
	    
	    return filteredGroupCategories;

	}
}
