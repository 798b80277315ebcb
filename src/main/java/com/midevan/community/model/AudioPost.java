/*
 * Adds the audio file name and URL to a post and overrides the JSON key and type name, so
 * Post.toJSON wraps an AudioPost under "audio_post".
 */
package com.midevan.community.model;

/**
 * A post whose JSON is stored under "audio_post".
 */
public class AudioPost extends Post
{
	private static final long serialVersionUID = 1L;

	public static final String JSON_KEY = "audio_post";

	String audioFilename;
	String audioUrl;

	@Override
	public String getJsonKeyName() { return JSON_KEY; }

	@Override
	public String getPostType() { return "AudioPost"; }

	public String getAudioFilename() { return audioFilename; }
	public void setAudioFilename(String audioFilename) { this.audioFilename = audioFilename; }
	public String getAudioUrl() { return audioUrl; }
	public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
}
