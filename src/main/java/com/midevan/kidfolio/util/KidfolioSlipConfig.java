/*
 * Answers the questions the shared community and commerce code asks about this app: its names,
 * icon and server, which features are on, which themes, drawers and welcome pages to use, and what
 * to do on sign-in, sign-out and profile changes. Text and server addresses come from resources,
 * read through whichever context is available. Sign-in, sign-out and profile changes pass through
 * to KidfolioCache. The left drawer is cached weakly and reused while the same screen still shows
 * it.
 */
package com.midevan.kidfolio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.midevan.commerce.util.StoreNavRight;
import com.midevan.community.model.AudioPost;
import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.model.VideoPost;
import com.midevan.community.util.AdUtilsDelegate;
import com.midevan.community.util.BaseSlipConfig;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.NavLeft;
import com.midevan.community.widget.NavRight;
import com.midevan.kidfolio.Kidfolio;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.activity.ChooseMilestoneActivity;
import com.midevan.kidfolio.activity.DashTab;
import com.midevan.kidfolio.activity.NotificationActivity;
import com.midevan.kidfolio.ui.KidfolioNavLeft;

import java.lang.ref.WeakReference;

/**
 * The app's settings for the community and commerce libraries. SlipConfig restores it by class
 * name, so it keeps the implicit public no-arg constructor and reads its context when asked.
 */
public class KidfolioSlipConfig extends BaseSlipConfig {

	/**
	 * The large theme name is the default name with ".large" appended.
	 */
	private static final String DEFAULT_THEME = "DefaultTheme";
	private static final String LARGE_THEME = DEFAULT_THEME + ".large";

	/** The drawer last built, reused while its activity shows it */
	private static WeakReference<KidfolioNavLeft> sNavLeft;

	private static Context getContext() {
		Context zContext = Kidfolio.getStaticApplicationContext();
		// The application context is preferred; the active activity is the fallback when no
		// application context is set.
		return zContext != null ? zContext : ViewUtils.getActiveActivity();
	}

	@Override
	public String getApplicationId() {
		return "kidfolio";
	}

	@Override
	public String getApplicationName() {
		return getContext().getString(R.string.app_name);
	}

	@Override
	public int getAppIconResourceId() {
		return R.drawable.ic_launcher;
	}

	/** Every server address (api, secure api, store) is built on this one setting */
	@Override
	public String getBaseServerURL() {
		return getContext().getString(R.string.kidfolio_server_url);
	}

	@Override
	public String getSecureBaseServerURL() {
		// Secure calls use the same base address as plain ones.
		return getBaseServerURL();
	}

	@Override
	public String getSubdomain() {
		return "kidfolio";
	}

	@Override
	public boolean shouldCacheCategorizedGroups() {
		return true;
	}

	@Override
	public boolean shouldShowPaperclip() {
		return false;
	}

	@Override
	public boolean requirePassword(Context aAppContext) {
		// No password is required, so the entered-password hook only has to close the password
		// screen.
		return false;
	}

	@Override
	public void onEnteredPassword(Context aAppContext, Activity passwordActivity) {
		passwordActivity.finish();
	}

	@Override
	public String getRequiredPassword(Context aAppContext) {
		return null;
	}

	@Override
	public boolean shouldShowAds(Context aContext) {
		return false;
	}

	@Override
	public AdUtilsDelegate getAdUtilsDelegate() {
		// Ads are off, so no ad delegate or ad unit ids are given.
		return null;
	}

	@Override
	public String getMoPubBannerAdUnitId() {
		return null;
	}

	@Override
	public String getMoPubLeaderboardAdUnitId() {
		return null;
	}

	@Override
	public String getMoPubInterstitialAdUnitId() {
		return null;
	}

	@Override
	public String getMoPubNativeAdUnitId() {
		return null;
	}

	@Override
	public String getDefaultThemeName() {
		return DEFAULT_THEME;
	}

	@Override
	public void houseUpsellAdClicked(Activity activity) {
	}

	@Override
	public int getHouseUpsellBannerResourceId() {
		return 0;
	}

	@Override
	public String getFlurryAPIKey(Context context) {
		return "YOUR_FLURRY_API_KEY";
	}

	@Override
	public String getGoogleAnalyticsKey(Context context) {
		return "YOUR_GOOGLE_ANALYTICS_KEY";
	}

	@Override
	public String getFacebookApiKey() {
		return "YOUR_FACEBOOK_APP_ID";
	}

	@Override
	public String getTwitterOAuthKey() {
		return "YOUR_TWITTER_OAUTH_KEY";
	}

	@Override
	public String getTwitterOAuthSecret() {
		return "YOUR_TWITTER_OAUTH_SECRET";
	}

	@Override
	public String getAmazonCognitoAccountId() {
		return "YOUR_COGNITO_ACCOUNT_ID";
	}

