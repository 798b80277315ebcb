package com.midevan.community.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the server to share an entity (post, poll, parenting info) on the user's Facebook
 * wall with the user's token.
 */
public class FacebookShare
{
	String entityType;
	String entityId;
	Map<String, String> params;
	String fbAccessToken;

	/**
	 * {"facebook_share": {"entity_type", "entity_id", "fb_access_token", "params": {...}}}.
	 */
	public JSONObject getWrappedJSONObject() throws JSONException {
		JSONObject share = new JSONObject();
		share.put("entity_type", entityType);
		share.put("entity_id", entityId);
		share.put("fb_access_token", fbAccessToken);
		if (params != null) {
			share.put("params", new JSONObject(params));
		}
		return new JSONObject().put("facebook_share", share);
	}

	public void setEntityType(String entityType) { this.entityType = entityType; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
	public void setParams(Map<String, String> params) { this.params = params; }
	public void setFbAccessToken(String fbAccessToken) { this.fbAccessToken = fbAccessToken; }
}
