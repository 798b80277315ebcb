/*
 * A mutable holder for one invitation. It records its type, its method, the id of the entity it
 * concerns, extra string parameters and the contacts to invite. The public constants list the
 * accepted string values for inviteType and inviteMethod.
 */
package com.midevan.community.model;

import java.util.List;
import java.util.Map;

public class Invite {

	/**
	 * Values meant for inviteMethod.
	 */
	public static final String INVITE_METHOD_EMAIL = "email";
	public static final String INVITE_METHOD_FACEBOOK_WALL_POST = "facebook_wall_post";
	public static final String INVITE_METHOD_PRIVATE_MESSAGE = "private_message";
	/**
	 * Values meant for inviteType.
	 */
	public static final String INVITE_TYPE_JOIN_GROUP = "join_group";
	public static final String INVITE_TYPE_INVITE_FRIEND = "invite_friend";
	
	String inviteType;
	String entityId;
	String inviteMethod;
	Map<String,String> params;
	List<Contact> users;
	
	public String getInviteType() {
		return inviteType;
	}
	/**
	 * The parameter name differs, but the value is stored as inviteType.
	 */
	public void setInviteType(String shareType) {
		this.inviteType = shareType;
	}
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public String getInviteMethod() {
		return inviteMethod;
	}
	public void setInviteMethod(String shareMethod) {
		this.inviteMethod = shareMethod;
	}
	public Map<String,String> getParams() {
		return params;
	}
	public void setParams(Map<String,String> params) {
		this.params = params;
	}
	
	public List<Contact> getUsers() {
		return users;
	}
	public void setUsers(List<Contact> users) {
		this.users = users;
	}
}
