/*
 * Carries a poll in both directions. fromJSONObject reads a server poll by bean conversion and
 * then builds the results map by hand. toJSON writes only name, options and group id under "poll".
 * The vote and reaction counts, flags and author fields are read from the server and are never
 * written back by this class.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll as read from the server under "poll". "results" maps each option text to its percentage.
 */
public class Poll
{
	/**
	 * The wrapper key toJSON uses for its output.
	 */
	public static final String JSON_KEY = "poll";

	int id;
	int groupId;
	String name;
	List<String> options;
	/**
	 * Null until fromJSONObject finds a non-null "results" object.
	 */
	Map<String, Double> results;
	String selectedOption;
	String authorUsername;
	int createdById;
	Date createdAt;
	String groupName;
	String userPhotoUrl;
	Date lastVoteAt;
	int votesCount;
	int likeCount;
	int helpfulCount;
	int supportiveCount;
	boolean isLike;
	boolean isHelpful;
	boolean isSupportive;

	public static Poll fromJSONObject(JSONObject json) throws JSONException
	{
		Poll poll = JsonBeanUtils.convertJSONObjectToBean(json, Poll.class);
		// A missing or null "results" leaves getResults() null. For {"Yes": 60, "No": 40} the map
		// holds Yes→60.0 and No→40.0.
		if (JsonBeanUtils.hasNotNull(json, "results")) {
			JSONObject resultsJson = json.getJSONObject("results");
			// A HashMap does not keep the server's key order; options keeps the list order.
			Map<String, Double> results = new HashMap<String, Double>();
			Iterator<String> keys = resultsJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A value that is not numeric makes getDouble throw, and the whole poll fails to
				// parse.
				results.put(key, resultsJson.getDouble(key));
			}
			poll.setResults(results);
		}
		return poll;
	}

	/**
	 * {"poll": {"name", "options": [...], "group_id"}}.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key put with a null value, so a null name is left out.
		json.put("name", name);
		// The options are copied into the array in list order.
		json.put("options", new JSONArray(options));
		// groupId is an int, so it is always written; an unset group goes out as 0.
		json.put("group_id", groupId);
		return new JSONObject().put(JSON_KEY, json);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getGroupId() { return groupId; }
	/**
	 * Takes an Integer so that null can be passed; null is stored as 0, which toJSON then sends as
	 * group_id 0.
	 */
	public void setGroupId(Integer groupId) { this.groupId = groupId == null ? 0 : groupId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getOptions() { return options; }
	public void setOptions(List<String> options) { this.options = options; }
	public Map<String, Double> getResults() { return results; }
	public void setResults(Map<String, Double> results) { this.results = results; }
	public String getSelectedOption() { return selectedOption; }
	public void setSelectedOption(String selectedOption) { this.selectedOption = selectedOption; }
	public String getAuthorUsername() { return authorUsername; }
	public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }
	public int getCreatedById() { return createdById; }
	public void setCreatedById(int createdById) { this.createdById = createdById; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getUserPhotoUrl() { return userPhotoUrl; }
	public void setUserPhotoUrl(String userPhotoUrl) { this.userPhotoUrl = userPhotoUrl; }
	public Date getLastVoteAt() { return lastVoteAt; }
	public void setLastVoteAt(Date lastVoteAt) { this.lastVoteAt = lastVoteAt; }
	public int getVotesCount() { return votesCount; }
	public void setVotesCount(int votesCount) { this.votesCount = votesCount; }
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
}
