package com.midevan.community.interfaces;

/**
 * Supplies a custom URL for a General Feed request.
 *
 */
public interface GeneralFeedCustomURLGenerator {


	/**
	 * Implement this to provide a custom URL for a General Feed Request.
	 *
	 * @return String Provide your own URL to get a custom display
	 */
	String customFeedURL();


}
