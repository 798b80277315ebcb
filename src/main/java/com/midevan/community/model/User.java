/*
 * Models a community user account with counters, tokens and photo URLs, plus an optional profile
 * and friendship. fromJSONObject first maps the flat fields through
 * JsonBeanUtils.convertJSONObjectToBean, then parses the nested "user_profile" and "friendship"
 * objects. Each nested object arrives wrapped a second time under its own key. Users compare equal
 * and hash by id alone, and toString reports the username plus any profile and friendship.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Values meant for the gender field; nothing in this class checks that gender holds one of
	 * them.
	 */
	public static final int FEMALE = 0;
	public static final int MALE = 1;

	int id;
	int fbUserId;
	String username;
	String password;
	int gender;
	Date birthDate;
	String email;
	String userPhotoUrl;
	String userPhotoThumbnailUrl;
	boolean isVerified;
	boolean isBlocked;
	String token;
	String twitterToken;
	String apnToken;
	String timeZone;
	Date createdAt;

	int usageCount;
	int numPosts;
	int numReplies;
	int numPolls;
	int unreadMessagesCount;

	UserProfile userProfile;
	Friendship friendship;

	public static User fromJSONObject(JSONObject json) throws JSONException {
		User user = JsonBeanUtils.convertJSONObjectToBean(json, User.class);
		// The profile is read from user_profile.user_profile; if the outer key exists but the
		// inner one does not, getJSONObject throws and the JSONException leaves this method.
		if (json.has("user_profile")) {
			UserProfile userProfile = UserProfile.fromJSONObject(json
					.getJSONObject("user_profile").getJSONObject("user_profile"));
			user.setUserProfile(userProfile);
			// Copy the thumbnail url from the user to the profile when the profile has none
			if (userProfile != null && userProfile.getUserPhotoThumbnailUrl() == null && user.getUserPhotoThumbnailUrl() != null) {
				userProfile.setUserPhotoThumbnailUrl(user.getUserPhotoThumbnailUrl());
			}
		}

		// Friendship is double-wrapped the same way, under friendship.friendship; without the key
		// the user keeps a null friendship.
		if (json.has("friendship")) {
			Friendship friendship = JsonBeanUtils.convertJSONObjectToBean(json
					.getJSONObject("friendship").getJSONObject("friendship"),
					Friendship.class);
			user.setFriendship(friendship);
		}

		return user;
	}

	/**
	 * Equality uses only the id, so two users whose ids were never set both hold 0 and compare
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			User comparison = (User) obj;
			if (comparison.getId() == getId()) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		// Returning the id keeps hashCode consistent with the id-only equals.
		return getId();
	}

	public int getId() {
		return id;
	}

	public void setId(int userId) {
		this.id = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUsageCount() {
		return usageCount;
	}

	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	public String getTwitterToken() {
		return twitterToken;
	}

	public void setTwitterToken(String twitterToken) {
		this.twitterToken = twitterToken;
	}

	public String getApnToken() {
		return apnToken;
	}

	public void setApnToken(String apnToken) {
		this.apnToken = apnToken;
	}

	public int getNumPosts() {
		return numPosts;
	}

	public void setNumPosts(int numPosts) {
		this.numPosts = numPosts;
	}

	public int getNumReplies() {
		return numReplies;
	}

	public void setNumReplies(int numReplies) {
		this.numReplies = numReplies;
	}

	public int getNumPolls() {
		return numPolls;
	}

	public void setNumPolls(int numPolls) {
		this.numPolls = numPolls;
	}

	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
	}

	public int getFbUserId() {
		return fbUserId;
	}

	public void setFbUserId(int fbUserId) {
		this.fbUserId = fbUserId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}

	public String getUserPhotoThumbnailUrl() {
		return userPhotoThumbnailUrl;
	}

	public void setUserPhotoThumbnailUrl(String userPhotoThumbnailUrl) {
		this.userPhotoThumbnailUrl = userPhotoThumbnailUrl;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setIsBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public Friendship getFriendship() {
		return friendship;
	}

	public void setFriendship(Friendship friendship) {
		this.friendship = friendship;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String toString() {
		// The profile and friendship text is appended only when each is set, so a bare user with
		// username "x" prints as "User username:x".
		String s = getClass().getSimpleName();
		s += " username:" + getUsername();
		if (getUserProfile() != null) {
			s += " user_profile:" + getUserProfile().toString();
		}
		if (getFriendship() != null) {
			s += " friendship:" + getFriendship().toString();
		}
		return s;
	}

}
