/*
 * Parses a paged list of memberships, unwrapping each element from a "membership" key and passing
 * it to Membership.fromJSONObject. The page count defaults to 1 when absent. Parsing failures are
 * caught and logged rather than thrown.
 */
package com.midevan.community.model.response;

import android.util.Log;

import com.midevan.community.model.Membership;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembershipsResponse 
{
	private static final String TAG = "GroupMembershipsResponse";
	
	int numPages;
	
	List<Membership> memberships;
	
	/**
	 * Never throws. Any exception, such as a missing "memberships" array or a malformed element,
	 * is logged and turned into a null result, so callers must null-check the return value.
	 */
	public static GroupMembershipsResponse fromJSONObject(JSONObject json)
	{
		GroupMembershipsResponse gmr = null;
        try {
			gmr = new GroupMembershipsResponse();
			
			if (json.has("num_pages")) {
				gmr.setNumPages(json.getInt("num_pages"));
			} else {
				gmr.setNumPages(1);
			}
	        
			List<Membership> memberships = new ArrayList<Membership>();
			// The array key is required. If it is missing, getJSONArray throws, and the whole
			// method returns null instead of an empty list.
			JSONArray membershipsArray = json.getJSONArray("memberships");
	        if (membershipsArray != null && membershipsArray.length() > 0) 
	        {
				for (int i = 0; i < membershipsArray.length(); i++) {
					JSONObject jsonObj = membershipsArray.getJSONObject(i);
					JSONObject membershipJson = jsonObj.getJSONObject("membership");
	                Membership membership = Membership.fromJSONObject(membershipJson);
					memberships.add(membership);
				}
	        }
	        
	    	// When parsing succeeds the list is always set, even if empty, so a non-null response
	    	// always has non-null memberships.
	    	gmr.setMemberships(memberships);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			gmr = null;
		}
        
		return gmr;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

	public List<Membership> getMemberships() {
		return memberships;
	}

	public void setMemberships(List<Membership> memberships) {
		this.memberships = memberships;
	}

}
