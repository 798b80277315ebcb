/*
 * Describes an interstitial ad parsed from a JSON object whose keys are held in private constants.
 * All six keys are required: getString, getInt and getJSONArray throw JSONException when a key is
 * missing, so one absent field fails the whole parse. Buttons are kept as raw JSONObjects for the
 * caller to interpret.
 */
package com.midevan.community.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAd {
	
	/**
	 * Public, unlike the per-field keys below, because it names the ad object as a whole rather
	 * than a field inside it.
	 */
	public static final String INTERSTITIAL_AD = "interstitial_ad";
	
	private static final String ID = "id";
	private static final String URL = "url";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String EVENT_NAME = "event_name";
	private static final String BUTTONS = "buttons";
	
	String id;
	int width;
	int height;
	String url;
	String eventName;
	List<JSONObject> buttons;
	
	public static InterstitialAd fromJSON(JSONObject jsonObject) throws JSONException {
		InterstitialAd interstitialAd = new InterstitialAd();
		interstitialAd.setId(jsonObject.getString(ID));
		interstitialAd.setUrl(jsonObject.getString(URL));
		// getInt throws on a missing key, so width and height have no default of 0 when the ad is
		// built here.
		interstitialAd.setWidth(jsonObject.getInt(WIDTH));
		interstitialAd.setHeight(jsonObject.getInt(HEIGHT));
		interstitialAd.setEventName(jsonObject.getString(EVENT_NAME));
		JSONArray jsonButtons = jsonObject.getJSONArray(BUTTONS);
		// Sized to the array length up front; an empty "buttons" array gives an empty list, not
		// null.
		List<JSONObject> buttons = new ArrayList<JSONObject>(jsonButtons.length());
		for(int i = 0 ; i < jsonButtons.length() ; i++) {
			buttons.add(jsonButtons.getJSONObject(i));
		}
		interstitialAd.setButtons(buttons);
		return interstitialAd;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String interstitialAdUrl) {
		this.url = interstitialAdUrl;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public void setEventName(String interstitialAdEventName) {
		this.eventName = interstitialAdEventName;
	}
	
	public List<JSONObject> getButtons() {
		return buttons;
	}
	
	public void setButtons(List<JSONObject> interstitialAdButtons) {
		this.buttons = interstitialAdButtons;
	}

	public String getId() {
		return id;
	}

	public void setId(String interstitialAdId) {
		this.id = interstitialAdId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int interstitialAdWidth) {
		this.width = interstitialAdWidth;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int interstitialAdHeight) {
		this.height = interstitialAdHeight;
	}
}
