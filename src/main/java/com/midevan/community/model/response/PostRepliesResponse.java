/*
 * Turns one page of a post's replies from JSON into a response bean. fromJSONObject reads the page
 * count, unwraps the optional post by its wrapper key, and converts each wrapped reply in order
 * with JsonBeanUtils. The getters only hand back what it built.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.AudioPost;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.Reply;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a post's replies. "post" is optional and wrapped by its type, as
 * {"photo_post": {...}}; each reply is wrapped as {"reply": {...}}. A missing "num_pages" means 1.
 */
public class PostRepliesResponse
{
	int numPages;
	Post post;
	List<Reply> replies;

	public static PostRepliesResponse fromJSONObject(JSONObject json) throws JSONException
	{
		PostRepliesResponse response = new PostRepliesResponse();
		response.numPages = json.optInt("num_pages", 1);
		if (JsonBeanUtils.hasNotNull(json, "post")) {
			JSONObject postJson = json.getJSONObject("post");
			// The wrapper keys are tried in this order: video, audio, photo, then plain post. A
			// post object with none of these keys is converted as it stands into a plain Post.
			response.post = postJson.has(VideoPost.JSON_KEY) ? JsonBeanUtils.convertJSONObjectToBean(postJson.getJSONObject(VideoPost.JSON_KEY), VideoPost.class)
				: postJson.has(AudioPost.JSON_KEY) ? JsonBeanUtils.convertJSONObjectToBean(postJson.getJSONObject(AudioPost.JSON_KEY), AudioPost.class)
				: postJson.has(PhotoPost.JSON_KEY) ? JsonBeanUtils.convertJSONObjectToBean(postJson.getJSONObject(PhotoPost.JSON_KEY), PhotoPost.class)
				: JsonBeanUtils.convertJSONObjectToBean(postJson.has(Post.JSON_KEY) ? postJson.getJSONObject(Post.JSON_KEY) : postJson, Post.class);
		}
		response.replies = new ArrayList<Reply>();
		// Unlike "post", "replies" is required: getJSONArray throws JSONException when it is
		// absent, and an empty array gives an empty list.
		JSONArray repliesArray = json.getJSONArray("replies");
		for (int i = 0; i < repliesArray.length(); i++) {
			// Each element must carry the reply wrapper key, or getJSONObject throws and the whole
			// page fails to parse.
			response.replies.add(JsonBeanUtils.convertJSONObjectToBean(repliesArray.getJSONObject(i).getJSONObject(Reply.JSON_KEY), Reply.class));
		}
		return response;
	}

	public int getNumPages() { return numPages; }
	public Post getPost() { return post; }
	public List<Reply> getReplies() { return replies; }
}
