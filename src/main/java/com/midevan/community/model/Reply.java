/*
 * Models a forum reply with reaction flags and counts, mapped from JSON by
 * JsonBeanUtils.convertJSONObjectToBean and optionally carrying the post it answers.
 * fromJSONObjectWithPost parses the embedded post_json string and picks the Post subclass from
 * whichever wrapper key is present. The static toJSON methods build the wrapped request body for a
 * new reply. Identity, through equals and hashCode, depends on the reply id alone.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches the wrapper key written by toJSON, which uses the literal "reply" rather than this
	 * constant.
	 */
	public static final String JSON_KEY = "reply";
	int id; // reply id
	int postId;
	int forumId;
	int userId;
	Date createdAt;
	String assignedPhotoJson;
	String body;
	String authorUsername;
	boolean isLike;
	boolean isHelpful;
	boolean isSupportive;
	int likeCount;
	int helpfulCount;
	int supportiveCount;
	String groupName;
	String postTitle;
	String userPhotoUrl;
	/**
	 * The post being answered; only fromJSONObjectWithPost fills it from JSON, and it stays null
	 * when "post_json" is absent.
	 */
	Post replyToPost;
	
	public static Reply fromJSONObjectWithPost(JSONObject json) throws JSONException {
		Reply reply = JsonBeanUtils.convertJSONObjectToBean(json, Reply.class);
		if (json.has("post_json")) {
			// "post_json" holds a whole JSON document as a string, so it is parsed a second time
			// into its own object.
			String postJsonString = json.getString("post_json");
			JSONObject postJsonObj = new JSONObject(postJsonString);
			Post post = null;
			// Keys are checked in this order and the first one present wins; an object with both
			// "video_post" and "post" yields a VideoPost. When no key matches, replyToPost is set
			// to null.
			if (postJsonObj.has("video_post")) {
				post = JsonBeanUtils.convertJSONObjectToBean(postJsonObj.getJSONObject("video_post"), VideoPost.class);
			} else if (postJsonObj.has("audio_post")) {
				post = JsonBeanUtils.convertJSONObjectToBean(postJsonObj.getJSONObject("audio_post"), AudioPost.class);
			} else if (postJsonObj.has("photo_post")) {
				post = JsonBeanUtils.convertJSONObjectToBean(postJsonObj.getJSONObject("photo_post"), PhotoPost.class);
			} else if (postJsonObj.has("post")) {
				post = JsonBeanUtils.convertJSONObjectToBean(postJsonObj.getJSONObject("post"), Post.class);
			}
			reply.setReplyToPost(post);
		}
		return reply;
	}
	
	/**
	 * Two replies are equal whenever their ids match, even if every other field differs; replies
	 * whose id was never set both hold 0 and compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Reply) {
			Reply comparison = (Reply)obj;
			if (comparison.getId() == getId()) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		// Returns the id itself, so replies that are equal by id share a hash code.
		return getId();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createAt) {
		this.createdAt = createAt;
	}

	public String getAssignedPhotoJson() {
		return assignedPhotoJson;
	}

	public void setAssignedPhotoJson(String assignedPhotoJson) {
		this.assignedPhotoJson = assignedPhotoJson;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getAuthorUsername() {
		return authorUsername;
	}

	public void setAuthorUsername(String authorUsername) {
		this.authorUsername = authorUsername;
	}

	public boolean isLike() {
		return isLike;
	}

	public void setIsLike(boolean isLike) {
		this.isLike = isLike;
	}

	public boolean isHelpful() {
		return isHelpful;
	}

	public void setIsHelpful(boolean isHelpful) {
		this.isHelpful = isHelpful;
	}

	public boolean isSupportive() {
		return isSupportive;
	}

	public void setIsSupportive(boolean isSupportive) {
		this.isSupportive = isSupportive;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getHelpfulCount() {
		return helpfulCount;
	}

	public void setHelpfulCount(int helpfulCount) {
		this.helpfulCount = helpfulCount;
	}

	public int getSupportiveCount() {
		return supportiveCount;
	}

	public void setSupportiveCount(int supportiveCount) {
		this.supportiveCount = supportiveCount;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}

	public Post getReplyToPost() {
		return replyToPost;
	}

	public void setReplyToPost(Post replyToPost) {
		this.replyToPost = replyToPost;
	}

	public static JSONObject toJSON(String replyText) throws JSONException {
		// Delegates with a null post, so the body carries only the reply text, without post_id or
		// forum_id.
		return Reply.toJSON(null, replyText);
	}
	
	public static JSONObject toJSON(Post post, String replyText)
			throws JSONException {
		// Output shape is {"reply": {"body": text, "post_id": id, "forum_id": id}}, with the two
		// ids written only when post is non-null.
		JSONObject newReplyJson = new JSONObject();
		newReplyJson.put("body", replyText);
		if (post != null) {
			newReplyJson.put("post_id", post.getId());
			newReplyJson.put("forum_id", post.getForumId());
		}
		JSONObject newMainJson = new JSONObject();
		newMainJson.put("reply", newReplyJson);
		return newMainJson;
	}
	
	public String toString() {
		String s = getClass().getSimpleName();
		// Only the body is shown; a null body prints as "null".
		s+= " body:" + getBody();
		return s;
	}
	
}
