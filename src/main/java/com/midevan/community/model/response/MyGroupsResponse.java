package com.midevan.community.model.response;

import com.midevan.community.model.Group;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's groups, each wrapped as {"group": {...}}; the list holds Group objects.
 */
public class MyGroupsResponse
{
	List<Object> groups;

	public static MyGroupsResponse fromJSONObject(JSONObject json) throws JSONException
	{
		MyGroupsResponse response = new MyGroupsResponse();
		response.groups = Group.fromJSON(json.getJSONArray("groups"));
		return response;
	}

	public List<Object> getGroups() { return groups; }
}
