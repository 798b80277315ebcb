/*
 * Represents one community group read from server JSON, and can also turn its editable fields back
 * into a multipart HTTP body. fromJSON walks an array and unwraps each element's "group" object.
 * fromJSONObject fills the flat fields through JsonBeanUtils, then parses the moderators, creator
 * and membership by hand, since each is wrapped one level deeper. Identity for equals and hashCode
 * is the numeric id alone. Access checks combine the membershipType code with the membershipState
 * string, and getMultipartEntity reads whatever fields were set beforehand, including
 * imageFilename.
 */
package com.midevan.community.model;

import android.net.Uri;

import com.midevan.community.os.StringBody;
import com.midevan.community.util.JsonBeanUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
	int id;
	String groupId;
	String name;
	String description;
	/**
	 * Read by the isXxxGroup checks as 0 public, 1 private, 2 secret; any other value makes all
	 * three checks false.
	 */
	int membershipType;	
	Date createdAt;
	String welcomeHeader;
	String welcomeMessage;
	int membershipsCount;
	int pollsCount;
	String groupPhotoUrl;
	String groupPhotoThumbnailUrl;
	int postsCount;
	int repliesCount;
	String categoryName;
	/**
	 * Only the exact string "active" counts as membership in isActiveMember; null or any other
	 * state means not a member.
	 */
	String membershipState;
	List<User> moderators;
	User createdByUser;
	Membership membership;
	int groupCategoryId;
	int forumId;
	int createdBy;
	boolean isFavorite;
	boolean readOnly;
	boolean canModerate;
	Uri imageUri;
	/**
	 * Path of a local file; when non-null, getMultipartEntity attaches it as the group photo.
	 */
	String imageFilename;
	
	
	/**
	 * The bean converter sets the flat fields first, then the nested ones are overwritten here. A
	 * key that is absent or JSON null is skipped, so the field keeps whatever the converter left.
	 * A key that is present but lacks its inner wrapper ("user" or "membership") makes
	 * getJSONObject throw JSONException and fails the whole parse.
	 */
	public static Group fromJSONObject(JSONObject groupJson) throws JSONException {
		Group group = JsonBeanUtils.convertJSONObjectToBean(groupJson, Group.class);
 		 if (JsonBeanUtils.hasNotNull(groupJson, "moderators")) {
		     JSONArray mods = groupJson.getJSONArray("moderators");
		     List<User> moderators = new ArrayList<User>();
		     for (int i = 0 ; i < mods.length() ; i++) {
		     	// Each moderator entry wraps its user one level down, so [{"user":{"id":7}}]
		     	// yields a list with one User whose id is 7.
		     	JSONObject modUserJson = mods.getJSONObject(i).getJSONObject("user");
		    	 User modUser = JsonBeanUtils.convertJSONObjectToBean(modUserJson, User.class);
		    	 moderators.add(modUser);
		     }
		     group.setModerators(moderators);		    	     	
	     }
 		 if (JsonBeanUtils.hasNotNull(groupJson, "created_by_user")) {
		     // The creator arrives as {"user":{...}}, the same shape as a moderator entry.
		     JSONObject createdByUserJson = groupJson.getJSONObject("created_by_user").getJSONObject("user");		     
	    	 User createdByUser = JsonBeanUtils.convertJSONObjectToBean(createdByUserJson, User.class);
	    	 group.setCreatedByUser(createdByUser);
	     }
	     if (JsonBeanUtils.hasNotNull(groupJson, "membership")) {
	    	 // The membership is doubly wrapped, as {"membership":{"membership":{...}}}, and only
	    	 // the inner object is converted.
	    	 JSONObject membershipJson = groupJson.getJSONObject("membership").getJSONObject("membership");		     				    	 
	    	 Membership membership = JsonBeanUtils.convertJSONObjectToBean(membershipJson, Membership.class);
	    	 group.setMembership(membership);
	     }
		return group;

	}
	
	/**
	 * Elements without a "group" key are skipped silently, so the list can be shorter than the
	 * array: [{"group":{...}},{"x":1}] gives one Group, and an empty array gives an empty list.
	 * The element type is Object, so callers must cast.
	 */
	public static List<Object> fromJSON(JSONArray jsonArray) throws JSONException {
		List<Object> groups = new ArrayList<Object>();
		for(int i = 0 ; i < jsonArray.length() ; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.has("group")) {
				Group group = Group.fromJSONObject(jsonObject.getJSONObject("group"));
				groups.add(group);
			}
		}
		return groups;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only id is compared, so two instances with the same id but different names are equal.
		// Two groups never given an id both hold 0 and are also equal.
		return ((obj instanceof Group) && (((Group)obj).getId() == this.getId()));
	}
	
	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, which compares nothing else.
		return getId();
	}
	
	public boolean isPublicGroup() {
		return membershipType == 0;
	}
	
	public boolean isPrivateGroup() {
		return membershipType == 1;
	}
	
	public boolean isSecretGroup() {
		return membershipType == 2;
	}
	
	public boolean isAccessible() {
		// Public groups are always accessible; private or secret ones need an active membership.
		// For example, type 2 with state "active" gives true, and type 1 with a null state gives
		// false.
		return isPublicGroup() || isActiveMember();
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMembershipType() {
		return membershipType;
	}

	public void setMembershipType(int membershipType) {
		this.membershipType = membershipType;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getWelcomeHeader() {
		return welcomeHeader;
	}

	public void setWelcomeHeader(String welcomeHeader) {
		this.welcomeHeader = welcomeHeader;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public int getMembershipsCount() {
		return membershipsCount;
	}

	public void setMembershipsCount(int membershipsCount) {
		this.membershipsCount = membershipsCount;
	}

	public int getPollsCount() {
		return pollsCount;
	}

	public void setPollsCount(int pollsCount) {
		this.pollsCount = pollsCount;
	}

	public String getGroupPhotoUrl() {
		return groupPhotoUrl;
	}

	public void setGroupPhotoUrl(String groupPhotoUrl) {
		this.groupPhotoUrl = groupPhotoUrl;
	}

	public String getGroupPhotoThumbnailUrl() {
		return groupPhotoThumbnailUrl;
	}

	public void setGroupPhotoThumbnailUrl(String groupPhotoThumbnailUrl) {
		this.groupPhotoThumbnailUrl = groupPhotoThumbnailUrl;
	}

	public int getPostsCount() {
		return postsCount;
	}

	public void setPostsCount(int postsCount) {
		this.postsCount = postsCount;
	}

	public int getRepliesCount() {
		return repliesCount;
	}

	public void setRepliesCount(int repliesCount) {
		this.repliesCount = repliesCount;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getMembershipState() {
		return membershipState;
	}

	public void setMembershipState(String membershipState) {
		this.membershipState = membershipState;
	}

	public List<User> getModerators() {
		return moderators;
	}

	public void setModerators(List<User> moderators) {
		this.moderators = moderators;
	}

	public User getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(User createdByUser) {
		this.createdByUser = createdByUser;
	}

	public Membership getMembership() {
		return membership;
	}

	public void setMembership(Membership membership) {
		this.membership = membership;
	}
	
	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public void setGroupCategoryId(int groupCategoryId) {
		this.groupCategoryId = groupCategoryId;
	}

	public int getGroupCategoryId() {
		return groupCategoryId;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}
	
	public boolean isFavorite() {
		return isFavorite;
	}
	
	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setIsReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean canModerate() {
		return canModerate;
	}

	public void setCanModerate(boolean canModerate) {
		this.canModerate = canModerate;
	}
	
	
	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public boolean isActiveMember() {
		return (membershipState != null) && (membershipState.equals("active"));
	}
	
	public MultipartEntity getMultipartEntity() throws UnsupportedEncodingException, FileNotFoundException {
		// Name, membership type and description are always added. Welcome header, welcome message
		// and photo are added only when non-null.
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		mpEntity.addPart("group[name]", new StringBody(getName()));
		if (getWelcomeMessage() != null) {
			mpEntity.addPart("group[welcome_message]", new StringBody(getWelcomeMessage()));
		}
		if (getWelcomeHeader() != null) {
			mpEntity.addPart("group[welcome_header]", new StringBody(getWelcomeHeader()));
		}		
		// Concatenating with "" sends the code as decimal text, for example "1" for a private
		// group.
		mpEntity.addPart("group[membership_type]", new StringBody(getMembershipType() + ""));
		mpEntity.addPart("group[description]", new StringBody(getDescription()));
		if (getImageFilename() != null) {
			File imageFile = new File(getImageFilename());			 
			// The part is always labelled image/jpeg, whatever the file actually contains.
			mpEntity.addPart("group_photo[photo]", new FileBody(imageFile, "image/jpeg"));
		}
		return mpEntity;
	}
	
}
