/*
 * Reads an "exists" flag from JSON into a Boolean. It accepts a boolean and, failing that, a
 * number, where any nonzero value such as 1 means true and 0 means false. A missing key or an
 * unreadable value ends up as false, so fromJSONObject never leaves the flag null.
 */
package com.midevan.community.model.response;

import org.json.JSONObject;

public class FbUserExistsResponse 
{
	private Boolean exists;
	
	public FbUserExistsResponse() {
		
	}
	
	public static FbUserExistsResponse fromJSONObject(JSONObject jsonObj) throws Exception {

		FbUserExistsResponse response = new FbUserExistsResponse();

		if (jsonObj.has("exists")) {

			try {
				boolean userExists = jsonObj.getBoolean("exists");
				response.setExists(userExists);
				return response;
			} catch (Throwable t) {

				try {
					long userExistsLong = jsonObj.getLong("exists");
					boolean userExists = userExistsLong != 0L;
					response.setExists(userExists);
					return response;
				} catch (Throwable t2) {
					// ignore failure; default to user doesn't exist.
				}
			}
		}
		
		response.setExists(false);
		return response;
	}
	
	public Boolean getExists() {
		return exists;
	}

	public void setExists(Boolean exists) {
		this.exists = exists;
	}
}
