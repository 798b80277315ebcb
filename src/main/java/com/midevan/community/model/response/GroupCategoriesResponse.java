/*
 * Parses an optional "group_categories" array into GroupCategory beans, unwrapping each element
 * from its "group_category" key. A missing array leaves the list null, which toString reports as
 * "Undefined", while an empty array gives "List size=0".
 */
package com.midevan.community.model.response;

import com.midevan.community.model.GroupCategory;
import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCategoriesResponse {
	
	List<GroupCategory> groupCategories;
	
	public GroupCategoriesResponse() {
		
	}
	
	public static GroupCategoriesResponse fromJSONObject(JSONObject jsonObj) throws Exception {

		GroupCategoriesResponse response = new GroupCategoriesResponse();
		if (jsonObj.has("group_categories")) {
			List<GroupCategory> groupCategories = new ArrayList<GroupCategory>();
			JSONArray jsonArray = jsonObj.getJSONArray("group_categories");
			for(int i = 0; i < jsonArray.length(); i++) {
				// An element without a "group_category" object throws JSONException, and that
				// propagates out of the method.
				JSONObject groupCategoryJson = jsonArray.getJSONObject(i).getJSONObject("group_category");
				GroupCategory groupCategory = JsonBeanUtils.convertJSONObjectToBean(groupCategoryJson, GroupCategory.class);
				groupCategories.add(groupCategory);
			}
			response.setGroupCategories(groupCategories);
		}
		
		return response;
	}
	
	public List<GroupCategory> getGroupCategories() {
		return groupCategories;
	}

	public void setGroupCategories(List<GroupCategory> groupCategories) {
		this.groupCategories = groupCategories;
	}
	
	@Override
	public String toString() {
		String s = this.getClass().getSimpleName() + ": ";
		if (this.groupCategories == null) {
			s += "Undefined";
		} else {
			s += "List size=" + this.getGroupCategories().size();
		}
		return s;
	}
}
