/*
 * Represents one named notification setting, optionally tied to a group, with a list of delivery
 * method strings, parsed from JSON that may be wrapped under "notification_setting". Equality and
 * hashing look only at name and group id, so two settings that differ only in methods count as
 * equal.
 */
package com.midevan.community.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetting {
	private String name;
	private String groupId; 
	private List<String> methods;
	
	public static NotificationSetting fromJSONObject(JSONObject json)
	throws JSONException {
		if (json.has("notification_setting")) {
			json = json.getJSONObject("notification_setting");
		}
		NotificationSetting notificationSetting = new NotificationSetting();
		notificationSetting.setName(json.getString("name"));
		// Both "name" and "group_id" must be present or getString throws JSONException; methods
		// stays null when "methods" is absent.
		notificationSetting.setGroupId(json.getString("group_id"));
		if (json.has("methods")) {
			List<String> methods = new ArrayList<String>();
			JSONArray methodsJsonArray = json.getJSONArray("methods");
			for (int i = 0; i < methodsJsonArray.length(); i++) {
				String method = methodsJsonArray.getString(i);
				methods.add(method);
			}
			notificationSetting.setMethods(methods);
		}
		return notificationSetting;
	}
	
	@Override
	public int hashCode() {
		// Hashes the concatenation of name and group id, which keeps it consistent with equals; a
		// null part becomes the text "null", so name "reply" with group null hashes as
		// "replynull".
		return (getName() + getGroupId()).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NotificationSetting)) {
			return false;
		}
		NotificationSetting other = (NotificationSetting) o;
		// Each part is compared null-safely, so two settings that both have a null group id are
		// equal when their names match.
		return (getName() == null ? other.getName() == null : getName().equals(other.getName()))
				&& (getGroupId() == null ? other.getGroupId() == null : getGroupId().equals(other.getGroupId()));
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public List<String> getMethods() {
		return methods;
	}
	public void setMethods(List<String> methods) {
		this.methods = methods;
	}
}
