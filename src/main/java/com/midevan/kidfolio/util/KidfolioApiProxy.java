/*
 * Builds Kidfolio server endpoint URLs by appending path templates to a base URL and replacing
 * uppercase tokens such as CHILD_ID, PAGE_NUM and USER_ID. It then either returns the URL for a
 * caller to fetch or makes the request itself. Most request methods pass the URL and a model class
 * to ApiProxy.Http. The rest send through CommunityHttpUtils and parse the JSON themselves,
 * reporting the outcome in an ApiResponse, or returning null on failure for the feed methods.
 * Nested classes group Facebook login and sharing, parenting info, child create/update/delete with
 * multipart bodies, and a background task that loads a user profile.
 */
package com.midevan.kidfolio.util;

import android.content.Context;
import android.util.Log;

import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Child;
import com.midevan.community.model.FacebookShare;
import com.midevan.community.model.Group;
import com.midevan.community.model.response.FbUserExistsResponse;
import com.midevan.community.model.response.GeneralFeedResponse;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.model.response.MyGroupsResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.ApiProxy;
import com.midevan.community.util.CommunityHttpUtils;
import com.midevan.community.util.SlipConfig;
import com.midevan.community.util.SlipDateUtils;
import com.midevan.kidfolio.model.CachedKidfolioDataResponse;
import com.midevan.kidfolio.model.KidfolioUserProfile;
import com.midevan.kidfolio.model.ParentingInfoResponse;
import com.midevan.kidfolio.model.UsageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class KidfolioApiProxy extends ApiProxy {
	
	/**
	 * Log tag for failures in the outer class's methods; RESTFacebook logs under its own tag.
	 */
	private static final String TAG = "KidfolioApiProxy";
	
	/**
	 * Usage info
	 */
	protected static final String USAGE_INFO = "kidfolio/usage_info.json";
	
	/**
	 * URL for group
	 */
	protected static final String KIDFOLIO_GROUP_URL = "kidfolio/baby_milestones_group.json";
	
	/**
	 * URL for user profile
	 */
	protected static final String KIDFOLIO_USER_PROFILE = "kidfolio/user_profile.json?include_wants_friendship=true";
	/**
	 * getKidfolioUserProfile replaces USER_ID with the requested id; the constant above, without
	 * user_id, is used when no id is given.
	 */
	protected static final String KIDFOLIO_USER_PROFILE_OTHER_USER = "kidfolio/user_profile.json?user_id=USER_ID&include_wants_friendship=true";
	
	/**
	 * URL for parenting info
	 */
	protected static final String PARENTING_INFOS_URL = "kidfolio/parenting_infos?hide_bg=true&is_mobile=true&hide_nav=true";
	/**
	 * getParentingInfosUrl(String) fills CHILD_ID. These page URLs are joined to getBaseUrl, not
	 * to the API base used for the .json endpoints.
	 */
	protected static final String PARENTING_INFOS_CHILD_URL = "kidfolio/parenting_infos?hide_bg=true&is_mobile=true&hide_nav=true&child_id=CHILD_ID";
	
	/**
	 * URL for upsell page
	 */
	protected static final String UPSELL_WEB_URL = "kidfolio/premium?is_mobile=true&scheme=kidfolio&hide_nav=true";
	
	/**
	 * URLs for feed items
	 */
	protected static final String KIDFOLIO_FEED_TAB_ITEMS = "kidfolio/baby_milestones_feed.json?page=PAGE_NUM&kind=KIND";
	/**
	 * The feed URL getters below return these templates with PAGE_NUM still in place, so the
	 * caller must substitute the page number. Only getAllChildrenFeed and getChildFeed fill it
	 * themselves.
	 */
	protected static final String KIDFOLIO_FRIENDS_FEED_URL = "kidfolio/friends_feed.json?page=PAGE_NUM";
	/**
	 * MIN_AGE and MAX_AGE take month counts from getFeedItemsURLByAge.
	 */
	protected static final String KIDFOLIO_AGE_SEARCH_FEED = "kidfolio/age_search.json?min_age=MIN_AGE&max_age=MAX_AGE&page=PAGE_NUM";
	protected static final String KIDFOLIO_MINE_FEED_URL = "kidfolio/mine_feed.json?page=PAGE_NUM";
	protected static final String KIDFOLIO_CHILD_FEED = "kidfolio/child_feed.json?child_id=CHILD_ID&page=PAGE_NUM";
	protected static final String KIDFOLIO_ALL_CHILDREN_FEED = "kidfolio/children_feed.json?page=PAGE_NUM";
	protected static final String KIDFOLIO_BADGES_FEED = "kidfolio/badges_feed.json?page=PAGE_NUM";
	
	/**
	 * Groups, cached data and children URLs
	 */
	protected static final String MY_GROUPS = "data/my_groups.json";
	protected static final String KIDFOLIO_GET_CACHED_KIDFOLIO_DATA = "kidfolio/cached_kidfolio_data.json?include_wants_friendship=true";
	/**
	 * Creating and listing children both use children.json: RESTChild.create POSTs to it and
	 * getChildren GETs it.
	 */
	protected static final String KIDFOLIO_ADD_CHILD = "children.json";
	/**
	 * This is the same path as KIDFOLIO_GROUP_URL. getBabyMilestonesGroup uses this constant and
	 * getKidfolioGroup uses the other.
	 */
	protected static final String KIDFOLIO_BABY_MILESTONES_GROUP = "kidfolio/baby_milestones_group.json";
	/**
	 * Delete and update share one path; RESTChild tells them apart only by the HTTP method, DELETE
	 * or PUT.
	 */
	protected static final String KIDFOLIO_DELETE_CHILD = "children/CHILD_ID.json";
	protected static final String KIDFOLIO_UPDATE_CHILD = "children/CHILD_ID.json";
	protected static final String KIDFOLIO_GET_CHILDREN = "children.json";
	
	/**
	 * Facebook endpoints: logging in with a Facebook token, checking whether a Facebook user id
	 * exists on the server, and posting a share record.
	 */
	public static class RESTFacebook {
		
		private static final String TAG = RESTFacebook.class.getSimpleName();
		
		public static final String REGISTER_URL = "users/login_with_facebook.json?username=USERNAME&fb_access_token=FB_ACCESS_TOKEN&fb_expiration_date=FB_EXPIRATION_DAY&fb_user_id=FB_USER_ID";
		
		public static final String EXISTS_URL = "users/check_fb_user_existence.json?fb_user_id=FB_USER_ID";

		public static final String SHARES_URL = "facebook_shares.json";
		
		/**
		 * Serializes the share's wrapped JSON object, POSTs it to SHARES_URL and converts the
		 * reply with parseErrorMessage. Any exception, from serialization through reading the
		 * reply, is logged and returned as an ApiResponse built from it instead of being thrown.
		 */
		public static ApiResponse share(Context aContext, FacebookShare aFbShare) {
			ApiResponse response;
			try {
				String url = getShareUrl(aContext);
				
				String jsonRequestString = aFbShare.getWrappedJSONObject().toString();
				
				HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, jsonRequestString);
		    	String jsonResponseString = CommunityHttpUtils.getStringFromResponse(httpResponse);
				response = ApiProxy.parseErrorMessage(jsonResponseString);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				response = new ApiResponse(e);
			}
			return response;
		}
		
		private static String getShareUrl(Context aContext) {
			return getBaseApiUrl() + SHARES_URL;
		}

		/**
		 * Turns the expiry into its decimal text, so 1400000000000L becomes "1400000000000", and
		 * delegates to the String overload.
		 */
		public static ApiResponse register(Context aContext, String aAccessToken, long aAccessExpires, String aId, String aUsername) {
			return register(aContext, aAccessToken, "" + aAccessExpires, aId, aUsername);
		}
		
		public static ApiResponse register(Context aContext, String aAccessToken, String aAccessExpires, String aId, String aUsername) {
			String url = getRegisterUrl(aContext, aAccessToken, aAccessExpires, aId, aUsername);
			// The reply is parsed as a LoginResponse.
			return ApiProxy.Http.get(url, LoginResponse.class);
		}
		
		/**
		 * String.replace substitutes each token literally, so each value is inserted exactly as
		 * passed, with no regex handling of its characters.
		 */
		private static String getRegisterUrl(Context aContext, String aAccessToken, String aAccessExpires, String aId, String aUsername) {
			String root = getBaseApiUrl();
			String url = root + REGISTER_URL;
        	url =  url.replace("FB_ACCESS_TOKEN", aAccessToken);
        	url =  url.replace("FB_EXPIRATION_DAY", aAccessExpires );
        	url =  url.replace("FB_USER_ID", aId);
        	url =  url.replace("USERNAME", aUsername);
			return url;
		}
		
		public static ApiResponse exists(Context aContext, String aId) {
			String url = getExistsUrl(aContext, aId);
			// The reply is parsed as an FbUserExistsResponse.
			return ApiProxy.Http.get(url, FbUserExistsResponse.class);
		}
		
		private static String getExistsUrl(Context aContext, String aId) {
			String root = getBaseApiUrl();
			String url = root + EXISTS_URL;
        	url =  url.replace("FB_USER_ID", aId);

			return url;
		}
	}
	
	/**
	 * Parenting info endpoints. Unlike the rest of this class, they build URLs from
	 * SlipConfig.getBaseServerURL instead of getBaseApiUrl.
	 */
	public static class RESTParentingInfo {
		
		private static final String GET_PARENTING_INFO = "kidfolio/parenting_infos.json";
		private static final String GET_PARENTING_INFO_FOR_CHILD = "kidfolio/parenting_infos.json?child_id=CHILD_ID";
		
		/**
		 * This overload sends no child id and requests the general parenting info list.
		 */
		public static ApiResponse parentingInfoForChildId(Context aContext) {
			String root = SlipConfig.getBaseServerURL();
			String url = root + GET_PARENTING_INFO;
			return ApiProxy.Http.get(url, ParentingInfoResponse.class);
		}
		
		/**
		 * Parenting info for the given child, with the time zone offset in hours
		 */
		public static ApiResponse parentingInfoForChildId(Context aContext, String aChildId) {
			String root = SlipConfig.getBaseServerURL();
			// replaceAll treats the token as a regex and gives $ and \ in the replacement special
			// meaning, so aChildId is expected to be a plain id such as digits.
			String url = root + GET_PARENTING_INFO_FOR_CHILD.replaceAll("CHILD_ID", aChildId);
	    	// getRawOffset is in milliseconds and excludes daylight saving. Integer division by
	    	// 3,600,000 gives whole hours truncated toward zero: UTC+5:30 (19,800,000 ms) sends 5
	    	// and UTC-3:30 (-12,600,000 ms) sends -3.
	    	url += "&tz_offset=" + (TimeZone.getDefault().getRawOffset() / 3600000);
			return ApiProxy.Http.get(url, ParentingInfoResponse.class);
		}
		
		/**
		 * Fetches a URL that is already complete and parses the reply the same way as the other
		 * two methods.
		 */
		public static ApiResponse parentingInfoForURL(Context aContext, String aURL) {
			return ApiProxy.Http.get(aURL, ParentingInfoResponse.class);
		}
		
	}

	/**
	 * PARENTING INFO API CALL
	 */
	public static String getParentingInfosUrl() {
		// Returns a web page address rather than a JSON endpoint, built on getBaseUrl.
		return getBaseUrl() + PARENTING_INFOS_URL;
	}
	
	public static String getParentingInfosUrl(String aChildId) {
		return getBaseUrl() + PARENTING_INFOS_CHILD_URL.replace("CHILD_ID", aChildId);
	}


	/**
	 * UPSELL PAGE URL
	 */
	public static String getUpsellWebUrl() {
		// Also a web page on getBaseUrl, like the parenting info pages.
		return getBaseUrl() + UPSELL_WEB_URL;
	}
	
	/**
	 * FEED ITEM API CALLS
	 */
	
	private static String getFeedItemsURLForFeedTab(String aKind) {
		// Fills only KIND. For example, "recent" yields
		// kidfolio/baby_milestones_feed.json?page=PAGE_NUM&kind=recent after the API base.
		return getBaseApiUrl() + KIDFOLIO_FEED_TAB_ITEMS.replaceAll("KIND", aKind);
	}
	
	public static String getFeedItemsURLForRecent() {
		return getFeedItemsURLForFeedTab("recent");
	}
	
	public static String getFeedItemsURLForPopular() {
		return getFeedItemsURLForFeedTab("popular");
	}
	
	public static String getFeedItemsURLForMine() {
		return getBaseApiUrl() + KIDFOLIO_MINE_FEED_URL;
	}
	
	public static String getFeedItemsURLForFriends() {
		return getBaseApiUrl() + KIDFOLIO_FRIENDS_FEED_URL;
	}
	
	/**
	 * Ages are in months: (6, 12) gives age_search.json?min_age=6&max_age=12&page=PAGE_NUM.
	 */
	public static String getFeedItemsURLByAge(int aMinMonth, int aMaxMonth) {
		return getBaseApiUrl() + 
				KIDFOLIO_AGE_SEARCH_FEED.replaceAll("MIN_AGE", "" + aMinMonth).replaceAll("MAX_AGE", "" + aMaxMonth);
	}
	
	/**
	 * Fills CHILD_ID and leaves PAGE_NUM for the caller.
	 */
	public static String getFeedItemsURLForChild(String aChildId) {
		return getBaseApiUrl() + 
				KIDFOLIO_CHILD_FEED.replaceAll("CHILD_ID", aChildId);
	}
	
	public static String getFeedItemsURLForAllChildren() {
		return getBaseApiUrl() + KIDFOLIO_ALL_CHILDREN_FEED;
	}
	
	public static String getFeedItemsURLForBadges() {
		return getBaseApiUrl() + KIDFOLIO_BADGES_FEED;
	}
	
	
	/**
	 * Expects a JSON array whose elements each wrap a child under "child", as in
	 * [{"child":{...}}], and returns the list as the ApiResponse object. An empty array gives
	 * success with an empty list. Any failure, whether network, a non-array body or a missing
	 * "child" key, gives status false with the exception's message, and no partial list is kept.
	 */
	public static ApiResponse getChildren(Context aContext) {
		ApiResponse statusObj = new ApiResponse();
		try {
			String url = getBaseApiUrl() + KIDFOLIO_GET_CHILDREN;
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
			
			JSONArray jsonArray = new JSONArray(json);
			List<Child> children = new ArrayList<Child>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Child child = Child.fromJSON( jsonArray.getJSONObject(i).getJSONObject("child") );
				children.add(child);
			}
			
			statusObj.setStatus(true);
			statusObj.setObj(children);
		} catch( Exception e ) {
			Log.e(TAG, e.getMessage(), e);
			
			statusObj.setStatus(false);
			statusObj.setErrorMessage(e.getMessage());
		}
		return statusObj;
	}

	/**
	 * Unlike the other ApiProxy.Http.get calls here, this one passes an extra name,
	 * "cached_kidfolio_data_response", along with the response class.
	 */
	public static ApiResponse getNetworkedCaches() {
		String root = getBaseApiUrl();
		String url = root + KIDFOLIO_GET_CACHED_KIDFOLIO_DATA;
		return ApiProxy.Http.get(url, CachedKidfolioDataResponse.class, "cached_kidfolio_data_response");
	}

	public static ApiResponse getBabyMilestonesGroup() {
		String root = getBaseApiUrl();
		String url = root + KIDFOLIO_BABY_MILESTONES_GROUP;
		return ApiProxy.Http.get(url, Group.class);
	}
	
	/**
	 * Fills PAGE_NUM itself and reads the "feed_items" list inside the top-level
	 * "group_feed_response" object. It returns null instead of throwing on any failure, so callers
	 * must check for null.
	 */
	public static GeneralFeedResponse getAllChildrenFeed(Context aContext, int aPage) {
		GeneralFeedResponse statusObj;
		
		try {
			String url = getBaseApiUrl() + KIDFOLIO_ALL_CHILDREN_FEED.replaceAll("PAGE_NUM", "" + aPage);
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
			
			JSONObject jsonObj = new JSONObject(json);
			statusObj = GeneralFeedResponse.fromJSONObject(jsonObj.getJSONObject("group_feed_response"), "feed_items");
		} catch( Exception e ) {
			statusObj = null;
			Log.e(TAG, e.getMessage(), e);
		}
		
		return statusObj;
	}
	
	/**
	 * Works like getAllChildrenFeed but for one child; for example, (42, 2) requests
	 * child_feed.json?child_id=42&page=2.
	 */
	public static GeneralFeedResponse getChildFeed(Context aContext, int aId, int aPage) {
		GeneralFeedResponse statusObj;
		
		try {
			String url = getBaseApiUrl() + KIDFOLIO_CHILD_FEED.replaceAll("CHILD_ID", "" + aId).replaceAll("PAGE_NUM", "" + aPage);
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
			
			JSONObject jsonObj = new JSONObject(json);
			statusObj = GeneralFeedResponse.fromJSONObject(jsonObj.getJSONObject("group_feed_response"), "feed_items");
		} catch( Exception e ) {
			statusObj = null;
			Log.e(TAG, e.getMessage(), e);
		}
		
		return statusObj;
	}
	
	/**
	 * A null aUserId requests the profile URL with no user_id parameter. Otherwise USER_ID is
	 * replaced through replaceAll, so a plain id is expected.
	 */
	public static ApiResponse getKidfolioUserProfile(String aUserId) {
		String root = getBaseApiUrl();

		String url = root + KIDFOLIO_USER_PROFILE;
		
		if (aUserId != null) {
			//See a different user profile
			url = root + KIDFOLIO_USER_PROFILE_OTHER_USER.replaceAll("USER_ID", aUserId);
		}
		
		return ApiProxy.Http.get(url, KidfolioUserProfile.class);
	}
	
	/**
	 * Has three outcomes. A non-200 status is converted by parseErrorResponse, and a 200 body
	 * whose "success" is false goes through parseErrorMessage. Anything else is parsed as
	 * UsageInfo with status true. Exceptions leave status false with the message. getUsageInfo
	 * below requests the same URL through ApiProxy.Http.
	 */
	public static ApiResponse getUsageInfoOLD(Context aContext) {
		ApiResponse status = new ApiResponse();
		
		try {
			String url = getBaseApiUrl() + USAGE_INFO;
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				status = parseErrorResponse(httpResponse);
			} else {
				String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
				JSONObject jsonObj = new JSONObject(json);
				
				// has() is checked first because getBoolean throws when the key is absent, so a
				// body without "success" counts as a success.
				if (jsonObj.has("success") && !jsonObj.getBoolean("success")) {
					status = ApiProxy.parseErrorMessage(jsonObj);
				} else {
					UsageInfo usageInfo = UsageInfo.fromJSONObject(jsonObj);
					
					status.setStatus(true);
					status.setObj(usageInfo);
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, e.getMessage(), e);
			
			status.setStatus(false);
			status.setErrorMessage(e.getMessage());
		}
		return status;
	}
	
	/**
	 * Requests the same usage URL as getUsageInfoOLD and parses it as UsageInfo through
	 * ApiProxy.Http.
	 */
	public static ApiResponse getUsageInfo() {
		String root = getBaseApiUrl();
		String url = root + USAGE_INFO;
		return ApiProxy.Http.get(url, UsageInfo.class);
	}
	
	public static ApiResponse getMyGroups(Context aContext) {
		String root = getBaseApiUrl();
		String url = root + MY_GROUPS;
		return ApiProxy.Http.get(url, MyGroupsResponse.class);
	}
	
	/**
	 * Uses the same three-way handling as getUsageInfoOLD, but a successful body must wrap the
	 * data under "my_groups_response". If that key is missing, the lookup throws and the result
	 * becomes a failed status.
	 */
	public static ApiResponse getMyGroupsOLD(Context aContext) {
		ApiResponse status = new ApiResponse();
		
		try {
			
			String url = getBaseApiUrl() + MY_GROUPS;
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				status = parseErrorResponse(httpResponse);
			} else {
				String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
				JSONObject jsonObj = new JSONObject(json);
				
				if (jsonObj.has("success") && !jsonObj.getBoolean("success")) {
					status = ApiProxy.parseErrorMessage(jsonObj);
				} else {
					MyGroupsResponse myGroups = MyGroupsResponse.fromJSONObject(jsonObj.getJSONObject("my_groups_response"));
					
					status.setStatus(true);
					status.setObj(myGroups);
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, e.getMessage(), e);
			
			status.setStatus(false);
			status.setErrorMessage(e.getMessage());
		}
		return status;
	}
	
	/**
	 * Fetches the baby milestones group
	 */
	public static ApiResponse getKidfolioGroup(Context aContext) {
		// Follows the same pattern, reading the group under "group". getBabyMilestonesGroup
		// fetches the same path through ApiProxy.Http instead.
		ApiResponse status = new ApiResponse();
		
		try {
			String url = getBaseApiUrl() + KIDFOLIO_GROUP_URL;
			
			HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				status = parseErrorResponse(httpResponse);
			} else {
				String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
				JSONObject jsonObj = new JSONObject(json);
				
				if (jsonObj.has("success") && !jsonObj.getBoolean("success")) {
					status = ApiProxy.parseErrorMessage(jsonObj);
				} else {
					Group kidfolioGroup = Group.fromJSONObject(jsonObj.getJSONObject("group"));
					
					status.setStatus(true);
					status.setObj(kidfolioGroup);
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, e.getMessage(), e);
			
			status.setStatus(false);
			status.setErrorMessage(e.getMessage());
		}
		return status;
	}
	
	/**
	 * Create, update and delete for children; create and update send the same multipart body built
	 * by getEntity.
	 */
	public static class RESTChild {
		
		/**
		 * If getEntity fails, for example because the image URI cannot be opened, the error is
		 * returned as an ApiResponse and no request is sent. Otherwise the body is POSTed and the
		 * reply parsed as a Child.
		 */
		public static ApiResponse create(Context aContext, Child aChild) {
			String root = getBaseApiUrl();
			String url = root + KIDFOLIO_ADD_CHILD;
	        
			MultipartEntity multipartEntity = null;
			try {
				multipartEntity = getEntity(aContext, aChild);
			} catch (Exception e) {
				return new ApiResponse(e);
			}
			
			return ApiProxy.Http.post(url, multipartEntity, Child.class);
		}
		
		public static ApiResponse update(Context aContext, Child aChild) {
			String root = getBaseApiUrl();
			// The child's id selects children/<id>.json and the body is sent with PUT; fields that
			// are null are left out of the body, not sent as empty values.
			String url = root + KIDFOLIO_UPDATE_CHILD.replaceAll("CHILD_ID", "" + aChild.getId());
	        
			MultipartEntity multipartEntity = null;
			try {
				multipartEntity = getEntity(aContext, aChild);
			} catch (Exception e) {
				return new ApiResponse(e);
			}
			
			return ApiProxy.Http.put(url, multipartEntity, Child.class);
		}
		
		/**
		 * Only the child's id is used.
		 */
		public static ApiResponse delete(Child aChild) {
			String root = getBaseApiUrl();
			String url = root + KIDFOLIO_DELETE_CHILD.replaceAll("CHILD_ID", "" + aChild.getId());
	        
			return ApiProxy.Http.delete(url);
		}
		
		/**
		 * Adds the name and birth-date parts only when they are set, so a null field is omitted
		 * rather than sent empty; gender is always sent as text. Names are encoded as UTF-8.
		 * Throws FileNotFoundException when the image URI cannot be opened.
		 */
		public static MultipartEntity getEntity(Context aContext, Child child) throws UnsupportedEncodingException, FileNotFoundException {
	
	        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
	        if (child.getFirstName() != null) {
					mpEntity.addPart("child[first_name]", new StringBody(child.getFirstName(), Charset.forName("UTF-8")));
	        }
	        
	        if (child.getMiddleName() != null) {
					mpEntity.addPart("child[middle_name]", new StringBody(child.getMiddleName(), Charset.forName("UTF-8")));
	        }
	        
	        if (child.getLastName() != null) {
					mpEntity.addPart("child[last_name]", new StringBody(child.getLastName(), Charset.forName("UTF-8")));
	        }
	        
	        if (child.getBirthDate() != null) {
					// The birth date's millisecond time goes through SlipDateUtils.toUtc and is
					// sent as text.
					mpEntity.addPart("child[birth_date]", new StringBody("" + SlipDateUtils.toUtc(aContext, child.getBirthDate().getTime())));
	        }
	        
	        mpEntity.addPart("child[gender]", new StringBody("" + child.getGender()));
	
	        // A local file path takes priority over a content URI; with neither, no photo part is
	        // sent. Both kinds are labelled image/jpeg.
	        if (child.getImageFilename() != null) {
	        	File imageFile = new File(child.getImageFilename());
	        	mpEntity.addPart("child[photo]", new FileBody(imageFile, "image/jpeg"));
	        } else if (child.getImageUri() != null) {
	        	
	        	// The stream opened here is held by the entity and read when the request body is
	        	// written.
	        	InputStream inputStream = aContext.getContentResolver().openInputStream(child.getImageUri());
	        	
		        mpEntity.addPart("child[photo]", new InputStreamBody(inputStream, "image/jpeg", "photo.jpg"));
	        }
	        
	        return mpEntity;
		}
	}
	
	/**
	 * Background task that loads a profile through getKidfolioUserProfile; a null user id requests
	 * the profile URL without user_id. doInBackground is final, so subclasses cannot change the
	 * request itself.
	 */
	public static abstract class KidfolioUserProfileTask extends ApiAsyncTask {

		private String mUserId;
		
		public KidfolioUserProfileTask(Context aContext, String aUserId) {
			super(aContext);
			
			mUserId = aUserId;
		}
		
		@Override
		protected final ApiResponse doInBackground(Void... aParams) {
			return getKidfolioUserProfile(mUserId);
		}
	}
	
}