	@Override
	public String getAmazonCognitoIdentityPoolId() {
		return "YOUR_COGNITO_IDENTITY_POOL_ID";
	}

	@Override
	public String getAmazonCognitoAuthorizedRoleArn() {
		return "YOUR_COGNITO_AUTHORIZED_ROLE_ARN";
	}

	@Override
	public String getAmazonCognitoUnauthorizedRoleArn() {
		return "YOUR_COGNITO_UNAUTHORIZED_ROLE_ARN";
	}

	/** The social and help pages are served under the app's own server */
	@Override
	public String getFacebookFanPage() {
		// The page name is appended directly to the base address, so that address decides whether
		// a separator is needed.
		return getBaseServerURL() + "facebook";
	}

	@Override
	public String getTwitterPage() {
		return getBaseServerURL() + "twitter";
	}

	@Override
	public String getFAQPage() {
		return getBaseServerURL() + "faq";
	}

	@Override
	public String getCustomerCareEmail() {
		return getContext().getString(R.string.support_email);
	}

	/** Photo, video and audio milestones are edited in the milestone screen */
	@Override
	public boolean showEditMilestoneActivity(Activity activity, Post post) {
		Intent zIntent = new Intent(activity, ChooseMilestoneActivity.class);
		zIntent.putExtra(ChooseMilestoneActivity.EDITABLE_POST, post);
		// Video and audio posts get their own modes; any other post opens in picture mode.
		zIntent.putExtra(DashTab.MODE, post instanceof VideoPost ? DashTab.MODE_VIDEO
				: post instanceof AudioPost ? DashTab.MODE_AUDIO : DashTab.MODE_PICTURE);
		activity.startActivity(zIntent);
		return true;
	}

	/** DefaultTheme and its ".large" form for tablets and high-res screens */
	@Override
	public int getThemeResId(String aThemeName) {
		// Any name other than the large one, including unknown names, maps to the default theme.
		return LARGE_THEME.equals(aThemeName) ? R.style.DefaultTheme_large : R.style.DefaultTheme;
	}

	@Override
	public String getThemeName(int aThemeResId) {
		// Every resource id maps back to the default name, the large theme included.
		return DEFAULT_THEME;
	}

	@Override
	public boolean isNavLeft(int aResId) {
		return KidfolioNavLeft.isNavOn(aResId);
	}

	@Override
	public NavLeft getNavLeft(Activity aActivity) {
		// A new drawer only for a screen that does not show the last one, so later profile
		// updates reach the drawer on screen
		KidfolioNavLeft zNavLeft = sNavLeft == null ? null : sNavLeft.get();
		// The drawer is rebuilt when none is alive or when this activity's scroll view is not the
		// one inside the cached drawer.
		if (zNavLeft == null || aActivity.findViewById(R.id.lnv_scroll) != zNavLeft.getView().findViewById(R.id.lnv_scroll)) {
			zNavLeft = KidfolioNavLeft.getInstance(aActivity, shouldShowAds(aActivity));
			// A weak reference lets the drawer be collected together with its activity.
			sNavLeft = new WeakReference<KidfolioNavLeft>(zNavLeft);
		}
		return zNavLeft;
	}

	@Override
	public boolean isNavRight(int aResId) {
		return StoreNavRight.isNavOn(aResId);
	}

	@Override
	public NavRight getNavRight(Activity aActivity) {
		// The right drawer is built anew for each request.
		return new StoreNavRight(aActivity, shouldShowAds(aActivity));
	}

	/** Rows first start, nag and join; columns title, image and description */
	@Override
	public int[][] getWelcomeResId() {
		// The join row has no description, given as 0.
		return new int[][] {
				{ R.string.welcome_first_title, R.drawable.welcome_image, R.string.welcome_first_description },
				{ R.string.welcome_nag_title, R.drawable.welcome_image, R.string.welcome_nag_description },
				{ R.string.welcome_join_title, R.drawable.welcome_image, 0 } };
	}

	@Override
	public Class<?> getMainClass() {
		return DashTab.class;
	}

	@Override
	public void notifyLoggedIn(Context context, User user) {
		// Signing in reloads every networked cache in the background.
		KidfolioCache.asyncLoadNetworkedCaches(context);
	}

	@Override
	public void notifyLoggedOut(Context context) {
		// Signing out empties the caches and the stored children.
		KidfolioCache.clear(context);
	}

	@Override
	public void notifyProfileChanged(Context context, UserProfile newUserProfile) {
		// A saved profile reloads the caches, so the drawer and the stored children pick up the
		// change.
		KidfolioCache.asyncLoadNetworkedCaches(context);
	}

	@Override
	public String customNotificationRowTitle(Context context) {
		return context.getString(R.string.weekly_notifications);
	}

	@Override
	public void didPressCustomNotificationRow(Activity activity) {
		NotificationActivity.startActivity(activity);
	}
}
