// Stand-in for the Facebook SDK 3 GraphUser: a user read from its JSON object.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	private final JSONObject mJson;

	public GraphUser(JSONObject aJson) { mJson = aJson; }

	public String getName() { return mJson.optString("name", null); }

	public JSONObject getInnerJSONObject() { return mJson; }
}
