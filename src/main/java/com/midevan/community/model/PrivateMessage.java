/*
 * Holds one private message read from server JSON. fromJSONObject fills the fields by bean
 * conversion, then sets id again from the raw "id" value, so the id ends up as text.
 * MyMessagesResponse calls fromJSONObject on each unwrapped "private_message" object to build its
 * list.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private message as read from the server under "private_message".
 */
public class PrivateMessage
{
	/**
	 * A String, unlike the int senderId, so the id is compared as text: an id of 42 from the
	 * server is held as "42".
	 */
	String id;
	int senderId;
	String senderUsername;
	String senderPhotoUrl;
	String subject;
	String body;
	boolean hasBeenRead;
	Date createdAt;

	/**
	 * Bean conversion; a numeric "id" is read as its text too.
	 */
	public static PrivateMessage fromJSONObject(JSONObject json) throws JSONException
	{
		PrivateMessage message = JsonBeanUtils.convertJSONObjectToBean(json, PrivateMessage.class);
		// hasNotNull keeps getString from throwing on a missing or null key. In that case id stays
		// as the bean conversion set it.
		if (JsonBeanUtils.hasNotNull(json, "id")) {
			message.setId(json.getString("id"));
		}
		return message;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getSenderId() { return senderId; }
	public void setSenderId(int senderId) { this.senderId = senderId; }
	public String getSenderUsername() { return senderUsername; }
	public void setSenderUsername(String senderUsername) { this.senderUsername = senderUsername; }
	public String getSenderPhotoUrl() { return senderPhotoUrl; }
	public void setSenderPhotoUrl(String senderPhotoUrl) { this.senderPhotoUrl = senderPhotoUrl; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public boolean hasBeenRead() { return hasBeenRead; }
	public void setHasBeenRead(boolean hasBeenRead) { this.hasBeenRead = hasBeenRead; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
}
