package com.midevan.community.model.response;

/**
 * The answer to a profile photo upload: the new photo's "url".
 */
public class UserProfilePhotoResponse
{
	String url;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
