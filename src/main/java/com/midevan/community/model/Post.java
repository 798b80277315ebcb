/*
 * Holds one group post and serializes its editable part. toJSON writes title, body and forum id
 * under whatever key getJsonKeyName returns, so subclasses such as AudioPost get their own wrapper
 * key from the same method. Post is Serializable with a fixed serialVersionUID, so its
 * non-transient fields, subclass fields included, go through Java serialization; PhotoPost marks
 * its Uri, Bitmap and holder transient for this.
 */
package com.midevan.community.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group post as read from the server under "post". Subclasses change the JSON key and the type.
 */
public class Post implements Serializable
{
	/**
	 * Fixed so that instances written earlier still read back after compatible field changes. Each
	 * subclass declares its own value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is hidden rather than overridden: code that reads Post.JSON_KEY for an
	 * AudioPost still gets "post". That is why toJSON calls getJsonKeyName instead.
	 */
	public static final String JSON_KEY = "post";

	/** Reaction kinds; getValue() is the kind= parameter of toggle_like. */
	public enum Toggle {
		/**
		 * Each constant carries the lowercase text sent to the server. Renaming a constant leaves
		 * that text unchanged; editing the string changes the request.
		 */
		LIKE("like"), HELPFUL("helpful"), SUPPORTIVE("supportive");
		private final String mValue;
		Toggle(String aValue) { mValue = aValue; }
		public String getValue() { return mValue; }
	}

	int id;
	int forumId;
	int userId;
	String title;
	String body;
	String authorUsername;
	String groupName;
	String userPhotoUrl;
	Date createdAt;
	Date repliedAt;
	String repliedByUsername;
	int repliesCount;
	String badgeId;
	String badgeUrl;
	List<String> childIds;
	String childName;
	String milestoneText;
	Date milestoneDate;
	boolean isSharedToFb;
	boolean isSharedToKf;
	boolean isSharedToTw;
	List<Integer> legacyGroupIds;
	String link;
	int likeCount;
	int helpfulCount;
	int supportiveCount;
	boolean isLike;
	boolean isHelpful;
	boolean isSupportive;
	boolean isFavorite;

	/**
	 * Subclasses override this; toJSON uses it as the wrapper key, so an AudioPost yields
	 * {"audio_post": {...}}.
	 */
	public String getJsonKeyName() { return JSON_KEY; }
	/**
	 * "Post" here; AudioPost returns "AudioPost" and PhotoPost returns "PhotoPost".
	 */
	public String getPostType() { return "Post"; }

	/**
	 * {"post": {"title", "body", "forum_id"}}; a null title or body is left out.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("body", body);
		// forumId is an int, so forum_id is always written; an unset forum goes out as 0.
		json.put("forum_id", forumId);
		// Calls the overridable method, not the static constant, so a subclass's key is used.
		return new JSONObject().put(getJsonKeyName(), json);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getForumId() { return forumId; }
	public void setForumId(int forumId) { this.forumId = forumId; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public String getAuthorUsername() { return authorUsername; }
	public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getUserPhotoUrl() { return userPhotoUrl; }
	public void setUserPhotoUrl(String userPhotoUrl) { this.userPhotoUrl = userPhotoUrl; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
	public Date getRepliedAt() { return repliedAt; }
	public void setRepliedAt(Date repliedAt) { this.repliedAt = repliedAt; }
	public String getRepliedByUsername() { return repliedByUsername; }
	public void setRepliedByUsername(String repliedByUsername) { this.repliedByUsername = repliedByUsername; }
	public int getRepliesCount() { return repliesCount; }
	public void setRepliesCount(int repliesCount) { this.repliesCount = repliesCount; }
	public String getBadgeId() { return badgeId; }
	public void setBadgeId(String badgeId) { this.badgeId = badgeId; }
	public String getBadgeUrl() { return badgeUrl; }
	public void setBadgeUrl(String badgeUrl) { this.badgeUrl = badgeUrl; }
	public List<String> getChildIds() { return childIds; }
	public void setChildIds(List<String> childIds) { this.childIds = childIds; }
	public String getChildName() { return childName; }
	public void setChildName(String childName) { this.childName = childName; }
	public String getMilestoneText() { return milestoneText; }
	public void setMilestoneText(String milestoneText) { this.milestoneText = milestoneText; }
	public Date getMilestoneDate() { return milestoneDate; }
	public void setMilestoneDate(Date milestoneDate) { this.milestoneDate = milestoneDate; }
	public boolean getIsSharedToFb() { return isSharedToFb; }
	public void setIsSharedToFb(boolean isSharedToFb) { this.isSharedToFb = isSharedToFb; }
	public boolean getIsSharedToKf() { return isSharedToKf; }
	public void setIsSharedToKf(boolean isSharedToKf) { this.isSharedToKf = isSharedToKf; }
	public boolean getIsSharedToTw() { return isSharedToTw; }
	public void setIsSharedToTw(boolean isSharedToTw) { this.isSharedToTw = isSharedToTw; }
	public List<Integer> getLegacyGroupIds() { return legacyGroupIds; }
	public void setLegacyGroupIds(List<Integer> legacyGroupIds) { this.legacyGroupIds = legacyGroupIds; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public int getLikeCount() { return likeCount; }
	public void setLikeCount(int likeCount) { this.likeCount = likeCount; }
	public int getHelpfulCount() { return helpfulCount; }
	public void setHelpfulCount(int helpfulCount) { this.helpfulCount = helpfulCount; }
	public int getSupportiveCount() { return supportiveCount; }
	public void setSupportiveCount(int supportiveCount) { this.supportiveCount = supportiveCount; }
	public boolean isLike() { return isLike; }
	public void setIsLike(boolean isLike) { this.isLike = isLike; }
	public boolean isHelpful() { return isHelpful; }
	public void setIsHelpful(boolean isHelpful) { this.isHelpful = isHelpful; }
	public boolean isSupportive() { return isSupportive; }
	public void setIsSupportive(boolean isSupportive) { this.isSupportive = isSupportive; }
	public boolean isFavorite() { return isFavorite; }
	public void setIsFavorite(boolean isFavorite) { this.isFavorite = isFavorite; }
}
