/*
 * Holds one badge read from server JSON. fromJSON fills the fields by bean conversion, then sets
 * id again from the raw "id" value. getKeywordsContaining filters the keyword list against a
 * search term, and isUnlockTypePro tests the unlock type.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A milestone badge as read from the server under "badge". "unlock_type" is "pro" for badges that
 * only a paid account unlocks.
 */
public class Badge
{
	String id;
	String categoryName;
	String defaultMilestoneName;
	String imageUrl;
	int order;
	List<String> keywords;
	String unlockType;
	boolean selected;

	/**
	 * Bean conversion; a numeric "id" is read as its text too.
	 */
	public static Badge fromJSON(JSONObject json) throws JSONException
	{
		Badge badge = JsonBeanUtils.convertJSONObjectToBean(json, Badge.class);
		// hasNotNull keeps getString from throwing on a missing or null key. In that case the id
		// stays as the bean conversion left it.
		if (JsonBeanUtils.hasNotNull(json, "id")) {
			badge.setId(json.getString("id"));
		}
		return badge;
	}

	/**
	 * Keywords holding the (lowercase) search term.
	 */
	public List<String> getKeywordsContaining(String aTerm) {
		// A null keyword list gives an empty list, never null.
		List<String> found = new ArrayList<String>();
		if (keywords != null) {
			for (String keyword : keywords) {
				// Only the keyword is lowercased, so aTerm must already be lowercase to match:
				// "Milk" matches "mil" but not "Mil". An empty term matches every keyword, since
				// indexOf("") is 0.
				if (keyword.toLowerCase(Locale.getDefault()).indexOf(aTerm) >= 0) {
					found.add(keyword);
				}
			}
		}
		return found;
	}

	/**
	 * Written as "pro".equals so a null unlockType gives false instead of throwing.
	 */
	public boolean isUnlockTypePro() { return "pro".equals(unlockType); }

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
	public String getDefaultMilestoneName() { return defaultMilestoneName; }
	public void setDefaultMilestoneName(String defaultMilestoneName) { this.defaultMilestoneName = defaultMilestoneName; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
	public void setKeywords(List<String> keywords) { this.keywords = keywords; }
	public void setUnlockType(String unlockType) { this.unlockType = unlockType; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
}
