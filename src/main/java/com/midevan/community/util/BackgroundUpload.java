/*
 * Pairs a Post with an operation kind (STUB, UPDATE or DELETE) and a string key, all set once in
 * the constructor and only read afterwards.
 */
package com.midevan.community.util;

import com.midevan.community.model.Post;

public class BackgroundUpload {
	
	public enum Type { STUB, UPDATE, DELETE };
	
	private Type mType;
	private Post mPost;
	private String mKey;
	
	public BackgroundUpload(Type aType, Post aPost, String aKey) {
		mType = aType;
		mPost = aPost;
		mKey = aKey;
	}
	
	public Type getType() {
		return mType;
	}
	
	public Post getPost() {
		return mPost;
	}
	
	public String getKey() {
		return mKey;
	}

}
