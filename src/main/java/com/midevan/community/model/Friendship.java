/*
 * Builds a Friendship from server JSON in two steps. Bean conversion fills id, userId, friendId
 * and state, then userFromJSON parses the nested "user" and "friend" objects into User objects.
 * Membership.fromJSONObject also calls userFromJSON for its own nested user.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friendship as read from the server under "friendship". "state" is "requested" until the
 * friend accepts. The nested "user" and "friend" may be bare or wrapped as {"user": {...}}.
 */
public class Friendship
{
	int id;
	int userId;
	int friendId;
	String state;
	User user;
	User friend;

	public static Friendship fromJSONObject(JSONObject json) throws JSONException
	{
		Friendship friendship = JsonBeanUtils.convertJSONObjectToBean(json, Friendship.class);
		friendship.setUser(userFromJSON(json, "user"));
		friendship.setFriend(userFromJSON(json, "friend"));
		return friendship;
	}

	static User userFromJSON(JSONObject aJson, String aKey) throws JSONException
	{
		// A missing or null key gives a null User instead of throwing, so getUser() and
		// getFriend() can return null.
		if (!JsonBeanUtils.hasNotNull(aJson, aKey)) {
			return null;
		}
		JSONObject userJson = aJson.getJSONObject(aKey);
		// has("user") picks the inner object when the value is wrapped; otherwise the value itself
		// is parsed.
		return User.fromJSONObject(userJson.has("user") ? userJson.getJSONObject("user") : userJson);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getFriendId() { return friendId; }
	public void setFriendId(int friendId) { this.friendId = friendId; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
	public User getFriend() { return friend; }
	public void setFriend(User friend) { this.friend = friend; }
}
