/*
 * Models a user's public profile and visibility switches, mapped from JSON by
 * JsonBeanUtils.convertJSONObjectToBean and extended with two notification structures that need
 * their own parsing. fromJSONObject logs and skips a malformed "notifications" or
 * "configurable_notifications" array instead of failing, so the profile can come back with either
 * left null. toJSONObject writes a subset of fields under a "user_profile" wrapper. The
 * two-argument overload builds a single notification toggle request, and getMultipartEntity
 * prepares a photo upload.
 */
package com.midevan.community.model;

import android.util.Log;

import com.midevan.community.util.JsonBeanUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	private static final String TAG = "UserProfile";
	
	int id;
	int userId;
	int userPhotoType;
	String userPhotoThumbnailUrl;
	String fullName;
	String slogan;
	int dueDate;
	int birthDate;
	String locationDescription;
	int gender;
	String firstName;
	String lastName;
	List<ConfigurableNotification> configurableNotifications;
	// Notification name mapped to its delivery methods
	Map<String, List<String>> notifications;
	boolean showDueDate;
	boolean showFullName;
	boolean showSlogan;
	boolean showLocation;
	boolean onlyModeratorsCanSendPms;
	boolean reverseRead;
	
	/**
	 * Expects an array of pairs, each [name, [method, ...]], so [["reply", ["email", "push"]]]
	 * becomes {reply=[email, push]}. A pair that throws JSONException, such as an empty inner
	 * array where get(0) fails, is logged and skipped while later pairs are still read. A name
	 * that repeats keeps the methods of its last pair. An entry of the wrong type raises
	 * ClassCastException, which this method does not catch.
	 */
	public static Map<String, List<String>> notificationsFromJSONArray(JSONArray notificationsJsonArray) {
		Map<String, List<String>> notifications = new HashMap<String, List<String>>();
		for (int i = 0; i < notificationsJsonArray.length(); i++) {
			try {
				JSONArray notificationJsonArray = ((JSONArray)notificationsJsonArray.get(i));
				String notificationName = (String)notificationJsonArray.get(0);
				JSONArray notificationMethodsJsonArray = notificationJsonArray.getJSONArray(1);
				List<String> notificationMethods = new ArrayList<String>();
				for (int n = 0; n < notificationMethodsJsonArray.length(); n++) {
					notificationMethods.add((String)notificationMethodsJsonArray.get(n));
				}
				notifications.put(notificationName, notificationMethods);
			} catch (JSONException jsone) {
				Log.e(TAG, jsone.getMessage(), jsone);
			}
		}
		return notifications;
	}
	
	/**
	 * Declares no checked exception: a JSONException from either array is logged, and only the
	 * field for that array is left unset, while the rest of the profile is still returned.
	 */
	public static UserProfile fromJSONObject(JSONObject json) {
		UserProfile userProfile = JsonBeanUtils.convertJSONObjectToBean(json, UserProfile.class);
		if (json.has("notifications")) {
			try {
				userProfile.setNotifications(notificationsFromJSONArray(json.getJSONArray("notifications")));
			} catch (JSONException jsone) {
				Log.e(TAG, jsone.getMessage(), jsone);
			}
		}
		if (json.has("configurable_notifications")) {
			try {
				userProfile.setConfigurableNotifications(ConfigurableNotification.listFromJSONArray(json.getJSONArray("configurable_notifications")));
			} catch (JSONException jsone) {
				Log.e(TAG, jsone.getMessage(), jsone);
			}
		}
		return userProfile;
	}
	
	/**
	 * Writes the photo type, slogan, location, first and last name and the six show or permission
	 * flags. The ids, thumbnail URL, full name, due and birth dates, gender and both notification
	 * structures are left out.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("user_photo_type", userPhotoType);
		json.put("slogan", slogan);
		json.put("location_description", locationDescription);
		json.put("first_name", firstName);
		json.put("last_name", lastName);
		json.put("show_due_date", showDueDate);
		json.put("show_full_name", showFullName);
		json.put("show_slogan", showSlogan);
		json.put("show_location", showLocation);
		json.put("only_moderators_can_send_pms", onlyModeratorsCanSendPms);
		json.put("reverse_read", reverseRead);
		
		JSONObject wrapper = new JSONObject();
		wrapper.put("user_profile", json);
		return wrapper;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets the same id field as setId.
	 */
	public void setUserProfileId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserPhotoType() {
		return userPhotoType;
	}

	public void setUserPhotoType(int userPhotoType) {
		this.userPhotoType = userPhotoType;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public int getDueDate() {
		return dueDate;
	}

	public void setDueDate(int dueDate) {
		this.dueDate = dueDate;
	}

	public int getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(int birthDate) {
		this.birthDate = birthDate;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public List<ConfigurableNotification> getConfigurableNotifications() {
		return configurableNotifications;
	}

	public void setConfigurableNotifications(
			List<ConfigurableNotification> configurableNotifications) {
		this.configurableNotifications = configurableNotifications;
	}

	public Map<String, List<String>> getNotifications() {
		return notifications;
	}

	public void setNotifications(Map<String, List<String>> notifications) {
		this.notifications = notifications;
	}

	public boolean isShowDueDate() {
		return showDueDate;
	}

	public void setShowDueDate(boolean showDueDate) {
		this.showDueDate = showDueDate;
	}

	public boolean isShowFullName() {
		return showFullName;
	}

	public void setShowFullName(boolean showFullName) {
		this.showFullName = showFullName;
	}

	public boolean isShowSlogan() {
		return showSlogan;
	}

	public void setShowSlogan(boolean showSlogan) {
		this.showSlogan = showSlogan;
	}

	public boolean isShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public boolean isOnlyModeratorsCanSendPms() {
		return onlyModeratorsCanSendPms;
	}

	public void setOnlyModeratorsCanSendPms(boolean onlyModeratorsCanSendPms) {
		this.onlyModeratorsCanSendPms = onlyModeratorsCanSendPms;
	}

	public boolean isReverseRead() {
		return reverseRead;
	}

	public void setReverseRead(boolean reverseRead) {
		this.reverseRead = reverseRead;
	}

	public String getUserPhotoThumbnailUrl() {
		return userPhotoThumbnailUrl;
	}

	public void setUserPhotoThumbnailUrl(String userPhotoThumbnailUrl) {
		this.userPhotoThumbnailUrl = userPhotoThumbnailUrl;
	}

	/**
	 * Produces {"user_profile": {"notification_preference_attributes": {name: "1" or "0"}}}, so
	 * ("reply", true) sets reply to "1". Reads no field of this instance, and a null isChecked
	 * throws NullPointerException when it is unboxed.
	 */
	public JSONObject toJSONObject(String notificationName, Boolean isChecked) throws JSONException {
		JSONObject notificationJson = new JSONObject();
		notificationJson.put(notificationName, isChecked ? "1" : "0");
		JSONObject notificationPrefsJson = new JSONObject();
		notificationPrefsJson.put("notification_preference_attributes", notificationJson);
		JSONObject userProfileJson = new JSONObject();
		userProfileJson.put("user_profile", notificationPrefsJson);
		return userProfileJson;
	}

	/**
	 * Builds a multipart body whose one part, "photo[photo]", is labelled image/jpeg whatever the
	 * file's real format; with a null filename the body has no parts at all.
	 */
	public static MultipartEntity getMultipartEntity(
			String aImageFilename) throws FileNotFoundException {
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (aImageFilename != null) {
			File imageFile = new File(aImageFilename);
			mpEntity.addPart("photo[photo]", new FileBody(imageFile, "image/jpeg"));
		}
		return mpEntity;
	}
	

}
