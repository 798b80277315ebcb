package com.midevan.community.model.response;

import com.midevan.community.model.Group;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a group search, each group wrapped as {"group": {...}}. A missing "num_pages"
 * means 1.
 */
public class GroupsSearchResponse
{
	List<Group> groups;
	int numPages;

	@SuppressWarnings("unchecked")
	public static GroupsSearchResponse fromJSONObject(JSONObject json) throws JSONException
	{
		GroupsSearchResponse response = new GroupsSearchResponse();
		response.numPages = json.optInt("num_pages", 1);
		response.groups = (List<Group>) (List<?>) Group.fromJSON(json.getJSONArray("groups"));
		return response;
	}

	public List<Group> getGroups() { return groups; }
	public int getNumPages() { return numPages; }
}
