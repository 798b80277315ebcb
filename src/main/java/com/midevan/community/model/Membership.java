package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group membership as read from the server under "membership". "state" is "active",
 * "requested" or "needs_approval". The nested "user" may be bare or wrapped as {"user": {...}}.
 */
public class Membership
{
	int id;
	String state;
	User user;

	public static Membership fromJSONObject(JSONObject json) throws JSONException
	{
		Membership membership = JsonBeanUtils.convertJSONObjectToBean(json, Membership.class);
		membership.setUser(Friendship.userFromJSON(json, "user"));
		return membership;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
}
