/*
 * Reads the app-open answer from server JSON in two steps. Bean conversion fills the message,
 * button, minimum-runs and run-order fields, then the nested interstitial ad is parsed by
 * InterstitialAd.fromJSON when it is present and not null. The result is a plain holder whose
 * setters let callers change any field afterwards.
 */
package com.midevan.community.model.response;

import com.midevan.community.model.InterstitialAd;
import com.midevan.community.util.JsonBeanUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to openedApp: a startup message, an optional interstitial ad and the ad networks'
 * run orders. launchCount is set by the caller, not read.
 */
public class OpenedAppResponse
{
	/**
	 * Null when the answer carries no interstitial ad, so callers must check getInterstitialAd()
	 * before use.
	 */
	InterstitialAd interstitialAd;
	int launchCount;
	int minimumRuns;
	String messageTitle;
	String messageText;
	String altButtonText;
	String altButtonLink;
	List<String> bannerRunOrder;
	List<String> interstitialRunOrder;

	public static OpenedAppResponse fromJSONObject(JSONObject json) throws JSONException
	{
		// Any field the conversion does not set keeps its Java default: null for strings and
		// lists, 0 for the ints.
		OpenedAppResponse response = JsonBeanUtils.convertJSONObjectToBean(json, OpenedAppResponse.class);
		// hasNotNull keeps getJSONObject from throwing when the ad is missing or JSON null;
		// interstitialAd then stays null.
		if (JsonBeanUtils.hasNotNull(json, InterstitialAd.INTERSTITIAL_AD)) {
			response.interstitialAd = InterstitialAd.fromJSON(json.getJSONObject(InterstitialAd.INTERSTITIAL_AD));
		}
		return response;
	}

	public InterstitialAd getInterstitialAd() { return interstitialAd; }
	public int getLaunchCount() { return launchCount; }
	public void setLaunchCount(int launchCount) { this.launchCount = launchCount; }
	public int getMinimumRuns() { return minimumRuns; }
	public void setMinimumRuns(int minimumRuns) { this.minimumRuns = minimumRuns; }
	public String getMessageTitle() { return messageTitle; }
	public void setMessageTitle(String messageTitle) { this.messageTitle = messageTitle; }
	public String getMessageText() { return messageText; }
	public void setMessageText(String messageText) { this.messageText = messageText; }
	public String getAltButtonText() { return altButtonText; }
	public void setAltButtonText(String altButtonText) { this.altButtonText = altButtonText; }
	public String getAltButtonLink() { return altButtonLink; }
	public void setAltButtonLink(String altButtonLink) { this.altButtonLink = altButtonLink; }
	public List<String> getBannerRunOrder() { return bannerRunOrder; }
	public void setBannerRunOrder(List<String> bannerRunOrder) { this.bannerRunOrder = bannerRunOrder; }
	public List<String> getInterstitialRunOrder() { return interstitialRunOrder; }
	public void setInterstitialRunOrder(List<String> interstitialRunOrder) { this.interstitialRunOrder = interstitialRunOrder; }
}
