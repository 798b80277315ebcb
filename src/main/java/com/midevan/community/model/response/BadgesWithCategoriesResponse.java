/*
 * Parses a response that carries a list of category name strings and a list of badges. Both arrays
 * are required: getJSONArray throws JSONException if either key is missing, while an empty array
 * gives an empty list. The lists are built first and then set through the setters, so a failure
 * part way through returns nothing rather than a half-filled object.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.Badge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgesWithCategoriesResponse {

	List<String> categoryNames;
	List<Badge> badges;
	
	public static BadgesWithCategoriesResponse fromJSONObject(JSONObject json) throws JSONException {
		
		List<String> categoryNames = new ArrayList<String>();
		List<Badge> badges = new ArrayList<Badge>();
		
		JSONArray categoryNamesJsonArray = json.getJSONArray("category_names");
		for(int i = 0; i < categoryNamesJsonArray.length(); i++) {
			String categoryName = categoryNamesJsonArray.getString(i);
			categoryNames.add(categoryName);
		}
		
		JSONArray badgesArray = json.getJSONArray("badges");
		for (int i = 0; i < badgesArray.length(); i++) {
			JSONObject jsonObject = badgesArray.getJSONObject(i);
			// Each array element wraps its badge under a "badge" key. Only the inner object is
			// passed to Badge.fromJSON.
			JSONObject badgeJson = jsonObject.getJSONObject("badge");
			Badge badge = Badge.fromJSON(badgeJson);
			badges.add(badge);
		}
		
		BadgesWithCategoriesResponse response = new BadgesWithCategoriesResponse();
		response.setCategoryNames(categoryNames);
		response.setBadges(badges);
		
		return response;
	}
	
	public List<String> getCategoryNames() {
		return categoryNames;
	}
	public void setCategoryNames(List<String> categoryNames) {
		this.categoryNames = categoryNames;
	}
	
	public List<Badge> getBadges() {
		return badges;
	}
	public void setBadges(List<Badge> badges) {
		this.badges = badges;
	}
	
	@Override
	public String toString() {
		// Reports only the list sizes, skipping any list that is null, for example
		// "BadgesWithCategoriesResponse badges:3 category_names:2".
		String s = this.getClass().getSimpleName();
		if (this.getBadges() != null)
			s += " badges:" + this.getBadges().size();
		if (this.getCategoryNames() != null) 
			s += " category_names:" + this.getCategoryNames().size();
		return s;
	}
}
