/*
 * Models a configurable notification with its name, notification, group and list of rules, built
 * from a JSON array. listFromJSONArray unwraps each entry, fills the bean through JsonBeanUtils
 * and then builds the rule list by hand; getRuleForType later picks a rule out of that list by its
 * method key.
 */
package com.midevan.community.model;

import android.util.Log;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurableNotification {
	
	private static final String TAG = "ConfigurableNotification";

	String name;
	
	String notification;
	
	String group;
	
	/**
	 * Stays null unless the entry's JSON has a "rules" key.
	 */
	List<NotificationRule> rules;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public List<NotificationRule> getRules() {
		return rules;
	}

	public void setRules(List<NotificationRule> rules) {
		this.rules = rules;
	}

	public static List<ConfigurableNotification> listFromJSONArray(
			JSONArray configurableNotificationsJson) {

		List<ConfigurableNotification> result = new ArrayList<ConfigurableNotification>();
		
		for(int i=0; i<configurableNotificationsJson.length(); i++) {
			// a bad entry is logged and skipped
			try {
				// Each element is expected in the form {"configurable_notification": {...}};
				// getJSONObject throws JSONException when that key is missing.
				JSONObject configurableNotificationJSONObject = (JSONObject)configurableNotificationsJson.get(i);
				JSONObject configurableNotificationsJson2 = configurableNotificationJSONObject.getJSONObject("configurable_notification");
				ConfigurableNotification configurableNotification = JsonBeanUtils.convertJSONObjectToBean(configurableNotificationsJson2, ConfigurableNotification.class);
				// When "rules" is present, the list is rebuilt from it here, with each element
				// unwrapped from "notification_rule".
				if(configurableNotificationsJson2.has("rules")) {
					configurableNotification.rules = new ArrayList<NotificationRule>();
					JSONArray rules = configurableNotificationsJson2.getJSONArray("rules");
					for(int j=0; j<rules.length(); j++) {
						JSONObject ruleJSONObject = (JSONObject)rules.get(j);
						// optJSONObject yields null when "notification_rule" is missing or is not
						// an object, and that null is passed on to the converter.
						NotificationRule notificationRule = JsonBeanUtils.convertJSONObjectToBean(ruleJSONObject.optJSONObject("notification_rule"), NotificationRule.class);
						configurableNotification.rules.add(notificationRule);
					}
				}
				result.add(configurableNotification);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return result;
	}

	/** Gets the rule whose method key matches ruleName, or null. */
	public NotificationRule getRuleForType(String ruleName) {
		// Returns the first rule in list order whose method key equals ruleName; rules with a null
		// key are skipped, and a null ruleName matches nothing.
		if(this.rules != null && rules.size() > 0) {
			for(NotificationRule rule : rules) {
				if(rule.getMethodKey() != null && rule.getMethodKey().equals(ruleName)) {
					return rule;
				}
			}
		}
		return null;
	}


}
