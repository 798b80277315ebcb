/*
 * Rebuilds a bundle of cached app data from one JSON object. A generic bean conversion runs first,
 * then each nested section is parsed by its own model's factory and set on the result. Each of the
 * six sections has its own try block, so a JSONException in one is logged and that field keeps its
 * prior value while the others still load. Three sections are double-wrapped, with the outer key
 * holding an object under the same key, and the group section nests its data under "group".
 */
package com.midevan.kidfolio.model;

import android.util.Log;

import com.midevan.community.model.Group;
import com.midevan.community.model.response.BadgesWithCategoriesResponse;
import com.midevan.community.model.response.MyGroupsResponse;
import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedKidfolioDataResponse {

	private static final String TAG = "CachedKidfolioDataResponse";
	
	private static final String JSON_USAGE_INFO = "usage_info";
	private static final String JSON_MY_GROUPS_RESPONSE = "my_groups_response";
	private static final String JSON_KIDFOLIO_USER_PROFILE = "kidfolio_user_profile";
	private static final String JSON_BADGES_WITH_CATEGORIES_RESPONSE = "badges_with_categories_response";
	private static final String JSON_KIDFOLIO_GROUP = "kidfolio_group";
	private static final String JSON_KIDFOLIO_SUPPORTS_VIDEO = "supports_video";
	
	UsageInfo usageInfo;
	MyGroupsResponse myGroupsResponse;
	KidfolioUserProfile kidfolioUserProfile;
	BadgesWithCategoriesResponse badgesWithCategoriesResponse;
	Group kidfolioGroup;
	/**
	 * Stays false when the key is absent or its value cannot be read as a boolean.
	 */
	boolean supportsVideo;
	
	public static CachedKidfolioDataResponse fromJSONObject(JSONObject aJSONObject) {
		
		// Runs first, so the explicit parsing below overrides whatever the generic conversion set
		// for these six fields.
		CachedKidfolioDataResponse response = JsonBeanUtils.convertJSONObjectToBean(aJSONObject, CachedKidfolioDataResponse.class);
		
		try {
			// usage_info is read one level deep, unlike the wrapped sections below.
			if (JsonBeanUtils.hasNotNull(aJSONObject, JSON_USAGE_INFO)) {
				UsageInfo aUsageInfo = UsageInfo.fromJSONObject(aJSONObject.getJSONObject(JSON_USAGE_INFO));
				response.setUsageInfo(aUsageInfo);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}		
		try {
			if (JsonBeanUtils.hasNotNull(aJSONObject, JSON_MY_GROUPS_RESPONSE)) {
				JSONObject myGroupsResponse = aJSONObject.getJSONObject(JSON_MY_GROUPS_RESPONSE);
				// Expected shape is {"my_groups_response": {"my_groups_response": {...}}}; if the
				// inner key is missing or null, the field is left unset.
				if (JsonBeanUtils.hasNotNull(myGroupsResponse, JSON_MY_GROUPS_RESPONSE)) {				
					MyGroupsResponse aMyGroupsResponse = MyGroupsResponse.fromJSONObject(myGroupsResponse.getJSONObject(JSON_MY_GROUPS_RESPONSE));
					response.setMyGroupsResponse(aMyGroupsResponse);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			if (JsonBeanUtils.hasNotNull(aJSONObject, JSON_KIDFOLIO_USER_PROFILE)) {
				JSONObject kidfolioUserProfileResponse = aJSONObject.getJSONObject(JSON_KIDFOLIO_USER_PROFILE);
				// Same double wrapping as above: kidfolio_user_profile inside
				// kidfolio_user_profile. KidfolioUserProfile.fromJSONObject can return null, and
				// that null is stored as is.
				if (JsonBeanUtils.hasNotNull(kidfolioUserProfileResponse, JSON_KIDFOLIO_USER_PROFILE)) {
					KidfolioUserProfile aKidfolioUserProfile = KidfolioUserProfile.fromJSONObject(kidfolioUserProfileResponse.getJSONObject(JSON_KIDFOLIO_USER_PROFILE));
					response.setKidfolioUserProfile(aKidfolioUserProfile);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			if (JsonBeanUtils.hasNotNull(aJSONObject, JSON_BADGES_WITH_CATEGORIES_RESPONSE)) {
				JSONObject badgesWithCategoriesResponse = aJSONObject.getJSONObject(JSON_BADGES_WITH_CATEGORIES_RESPONSE);
				// Same double wrapping: badges_with_categories_response inside
				// badges_with_categories_response.
				if (JsonBeanUtils.hasNotNull(badgesWithCategoriesResponse, JSON_BADGES_WITH_CATEGORIES_RESPONSE)) {
					BadgesWithCategoriesResponse aBadgesWithCategoriesResponse = BadgesWithCategoriesResponse.fromJSONObject(badgesWithCategoriesResponse.getJSONObject(JSON_BADGES_WITH_CATEGORIES_RESPONSE));
					response.setBadgesWithCategoriesResponse(aBadgesWithCategoriesResponse);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			if (JsonBeanUtils.hasNotNull(aJSONObject, JSON_KIDFOLIO_GROUP)) {
				JSONObject kidfolioGroupResponse = aJSONObject.getJSONObject(JSON_KIDFOLIO_GROUP);
				// Here the inner key is "group", not a repeat of the outer key.
				if (JsonBeanUtils.hasNotNull(kidfolioGroupResponse, "group")) {
					Group aKidfolioGroup = Group.fromJSONObject(kidfolioGroupResponse.getJSONObject("group"));
					response.setKidfolioGroup(aKidfolioGroup);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			// Uses has rather than hasNotNull, so a JSON null makes getBoolean throw; the
			// exception is logged and supportsVideo stays as it was. org.json also accepts the
			// strings "true" and "false".
			if (aJSONObject.has(JSON_KIDFOLIO_SUPPORTS_VIDEO)) {
				response.setSupportsVideo(aJSONObject.getBoolean(JSON_KIDFOLIO_SUPPORTS_VIDEO));
			}			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// Returned even if every section failed to parse.
		return response;
	}

	/*
	 * GETTERS AND SETTERS
	 */		
	
	public UsageInfo getUsageInfo() {
		return usageInfo;
	}

	public void setUsageInfo(UsageInfo usageInfo) {
		this.usageInfo = usageInfo;
	}

	public MyGroupsResponse getMyGroupsResponse() {
		return myGroupsResponse;
	}

	public void setMyGroupsResponse(MyGroupsResponse myGroupsResponse) {
		this.myGroupsResponse = myGroupsResponse;
	}

	public KidfolioUserProfile getKidfolioUserProfile() {
		return kidfolioUserProfile;
	}

	public void setKidfolioUserProfile(KidfolioUserProfile kidfolioUserProfile) {
		this.kidfolioUserProfile = kidfolioUserProfile;
	}

	public BadgesWithCategoriesResponse getBadgesWithCategoriesResponse() {
		return badgesWithCategoriesResponse;
	}

	public void setBadgesWithCategoriesResponse(BadgesWithCategoriesResponse badgesWithCategoriesResponse) {
		this.badgesWithCategoriesResponse = badgesWithCategoriesResponse;
	}

	public Group getKidfolioGroup() {
		return kidfolioGroup;
	}

	public void setKidfolioGroup(Group kidfolioGroup) {
		this.kidfolioGroup = kidfolioGroup;
	}

	public boolean isSupportsVideo() {
		return supportsVideo;
	}

	public void setSupportsVideo(boolean supportsVideo) {
		this.supportsVideo = supportsVideo;
	}

}
