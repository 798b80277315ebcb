package com.midevan.community.model.response;

import com.midevan.community.model.ConfigurableNotification;
import com.midevan.community.model.Group;
import com.midevan.community.model.NotificationPreference;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notifications of one category that the user can set, the user's current settings and, for
 * group notifications, the groups the user follows.
 */
public class NotificationPreferencesResponse
{
	List<ConfigurableNotification> configurableNotifications;
	NotificationPreference notificationPreference;
	List<Object> subscribedGroups;

	public static NotificationPreferencesResponse fromJSONObject(JSONObject json) throws JSONException
	{
		NotificationPreferencesResponse response = new NotificationPreferencesResponse();
		response.configurableNotifications = ConfigurableNotification.listFromJSONArray(json.getJSONArray("configurable_notifications"));
		response.notificationPreference = NotificationPreference.fromJSONObject(json.getJSONObject("notification_preference"));
		if (json.has("subscribed_groups")) {
			response.subscribedGroups = Group.fromJSON(json.getJSONArray("subscribed_groups"));
		}
		return response;
	}

	/**
	 * True when the user follows groups, whose settings are then shown per group.
	 */
	public boolean hasGroupPreferences() {
		return subscribedGroups != null && subscribedGroups.size() > 0;
	}

	public List<ConfigurableNotification> getConfigurableNotifications() { return configurableNotifications; }
	public NotificationPreference getNotificationPreference() { return notificationPreference; }
	public List<Object> getSubscribedGroups() { return subscribedGroups; }
}
