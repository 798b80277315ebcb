/*
 * Parses a user's profile JSON into a user profile, lists of children, badges, groups and
 * friendships, and two counters. Each list element is unwrapped from its own key ("child",
 * "badge", "group", "friendship") and parsed in its own try block, so one bad element is logged
 * and dropped while the rest of the list is kept. A failure outside those per-element blocks, such
 * as a malformed user_profile or a key whose value is not an array, discards everything and
 * returns null. Absent keys leave the lists null and the counters 0.
 */
package com.midevan.kidfolio.model;

import android.util.Log;

import com.midevan.community.model.Badge;
import com.midevan.community.model.Child;
import com.midevan.community.model.Friendship;
import com.midevan.community.model.Group;
import com.midevan.community.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KidfolioUserProfile {

	private final static String TAG = "KidfolioUserProfile";
	
	UserProfile userProfile;
	List<Child> children;
	List<Badge> badges;
	List<Group> groups;
	List<Friendship> friendships;
	int recordTimeLimit;
	int unreadMessagesCount;
	
	public static KidfolioUserProfile fromJSONObject(JSONObject json) {

		KidfolioUserProfile response = null;
		
		try {
			response = new KidfolioUserProfile();
			if (json.has("user_profile")) {
				// user_profile is double-wrapped, as {"user_profile": {"user_profile": {...}}}; if
				// either level is missing or is not an object, the outer catch returns null for
				// the whole profile.
				UserProfile userProfile = UserProfile.fromJSONObject(json.getJSONObject("user_profile").getJSONObject("user_profile"));
				response.setUserProfile(userProfile);
			}
			
			if (json.has("children")) {
				JSONArray childrenArray = json.getJSONArray("children");
				List<Child> respChildren = new ArrayList<Child>();
				// For example, a three-element array whose second element lacks "child" yields a
				// two-element list, with the order kept.
				for (int i = 0; i < childrenArray.length(); i++) {
					try {
						JSONObject childObj = childrenArray.getJSONObject(i);
						Child child = Child.fromJSON(childObj.getJSONObject("child"));
						respChildren.add(child);
					} catch (Exception e2) {
						Log.e(TAG, e2.getMessage(), e2);
					}
				}
				// Set even when the list is empty, so a present but empty or all-bad array gives
				// an empty list rather than null.
				response.setChildren(respChildren);
			}
			
			if (json.has("badges")) {
				JSONArray badgesArray = json.getJSONArray("badges");
				List<Badge> respBadges = new ArrayList<Badge>();
				for (int i = 0; i < badgesArray.length(); i++) {
					try {
						JSONObject badgeObj = badgesArray.getJSONObject(i);
						Badge badge = Badge.fromJSON(badgeObj.getJSONObject("badge"));
						respBadges.add(badge);
					} catch (Exception e2) {
						Log.e(TAG, e2.getMessage(), e2);
					}
				}
				response.setBadges(respBadges);
			}
			
			if (json.has("groups")) {
				JSONArray groupsArray = json.getJSONArray("groups");
				List<Group> respGroups = new ArrayList<Group>();
				for (int i = 0; i < groupsArray.length(); i++) {
					try {
						JSONObject groupObj = groupsArray.getJSONObject(i);
						Group group = Group.fromJSONObject(groupObj.getJSONObject("group"));
						respGroups.add(group);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				response.setGroups(respGroups);
			}
			
			if (json.has("friendships")) {
				JSONArray friendshipsArray = json.getJSONArray("friendships");
				List<Friendship> respFriendships = new ArrayList<Friendship>();
				for (int i = 0; i < friendshipsArray.length(); i++) {
					try {
						JSONObject friendshipObj = friendshipsArray.getJSONObject(i);
						Friendship friendship = Friendship.fromJSONObject(friendshipObj.getJSONObject("friendship"));
						respFriendships.add(friendship);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				response.setFriendships(respFriendships);
			}
			
			if (json.has("unread_messages_count")) {
				// A separate try block, so a non-integer count is logged and stays 0 without
				// discarding the profile; record_time_limit below works the same way.
				try {
					response.setUnreadMessagesCount(json.getInt("unread_messages_count"));	
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			
			if (json.has("record_time_limit")) {
				try {
					response.setRecordTimeLimit(json.getInt("record_time_limit"));	
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Partial data is dropped on purpose at this level, so callers must handle a null
			// result.
			response = null;
		}
		
		return response;		
	}
	
	/*
	 * GETTERS AND SETTERS
	 */

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public List<Child> getChildren() {
		return children;
	}

	public void setChildren(List<Child> children) {
		this.children = children;
	}

	public List<Badge> getBadges() {
		return badges;
	}

	public void setBadges(List<Badge> badges) {
		this.badges = badges;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<Friendship> getFriendships() {
		return friendships;
	}

	public void setFriendships(List<Friendship> friendships) {
		this.friendships = friendships;
	}

	public int getRecordTimeLimit() {
		return recordTimeLimit;
	}

	public void setRecordTimeLimit(int recordTimeLimit) {
		this.recordTimeLimit = recordTimeLimit;
	}

	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
	}
	
	
}
