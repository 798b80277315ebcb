package com.midevan.community.model;

/**
 * A person to invite, as read from the server under "contact": an app user (id), an address book
 * entry (email, name) or a Facebook friend (fb_user_id).
 */
public class Contact
{
	int id;
	String email;
	String name;
	String photoUrl;
	String fbUserId;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhotoUrl() { return photoUrl; }
	public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
	public String getFbUserId() { return fbUserId; }
	public void setFbUserId(String fbUserId) { this.fbUserId = fbUserId; }
}
