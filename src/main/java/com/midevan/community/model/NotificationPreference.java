/*
 * Converts a JSON notification preference into a model holding a user's notification settings,
 * converts it back, and looks settings up by type and group. fromJSONObject accepts either a bare
 * object or one wrapped under "notification_preference". It builds each list entry through
 * NotificationSetting.fromJSONObject and leaves a list null when its key is absent.
 * getNotificationSetting searches only the notifications list, never groupNotifications.
 * getOrCreateNotificationSetting falls back to a new setting when that search finds nothing.
 */
package com.midevan.community.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPreference {
	private String id;
	private String userId;
	private List<NotificationSetting> notifications;
	private List<NotificationSetting> groupNotifications; 
	
	public static NotificationPreference fromJSONObject(JSONObject json)
	throws JSONException {
		// Unwrapping here lets both the wrapped and the bare form parse; every key below is read
		// from the inner object.
		if (json.has("notification_preference")) {
			json = json.getJSONObject("notification_preference");
		}
		NotificationPreference notificationPreference = new NotificationPreference();
		// getString throws JSONException when "notification_preference_id" or "user_id" is
		// missing, so both keys are required, while the two lists are optional.
		notificationPreference.setId(json.getString("notification_preference_id"));
		notificationPreference.setUserId(json.getString("user_id"));
		if (json.has("notifications")) {
			List<NotificationSetting> notificationSettings = new ArrayList<NotificationSetting>();
			JSONArray notificationSettingsJsonArray = json.getJSONArray("notifications");
			for (int i = 0; i < notificationSettingsJsonArray.length(); i++) {
				JSONObject notificationSettingJson = notificationSettingsJsonArray.getJSONObject(i);
				NotificationSetting notificationSetting = NotificationSetting.fromJSONObject(notificationSettingJson);
				notificationSettings.add(notificationSetting);
			}
			notificationPreference.setNotifications(notificationSettings);
		}
		// Parsed the same way as notifications; an absent key leaves groupNotifications null
		// rather than an empty list.
		if (json.has("group_notifications")) {
			List<NotificationSetting> notificationSettings = new ArrayList<NotificationSetting>();
			JSONArray notificationSettingsJsonArray = json.getJSONArray("group_notifications");
			for (int i = 0; i < notificationSettingsJsonArray.length(); i++) {
				JSONObject notificationSettingJson = notificationSettingsJsonArray.getJSONObject(i);
				NotificationSetting notificationSetting = NotificationSetting.fromJSONObject(notificationSettingJson);
				notificationSettings.add(notificationSetting);
			}
			notificationPreference.setGroupNotifications(notificationSettings);
		}
		return notificationPreference;
	}
	
	public JSONObject toJSONObject()
	throws JSONException {
		// The id is not written, so the result lacks the "notification_preference_id" key that
		// fromJSONObject requires; only the two lists and user_id are sent, wrapped under
		// "notification_preference".
		JSONObject json = new JSONObject();
		json.put("notifications", notifications);
		json.put("group_notifications", groupNotifications);
		json.put("user_id", userId);
		JSONObject wrapper = new JSONObject();
		wrapper.put("notification_preference", json);
		return wrapper;
	}
	
	// A "null" or missing group id on either side matches any group
	public NotificationSetting getNotificationSetting(String type, String groupId) {
		// Returns the first setting in list order whose name equals type and whose group passes
		// the rule above. For example, with settings (reply, g1) then (reply, g2), a lookup of
		// (reply, g2) returns the g2 entry, but (reply, null) returns the g1 entry. Returns null
		// when the list is null or nothing matches.
		if (notifications != null) {
			for (NotificationSetting ns : notifications) {
				if (ns.getName().equals(type)) {
					if (groupId == null || groupId.equals("null") 
							|| ns.getGroupId() == null || ns.getGroupId().equals("null")
							|| groupId.equals(ns.getGroupId())) { 
						return ns;
					}
				}
			}
		}
		return null;
	}
	
	public NotificationSetting getOrCreateNotificationSetting(String type, String groupId) {
		NotificationSetting ns = getNotificationSetting(type, groupId);
		// The new setting is not added to notifications, so a caller that wants it kept must store
		// it itself; its methods list stays null.
		if (ns == null) {
			ns = new NotificationSetting();
			ns.setName(type);
			ns.setGroupId(groupId);
		}
		return ns;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<NotificationSetting> getNotifications() {
		return notifications;
	}
	public void setNotifications(List<NotificationSetting> notifications) {
		this.notifications = notifications;
	}
	public List<NotificationSetting> getGroupNotifications() {
		return groupNotifications;
	}
	public void setGroupNotifications(List<NotificationSetting> groupNotifications) {
		this.groupNotifications = groupNotifications;
	}

}
