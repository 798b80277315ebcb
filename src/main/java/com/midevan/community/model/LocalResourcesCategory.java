/*
 * Describes a local-resources category built from JSON. The bean converter fills the flat fields,
 * and the id array is then copied by hand into an ArrayList. fromJSON unwraps each array element's
 * "localResourcesCategory" object and skips elements that lack it. The class implements
 * Serializable with a fixed serialVersionUID, and its list field is declared as ArrayList, a
 * concrete serializable type.
 */
package com.midevan.community.model;

import com.midevan.community.util.JsonBeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalResourcesCategory implements Serializable{

	
	/**
	 * A fixed UID keeps serialized instances readable after field changes, because the value is no
	 * longer derived from the class shape.
	 */
	private static final long serialVersionUID = 5860433082960337467L;
		
	String id;
	String name;
	ArrayList<String> collectedCategoriesIds;
	String badgePhotoUrl;
	String badgeColor;
	

	public static LocalResourcesCategory fromJSONObject(JSONObject json) throws JSONException {
		LocalResourcesCategory localResourcesCategory = JsonBeanUtils.convertJSONObjectToBean(json, LocalResourcesCategory.class);
		// When "collected_categories_ids" is absent or JSON null, the field keeps whatever the
		// converter set. When present, each entry is read with getString and kept in array order,
		// so ["a","b"] yields a list of size 2.
		if (JsonBeanUtils.hasNotNull(json, "collected_categories_ids")) {
			ArrayList<String> collectedCategoriesIds = new ArrayList<String>();
			JSONArray jsonArray = json.getJSONArray("collected_categories_ids");
			for (int i = 0; i < jsonArray.length() ; i++) {
				collectedCategoriesIds.add(jsonArray.getString(i));
			}
			localResourcesCategory.setCollectedCategoriesIds(collectedCategoriesIds);
		}

		return localResourcesCategory;
	}
	
	public static List<Object> fromJSON(JSONArray jsonArray) throws JSONException {
		List<Object> localResources = new ArrayList<Object>();
		for(int i = 0 ; i < jsonArray.length() ; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// The wrapper key is camelCase, unlike the snake_case keys inside the object. Elements
			// without it are dropped, so the result may be shorter than the input, and an empty
			// array gives an empty list.
			if (jsonObject.has("localResourcesCategory")) {
				LocalResourcesCategory localResourcesCategory = LocalResourcesCategory.fromJSONObject(jsonObject.getJSONObject("localResourcesCategory"));
				localResources.add(localResourcesCategory);
			}
		}
		return localResources;
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String localResourcesId) {
		this.id = localResourcesId;
	}
	
	/**
	 * Returns the stored list itself, so changes made by a caller are visible through this object.
	 */
	public ArrayList<String> getCollectedCategoriesIds() {
		return collectedCategoriesIds;
	}

	public void setCollectedCategoriesIds(ArrayList<String> collectedCategoriesIds) {
		this.collectedCategoriesIds = collectedCategoriesIds;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String localResourcesName) {
		this.name = localResourcesName;
	}
	
	public String getBadgeColor() {
		return badgeColor;
	}
	
	public void setBadgeColor(String localResourcesBadgeColor) {
		this.badgeColor = localResourcesBadgeColor;
	}
	
	public String getBadgePhotoUrl() {
		return badgePhotoUrl;
	}
	
	public void setBadgePhotoUrl(String localResourcesBadgePhotoUrl) {
		this.badgePhotoUrl = localResourcesBadgePhotoUrl;
	}
}
