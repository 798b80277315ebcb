package com.midevan.community.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named JSON document the server keeps for the user, read under "application_data".
 */
public class ApplicationData
{
	int id;
	String name;
	String json;

	/**
	 * {"application_data": {"name", "json"}}.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("name", name);
		data.put("json", json);
		return new JSONObject().put("application_data", data);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setJson(String json) { this.json = json; }
}
