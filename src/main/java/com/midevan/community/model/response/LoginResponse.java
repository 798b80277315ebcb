package com.midevan.community.model.response;

import com.midevan.community.model.User;
import com.midevan.community.util.JsonBeanUtils;

import org.json.JSONObject;

/**
 * Keeps a reference to the user just logged in as well as his token.
 */
public class LoginResponse {

	
	private static final String USER = "user";
	
	private User user;
	private String token;


	/**
	 * <br>Expects an object with a "user" object and a "token" string.
	 * A "userId" field in the user object is copied to "id".
	 * @param jsonObj the json object to convert from.
	 * @return The converted json object. 
	 * @throws Exception If an error occurs.
	 */
	public static LoginResponse fromJSONObject(JSONObject jsonObj) throws Exception {

		LoginResponse loginResponse = new LoginResponse();

		// A "userId" in the user object is copied to "id" and overwrites any existing "id". The
		// change is made on the caller's JSONObject itself.
		if (jsonObj.has(USER)) {
			JSONObject userJSONObject = jsonObj.getJSONObject(USER);
			if (userJSONObject.has("userId")) {
				// A non-numeric "userId" throws and fails the whole login parse.
				int userId = userJSONObject.getInt("userId");
				userJSONObject.put("id", userId);
			}
		}
		User user = JsonBeanUtils.parseObject(jsonObj, User.class);
		loginResponse.setUser(user);
		
		// The token is required. A missing "token" throws, even after the user has been parsed.
		String token = jsonObj.getString("token");		
		loginResponse.setToken(token);
		
		return loginResponse;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	
	@Override
	public String toString() {
		String s = this.getClass().getSimpleName();
		if (this.getUser() != null)
			s += " {user:" + this.getUser().getUsername() + "}";
		return s;
	}
}
