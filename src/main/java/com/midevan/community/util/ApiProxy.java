/*
 * Builds request URLs for the community server's api/v2 endpoints, sends them, and turns each
 * reply into an ApiResponse that holds a status, an error message or a parsed model object. Each
 * URL comes from a path template whose capitalised tokens, such as GROUP_ID or PAGE_NUM, are
 * replaced with values. There are two request paths. One set of outer methods sends through
 * CommunityHttpUtils with a Context and parses with the protected helpers parseErrorMessage,
 * parseObjectFromResponse and responseIsSuccess. The nested REST groups and most getters go
 * through the nested Http class, which checks the HTTP status, then the body's success flag, then
 * maps the JSON to a class. Media posts travel as multipart forms built by
 * createMultipartEntityForPost, and Http keeps a static buffer holding the last parsed JSON object
 * body.
 */
package com.midevan.community.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.midevan.community.model.AbusiveCategory;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.ApplicationData;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.CommunitySharedPreferences;
import com.midevan.community.model.Contact;
import com.midevan.community.model.FacebookShare;
import com.midevan.community.model.Friendship;
import com.midevan.community.model.Group;
import com.midevan.community.model.Invite;
import com.midevan.community.model.LocalResource;
import com.midevan.community.model.LocalResourcesCategory;
import com.midevan.community.model.Membership;
import com.midevan.community.model.NotificationPreference;
import com.midevan.community.model.PhotoPost;
import com.midevan.community.model.Poll;
import com.midevan.community.model.Post;
import com.midevan.community.model.PrivateMessage;
import com.midevan.community.model.Reply;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.VideoPost;
import com.midevan.community.model.response.AmazonHeroWidgetItemsResponse;
import com.midevan.community.model.response.BadgesWithCategoriesResponse;
import com.midevan.community.model.response.CategorizedGroupsResponse;
import com.midevan.community.model.response.DatasMineResponse;
import com.midevan.community.model.response.FbUserExistsResponse;
import com.midevan.community.model.response.GeneralFeedResponse;
import com.midevan.community.model.response.GroupCategoriesResponse;
import com.midevan.community.model.response.GroupMembershipsResponse;
import com.midevan.community.model.response.GroupsSearchResponse;
import com.midevan.community.model.response.LoginResponse;
import com.midevan.community.model.response.MyContactsResponse;
import com.midevan.community.model.response.MyMessagesResponse;
import com.midevan.community.model.response.MyRepliesResponse;
import com.midevan.community.model.response.NotificationPreferencesResponse;
import com.midevan.community.model.response.OpenedAppResponse;
import com.midevan.community.model.response.PostRepliesResponse;
import com.midevan.community.model.response.ToggleResponse;
import com.midevan.community.model.response.UserProfilePhotoResponse;
import com.midevan.community.os.Log;
import com.midevan.community.os.StringBody;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiProxy
{
    private final static String TAG = "ApiProxy";
    
    public static final boolean SERVER_TIME_IN_UTC = true;

    /**
     * Token names substituted into the path templates below. replaceAll matches them
     * case-sensitively, so a lowercase query name such as group_id in a template is never touched.
     */
    private static final String TOKEN_GROUP_ID = "GROUP_ID";
    protected static final String TOKEN_CHILD_ID = "CHILD_ID";
    private static final String TOKEN_FEED_TYPE = "FEED_TYPE";
    private static final String TOKEN_USER_ID = "USER_ID";
    private static final String TOKEN_PAGE_NUM = "PAGE_NUM";
    private static final String TOKEN_POST_ID = "POST_ID";
    private static final String TOKEN_FORUM_ID = "FORUM_ID";
    private static final String TOKEN_POLL_ID = "POLL_ID";
    
    /**
     * Query fragments that start with '&', so they can only be appended to a URL that already
     * contains a '?' query.
     */
    private static final String PARM_INCLUDE_GROUP_TRUE = "&include_group=true";
    private static final String PARM_INCLUDE_POST_TRUE = "&include_post=true";
    private static final String PARM_INCLUDE_WANTS_FRIENDSHIP = "&include_wants_friendship=true";
    
    /**
     * Templates are relative to getBaseApiUrl. A calling method replaces each capitalised word
     * with a value before sending, and any token left unreplaced is sent literally.
     */
    protected static final String GROUP_CREATE = "groups.json";
    protected static final String GET_POLL_DETAIL = "groups/GROUP_ID/polls/POLL_ID.json";
    protected static final String GET_POLL_RESULTS = "groups/GROUP_ID/polls/POLL_ID/results.json?wrap_in_response=true";
    protected static final String GET_USER_INFO = "users/USER_ID.json";
    protected static final String MEDIA_POST_UPDATE = "posts/POST_ID.json";
    protected static final String REPLY_EDIT = "replies/REPLY_ID.json";
    
    //
    // Mark Abusive
    //
    protected static final String POST_MARK_ABUSIVE = "forums/FORUM_ID/posts/POST_ID/mark_as_abusive.json?type=ABUSIVE_CATEGORY_NAME";
    /**
     * The ABUSIVE_CATEGORY_NAME token is filled with whatever AbusiveCategory.findIdByName returns
     * for the category name, not with the name itself.
     */
    protected static final String POLL_MARK_ABUSIVE = "groups/GROUP_ID/polls/POLL_ID/mark_as_abusive.json?type=ABUSIVE_CATEGORY_NAME";
    protected static final String REPLY_MARK_ABUSIVE = "replies/REPLY_ID/mark_as_abusive.json?type=ABUSIVE_CATEGORY_NAME";
    
    /**
     * Appends the version path with no separator, so the SlipConfig server URL is joined exactly
     * as configured. Every relative template here is appended after the trailing slash of api/v2/.
     */
    public static String getBaseApiUrl()
    {            
        return SlipConfig.getBaseServerURL() + "api/v2/";        
    }
    /**
     * Same prefix as getBaseApiUrl, but on the secure server URL. It is used by getEmailContacts,
     * the RESTFacebook share and register calls, and every RESTApplicationData call.
     */
    public static String getBaseSecureApiUrl()
    {            
        return SlipConfig.getSecureBaseServerURL() + "api/v2/";        
    }
    /**
     * Secure server root without the api/v2 prefix. The RESTAccount mobile_service endpoints hang
     * directly off it.
     */
    private static String getBaseSecureUrl()
    {        
        return SlipConfig.getSecureBaseServerURL();
    }
    /**
     * Plain server root without the api path. openedApp uses it because its mobile_service
     * endpoint sits outside api/v2.
     */
    protected static String getBaseUrl()
    {           
        return SlipConfig.getBaseServerURL();
    }
    
    
    //
    // Local Resources
    //
    protected static final String GET_LOCAL_RESOURCES = "local_resources/search.json?lat1=LAT1&long1=LONG1&lat2=LAT2&long2=LONG2";
    /**
     * Queries local resources within the area spanned by the two points, whose coordinates
     * Double.toString writes into the four tokens. The tokens are replaced in the order LAT1,
     * LONG1, LAT2, LONG2. None is a substring of another and the lowercase parameter names are not
     * matched, so one replacement never disturbs a later one. A null point throws before any
     * request is made.
     */
    public static ApiResponse getLocalResources(LatLng  point1, LatLng point2, ArrayList<String> categoriesIds, String searchPhrase)
    {
        String url = getBaseApiUrl() + GET_LOCAL_RESOURCES;
        
        url = url.replaceAll("LAT1",  Double.toString(point1.latitude));
        url = url.replaceAll("LONG1", Double.toString(point1.longitude));
        url = url.replaceAll("LAT2",  Double.toString(point2.latitude));
        url = url.replaceAll("LONG2", Double.toString(point2.longitude));
        // Category ids are joined with commas, so ["3","8"] adds &categories_ids=3,8. A null or
        // empty list adds nothing, and the ids go in unencoded.
        if (categoriesIds != null && categoriesIds.size() > 0) {
            url += "&categories_ids=" + TextUtils.join(",", categoriesIds);
        }
        if (searchPhrase != null && searchPhrase.length() > 0) {
            try {
                // The phrase is URL-encoded as UTF-8, a charset every Java platform must support,
                // so the empty catch is not reached in practice. A null or empty phrase adds no
                // parameter.
                url += "&search_phrase=" + URLEncoder.encode(searchPhrase, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }

        // The body is parsed into LocalResource objects. An array body comes back as a List
        // through the array branch of Http.parse.
        return Http.get(url, LocalResource.class);
    }
    
    protected static final String GET_LOCAL_RESOURCES_CATEGORIES = "local_resources/categories.json";
    public static ApiResponse getLocalResourcesCategories()
    {
        String url = getBaseApiUrl() + GET_LOCAL_RESOURCES_CATEGORIES;
        return Http.get(url, LocalResourcesCategory.class);        
    }

    //
    // App Opened WS
    //    
    protected static final String OPENED_APP = "mobile_service/openedApp?launch_count=LAUNCH_COUNT&sm=1";
    protected static final String OPENED_APP_LAT_LNG = "mobile_service/openedApp?launch_count=LAUNCH_COUNT&sm=1&lat=LATITUDE&lng=LONGITUDE";    
    /**
     * Convenience overload that sends no extra query parameters.
     */
    public static ApiResponse openedApp(int aLaunchCount, Location aLocation)
    {
        return openedApp(aLaunchCount, null, aLocation);        
    }
    
    public static ApiResponse openedApp(int aLaunchCount, Map<String, String> aExtraParms, Location aLocation)
    {
        // The template with lat and lng is chosen only when a location is given and it is not
        // exactly 0,0. A fix at latitude 0, longitude 10 still sends coordinates, while 0,0 is
        // treated as no location at all.
        String url = getBaseUrl() + OPENED_APP;
        if ((aLocation != null) && (aLocation.getLatitude() != 0 || aLocation.getLongitude() != 0))
        {
            url = getBaseUrl() + OPENED_APP_LAT_LNG;
        }
        // LAUNCH_COUNT is filled first, whichever template was chosen.
        url = url.replaceAll("LAUNCH_COUNT", ""+aLaunchCount);
        
        // Extras are appended raw, without URL encoding, in the map's iteration order, so keys and
        // values must already be query-safe. An empty map adds nothing.
        if ((aExtraParms != null) && (aExtraParms.keySet().size() > 0))
        {
            for (String key : aExtraParms.keySet())
            {
                url += "&" + key + "=" + aExtraParms.get(key);
            }
        }
        
        // The coordinate tokens are filled only after the extras have been appended, and
        // replaceAll scans the whole URL. That is why the same 0,0 test must guard both the
        // template choice and this substitution.
        if ((aLocation != null) && (aLocation.getLatitude() != 0 || aLocation.getLongitude() != 0))
        {
            url = url.replaceAll("LATITUDE", ""+aLocation.getLatitude()).replaceAll("LONGITUDE", ""+aLocation.getLongitude());
        }
        
        return Http.get(url, OpenedAppResponse.class);
    }    
    
    //
    // Categorized Groups
    //
    protected static final String GET_CATEGORIZED_GROUPS = "group_categories/categorized_groups.json";
    protected static final String GET_CATEGORIZED_GROUPS_LAT_LNG = "group_categories/categorized_groups.json?lat=LATITUDE&lng=LONGITUDE";    
    /**
     * The same 0,0 rule as openedApp decides whether coordinates are sent. Here the tokens are
     * substituted right after the template is picked.
     */
    public static ApiResponse getCategorizedGroups(Location aLocation)
    {
        String url = getBaseApiUrl() + GET_CATEGORIZED_GROUPS;
        if ((aLocation != null) && (aLocation.getLatitude() != 0 || aLocation.getLongitude() != 0))
        {
            url = getBaseApiUrl() + GET_CATEGORIZED_GROUPS_LAT_LNG;
            url = url.replaceAll("LATITUDE", ""+aLocation.getLatitude()).replaceAll("LONGITUDE", ""+aLocation.getLongitude());
        }        
        return Http.get(url, CategorizedGroupsResponse.class);
    }    
    
    //    
    // Group Feed 
    //
    protected static final String GET_GROUP_FEED = "groups/GROUP_ID/feed.json?page=PAGE_NUM&kind=FEED_TYPE";    
    /**
     * Fills GROUP_ID, PAGE_NUM and FEED_TYPE. aFeedType goes in unencoded, so it must be a plain
     * kind value. The body goes to JsonBeanUtils with item key feed_items and wrapper key
     * group_feed_response, the same pair used by both search methods below.
     */
    public static ApiResponse getGroupFeed(int aGroupId, int aPageNum, String aFeedType)
    {        
        String url = getBaseApiUrl() + GET_GROUP_FEED;
        url = url.replaceAll("GROUP_ID", ""+aGroupId).replaceAll("PAGE_NUM", ""+aPageNum).replaceAll("FEED_TYPE", aFeedType);
        return Http.get(url, GeneralFeedResponse.class, "feed_items", "group_feed_response");        
    }
    
    /**
     * Pages through a feed whose full URL the caller already holds. PAGE_NUM in that URL is
     * replaced with the page number, and include_group=true is appended after '&', so the URL must
     * already have a query. A null URL returns null rather than a failed ApiResponse, so callers
     * must check for null.
     */
    public static ApiResponse getGroupFeedForCustomURL(String customURL, int page) {
    	if(customURL == null)
    		return null;
        String url = customURL.replaceAll("PAGE_NUM", ""+page);
        url = url + "&include_group=true";
    	return Http.get(url, GeneralFeedResponse.class, "feed_items", "group_feed_response");        
    }
    
    //    
    // Group Feed Search across all groups
    //
    protected static final String GET_SEARCH_ACROSS_ALL_GROUPS = "groups/search_all.json?search_phrase=SEARCH_PHRASE&page=PAGE_NUM";    
    /**
     * Searches posts across all groups. The phrase is encoded by CommunityHttpUtils.urlEncode
     * before it replaces SEARCH_PHRASE, and the results parse with the group feed's keys.
     */
    public static ApiResponse searchAcrossAllGroups(String searchPhrase, int page)
    {        
        String url = getBaseApiUrl() + GET_SEARCH_ACROSS_ALL_GROUPS;
        url = url.replaceAll("SEARCH_PHRASE", CommunityHttpUtils.urlEncode(searchPhrase));
        url = url.replaceAll("PAGE_NUM", "" + page);
        return Http.get(url, GeneralFeedResponse.class, "feed_items", "group_feed_response");        
    }
    
    //
    // Group Feed Search within group
    //
    protected static final String GET_SEARCH_WITHIN_GROUP = "groups/GROUP_ID/search_within.json?search_phrase=SEARCH_PHRASE&page=PAGE_NUM";    
    /**
     * Per-group search. The tokens are filled in the order GROUP_ID, SEARCH_PHRASE, PAGE_NUM, and
     * parsing follows getGroupFeed.
     */
    public static ApiResponse searchWithinGroup(int aGroupId, String aSearchPhrase, int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_SEARCH_WITHIN_GROUP;
        url = url.replaceAll("GROUP_ID", ""+aGroupId).replaceAll("SEARCH_PHRASE", 
        		CommunityHttpUtils.urlEncode(aSearchPhrase)).replaceAll("PAGE_NUM", ""+aPageNum);
        return Http.get(url, GeneralFeedResponse.class, "feed_items", "group_feed_response");        
    }    
      
    //    
    // Group Categories 
    //
    protected static final String GET_GROUP_CATEGORIES = "group_categories.json?wrap_in_response=true";    
    public static ApiResponse getGroupCategories()
    {        
        String url = getBaseApiUrl() + GET_GROUP_CATEGORIES;
        return Http.get(url, GroupCategoriesResponse.class);        
    } 
    
    //    
    // Group Info 
    //
    protected static final String GET_GROUP_INFO = "groups/GROUP_ID.json";    
    public static ApiResponse getGroupInfo(int aGroupId)
    {        
        String url = getBaseApiUrl() + GET_GROUP_INFO;
        url = url.replaceAll("GROUP_ID", ""+aGroupId);
        return Http.get(url, Group.class);        
    } 
  
    
    //    
    // Badges 
    //
    protected static final String GET_BADGES_WITH_CATEGORIES = "badges/badges_with_categories.json";    
    public static ApiResponse getBadgesWithCategories()
    {        
        String url = getBaseApiUrl() + GET_BADGES_WITH_CATEGORIES;
        return Http.get(url, BadgesWithCategoriesResponse.class);        
    }  
    
    //    
    // My ... 
    //    
    protected static final String GET_MINE = "data/mine.json?page=1";
    /**
     * Fetches the user's combined data summary. The page is fixed at 1 in the template, so this
     * call has no paging.
     */
    public static ApiResponse getMine()
    {        
        String url = getBaseApiUrl() + GET_MINE;
        return Http.get(url, DatasMineResponse.class);
    }
    
    protected static final String GET_MY_POSTS = "data/my_posts.json?page=PAGE_NUM";
    /**
     * The paged lists of the user's own content share one shape: fill PAGE_NUM, then let
     * JsonBeanUtils pick the list by item key and wrapper key. Here those are posts inside
     * my_posts_response.
     */
    public static ApiResponse getMyPosts(int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_MY_POSTS;
        url = url.replaceAll("PAGE_NUM", ""+aPageNum);
        return Http.get(url, GeneralFeedResponse.class, "posts", "my_posts_response");        
    }
    
    protected static final String GET_MY_REPLIES = "data/my_replies.json?page=PAGE_NUM";
    /**
     * Replies are parsed as a single MyRepliesResponse object rather than through an item key and
     * a wrapper key.
     */
    public static ApiResponse getMyReplies(int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_MY_REPLIES;
        url = url.replaceAll("PAGE_NUM", ""+aPageNum);
        return Http.get(url, MyRepliesResponse.class);        
    }
    
    protected static final String GET_MY_POLLS = "data/my_polls.json?page=PAGE_NUM";
    public static ApiResponse getMyPolls(int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_MY_POLLS;
        url = url.replaceAll("PAGE_NUM", ""+aPageNum);
        // Polls come under the polls key inside my_polls_response, but are still parsed with
        // GeneralFeedResponse.
        return Http.get(url, GeneralFeedResponse.class, "polls", "my_polls_response");        
    }
    
    protected static final String GET_MY_PHOTOS = "data/my_photos.json?page=PAGE_NUM";
    public static ApiResponse getMyPhotos(int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_MY_PHOTOS;
        url = url.replaceAll("PAGE_NUM", ""+aPageNum);
        // Photos use feed_items, the same item key the group feed uses, inside my_photos_response.
        return Http.get(url, GeneralFeedResponse.class, "feed_items", "my_photos_response");        
    }
    
    protected static final String GET_MY_FAVORITES = "data/my_favorites.json?page=PAGE_NUM";
    public static ApiResponse getMyFavorites(int aPageNum)
    {        
        String url = getBaseApiUrl() + GET_MY_FAVORITES;
        url = url.replaceAll("PAGE_NUM", ""+aPageNum);
        // Favorites come under the favorites key inside my_favorites_response.
        return Http.get(url, GeneralFeedResponse.class, "favorites", "my_favorites_response");        
    }
    
    //
    // User Profile Photo Update
    //
    protected static final String USER_PROFILE_PHOTO = "user_photos.json";    
    /**
     * Uploads a profile photo as a multipart form that UserProfile.getMultipartEntity builds from
     * the file path. An exception while building the form is caught here and returned as a failed
     * ApiResponse, because Http.post only covers the request itself.
     */
    public static ApiResponse updateUserProfilePhoto(String aImageFilename)
    {
        ApiResponse response;
        String url = getBaseApiUrl() + USER_PROFILE_PHOTO;
        try 
        {
            response = Http.post(url, UserProfile.getMultipartEntity(aImageFilename), UserProfilePhotoResponse.class);
        }        
        catch (Exception e) 
        {
            response = new ApiResponse(e);
        }
        return response;
    }    

    //    
    // User Profile Update 
    //
    protected static final String USER_PROFILE_UPDATE = "user_profiles/USER_PROFILE_ID.json";    
    /**
     * Sends the profile as a JSON PUT to its id-specific path. No target class is given, so
     * Http.parse infers one from the body's top-level key and otherwise falls back to the body's
     * success flag.
     */
    public static ApiResponse updateUserProfile(UserProfile aUserProfile)
    {
        ApiResponse response;
        String url = getBaseApiUrl() + USER_PROFILE_UPDATE;
        // getId is turned into text by string concatenation, so both numeric and string ids fit
        // the token.
        url = url.replaceAll("USER_PROFILE_ID", ""+aUserProfile.getId());
        try 
        {
            response = Http.put(url, aUserProfile.toJSONObject());
        }        
        catch (Exception e) 
        {
            response = new ApiResponse(e);
        }
        return response;
    }
    
    //    
    // User Profile Update Notification
    //
    public static ApiResponse updateUserProfileNotification(UserProfile aUserProfile, String aNotificationName, Boolean aNotificationValue)
    {
        ApiResponse response;
        String url = getBaseApiUrl() + USER_PROFILE_UPDATE;
        url = url.replaceAll("USER_PROFILE_ID", ""+aUserProfile.getId());
        try 
        {
            response = Http.put(url, aUserProfile.toJSONObject(aNotificationName, aNotificationValue));
        }        
        catch (Exception e) 
        {
            response = new ApiResponse(e);
        }
        return response;
    }
    
    //
    // Reply Delete 
    //
    
    protected static final String REPLY_DELETE = "forums/FORUM_ID/posts/POST_ID/replies/REPLY_ID.json";    
    /**
     * Deletes a reply through CommunityHttpUtils, which needs the Context. REPLY_ID, POST_ID and
     * FORUM_ID are all taken from the reply. The HTTP status is not checked; the result comes only
     * from the body through parseErrorMessage. A body without a success key, or one that is not
     * JSON, therefore yields status false with the parse exception's message.
     */
    public static ApiResponse deleteReply(Context aContext, Reply aReply)
    {                
        ApiResponse status = new ApiResponse();
        try 
        {
            String url = getBaseApiUrl() + REPLY_DELETE;
            url = url.replaceAll("REPLY_ID", "" + aReply.getId()).replaceAll("POST_ID",  "" + aReply.getPostId()).replaceAll("FORUM_ID", "" + aReply.getForumId());
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpDeleteRequest(aContext, url);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            status = parseErrorMessage(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }            
        return status;
    }
    

    //
    // Favorite Post  
    //
    protected static final String POST_FAVORITE = "posts/POST_ID/favorite.json";    
    /**
     * Favorites a post with a POST that has no body. The outcome is the body's success flag, plus
     * its errorMessage when present. Any exception becomes status false with the exception's
     * message.
     */
    public static ApiResponse favoritePost(Context aContext, Post  aPost)
    {        
        ApiResponse status;
        try 
        {
            String url = getBaseApiUrl() + POST_FAVORITE;
            url = url.replaceAll("POST_ID", "" + aPost.getId());            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            status = parseErrorMessage(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status = new ApiResponse();
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }            
        return status;
    }
    
    protected static final String POST_REMOVE_FAVORITE = "posts/POST_ID/remove_favorite.json";    
    /**
     * Mirrors favoritePost against remove_favorite.json, with the same result rules.
     */
    public static ApiResponse removeFavoritePost(Context aContext, Post  aPost)
    {        
        ApiResponse status;
        try 
        {
            String url = getBaseApiUrl() + POST_REMOVE_FAVORITE;
            url = url.replaceAll("POST_ID", "" + aPost.getId());        
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            status = parseErrorMessage(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status = new ApiResponse();
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }            
        return status;
    }
    
    
    //
    // Favorite Group  
    //
    protected static final String GROUP_FAVORITE = "groups/GROUP_ID/favorite.json";             
    /**
     * Favorites a group and reports only the body's success flag; no error message is copied. If
     * an exception is thrown it is only logged, so the caller receives the freshly built
     * ApiResponse with whatever status it starts with.
     */
    public static ApiResponse favoriteGroup(Context aContext, int  aGroupId)
    {        
        ApiResponse resp = new ApiResponse();
        try 
        {
            String url = getBaseApiUrl() + GROUP_FAVORITE;
            url = url.replaceAll("GROUP_ID", "" + aGroupId);        
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);            
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            resp.setStatus(responseIsSuccess(json));            
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }            
        return resp;
    }
    
    protected static final String GROUP_REMOVE_FAVORITE = "groups/GROUP_ID/remove_favorite.json";    
    /**
     * Same request shape as favoriteGroup, but an exception here also sets the status to false.
     */
    public static ApiResponse removeFavoriteGroup(Context aContext, int  aGroupId)
    {  
        ApiResponse resp = new ApiResponse();
        try 
        {
            String url = getBaseApiUrl() + GROUP_REMOVE_FAVORITE;
            url = url.replaceAll("GROUP_ID", "" + aGroupId);        
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);            
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse); 
            resp.setStatus(responseIsSuccess(json));
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            resp.setStatus(false);
        }            
        return resp;
    }
    
    //
    // Lookup user's friendships 
    //
    protected static final String FRIENDSHIP_LIST = "friendships.json?user_id=USER_ID";    
    /**
     * aUserId goes in as given, without encoding, and include_wants_friendship=true is appended.
     * Each result is read through JsonBeanUtils with the friendship key.
     */
    public static ApiResponse getFriendships(String aUserId)
    {
        String url = getBaseApiUrl() + FRIENDSHIP_LIST;
        url = url.replaceAll("USER_ID", aUserId);
        url += PARM_INCLUDE_WANTS_FRIENDSHIP;
        return Http.get(url, Friendship.class, "friendship");
    }  
     
    //
    // Add as a Friend 
    //
    protected static final String FRIENDSHIP_REQUEST = "friendships.json";    
    /**
     * Posts a body of the form {"friendship":{"user_id":1,"friend_id":2}}. parseObjectFromResponse
     * then builds the created Friendship from under the friendship key when the reply has it, and
     * from the top level otherwise. JSON build errors and request errors both end in
     * restStatusFromException.
     */
    public static ApiResponse addToFriends(Context aContext, int aUserId, int aFriendId)
    {
        ApiResponse response;
        try 
        {
            JSONObject friendshipJson = new JSONObject();
            friendshipJson.put("user_id", aUserId);
            friendshipJson.put("friend_id", aFriendId);

            JSONObject mainJson = new JSONObject();
            mainJson.put("friendship", friendshipJson);

            String jsonString = mainJson.toString();

            String url = getBaseApiUrl() + FRIENDSHIP_REQUEST;
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, jsonString);
            response = parseObjectFromResponse(httpResponse, Friendship.class, "friendship");
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            response = restStatusFromException(e);
        }
        return response;
    }
    
    //
    // Delete Friendship 
    //
    protected static final String FRIENDSHIP_DELETE = "friendships/FRIENDSHIP_ID.json";    
    /**
     * Deletes a friendship and returns a status with no result object. A non-200 status gives
     * "code reason", for example "404 Not Found". A 200 body with success false gives its
     * errorMessage. Any other 200 body that parses as JSON counts as success, even one without a
     * success key. A body that is not JSON throws and becomes a failed status.
     */
    public static ApiResponse deleteFriendship(Context aContext, int aFriendshipId)
    {
        ApiResponse response;
        try 
        {
            String url = getBaseApiUrl() + FRIENDSHIP_DELETE;
            url = url.replaceAll("FRIENDSHIP_ID", "" + aFriendshipId);
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpDeleteRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(httpResponse);   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            response = restStatusFromException(e);
        }
        return response;
    }
    
    //
    // Bulk Create Friendship
    //
    protected static final String FRIENDSHIP_BULK_CREATE = "friendships/bulk_create.json?USER_IDS";    
    /**
     * Creates several friendships in one POST, with every id in the query string. For ids [1, 2]
     * the builder yields user_ids[]=1&user_ids[]=2& with a trailing '&', giving
     * bulk_create.json?user_ids[]=1&user_ids[]=2&. An empty list leaves just the '?'. Status and
     * body are judged as in deleteFriendship.
     */
    public static ApiResponse bulkCreateFriendships(Context aContext, List<Integer> aUserIds)
    {
        ApiResponse status = null;
        try 
        {
            StringBuilder userIdsParams = new StringBuilder();

            //"user_ids[]=1&user_ids[]=2&user_ids[]=3"
            for (Integer userId : aUserIds)
            {
                userIdsParams.append("user_ids[]=" + userId + "&");
            }

            String url = getBaseApiUrl() + FRIENDSHIP_BULK_CREATE;
            url = url.replaceAll("USER_IDS", "" + userIdsParams);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                status = parseErrorResponse(httpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(httpResponse);   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    status = parseErrorMessage(jsonObj);
                }
                else
                {
                    status = new ApiResponse();
                    status.setStatus(true);    
                }                
            }                        
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            status = restStatusFromException(e);
        }
        return status;        
    }
    
    
    //
    // Accept Friendship 
    //
    protected static final String FRIENDSHIP_ACCEPT = "friendships/FRIENDSHIP_ID/accept.json";    
    /**
     * Accepts a pending friendship. Status and body are judged as in deleteFriendship.
     */
    public static ApiResponse acceptFriendship(Context aContext, int aFriendshipId)
    {
        ApiResponse response;
        try 
        {
            String url = getBaseApiUrl() + FRIENDSHIP_ACCEPT;
            url = url.replaceAll("FRIENDSHIP_ID", "" + aFriendshipId);
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(httpResponse);   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            response = restStatusFromException(e);
        }
        return response;
    }
    
    
    // 
    // Decline Friendship 
    //
    protected static final String FRIENDSHIP_DECLINE = "friendships/FRIENDSHIP_ID/decline.json";    
    /**
     * Declines a pending friendship, with the same result rules as deleteFriendship.
     */
    public static ApiResponse declineFriendship(Context aContext, int aFriendshipId)
    {
        ApiResponse response;
        try 
        {
            String url = getBaseApiUrl() + FRIENDSHIP_DECLINE;
            url = url.replaceAll("FRIENDSHIP_ID", "" + aFriendshipId);
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(httpResponse);   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            response = restStatusFromException(e);
        }
        return response;
    }
    
    //
    // Create a Private Message 
    //
    protected static final String PRIVATE_MESSAGE_CREATE = "messages.json";    
    /**
     * Sends a private message wrapped as {"private_message":{"subject","body","receiver_id"}}. The
     * created message is read from the camel-case privateMessage key when present, unlike the
     * snake-case keys in the request.
     */
    public static ApiResponse createPrivateMessage(Context aContext, int aReceiverId, String aSubject, String aBody)
    {
        ApiResponse response;
        try 
        {
            JSONObject pm = new JSONObject();
            pm.put("subject", aSubject);
            pm.put("body", aBody);
            pm.put("receiver_id", aReceiverId);

            JSONObject mainJson = new JSONObject();
            mainJson.put("private_message", pm);

            String jsonString = mainJson.toString();

            String url = getBaseApiUrl() + PRIVATE_MESSAGE_CREATE;
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, jsonString);
            
            response = parseObjectFromResponse(httpResponse, PrivateMessage.class, "privateMessage");
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            response = restStatusFromException(e);
        }
        return response;
    }
    
    //
    // Delete Private Messages
    //
    protected static final String PRIVATE_MESSAGES_MASS_DELETE = "messages/mass_delete?MESSAGE_IDS";    
    /**
     * Deletes several messages in one DELETE by listing them as repeated id[] parameters. For
     * ["7","9"] the query becomes id[]=7&id[]=9, with '&' placed only between entries. An empty
     * list sends a bare '?'.
     */
    public static ApiResponse deletePrivateMessages(Context aContext, List<String> aMessageIds)
    {                
        ApiResponse status = new ApiResponse();
        try 
        {
            StringBuffer idsString = new StringBuffer();
            for (String id : aMessageIds)
            {
            	if (idsString.length() != 0) idsString.append("&");
            	idsString.append("id[]=");
            	idsString.append(id);
            }
            String url = getBaseApiUrl() + PRIVATE_MESSAGES_MASS_DELETE;
            url = url.replaceAll("MESSAGE_IDS", idsString.toString());
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpDeleteRequest(aContext, url);
            
            // A non-null result means the status or the body signalled failure, and it is returned
            // as is. Null means the deletion counts as successful.
            ApiResponse errorStatus = checkForAndParseErrorResponse(httpResponse);
            if (errorStatus != null) return errorStatus;
            
            status.setStatus(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }            
        return status;
    } 
   
    //
    // Mark PM Read
    //
    protected static final String PRIVATE_MESSAGE_MARK_AS_READ = "messages/MESSAGE_ID/mark_as_read.json";    
    /**
     * Marks one message as read. The id string is inserted unencoded. Only a failure produces a
     * separate response object; success returns the local status set to true.
     */
    public static ApiResponse markPrivateMessageRead(Context aContext, String privateMessageId)
    {                
        ApiResponse status = new ApiResponse();
        ApiResponse response;
        try 
        {
            String url = getBaseApiUrl() + PRIVATE_MESSAGE_MARK_AS_READ;
            url = url.replaceAll("MESSAGE_ID", ""+privateMessageId);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            
            response = checkForAndParseErrorResponse(httpResponse);
            if (response != null) return response;
            
            status.setStatus(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }            
        return status;
    }   
    

    //
    // Get Memberships for Group
    //
    protected static final String GET_MEMBERSHIPS_FOR_GROUP = "memberships.json?group_id=GROUP_ID&filter=FILTER_TYPE&page=PAGE_NUM";    
    /**
     * Fetches a page of a group's memberships filtered by aFilterType, which goes in unencoded. A
     * 200 body must contain group_memberships_response, which
     * GroupMembershipsResponse.fromJSONObject decodes. Unlike most handlers here, this one does
     * not check a success flag first.
     */
    public static ApiResponse getMembershipsForGroup(Context aContext, int aGroupId, String aFilterType, int aPageNum)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + GET_MEMBERSHIPS_FOR_GROUP;
            url = url.replaceAll("PAGE_NUM", "" + aPageNum).replaceAll("FILTER_TYPE", aFilterType).replaceAll("GROUP_ID", "" + aGroupId);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
                JSONObject jsonObj = new JSONObject(json);
                
                GroupMembershipsResponse gmr = GroupMembershipsResponse.fromJSONObject(jsonObj.getJSONObject("group_memberships_response"));
                response = new ApiResponse();
                response.setStatus(true);
                response.setObj(gmr);                
            }            
        }
        catch (Exception e)
        {
            // json is still null if the failure came before the body was read. In that case
            // parseErrorMessage cannot parse it and returns status false with that exception's
            // message.
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Join group
    //
    protected static final String MEMBERSHIP_CREATE = "memberships.json";    
    public static Membership joinGroup(Context aContext, int aGroupId)
    {
        // Joins with no note, so the request body carries no note field.
        return joinGroup(aContext, aGroupId, null);
    }
    
    /**
     * Returns the created Membership, or null on any failure, instead of an ApiResponse. The body
     * sets state to active and adds note only when it is non-null. The HTTP status is never
     * examined: whatever JSON object comes back is converted to a Membership bean.
     */
    public static Membership joinGroup(Context aContext, int aGroupId, String aNote)
    {
        Membership membership;
        try 
        {
            JSONObject membershipJson = new JSONObject();
            membershipJson.put("group_id", aGroupId);
            
            if (aNote != null) {
                membershipJson.put("note", aNote);
            }
            
            // The stored user id must parse as an int. Otherwise the NumberFormatException lands
            // in the catch and the method returns null without sending anything.
            int userId = Integer.parseInt(CommunitySharedPreferences.getUserId(aContext));
            membershipJson.put("user_id", userId);
            membershipJson.put("state", "active");

            JSONObject mainJson = new JSONObject();
            mainJson.put("membership", membershipJson);

            String jsonString = mainJson.toString();

            String url = getBaseApiUrl() + MEMBERSHIP_CREATE;
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, jsonString);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
            JSONObject jsonObj = new JSONObject(json);            
            membership = JsonBeanUtils.convertJSONObjectToBean(jsonObj, Membership.class);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            membership = null;
        }
        return membership;
    }
    
    //
    // Accept membership
    //
    protected static final String MEMBERSHIP_ACCEPT = "memberships/MEMBERSHIP_ID/accept.json";    
    /**
     * Returns only the body's success flag. A missing key, a body that is not JSON, or any
     * exception all give false.
     */
    public static boolean acceptMembership(Context aContext, int aMembershipId)
    {
        boolean success;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_ACCEPT;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembershipId);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            success = responseIsSuccess(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            success = false;
        }
        return success;
    }
    
    //
    // Cancel membership request or Remove approved membership
    //
    protected static final String MEMBERSHIP_DELETE = "memberships/MEMBERSHIP_ID.json";    
    /**
     * Deletes by membership id and returns the success flag as a boolean, with the same false
     * cases as acceptMembership.
     */
    public static boolean deleteMembership(Context aContext, int aMembershipId)
    {
        boolean success;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_DELETE;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembershipId);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpDeleteRequest(aContext, url);
            String json = CommunityHttpUtils.getStringFromResponse(httpResponse);            
            success = responseIsSuccess(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            success = false;
        }
        return success;
    }
    
    /**
     * Overload that takes the Membership and returns an ApiResponse. Status and body are judged as
     * in deleteFriendship, while the catch parses whatever body was read, as in
     * getMembershipsForGroup.
     */
    public static ApiResponse deleteMembership(Context aContext, Membership aMembership)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_DELETE;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembership.getId());
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpDeleteRequest(aContext, url);             
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);                   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }                        
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Approve memberhip
    //
    protected static final String MEMBERSHIP_APPROVE = "memberships/MEMBERSHIP_ID/approve.json";    
    /**
     * Approves a membership request, with the same status, body and catch handling as
     * deleteMembership(Context, Membership).
     */
    public static ApiResponse approveMembership(Context aContext, Membership aMembership)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_APPROVE;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembership.getId());
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);             
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);              
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }                        
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Deny memberhip
    //
    protected static final String MEMBERSHIP_DENY = "memberships/MEMBERSHIP_ID/deny.json";    
    /**
     * Denies a membership request. Result handling matches approveMembership.
     */
    public static ApiResponse denyMembership(Context aContext, Membership aMembership)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_DENY;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembership.getId());

            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);             

            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);              
                JSONObject jsonObj = new JSONObject(json);

                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }                        
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Ban memberhip
    //
    protected static final String MEMBERSHIP_BAN = "memberships/MEMBERSHIP_ID/ban.json";    
    /**
     * Bans a member. Result handling matches approveMembership.
     */
    public static ApiResponse banMembership(Context aContext, Membership aMembership)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + MEMBERSHIP_BAN;
            url = url.replaceAll("MEMBERSHIP_ID", "" + aMembership.getId());

            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url);             

            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);              
                JSONObject jsonObj = new JSONObject(json);

                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {
                    response = new ApiResponse();
                    response.setStatus(true);    
                }                
            }                        
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Get email contacts
    //
    protected static final String GET_EMAIL_CONTACTS = "contacts.json?page=PAGE_NUM&kind=email&username=EMAIL&password=PASSWORD&provider=PROVIDER";    
    /**
     * Fetches contacts from an email provider, sending the mailbox email and password as encoded
     * query parameters on the secure base URL. The tokens are filled in the order PAGE_NUM, EMAIL,
     * PASSWORD, PROVIDER, and the provider goes in unencoded. The lowercase kind=email in the
     * template is not matched by the EMAIL token.
     */
    public static ApiResponse getEmailContacts(Context aContext, String aEmail, String aPassword, String aProvider, int aPageNum)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseSecureApiUrl() + GET_EMAIL_CONTACTS;
            url = url.replaceAll("PAGE_NUM", "" + aPageNum).replaceAll("EMAIL", CommunityHttpUtils.urlEncode(aEmail)).replaceAll("PASSWORD", CommunityHttpUtils.urlEncode(aPassword)).replaceAll("PROVIDER", aProvider);
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);                
                JSONObject jsonObj = new JSONObject(json);
                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {              
                    // my_contacts_response is required in a body that is not an explicit failure.
                    // If it is absent, the JSONException goes to the catch, which rereads the same
                    // body with parseErrorMessage. A body of {"success":true} therefore comes back
                    // as success with no contacts object.
                    MyContactsResponse mcr = MyContactsResponse.fromJSONObject(jsonObj.getJSONObject("my_contacts_response"));
                    response = new ApiResponse();
                    response.setStatus(true);
                    response.setObj(mcr);                    
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Get alt12 contacts
    //
    protected static final String GET_ALT12_CONTACTS = "contacts.json?page=PAGE_NUM&kind=alt12&phrase=SEARCH_PHRASE";    
    /**
     * Searches contacts of kind alt12 by an encoded phrase. Status and body handling follow
     * getEmailContacts, but on the plain API base.
     */
    public static ApiResponse getAlt12Contacts(Context aContext, String aSearchPhrase, int aPageNum)
    {
        ApiResponse response;
        String json = null;
        try
        {
            String url = getBaseApiUrl() + GET_ALT12_CONTACTS;
            url = url.replaceAll("PAGE_NUM", "" + aPageNum).replaceAll("SEARCH_PHRASE", CommunityHttpUtils.urlEncode(aSearchPhrase));
            
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
            
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);               
                JSONObject jsonObj = new JSONObject(json);
                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {              
                    MyContactsResponse mcr = MyContactsResponse.fromJSONObject(jsonObj.getJSONObject("my_contacts_response"));
                    response = new ApiResponse();
                    response.setStatus(true);
                    response.setObj(mcr);                    
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    //
    // Invite Contacts
    //
    protected static final String INVITE_CREATE = "invites.json";    
    /**
     * Builds {"invite":{"entity_id","invite_method","invite_type","users","params"}} and posts it.
     * Status and body are judged as in deleteFriendship, and any exception is reread from the body
     * through parseErrorMessage.
     */
    public static ApiResponse inviteContacts(Context aContext, Invite aInvite)
    {
        ApiResponse status;
        String json = null;
        try 
        {
            String url = getBaseApiUrl() + INVITE_CREATE;
            JSONObject newInviteJson = new JSONObject();
            newInviteJson.put("entity_id", aInvite.getEntityId());
            newInviteJson.put("invite_method", aInvite.getInviteMethod());
            newInviteJson.put("invite_type", aInvite.getInviteType());
            
            JSONArray usersJsonArray = new JSONArray();
            // The shape of each users entry depends on the invite method. email gives an object
            // with whichever of email and name are set, private_message gives the user id as a
            // string, and facebook_wall_post gives the Facebook user id. Any other method adds no
            // entries, so users is sent empty.
            for (Contact user : aInvite.getUsers())
            {
                if (aInvite.getInviteMethod().equals("email"))
                {
                    JSONObject userJson = new JSONObject();
                    if (user.getEmail() != null)
                    {
                        userJson.put("email", user.getEmail());
                    }
                    if (user.getName() != null)
                    {
                        userJson.put("name", user.getName());
                    }
                    usersJsonArray.put(userJson);
                }
                else if (aInvite.getInviteMethod().equals("private_message"))
                {
                    usersJsonArray.put(""+user.getId());
                }
                else if (aInvite.getInviteMethod().equals("facebook_wall_post"))
                {
                    usersJsonArray.put(user.getFbUserId());
                }
            }
            newInviteJson.put("users", usersJsonArray);
            
            // params is sent only when the invite carries a map, and each entry becomes a string
            // field of a nested object.
            Map<String, String> inviteParams = aInvite.getParams();                
            if (inviteParams != null)
            {                    
                JSONObject params = new JSONObject();
                for (String key : inviteParams.keySet())
                {
                    params.put(key, inviteParams.get(key));
                }
                newInviteJson.put("params", params);                    
            }
            
            JSONObject newMainJson = new JSONObject();
            newMainJson.put("invite", newInviteJson);
            
            String newInviteJsonStr = newMainJson.toString();
            HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, newInviteJsonStr);
            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                status = parseErrorResponse(httpResponse);
            }
            else
            {
                json = CommunityHttpUtils.getStringFromResponse(httpResponse);   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    status = parseErrorMessage(jsonObj);
                }
                else
                {
                    status = new ApiResponse();
                    status.setStatus(true);    
                }                
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            status = parseErrorMessage(json);
        }
        return status;
    }  
    
    /**
     * Reads the top-level success boolean. A null or non-JSON string, a missing key, or a value
     * getBoolean cannot coerce all yield false.
     */
    protected static boolean responseIsSuccess(String aJsonStr)
    {
        boolean success;
        try 
        {
            JSONObject jsonObj = new JSONObject(aJsonStr);
            success = jsonObj.getBoolean("success");
        }
        catch (Exception e) 
        {
            Log.e(TAG, e.getMessage(), e);
            success = false;
        }
        return success;
    }
    
    /**
     * Turns a JSON body into a status. success is copied from the success key, and when it is
     * false the errorMessage text is copied if present. The key is required, so {"ok":1}, a null
     * string or text that is not JSON yields status false with the parse exception's message. The
     * raw body is logged when there is one.
     */
    protected static ApiResponse parseErrorMessage(String aJsonStr)
    {
        ApiResponse status = new ApiResponse();
        try
        {
            JSONObject jsonObj = new JSONObject(aJsonStr);
            boolean success = jsonObj.getBoolean("success");
            status.setStatus(success);
            if (success == false)
            {
                // Error message...
                if (jsonObj.has("errorMessage"))
                {
                    String errorMessage = jsonObj.getString("errorMessage");
                    status.setErrorMessage(errorMessage);
                }
            }
        }
        catch (Exception e)
        {
            if (aJsonStr != null)
            {
                Log.e(TAG, aJsonStr);
            }
            Log.e(TAG, e.getMessage(), e);
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }
        return status;
    }
    
    
    /**
     * Same rules as the string overload, applied to an object that is already parsed, and without
     * logging the body.
     */
    protected static ApiResponse parseErrorMessage(JSONObject aJsonObj)
    {
        ApiResponse status = new ApiResponse();
        try
        {
            JSONObject jsonObj = aJsonObj;
            boolean success = jsonObj.getBoolean("success");
            status.setStatus(success);
            if (success == false)
            {
                // Error message...
                if (jsonObj.has("errorMessage"))
                {
                    String errorMessage = jsonObj.getString("errorMessage");
                    status.setErrorMessage(errorMessage);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            status.setStatus(false);
            status.setErrorMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * Builds a failed status whose message joins the code and the reason phrase, for example "500
     * Internal Server Error". The body is not read.
     */
    protected static ApiResponse parseErrorResponse(HttpResponse aHttpResponse) {
        ApiResponse status = new ApiResponse();
        status.setStatus(false);
        status.setErrorMessage(aHttpResponse.getStatusLine().getStatusCode() + " " + 
                aHttpResponse.getStatusLine().getReasonPhrase());
        return status;
    }
    
    /**
     * @param aHttpResponse
     * @return apiResponse error message or null if no error
     */
    protected static ApiResponse checkForAndParseErrorResponse(HttpResponse aHttpResponse) {
        // Null is also returned when reading or parsing a 200 body throws, because the empty catch
        // discards the exception. Callers therefore treat an unreadable 200 body as success.
        ApiResponse response = null;
        try 
        {
            if (aHttpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(aHttpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(aHttpResponse);                   
                JSONObject jsonObj = new JSONObject(json);
                                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                	response = parseErrorMessage(jsonObj);
                }
            }
        }
        catch (Exception e)
        {
        }
        return response;
    }
    
    /**
     * Parses with no containing key and no wrapper key.
     */
    protected static ApiResponse parseObjectFromResponse(HttpResponse aHttpResponse, Class aClassOfObject)
    {
        return parseObjectFromResponse(aHttpResponse, aClassOfObject, null);
    }
    
    protected static ApiResponse parseObjectFromResponse(HttpResponse aHttpResponse, Class aClassOfObject, String aIfContainedInJsonKey)
    {
        return parseObjectFromResponse(aHttpResponse, aClassOfObject, aIfContainedInJsonKey, null);
    }
    
    /**
     * Turns a response into an ApiResponse that holds an instance of aClassOfObject. After the
     * status check and the success-flag check, it descends into aIfContainedInJsonKey when that
     * key exists, then into aWrapperJsonKey when it is given and present. For Friendship with the
     * key friendship, {"friendship":{"id":4}} yields a Friendship built from {"id":4}.
     */
    protected static ApiResponse parseObjectFromResponse(HttpResponse aHttpResponse, Class aClassOfObject, String aIfContainedInJsonKey, String aWrapperJsonKey) {
        ApiResponse response;
        String json = null;
        try
        {
            if (aHttpResponse.getStatusLine().getStatusCode() != 200) {
                response = parseErrorResponse(aHttpResponse);
            } else {
                json = CommunityHttpUtils.getStringFromResponse(aHttpResponse);                
                JSONObject jsonObj = new JSONObject(json);
                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false)) {
                    response = parseErrorMessage(jsonObj);
                } else {
                    // A missing contained key leaves the top-level object in place, so one call
                    // handles both wrapped and unwrapped bodies.
                    if ((aIfContainedInJsonKey != null) && jsonObj.has(aIfContainedInJsonKey))
                    {
                        jsonObj = jsonObj.getJSONObject(aIfContainedInJsonKey); // jsonObj now contains json needed to build object
                    }
                    
                    Object obj = null;
                    try 
                    {
                        // With a wrapper, the class's public static fromJSONObject(JSONObject,
                        // String) receives the contained key name. Without one, the
                        // single-argument fromJSONObject is used.
                        if (aWrapperJsonKey != null && jsonObj.has(aWrapperJsonKey)) {
                            jsonObj = jsonObj.getJSONObject(aWrapperJsonKey);
                            Class[] paramTypes = {JSONObject.class, String.class};
    	                    Method m = aClassOfObject.getMethod("fromJSONObject", paramTypes);
    	                    // invoke is given the Class object as its target, which Java ignores
    	                    // when the method is static.
    	                    obj = m.invoke(aClassOfObject, jsonObj, aIfContainedInJsonKey);
                        }
                        else
                        {
    	                    Class[] paramTypes = {JSONObject.class};
    	                    Method m = aClassOfObject.getMethod("fromJSONObject", paramTypes);
    	                    obj = m.invoke(aClassOfObject, jsonObj);
                        }
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        // getMethod finds only public methods, so a class without a matching
                        // public fromJSONObject is converted field by field by JsonBeanUtils
                        // instead.
                        obj = JsonBeanUtils.convertJSONObjectToBean(jsonObj, aClassOfObject);   
                    }
                    response = new ApiResponse();
                    response.setStatus(true);
                    response.setObj(obj);
                }
            }            
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any exception after the body was read, including one raised inside fromJSONObject,
            // ends in parseErrorMessage on the raw body. A body with no success key then reports
            // that key's absence as the error.
            response = parseErrorMessage(json);
        }
        return response;
    }
    
    /**
     * Decodes a single media post from whichever of photo_post, video_post or audio_post the body
     * holds, checked in that order. A body with none of them throws, and that exception, like any
     * other here, becomes a failed ApiResponse.
     */
    protected static ApiResponse parsePostFromResponse(HttpResponse aHttpResponse)
    {
        ApiResponse response;
        try
        {
            if (aHttpResponse.getStatusLine().getStatusCode() != 200)
            {
                response = parseErrorResponse(aHttpResponse);
            }
            else
            {
                String json = CommunityHttpUtils.getStringFromResponse(aHttpResponse);                
                JSONObject jsonObj = new JSONObject(json);
                
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    response = parseErrorMessage(jsonObj);
                }
                else
                {                
                    Object obj = null;                
                    if (jsonObj.has("photo_post"))
                    {
                        obj = JsonBeanUtils.convertJSONObjectToBean(jsonObj.getJSONObject("photo_post"), PhotoPost.class);
                    }
                    else if (jsonObj.has("video_post"))
                    {
                        obj = JsonBeanUtils.convertJSONObjectToBean(jsonObj.getJSONObject("video_post"), VideoPost.class);
                    }
                    else if (jsonObj.has("audio_post"))
                    {
                        obj = JsonBeanUtils.convertJSONObjectToBean(jsonObj.getJSONObject("audio_post"), AudioPost.class);
                    }
                    else
                    {
                        throw new Exception("Unknown Post Type " + jsonObj.toString());
                    }
                
                    response = new ApiResponse();
                    response.setStatus(true);
                    response.setObj(obj);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            response = new ApiResponse(e);
        }
        return response;    
    }
    
    /**
     * Returns a failed status carrying the exception's message, which may be null for exceptions
     * created without one.
     */
    protected static ApiResponse restStatusFromException(Exception aException)
    {
        ApiResponse status = new ApiResponse();
        status.setStatus(false);
        status.setErrorMessage(aException.getMessage());
        return status;
    }
    
    /**
     * Builds the multipart form for a media post. Body and type are always added, and the optional
     * fields only when set. An id of 0 marks a new post, and only then is the media file attached.
     * An existing post instead gets a _method field of PUT so the POST acts as an update, and it
     * carries no media.
     */
    protected static MultipartEntity createMultipartEntityForPost(Context aContext, Post aPost) throws Exception
    {
        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);        
        // Not New
        if (aPost.getId() != 0)
        {
            mpEntity.addPart("_method", new StringBody("PUT"));
        }        
        mpEntity.addPart("post[body]", new StringBody(aPost.getBody()));
        mpEntity.addPart("post[type]", new StringBody(aPost.getPostType()));
        
        if (aPost.getMilestoneText() != null)
        {
            mpEntity.addPart("post[milestone_text]", new StringBody(aPost.getMilestoneText()));
        }
        
        if (aPost.getBadgeId() != null)
        {
            mpEntity.addPart("post[badge_id]", new StringBody(aPost.getBadgeId()));
        }
        
        // Child ids are joined with commas, so ["12","15"] becomes "12,15". An empty list still
        // sends an empty post[child_ids] field, while a null list omits it.
        List<String> childIds = aPost.getChildIds();        
        if (childIds != null)
        {
            StringBuffer childIdsStr = new StringBuffer();
            for (String childId : childIds)
            {
                if (childIdsStr.length() > 0)
                {
                    childIdsStr.append(",");
                }
                childIdsStr.append(childId);
            }            
            mpEntity.addPart("post[child_ids]", new StringBody(childIdsStr.toString()));
        }
        
        if (aPost.getMilestoneDate() != null)
        {
            mpEntity.addPart("post[milestone_date]", new StringBody(aPost.getMilestoneDate()));
        }
        
        if (aPost.getIsSharedToKf())
        {
            mpEntity.addPart("post[share_to_kidfolio]", new StringBody(aPost.getIsSharedToKf()));
        }
        
        if (aPost.getIsSharedToFb())
        {
            mpEntity.addPart("post[share_to_facebook]", new StringBody(aPost.getIsSharedToFb()));
            // When sharing to Facebook, the current SDK access token is sent as well, but only if
            // FacebookSdk3Utils has one.
            String accessToken = FacebookSdk3Utils.getAccessToken();
            if (accessToken != null)
            {
                mpEntity.addPart("post[fb_access_token]", new StringBody(accessToken));
            }
        }
        
        if (aPost.getIsSharedToTw())
        {
            mpEntity.addPart("post[share_to_twitter]", new StringBody(aPost.getIsSharedToTw()));
        }
        
        // A single group id goes in post[group_id]. Two or more are comma-joined into
        // post[group_ids], so [4, 9] sends "4,9". A null or empty list sends neither field.
        List<Integer> legacyGroupIds = aPost.getLegacyGroupIds();
        if ((legacyGroupIds != null) && (legacyGroupIds.size() > 0))
        {
            if (legacyGroupIds.size() > 1)
            {
                StringBuffer legacyGroupIdsStr = new StringBuffer();
                for (Integer legacyGroupId : legacyGroupIds)
                {
                    if (legacyGroupIdsStr.length() > 0)
                    {
                        legacyGroupIdsStr.append(",");
                    }
                    legacyGroupIdsStr.append(legacyGroupId);
                }            
                mpEntity.addPart("post[group_ids]", new StringBody(legacyGroupIdsStr.toString()));
            }
            else
            {
                mpEntity.addPart("post[group_id]", new StringBody(legacyGroupIds.get(0).toString()));
            }
        }
        
        if (aPost.getId() == 0)
        {        
            Log.e(TAG, "Post new entity. No ID");
            // The runtime subtype decides which file part is added. Any other Post subclass throws
            // a RuntimeException, which the callers' catch blocks turn into a failed ApiResponse.
            if (aPost instanceof PhotoPost)
            {
                mpEntity = setEntityPhotoPost(aContext, mpEntity, (PhotoPost)aPost);
            }
            else if (aPost instanceof VideoPost)
            {
                mpEntity = setEntityVideoPost(aContext, mpEntity, (VideoPost)aPost);
            }
            else if (aPost instanceof AudioPost)
            {
                mpEntity = setEntityAudioPost(aContext, mpEntity, (AudioPost)aPost);                                    
            }
            else
            {
                throw new RuntimeException("createMultipartEntityForPost unsupported type " + aPost.toString());
            }
        }
        else
        {
            Log.e(TAG, "Entity update: existing id=" + aPost.getId());
        }        
        return mpEntity;
    }
        
    /**
     * Attaches the audio file under the nested audio attribute name, sent as audio/x-aiff. A null
     * filename adds no part, and a new File object does not check whether the path exists.
     */
    private static MultipartEntity setEntityAudioPost(Context aContext, MultipartEntity aMpEntity, AudioPost aAudioPost) throws FileNotFoundException
    {
        if (aAudioPost.getAudioFilename() != null)
        {
            File audioFile = new File(aAudioPost.getAudioFilename());
            aMpEntity.addPart("post[audio_attributes[audio]]", new FileBody(audioFile, "audio/x-aiff"));
        }          
        return aMpEntity;
    }    
    /**
     * Attaches the video file as video/mp4 under the nested video attribute name. A null filename
     * adds no part.
     */
    private static MultipartEntity setEntityVideoPost(Context aContext, MultipartEntity aMpEntity, VideoPost aVideoPost) throws FileNotFoundException
    {
        if (aVideoPost.getVideoFilename() != null)
        {
            File audioFile = new File(aVideoPost.getVideoFilename());
            aMpEntity.addPart("post[video_attributes[video]]", new FileBody(audioFile, "video/mp4"));
        }          
        return aMpEntity;

    }  
    /**
     * Picks the photo source in a fixed order: a file path first, then a content Uri opened
     * through the ContentResolver, then an in-memory Bitmap. The first one set wins, and with none
     * set no photo part is added. Every source is sent as image/jpeg, and the last two are named
     * photo.jpg.
     */
    private static MultipartEntity setEntityPhotoPost(Context aContext, MultipartEntity aMpEntity, PhotoPost aPhotoPost) throws FileNotFoundException
    {
        if (aPhotoPost.getImageFilename() != null)
        {            
            File imageFile = new File(aPhotoPost.getImageFilename());
            aMpEntity.addPart("post[post_photo_attributes[photo]]", new FileBody(imageFile, "image/jpeg"));
        }
        else if (aPhotoPost.getImageUri() != null)
        {
            InputStream inputStream = aContext.getContentResolver().openInputStream(aPhotoPost.getImageUri());
            aMpEntity.addPart("post[post_photo_attributes[photo]]", new InputStreamBody(inputStream, "image/jpeg", "photo.jpg"));
        }
        else if (aPhotoPost.getImageBitmap() != null)
        {
            // Compress the bitmap to JPEG bytes
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality setting. The bytes are wrapped together with
            // their length so the part has a known size, which the Uri stream above does not have.
            aPhotoPost.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 100, bos);             
            byte[] imageBytes = bos.toByteArray();
            aMpEntity.addPart("post[post_photo_attributes[photo]]", new InputStreamKnownSizeBody(new ByteArrayInputStream(imageBytes), imageBytes.length, "image/jpeg", "photo.jpg"));            
        }             
        return aMpEntity;
    }        
        
    /**
     * Creates a client whose http.protocol.version parameter is set to HTTP/1.1. The Request
     * methods below build their own DefaultHttpClient instances without this setting.
     */
    protected static DefaultHttpClient getDefaultHttpClient()
    {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        defaultHttpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        return defaultHttpClient;
    }    
    
    /**
     * Post and reply endpoints routed through Http. Failures come back as ApiResponse objects
     * built from exceptions or from error bodies.
     */
    public static class RESTPost
    {
        protected static final String POST_CREATE = "forums/FORUM_ID/posts.json";
        /**
         * Posts the post's JSON to its forum and asks for the reply to be parsed as the post's
         * runtime class, so a PhotoPost request names PhotoPost. A JSON build failure is caught
         * here.
         */
        public static ApiResponse create(Post aPost)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + POST_CREATE;
            url = url.replaceAll("FORUM_ID", ""+aPost.getForumId());
            try 
            {
                response = Http.post(url, aPost.toJSON(), aPost.getClass());
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }  
        
        protected static final String POST_UPDATE = "forums/FORUM_ID/posts/POST_ID.json";
        /**
         * PUT with no target class, so the returned type is inferred from the body's top-level key
         * by getClassOfJson.
         */
        public static ApiResponse update(Post aPost)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + POST_UPDATE;
            url = url.replaceAll("FORUM_ID", ""+aPost.getForumId()).replaceAll("POST_ID", ""+aPost.getId());
            try 
            {
                response = Http.put(url, aPost.toJSON());
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }       
        
        protected static final String POST_GET = "posts/POST_ID.json";
        /**
         * Fetches a post by id with no class given. The type follows from the body's key:
         * {"video_post":{...}} selects VideoPost, and {"post":{...}} selects Post.
         */
        public static ApiResponse get(int aPostId)
        {            
            String url = getBaseApiUrl() + POST_GET;
            url = url.replaceAll("POST_ID", ""+aPostId);
            return Http.get(url);
        }
        
        protected static final String REPLY_CREATE = "forums/FORUM_ID/posts/POST_ID/replies.json";
        /**
         * The reply body comes from Reply.toJSON with the post and the text. The created reply is
         * parsed as Reply.
         */
        public static ApiResponse createReply(Post aPost, String aText)
        {
            ApiResponse response;
            try
            {
                String url = getBaseApiUrl() + REPLY_CREATE;
                url = url.replaceAll("FORUM_ID", ""+aPost.getForumId()).replaceAll("POST_ID", ""+aPost.getId());
                response = Http.post(url, Reply.toJSON(aPost, aText), Reply.class);
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }            
            return response;
        }
        
        /**
         * The page size is fixed at 25, and include_post=true asks for the parent post to come
         * back along with the replies.
         */
        protected static final String POST_REPLIES_URL = "forums/FORUM_ID/posts/POST_ID/replies.json?page=PAGE_NUM&page_size=25" + PARM_INCLUDE_POST_TRUE;
        public static ApiResponse getReplies(int aForumId, int aPostId, int aPageNum)
        {
            String url = getBaseApiUrl() + POST_REPLIES_URL;
            url = url.replaceAll("FORUM_ID", ""+aForumId).replaceAll("POST_ID", ""+aPostId).replaceAll("PAGE_NUM", ""+aPageNum);
            return Http.get(url, PostRepliesResponse.class);
        }        
                
        protected static final String DELETE_URL = "forums/FORUM_ID/posts/POST_ID.json";
        /**
         * Delete uses the same path as update; only the HTTP method differs.
         */
        public static ApiResponse delete(Post aPost)
        {
            String url = getBaseApiUrl() + DELETE_URL;
            url = url.replaceAll("FORUM_ID", ""+aPost.getForumId()).replaceAll("POST_ID", ""+aPost.getId());
            return Http.delete(url);
        }  
        
        protected static final String POST_TOGGLE_LIKE = "posts/POST_ID/toggle_like.json?kind=LIKE_TYPE";
        /**
         * Each of the three toggleLike overloads sends a POST with no body, takes its kind from
         * Post.Toggle.getValue, and reads a ToggleResponse.
         */
        public static ApiResponse toggleLike(Post aPost, Post.Toggle aLikeType)
        {
            String url = getBaseApiUrl() + POST_TOGGLE_LIKE;
            url = url.replaceAll("POST_ID", ""+aPost.getId()).replaceAll("LIKE_TYPE", aLikeType.getValue());
            return Http.post(url, ToggleResponse.class);            
        }
                
        protected static final String REPLY_TOGGLE_LIKE = "replies/REPLY_ID/toggle_like.json?kind=LIKE_TYPE";
        public static ApiResponse toggleLike(Reply aReply, Post.Toggle aLikeType)
        {
            String url = getBaseApiUrl() + REPLY_TOGGLE_LIKE;
            url = url.replaceAll("REPLY_ID", ""+aReply.getId()).replaceAll("LIKE_TYPE", aLikeType.getValue());
            return Http.post(url, ToggleResponse.class);                        
        }
        
        protected static final String POLL_TOGGLE_LIKE = "groups/GROUP_ID/polls/POLL_ID/toggle_like.json?kind=LIKE_TYPE";
        public static ApiResponse toggleLike(Poll aPoll, Post.Toggle aLikeType)
        {
            String url = getBaseApiUrl() + POLL_TOGGLE_LIKE;
            url = url.replaceAll("GROUP_ID", ""+aPoll.getGroupId()).replaceAll("POLL_ID", "" + aPoll.getId()).replaceAll("LIKE_TYPE", aLikeType.getValue());
            return Http.post(url, ToggleResponse.class);            
        }
                        
        /**
         * Creates a media post in a single request by sending the multipart form from
         * createMultipartEntityForPost to the same create path that JSON posts use.
         */
        public static ApiResponse createMedia(Context aContext, Post aPost)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + POST_CREATE;
            url = url.replaceAll("FORUM_ID", ""+aPost.getForumId());
            try
            {
                response = Http.post(url, createMultipartEntityForPost(aContext, aPost), aPost.getClass());
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }            
            return response;
        }

	    /**
	     * aReportTo selects where the abuse report goes; null reports to both.
	     */
	    public static ApiResponse markAbusive(Context aContext, Post aPost, String aAbusiveCategoryName, String aReportTo) {
	        // The forum and post tokens are filled first, then the category id. aReportTo is
	        // appended unencoded, so it must be a plain value. For forum 3 and post 40 the path is
	        // forums/3/posts/40/mark_as_abusive.json?type= followed by the category id and the
	        // report_to parameter.
	        String url = getBaseApiUrl() + POST_MARK_ABUSIVE;
	        url = url.replaceAll(TOKEN_FORUM_ID, "" + aPost.getForumId()).replaceAll(TOKEN_POST_ID, "" + aPost.getId());
	        url = url.replaceAll("ABUSIVE_CATEGORY_NAME", AbusiveCategory.findIdByName(aAbusiveCategoryName));
            if (aReportTo != null) {
                url += "&report_to=" + aReportTo;
            } else {
                url += "&report_to=both";
            }
	        
	        return Http.post(url);
	    }
    }
    
    /**
     * Poll endpoints. Polls are always addressed by group id and poll id together.
     */
    public static class RESTPoll
    {
        protected static final String POLL_CREATE = "groups/GROUP_ID/polls.json";
        protected static final String POLL_DELETE = "groups/GROUP_ID/polls/POLL_ID.json";
        protected static final String POLL_TOGGLE_LIKE = "groups/GROUP_ID/polls/POLL_ID/toggle_like.json?kind=LIKE_TYPE";
        protected static final String POLL_VOTE = "groups/GROUP_ID/polls/POLL_ID/vote.json?option_index=OPTION_INDEX";
        public static ApiResponse get(int aGroupId, int aPollId)
        {            
            String url = getBaseApiUrl() + GET_POLL_DETAIL;
            url = url.replaceAll(TOKEN_GROUP_ID, ""+aGroupId).replaceAll(TOKEN_POLL_ID, "" + aPollId);
            return Http.get(url, Poll.class);
        }      
        
        /**
         * Votes for the option at aOptionIndex. Unlike the other methods, this one catches
         * Throwable, wraps it in an InformativeThrowable carrying the poll id, reports it to
         * Flurry, and returns it inside the ApiResponse. A null poll is reported as Poll Id:null.
         */
        public static ApiResponse vote(Poll aPoll, int aOptionIndex)
        {
            ApiResponse response;
            try 
            {
	            String url = getBaseApiUrl() + POLL_VOTE;
	            url = url.replaceAll(TOKEN_GROUP_ID, ""+aPoll.getGroupId());
	            url = url.replaceAll(TOKEN_POLL_ID, "" + aPoll.getId());	            
	            url = url.replaceAll("OPTION_INDEX", "" + aOptionIndex);
	            response = Http.post(url);	            
            }
            catch (Throwable t) 
            {
                InformativeThrowable it = new InformativeThrowable("Poll Id:" + (aPoll != null ? aPoll.getId() : "null"), t);
                FlurryAgent.onError("PollVoteException", "Error during poll vote api call", it);
                response = new ApiResponse(it);
            }
            return response;            
        }
        
        /**
         * Results use the wrap_in_response=true template and are parsed as a Poll, the same class
         * that get uses.
         */
        public static ApiResponse results(Poll  aPoll)
        {
            String url = getBaseApiUrl() + GET_POLL_RESULTS;
            url = url.replaceAll(TOKEN_GROUP_ID, ""+aPoll.getGroupId()).replaceAll(TOKEN_POLL_ID, "" + aPoll.getId());            
            return Http.get(url, Poll.class);
        }
        
        /**
         * Creates a poll in its group from Poll.toJSON. A JSON build failure is returned as a
         * failed response.
         */
        public static ApiResponse create(Poll aPoll)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + POLL_CREATE;
            url = url.replaceAll(TOKEN_GROUP_ID, ""+aPoll.getGroupId());            
            try 
            {
                response = Http.post(url, aPoll.toJSON(), Poll.class);                
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }            
            return response;
        }
        
        public static ApiResponse delete(Poll aPoll)
        {
            String url = getBaseApiUrl() + POLL_DELETE;
            url = url.replaceAll(TOKEN_GROUP_ID, ""+aPoll.getGroupId()).replaceAll(TOKEN_POLL_ID, ""+aPoll.getId());
            return Http.delete(url);
        }
        
	    /**
	     * aReportTo selects where the abuse report goes; null reports to both.
	     */
	    public static ApiResponse markAbusive(Context aContext, Poll aPoll, String aAbusiveCategoryName, String aReportTo) {
	        // Same flow as reporting a post, with the group and poll tokens filled instead of the
	        // forum and post tokens.
	        String url = getBaseApiUrl() + POLL_MARK_ABUSIVE;
	        url = url.replaceAll(TOKEN_GROUP_ID, "" + aPoll.getGroupId()).replaceAll(TOKEN_POLL_ID, "" + aPoll.getId());
	        url = url.replaceAll("ABUSIVE_CATEGORY_NAME", AbusiveCategory.findIdByName(aAbusiveCategoryName));
            if (aReportTo != null) {
                url += "&report_to=" + aReportTo;
            } else {
                url += "&report_to=both";
            }
	        
	        return Http.post(url);
	    }
        
    }
    
    public static class RESTReply
    {
        /**
         * Edits a reply's text with a PUT whose body comes from Reply.toJSON(text). Only the reply
         * id is needed for this path.
         */
        public static ApiResponse update(int aReplyId, String aText)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + REPLY_EDIT;
            url = url.replaceAll("REPLY_ID", ""+aReplyId);
            try 
            {
                response = Http.put(url, Reply.toJSON(aText));
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }
        
	    /**
	     * aReportTo selects where the abuse report goes; null reports to both.
	     */
	    public static ApiResponse markAbusive(Context aContext, Reply aReply, String aAbusiveCategoryName, String aReportTo) {
	        // Replies are reported by reply id alone. The report_to handling matches the post and
	        // poll versions.
	        String url = getBaseApiUrl() + REPLY_MARK_ABUSIVE;
	        url = url.replaceAll("REPLY_ID", "" + aReply.getId());
	        url = url.replaceAll("ABUSIVE_CATEGORY_NAME", AbusiveCategory.findIdByName(aAbusiveCategoryName));
            if (aReportTo != null) {
                url += "&report_to=" + aReportTo;
            } else {
                url += "&report_to=both";
            }
	        
	        return Http.post(url);
	    }
        
    }
    
    public static class RESTGroup
    {
    	public static final String GET_SEARCH_FOR_GROUPS = "groups/search.json?page=PAGE_NUM";
        /**
         * Group creation sends the multipart form from Group.getMultipartEntity. An exception
         * while building it is caught here.
         */
        public static ApiResponse create(Group aGroup)
        {
            ApiResponse response;
            String url = getBaseApiUrl() + GROUP_CREATE;
            try 
            {
                response = Http.post(url, aGroup.getMultipartEntity(), Group.class);                
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }  
        
        public static ApiResponse search(String mGroupOrderType, int aPage, int aMembershipType, String aSearchPhrase) {
    		// Runs the URL that getSearchUrl builds and parses the reply as a
    		// GroupsSearchResponse.
    		String url = getSearchUrl(mGroupOrderType, aPage, aMembershipType, aSearchPhrase);
    		return Http.get(url, GroupsSearchResponse.class);
    	}
    	
    	/**
    	 * Builds the group search URL. Any order other than alpha, including null, becomes
    	 * popular. For page 2, order null, membership type 1 and phrase "knit" the result is
    	 * groups/search.json?page=2&order=popular&membership_type=1&phrase=knit. A null phrase
    	 * omits the phrase parameter.
    	 */
    	public static String getSearchUrl(String mGroupOrderType, int aPage, int aMembershipType, String aSearchPhrase) {
    		String url = getBaseApiUrl() + GET_SEARCH_FOR_GROUPS;
    		url = url.replaceAll(TOKEN_PAGE_NUM, "" + aPage);
    		if (mGroupOrderType != null && mGroupOrderType.equals("alpha"))
    			url += "&order=alpha";
    		else
    			url += "&order=popular";
    		url += "&membership_type=" + aMembershipType;
    		if (aSearchPhrase != null)
        		url += "&phrase=" + CommunityHttpUtils.urlEncode(aSearchPhrase);
    		return url;
    	}
    }
    
    /**
     * Account calls against the secure mobile_service endpoints. Every parameter travels in the
     * query string of a POST that has no body.
     */
    public static class RESTAccount
    {
        protected static final String ACCOUNT_CREATE = "mobile_service/register";
        /**
         * Registers a user and parses the reply as a LoginResponse.
         */
        public static ApiResponse create(Context aContext, User aUser)
        {
            String url = getCreateUrl(aContext, aUser);
            return Http.post(url, LoginResponse.class);                        
        }
        
        /**
         * Username, email and password are URL-encoded. Gender is female only when it equals
         * User.FEMALE and male for any other value. birth_date is added only when it is set.
         */
        private static String getCreateUrl(Context aContext, User aUser)
        {
            String url = getBaseSecureUrl() + ACCOUNT_CREATE;
            url = url + "?";
            url = url + "username=" + CommunityHttpUtils.urlEncode(aUser.getUsername());
            url = url + "&email=" + CommunityHttpUtils.urlEncode(aUser.getEmail());
            url = url + "&password=" + CommunityHttpUtils.urlEncode(aUser.getPassword());
            url = url + "&gender=";
            url = url + (aUser.getGender() == User.FEMALE ? "female" : "male");
            if (aUser.getBirthDate() != null)
            {
                // The birth date's millisecond time is converted by SlipDateUtils.toUtc, which
                // also takes the Context.
                url = url + "&birth_date=" + SlipDateUtils.toUtc(aContext, aUser.getBirthDate().getTime());
            }
            return url;
        }
        
        protected static final String ACCOUNT_LOGIN = "mobile_service/login";
        /**
         * Logs in with encoded credentials and returns a LoginResponse. Http.post logs this URL
         * with its query removed.
         */
        public static ApiResponse login(String aEmail, String aPassword)
        {
            String url = getBaseSecureUrl() + ACCOUNT_LOGIN;
            url = url + "?";
            url = url + "email=" + CommunityHttpUtils.urlEncode(aEmail);
            url = url + "&password=" + CommunityHttpUtils.urlEncode(aPassword);
            return Http.post(url, LoginResponse.class);
        }
        
        protected static final String ACCOUNT_LOGOUT = "mobile_service/logout";
        /**
         * Logout sends no parameters and asks for no class, so the result is inferred from the
         * body or taken from its success flag.
         */
        public static ApiResponse logout()
        {
            String url = getBaseSecureUrl() + ACCOUNT_LOGOUT;
            return Http.post(url);
        }
        
        protected static final String ACCOUNT_RESET_PASSWORD = "mobile_service/resetPassword";
        public static ApiResponse resetPassword(String aUsernameOrEmail)
        {   
            String parm = aUsernameOrEmail.indexOf("@") > 0 ? "email=" + CommunityHttpUtils.urlEncode(aUsernameOrEmail): "username=" + CommunityHttpUtils.urlEncode(aUsernameOrEmail);
            String url = getBaseSecureUrl() + ACCOUNT_RESET_PASSWORD + "?" + parm;            
            return Http.post(url);
        }
    }
    
    public static class RESTFacebook
    {
        public final static String EXISTS_URL = "users/check_fb_user_existence.json?fb_user_id=FB_USER_ID";
        public final static String REGISTER_URL = "users/login_with_facebook.json?username=USERNAME&fb_access_token=FB_ACCESS_TOKEN&fb_expiration_date=FB_EXPIRATION_DAY&fb_user_id=FB_USER_ID";
        public final static String SHARES_URL = "facebook_shares.json";

        /**
         * Hides the outer TAG, so log lines from this class use its simple name.
         */
        private static final String TAG = RESTFacebook.class.getSimpleName();
    
        /**
         * Posts the share's wrapped JSON to the secure API. The result is read by
         * parseErrorMessage, so the call counts as successful only if the body carries success
         * true.
         */
        public static ApiResponse share(Context aContext, FacebookShare aFbShare)
        {
            ApiResponse response;
            try 
            {                
                String url = getShareUrl(aContext);
                String jsonRequestString = aFbShare.getWrappedJSONObject().toString();
                HttpResponse httpResponse = CommunityHttpUtils.sendHttpPostRequest(aContext, url, jsonRequestString);
                String jsonResponseString = CommunityHttpUtils.getStringFromResponse(httpResponse);
                response = parseErrorMessage(jsonResponseString);
            }        
            catch (Exception e) 
            {
                Log.e(TAG, e.getMessage(), e);
                response = new ApiResponse(e);
            }
            return response;
        }
        private static String getShareUrl(Context aContext)
        {
            return getBaseSecureApiUrl() + SHARES_URL;
        }
          
    
        public static ApiResponse register(Context aContext, String aAccessToken, long aAccessExpires, String aId, String aUsername)        
        {
            // Turns the expiry into its decimal string and delegates to the String overload.
            return register(aContext, aAccessToken, "" + aAccessExpires, aId, aUsername);
        }
        
        public static ApiResponse register(Context aContext, String aAccessToken, String aAccessExpires, String aId, String aUsername)
        {
            String url = getRegisterUrl(aContext, aAccessToken, aAccessExpires, aId, aUsername);            
            return Http.post(url, LoginResponse.class);            
        }
        private static String getRegisterUrl(Context aContext, String aAccessToken, String aAccessExpires, String aId, String aUsername)
        {
            String url = getBaseSecureApiUrl() + REGISTER_URL;
            // Uses String.replace, which substitutes literally, unlike the replaceAll calls
            // elsewhere. The token, expiry, id and username go in without URL encoding.
            url = url.replace("FB_ACCESS_TOKEN", aAccessToken).replace("FB_EXPIRATION_DAY", aAccessExpires).replace("FB_USER_ID", aId).replace("USERNAME", aUsername);
            return url;
        }
    
        /**
         * Checks whether a Facebook user id is known, on the plain API base, and parses the reply
         * as FbUserExistsResponse.
         */
        public static ApiResponse exists(Context aContext, String aId)
        {
            String url = getExistsUrl(aContext, aId);
            return Http.get(url, FbUserExistsResponse.class);
        }
        private static String getExistsUrl(Context aContext, String aId)
        {            
            String url = getBaseApiUrl() + EXISTS_URL;
            url = url.replace("FB_USER_ID", aId);
            return url;
        }        
    }
    
    public static class RESTUser
    {
        /**
         * @return User object in apiResponse.getObj().
         */
        public static ApiResponse getInfo(int aUserId)
        {           
            // USER_ID takes the numeric id here and an id or username string in getUser. Both
            // methods use the same users/USER_ID.json template.
            String url = getBaseApiUrl() + GET_USER_INFO;
            url = url.replaceAll("USER_ID", "" + aUserId);
            return Http.get(url, User.class);
            
        }
        
        public static ApiResponse getUser(String usernameOrId)
        {           
            String url = getBaseApiUrl() + GET_USER_INFO;
            // The string is inserted unencoded, so it must be safe to use as a path segment.
            url = url.replaceAll("USER_ID", usernameOrId);
            return Http.get(url, User.class);
            
        }
    }
    
    public static class RESTMessage
    {
        protected static final String PRIVATE_MESSAGES_FEED = "messages.json?page=PAGE_NUM";              
        /**
         * Pages through private messages and parses each page as a MyMessagesResponse.
         */
        public static ApiResponse getPrivate(int aPageNum)
        {            
            String url = getBaseApiUrl() + PRIVATE_MESSAGES_FEED;
            url = url.replaceAll("PAGE_NUM", "" + aPageNum);               
            return Http.get(url, MyMessagesResponse.class);            
        }
        
        protected static final String PRIVATE_MESSAGE_DELETE = "messages/MESSAGE_ID.json";
        /**
         * Deletes one message by id. deletePrivateMessages handles several at once through the
         * mass delete path.
         */
        public static ApiResponse deletePrivate(String aPrivateMessageId)
        {                        
            String url = getBaseApiUrl() + PRIVATE_MESSAGE_DELETE;
            url = url.replaceAll("MESSAGE_ID", aPrivateMessageId);
            return Http.delete(url);
        }
        
        protected static final String PRIVATE_MESSAGE_SHOW = "messages/MESSAGE_ID.json";
        public static ApiResponse getPrivateMessage(String aMessageId)
        {
            String url = getBaseApiUrl() + PRIVATE_MESSAGE_SHOW;
            url = url.replaceAll("MESSAGE_ID", aMessageId);
            // Uses the same path as deletePrivate, but with GET, and parses the reply as a
            // PrivateMessage.
            return Http.get(url, PrivateMessage.class);
        }
        
    }   
    
    public static class Amazon
    {
        protected static final String GET_AMAZON_HERO_WIDGET_ITEMS = "amazon/hero_widget_items.json";
        
        public static ApiResponse heroWidgetItems(Context aContext) 
        {
            String url = getBaseApiUrl() + GET_AMAZON_HERO_WIDGET_ITEMS;            
            return Http.get(url, AmazonHeroWidgetItemsResponse.class);
        }
    }    
    
    /**
     * ApplicationData records on the secure API. get, update and delete share one id-based path,
     * while create and list share the collection path.
     */
    public static class RESTApplicationData
    {
        protected static final String SAVE_APPLICATION_DATA = "application_datas.json";
        protected static final String LIST_APPLICATION_DATAS = "application_datas.json";
        protected static final String GET_APPLICATION_DATA = "application_datas/APPLICATION_DATA_ID.json";        
        protected static final String DELETE_APPLICATION_DATA = "application_datas/APPLICATION_DATA_ID.json";   
        
        /**
         * A JSON array body goes through the array branch of Http.parse and comes back as a List
         * of ApplicationData.
         */
        public static ApiResponse list(Context aContext)
        {            
            String url = getBaseSecureApiUrl() + LIST_APPLICATION_DATAS;
            return Http.get(url, ApplicationData.class);     
        }
        
        public static ApiResponse get(Context aContext, int aApplicationDataId)
        {            
            String url = getBaseSecureApiUrl() + GET_APPLICATION_DATA;
            url = url.replaceAll("APPLICATION_DATA_ID", "" + aApplicationDataId);            
            return Http.get(url, ApplicationData.class);     
        }
    
        public static ApiResponse create(Context aContext, ApplicationData aApplicationData)
        {
            ApiResponse response;            
            String url = getBaseSecureApiUrl() + SAVE_APPLICATION_DATA;
            try 
            {
                // Creates a record from its JSON and parses the reply as ApplicationData. A JSON
                // build failure is caught here.
                response = Http.post(url, aApplicationData.toJSONObject(), ApplicationData.class);
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }     
    
        public static ApiResponse update(Context aContext, ApplicationData aApplicationData)
        {
            ApiResponse response;            
            String url = getBaseSecureApiUrl() + GET_APPLICATION_DATA;
            url = url.replaceAll("APPLICATION_DATA_ID", "" + aApplicationData.getId());
            try 
            {
                // Update is a PUT of the record's JSON, with the reply parsed as ApplicationData.
                response = Http.put(url, aApplicationData.toJSONObject(), ApplicationData.class);
            }                
            catch (Exception e)
            {
                response = new ApiResponse(e);
            }  
            return response;            
        }
        
        public static ApiResponse delete(Context aContext, ApplicationData aApplicationData)
        {
            ApiResponse response;           
            String url = getBaseSecureApiUrl() + DELETE_APPLICATION_DATA;
            url = url.replaceAll("APPLICATION_DATA_ID", "" + aApplicationData.getId());            
            try 
            {
                response = Http.delete(url);
            }                
            catch (Exception e)
            {
                response = new ApiResponse(e);
            }            
            return response;
        }
    }
    
    /**
     * Two-step media upload. create asks the server for a stub post of the given type, then upload
     * sends the media for that stub's id. update changes an existing post.
     */
    public static class RESTBackgroundUpload
    {
        protected static final String BACKGROUND_CREATE_STUB = "uploads/create_stub.json?type=POST_TYPE";
        protected static final String BACKGROUND_UPLOAD = "uploads.json?type=POST_TYPE&id=POST_ID";
        
        public static ApiResponse create(Context aContext, Post aPost)
        {
            // Creates the stub with a POST that has no body and parses the reply as the post's
            // class. The caller then passes the new server id to upload.
            String url = getCreateUrl(aContext, aPost.getPostType());
            return Http.post(url, aPost.getClass());
        }
        
        /**
         * The post's own id must still be 0, because createMultipartEntityForPost attaches the
         * media file only when the id is 0. The server id travels separately, in aPostId on the
         * query string.
         */
        public static ApiResponse upload(Context aContext, Post aPost, int aPostId)
        {
            ApiResponse response;
            String url = getUploadUrl(aContext, aPost.getPostType(), aPostId);
            try 
            {
                response = Http.post(url, getEntity(aContext, aPost), aPost.getClass());
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }
        
        /**
         * Updates an existing post through posts/POST_ID.json with a multipart POST. Because the
         * post has an id, the form carries _method=PUT and no media.
         */
        public static ApiResponse update(Context aContext, Post aPost)
        {
            ApiResponse response;
            String url = getUpdateUrl(aContext, aPost);
            try 
            {
                response = Http.post(url, getEntity(aContext, aPost), aPost.getClass());
            }        
            catch (Exception e) 
            {
                response = new ApiResponse(e);
            }
            return response;
        }
        
        private static String getCreateUrl(Context aContext, String aPostType)
        {
            String url = getBaseApiUrl() + BACKGROUND_CREATE_STUB;
            url = url.replaceAll("POST_TYPE", aPostType);
            return url;
        }
        
        private static String getUploadUrl(Context aContext, String aPostType, int aPostId)
        {
            String url = getBaseApiUrl() + BACKGROUND_UPLOAD;
            url = url.replaceAll("POST_TYPE", aPostType).replaceAll("POST_ID", "" + aPostId);
            return url;
        }
        
        private static String getUpdateUrl(Context aContext, Post aPost)
        {
            String url = getBaseApiUrl() + MEDIA_POST_UPDATE;
            url = url.replaceAll("POST_ID", "" + aPost.getId());
            return url;
        }
        
        private static MultipartEntity getEntity(Context aContext, Post aPost) throws Exception
        {
            return createMultipartEntityForPost(aContext, aPost);
        }
    }
    
    public static class GCMManagement
    {
        protected static final String STORE_NOTIFICATION_DEVICE_TOKEN = "android/notification_device_token.json?gcm_token=GCM_TOKEN";
        
        /**
         * Registers the push token with a POST that has no body. replaceFirst inserts the token
         * unencoded, so the token must be safe to use in a query.
         */
        public static ApiResponse storeNotificationDeviceToken(Context aContext, String aToken)
        {
            String url = getBaseApiUrl() + STORE_NOTIFICATION_DEVICE_TOKEN;
            url = url.replaceFirst("GCM_TOKEN", aToken);            
            return Http.post(url);
        }
    }
    
    public static class RESTNotificationPreferences
    {
        protected static final String GET_NOTIFICATION_CATEGORIES = "notification_preferences/categories.json";        
        /**
         * Fetches the category names as a JSON array. A non-200 status gives "code reason", and a
         * 200 body becomes a List of strings in array order. Each element must be a string for the
         * cast to succeed, and only IOException and JSONException are caught here.
         */
        public static ApiResponse categories(Context aContext) 
        {
            String url = getBaseApiUrl() + GET_NOTIFICATION_CATEGORIES;  
            
            ApiResponse context;
            
            try 
            {            
                HttpResponse httpResponse = CommunityHttpUtils.sendHttpGetRequest(aContext, url);
                
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                {
                    context = parseErrorResponse(httpResponse);
                }
                else
                {
                    String json = CommunityHttpUtils.getStringFromResponse(httpResponse);
                            
                    JSONArray jsonArray = new JSONArray(json);
                    
                    List<String> categories = new ArrayList<String>();
                    
                    for(int i =0; i < jsonArray.length(); i++) {
                        String category = (String) jsonArray.get(i);
                        categories.add(category);
                    }
                    
                    context = new ApiResponse();
                    context.setObj(categories);
                    context.setStatus(true);            
                }
            } catch (IOException e) {
                context = new ApiResponse();
                context.setStatus(false);
                context.setErrorMessage(e.getMessage());
             
            } catch (JSONException e) {
                context = new ApiResponse();
                context.setStatus(false);
                context.setErrorMessage(e.getMessage());
            }

            return context;
        }
        
        protected static final String GET_NOTIFICATIONS_FOR_CATEGORY = "notification_preferences/notifications_for_category.json?category=CATEGORY_NAME";        
        /**
         * The category name is URL-encoded as UTF-8 before replaceFirst. The catch maps the
         * encoding exception to a failed response, although UTF-8 is always supported.
         */
        public static ApiResponse notificationsForCategory(Context aContext, String aCategoryName) 
        {
            ApiResponse response;
            try 
            {
                String url = getBaseApiUrl() + GET_NOTIFICATIONS_FOR_CATEGORY;            
                url = url.replaceFirst("CATEGORY_NAME", URLEncoder.encode(aCategoryName, "UTF-8"));            
                response = Http.get(url, NotificationPreferencesResponse.class);
            } 
            catch (UnsupportedEncodingException e) 
            {
                Log.e(TAG, e.getMessage(), e);
                response = new ApiResponse(e);
            }
            return response;                        
        }
        
        protected static final String UPDATE_NOTIFICATION_PREFERENCE = "notification_preferences/NOTIFICATION_PREFERENCE_ID.json?notification_type=NOTIFICATION_TYPE&notification_method=NOTIFICATION_METHOD&updated_value=UPDATED_VALUE";        
        /**
         * Updates one preference by id. Type and method go in unencoded, the boolean becomes 1 or
         * 0, and group_id is appended only when it is given. The preference's JSON is also sent as
         * the PUT body, and building it may throw the caught JSONException.
         */
        public static ApiResponse updateNotificationPreference(Context aContext, NotificationPreference aNotificationPreference, String aNotificationType, String aNotificationMethod, boolean aUpdatedValue, String aGroupId) 
        {
            ApiResponse response;
            
            try 
            {
                String url = getBaseApiUrl() + UPDATE_NOTIFICATION_PREFERENCE;  
                url = url.replaceFirst("NOTIFICATION_PREFERENCE_ID", aNotificationPreference.getId());
                url = url.replaceFirst("NOTIFICATION_TYPE", aNotificationType);
                url = url.replaceFirst("NOTIFICATION_METHOD", aNotificationMethod);
                url = url.replaceFirst("UPDATED_VALUE", aUpdatedValue ? "1" : "0");
                
                if (aGroupId != null) {
                    url += "&group_id=" + aGroupId;
                }
                
                response = Http.put(url, aNotificationPreference.toJSONObject());
            }
            catch (JSONException e) 
            {
                Log.e(TAG, e.getMessage(), e);
                response = new ApiResponse(e);
            }
            return response;
        }
    }
    
    /**
     * Sends requests and parses responses for most endpoints. Each get, delete, post and put
     * method logs the URL, catches Throwable, and returns the failure inside an ApiResponse, so
     * these methods always return a response object.
     */
    public static class Http
    {
        private static String TAG = Http.class.getSimpleName();
        public static ApiResponse get(String url) {
            return get(url, null, null, null);
        }        
        public static ApiResponse get(String url, Class<?> clas) {
            return get(url, clas, null, null);
        }
        public static ApiResponse get(String url, Class<?> clas, String key) {
            return get(url, clas, key, null);
        }
        /**
         * Logs the URL, runs a GET, and parses the reply with the given class and keys. On any
         * Throwable it also records an HttpError analytics event with the exception's class name
         * and message before returning the failure.
         */
        public static ApiResponse get(String url, Class<?> clas, String key, String wrapperKey)
        {
            ApiResponse apiResponse;
            try
            {                
                Log.w(TAG, "get: " + url);
                HttpResponse httpResponse = Request.get(url);
                apiResponse = parse(httpResponse, clas, key, wrapperKey);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "get failure:" + e.getMessage(), e);
                logEvent("Request", e.getClass().getSimpleName() + ":" + e.getMessage());
                apiResponse = new ApiResponse(e);
            }
            Log.w(TAG, apiResponse.toString());
            return apiResponse;
        }
        /**
         * Returns the raw, trimmed body whatever the status code is, or null on any failure.
         */
        public static String getAsString(String url) {
            String contextString;
            try
            {                
                Log.w(TAG, "getAsString: " + url);
                HttpResponse httpResponse = Request.get(url);
                contextString = getContextString(httpResponse);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "get failure", e);
                contextString = null;
            }
            return contextString;
        }
        
        /**
         * DELETE parsed with no target class, so only an inferred type or the body's success flag
         * comes back.
         */
        public static ApiResponse delete(String url)
        {                        
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "delete: " + url);
                HttpResponse httpResponse = Request.delete(url);
                apiResponse = parse(httpResponse);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "delete failure", e);
                apiResponse = new ApiResponse(e);
            }       
            Log.w(TAG, apiResponse.toString());
            return apiResponse;                        
        }
        /**
         * The post overloads differ only in their body (a multipart form, a JSON object, or none)
         * and in whether a target class is given.
         */
        public static ApiResponse post(String url, MultipartEntity aMultipartEntity, Class<?> clas)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "post: " + url);
                HttpResponse httpResponse = Request.post(url, aMultipartEntity);
                apiResponse = parse(httpResponse, clas);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "get failure", e);
                apiResponse = new ApiResponse(e);
            }       
            Log.w(TAG, apiResponse.toString());
            return apiResponse;    
        }
        public static ApiResponse post(String url, JSONObject aJSONObject, Class<?> aClass)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "post: " + url);
                HttpResponse httpResponse = Request.post(url, aJSONObject);
                apiResponse = parse(httpResponse, aClass);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "get failure", e);
                apiResponse = new ApiResponse(e);
            }       
            Log.w(TAG, apiResponse.toString());
            return apiResponse;             
        }
        public static ApiResponse post(String url, Class<?> aClass)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "post: " + stripQuery(url));
                HttpResponse httpResponse = Request.post(url);
                apiResponse = parse(httpResponse, aClass);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "post failure", e);
                apiResponse = new ApiResponse(e);
            }       
            Log.w(TAG, apiResponse.toString());
            return apiResponse;             
        }
        public static ApiResponse post(String url)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "post: " + stripQuery(url));
                HttpResponse httpResponse = Request.post(url);
                apiResponse = parse(httpResponse);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "post failure", e);
                apiResponse = new ApiResponse(e);
            }       
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        }       
        
        // Query strings may carry credentials or tokens, so they are kept out of the log
        private static String stripQuery(String url) {
            if (url == null) {
                return null;
            }
            int queryStart = url.indexOf('?');
            return queryStart < 0 ? url : url.substring(0, queryStart);
        }
        
        /**
         * The put overloads mirror post: no body, a multipart body or a JSON body, each with or
         * without a target class. The JSON variants also log the body text.
         */
        public static ApiResponse put(String url)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "put: " + url);
                HttpResponse httpResponse = Request.put(url);
                apiResponse = parse(httpResponse);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "put failure", e);
                apiResponse = new ApiResponse(e);
            }  
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        } 
        public static ApiResponse put(String url, Class<?> aClass)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "put: " + url);
                HttpResponse httpResponse = Request.put(url);
                apiResponse = parse(httpResponse, aClass);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "put failure", e);
                apiResponse = new ApiResponse(e);
            }  
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        } 
        public static ApiResponse put(String url, MultipartEntity aMultipartEntity, Class<?> aClass)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "put: " + url);
                HttpResponse httpResponse = Request.put(url, aMultipartEntity);
                apiResponse = parse(httpResponse, aClass);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "put failure", e);
                apiResponse = new ApiResponse(e);
            }  
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        }       
        public static ApiResponse put(String url, JSONObject aJSONObject)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "put: " + url + " " + aJSONObject.toString());
                HttpResponse httpResponse = Request.put(url, aJSONObject);
                apiResponse = parse(httpResponse);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "put failure", e);
                apiResponse = new ApiResponse(e);
            }  
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        }
        public static ApiResponse put(String url, JSONObject aJSONObject, Class<?> aClass)
        {
            ApiResponse apiResponse;
            try
            {
                Log.w(TAG, "put: " + url + " " + aJSONObject.toString());
                HttpResponse httpResponse = Request.put(url, aJSONObject);
                apiResponse = parse(httpResponse, aClass);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "put failure", e);
                apiResponse = new ApiResponse(e);
            }  
            Log.w(TAG, apiResponse.toString());
            return apiResponse;            
        }
        
        /**
         * Pretty-printed copy of the most recent body that parsed as a JSON object, shared by all
         * calls. It stays null until such a parse happens, so getParsedJson relies on at least one
         * having run. Array bodies never update it.
         */
        private static StringBuffer sParsedJson;
        public static String getParsedJson() {
            return sParsedJson.toString();
        }
        /**
         * Central response parser. A non-200 status goes to parseError(HttpResponse). A 200 body
         * is read once and tried as a JSON object. An explicit success of false yields the error.
         * Otherwise the class comes from the caller or is inferred from the top-level key, and
         * JsonBeanUtils.parseObject builds the object. A body that is not an object is retried as
         * a JSON array and parsed into a list.
         */
        protected static ApiResponse parse(HttpResponse aHttpResponse, Class<?> classOfObject, String containedInJsonKey, String wrapperKey) throws Exception {
            ApiResponse response;
            if (aHttpResponse.getStatusLine().getStatusCode() != 200) {
                response = parseError(aHttpResponse);
            } else {
                String json = getContextString(aHttpResponse);
                Log.w(TAG, "parse: " + json);
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // Indents by 4 spaces per level. The copy is stored before the success check,
                    // so failing bodies are kept as well.
                    sParsedJson = new StringBuffer(jsonObj.toString(4));
                    if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false)) {
                        response = parseError(jsonObj);
                    } else {     
                        if (classOfObject == null) {
                            classOfObject = getClassOfJson(jsonObj);
                        }
                        // When no class is given or inferred, a body with success true yields a
                        // successful response with no object.
                        if (classOfObject == null) {
                            response = parseError(jsonObj);
                        } else {
                            Object object = JsonBeanUtils.parseObject(jsonObj, classOfObject, containedInJsonKey, wrapperKey);
                            response = new ApiResponse(object);
                        }
                    }
                } catch (JSONException e) {
                    // Any JSONException from the object branch lands here, including one from
                    // parseError when the success key is missing. If the body is not an array
                    // either, this constructor throws out of parse and into the calling method's
                    // catch.
                    JSONArray jsonArray = new JSONArray(json);
                    if (classOfObject == null) {
                        try {
                            // The class is inferred from the first element. An empty array makes
                            // getJSONObject(0) throw; that is ignored and the class stays null for
                            // parseList.
                            classOfObject = getClassOfJson(jsonArray.getJSONObject(0));
                        } catch (Throwable t) {
                        }
                     }
                    List<?> list = JsonBeanUtils.parseList(jsonArray, classOfObject, containedInJsonKey, wrapperKey);
                    response = new ApiResponse(list);
                }
                
            }            
            return response;
        }
        
        /**
         * Keys are checked in a fixed order, so a body with both post and reply maps to Post. A
         * body with none of the five keys yields null.
         */
        private static Class<?> getClassOfJson(JSONObject jsonObj) {
            return jsonObj.has("photo_post") ? PhotoPost.class
                : jsonObj.has("video_post") ? VideoPost.class
                 : jsonObj.has("audio_post") ? AudioPost.class
                 : jsonObj.has("post") ? Post.class
                 : jsonObj.has("reply") ? Reply.class
                 : null;
        }
        protected static ApiResponse parse(HttpResponse aHttpResponse, Class<?> classOfObject) throws Exception {
            return parse(aHttpResponse, classOfObject, null, null);
        }
        
        protected static ApiResponse parse(HttpResponse aHttpResponse) throws Exception {
            return parse(aHttpResponse, null, null, null);
        }
        
        /**
         * Requires the success key. When it is false, the optional errorMessage is copied, sent to
         * analytics and logged. A body with success true returns a successful status with no
         * message.
         */
        private static ApiResponse parseError(JSONObject jsonObj) throws JSONException {
            ApiResponse status = new ApiResponse();
            boolean success = jsonObj.getBoolean("success");
            status.setStatus(success);
            if (success == false) {
                // Error message...
                if (jsonObj.has("errorMessage"))
                {
                    String errorMessage = jsonObj.getString("errorMessage");
                    status.setErrorMessage(errorMessage);
                    logEvent("json errorMessage", jsonObj.getString("errorMessage"));
                    Log.e(TAG, "parseError:" + status.toString());
                }
            }
            return status;
        }
        
        /**
         * Error bodies may still be JSON, and one with success false is parsed for its message.
         * Otherwise a 500 keeps only the reason phrase, while any other code records both the code
         * and the reason. Both of these paths log an analytics event.
         */
        private static ApiResponse parseError(HttpResponse aHttpResponse) {
            ApiResponse status;
            try {
                String contextString = getContextString(aHttpResponse);
                Log.e(TAG, "parseError: context string " + contextString);
                JSONObject jsonObj = new JSONObject(contextString); 
                if (jsonObj.has("success") && (jsonObj.getBoolean("success") == false))
                {
                    status = parseError(jsonObj);
                    return status;
                }
            } catch (Exception e) {
                Log.e(TAG, "parseError: 500 no json", e);
            }
            if (aHttpResponse.getStatusLine().getStatusCode() == 500) {
                status = parseError500(aHttpResponse);
            } else {
                status = new ApiResponse();
                status.setErrorMessage(aHttpResponse.getStatusLine().getStatusCode(), 
                        aHttpResponse.getStatusLine().getReasonPhrase());   
                logEvent(aHttpResponse);
                Log.e(TAG, "parseError: http error:" + status.toString());
            }
            return status;
        }
        
        private static ApiResponse parseError500(HttpResponse aHttpResponse) {
            ApiResponse status = new ApiResponse();
            status.setErrorMessage(aHttpResponse.getStatusLine().getReasonPhrase());
            logEvent(aHttpResponse);
            Log.e(TAG, "parseError500: http error:" + status.toString());
            return status;
        }
        
        /**
         * Reads the entity line by line, adding back a newline after each line and trimming the
         * result. Line breaks inside the body survive, while leading and trailing whitespace is
         * dropped. The reader uses the platform default charset, and the stream is closed even
         * when reading fails.
         */
        public static String getContextString(HttpResponse response) throws IllegalStateException, IOException {
            InputStream is = response.getEntity().getContent(); 
            try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
            StringBuilder sb = new StringBuilder(); 
            String str; 
            while((str = br.readLine()) != null){ 
                sb.append(str+"\n");
            } 
            return sb.toString().trim();         
            } finally {
                is.close();
            }
        }
        
        /**
         * Both overloads pass HttpError and http_error as the first two analytics arguments,
         * followed by a key and a value.
         */
        private static void logEvent(String aKey, String aValue) {
            AnalyticsUtils.logEvent("HttpError", "http_error", aKey, aValue);
        }
        private static void logEvent(HttpResponse aHttpResponse) {
            AnalyticsUtils.logEvent("HttpError", "http_error", "" + aHttpResponse.getStatusLine().getStatusCode(), aHttpResponse.getStatusLine().getReasonPhrase());
        }
        
        /**
         * Each call builds a new DefaultHttpClient and first passes the URL through
         * CommunityHttpUtils.addCommonParams. execute returns a response for any status code and
         * throws only on protocol or I/O failures.
         */
        public static class Request {
            public static HttpResponse get(String uri) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(uri);            
                return client.execute(request);            
            }
            
            public static HttpResponse delete(String uri) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);
            	HttpClient client = new DefaultHttpClient();
                HttpDelete request = new HttpDelete(uri);            
                return client.execute(request);
            }
            
            public static HttpResponse post(String uri, MultipartEntity aMultipartEntity) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);                
                HttpClient client = new DefaultHttpClient();            
                HttpPost request = new HttpPost(uri);                       
                request.setEntity(aMultipartEntity);                
                return client.execute(request);            
            }
            
            public static HttpResponse post(String uri) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);                
                HttpClient client = new DefaultHttpClient();            
                HttpPost request = new HttpPost(uri);                                       
                return client.execute(request);            
            }
            
            public static HttpResponse post(String uri, JSONObject aJSONObject) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);           
                HttpClient client = new DefaultHttpClient();
                
                HttpPost request = new HttpPost(uri);
                
                // The content type is set both as a request header and on the entity, and the JSON
                // text is encoded as UTF-8.
                request.addHeader("Content-Type", "application/json");
                StringEntity stringEntity = new StringEntity(aJSONObject.toString(), "UTF-8");
                stringEntity.setContentType("application/json");            
                request.setEntity(stringEntity);            
                
                return client.execute(request);            
            }
            
            public static HttpResponse put(String uri) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);                
                HttpClient client = new DefaultHttpClient();            
                HttpPut request = new HttpPut(uri);                                                   
                return client.execute(request);            
            }
            
            public static HttpResponse put(String uri, MultipartEntity aMultipartEntity) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);                
                HttpClient client = new DefaultHttpClient();            
                HttpPut request = new HttpPut(uri);                       
                request.setEntity(aMultipartEntity);                
                return client.execute(request);            
            }
            
            public static HttpResponse put(String uri, JSONObject aJSONObject) throws ClientProtocolException, IOException {
                uri = CommunityHttpUtils.addCommonParams(uri);           
                HttpClient client = new DefaultHttpClient();
                
                HttpPut request = new HttpPut(uri);
                
                // Same JSON body setup as the JSON post, sent with PUT.
                request.addHeader("Content-Type", "application/json");
                StringEntity stringEntity = new StringEntity(aJSONObject.toString(), "UTF-8");
                stringEntity.setContentType("application/json");            
                request.setEntity(stringEntity);            
                
                return client.execute(request);            
            }
        }
    }
}
