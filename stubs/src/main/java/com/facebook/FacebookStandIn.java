// Stand-in settings (no Facebook SDK class): the Facebook user the stand-in Session signs in as.
package com.facebook;

public class FacebookStandIn {
	public static String sUserId = "100000000000001";
	public static String sUserName = "Sam Parent";
	public static String sUserEmail = "sam.parent@example.com";
	public static String sUserGender = "female";
}
