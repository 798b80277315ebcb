/*
 * Holds one parenting-info item: string fields such as title, body, links and time labels, plus a
 * list of sections. fromJSONObject leaves the plain fields to JsonBeanUtils' generic bean
 * conversion and then parses the "sections" array by hand, unwrapping each element's
 * "parenting_info_section" object. A malformed element is logged and skipped. If "sections" is
 * present but not an array, the JSONException is logged and setSections is never called.
 */
package com.midevan.kidfolio.model;

import android.util.Log;

import com.midevan.community.util.JsonBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentingInfoResponse {

	private static final String TAG = ParentingInfoResponse.class.getName();
	
	/**
	 * No code here reads these fields by name; fromJSONObject relies on
	 * JsonBeanUtils.convertJSONObjectToBean to fill them.
	 */
	String title;
	String body;
	String friendlyChildAge;
	String nextLink;
	String prevLink;
	String gender;
	String htmlLink;
	String timeValue;
	String timeType;
	String friendlyTimeTitle;
	
	List<ParentingInfoSection> sections;
	
	public ParentingInfoResponse() {
		
	}
	
	public static ParentingInfoResponse fromJSONObject(JSONObject aJSONObject) {
		
		ParentingInfoResponse response = JsonBeanUtils.convertJSONObjectToBean(aJSONObject, ParentingInfoResponse.class);
		
		try {
			
			// If the key is absent, sections keeps whatever the bean conversion gave it.
			if (aJSONObject.has("sections")) {

				JSONArray sectionsArray = aJSONObject.getJSONArray("sections");
				List<ParentingInfoSection> respSections = new ArrayList<ParentingInfoSection>();
				// For example, four elements where one lacks "parenting_info_section" give three
				// sections, with the order kept.
				for (int i = 0; i < sectionsArray.length(); i++) {
					try {
						ParentingInfoSection parentingInfoSection = ParentingInfoSection.fromJSONObject(sectionsArray.getJSONObject(i).getJSONObject("parenting_info_section"));
						respSections.add(parentingInfoSection);
					} catch (Exception e2) {
						Log.e(TAG, e2.getMessage(), e2);
					}
				}
				// Replaces the list wholesale, even with an empty list when every element failed.
				response.setSections(respSections);
				
			}
			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return response;
	}
	
	public String getFriendlyTimeTitle() {
		return friendlyTimeTitle;
	}

	public void setFriendlyTimeTitle(String friendlyTimeTitle) {
		this.friendlyTimeTitle = friendlyTimeTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFriendlyChildAge() {
		return friendlyChildAge;
	}

	public void setFriendlyChildAge(String friendlyChildAge) {
		this.friendlyChildAge = friendlyChildAge;
	}

	public String getNextLink() {
		return nextLink;
	}

	public void setNextLink(String nextLink) {
		this.nextLink = nextLink;
	}

	public String getPrevLink() {
		return prevLink;
	}

	public void setPrevLink(String prevLink) {
		this.prevLink = prevLink;
	}

	public String getHtmlLink() {
		return htmlLink;
	}

	public void setHtmlLink(String htmlLink) {
		this.htmlLink = htmlLink;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getTimeValue() {
		return timeValue;
	}

	public void setTimeValue(String timeValue) {
		this.timeValue = timeValue;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public List<ParentingInfoSection> getSections() {
		return sections;
	}

	public void setSections(List<ParentingInfoSection> sections) {
		this.sections = sections;
	}

	
	
	
}
