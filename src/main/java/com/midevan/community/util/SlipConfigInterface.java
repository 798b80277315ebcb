/*
 * Declares the callbacks an app implements to configure the library. They cover identifiers and
 * server URLs, feature switches, ad unit ids, analytics and social keys, theme and navigation
 * lookups, and notices for login, logout and profile changes. SlipConfig forwards its static
 * getters to the one implementation it holds, and saves that implementation's class name so it can
 * be restored later.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;

import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.widget.NavLeft;
import com.midevan.community.widget.NavRight;

/**
 * SlipConfigInterface provides access to Slip configuration
 * <p/>
 * Essentially, call SlipConfig.startSliproseWithConfig with your
 * configuration implementation.
 */

public interface SlipConfigInterface {


    public String getApplicationId();

    public String getApplicationName();

    public int getAppIconResourceId();

    public String getBaseServerURL();

    public String getSecureBaseServerURL();

    public String getSubdomain();

    public String getCategorizedGroupsExtraParams();

    /**
     * Read by SlipConfig only on a first start, to decide whether the categorized groups are
     * loaded in the background.
     */
    public boolean shouldCacheCategorizedGroups();

    public boolean shouldShowPaperclip();

    /**
     * SlipConfig passes the caller's Context through unchanged to this method and to the two
     * password methods below.
     */
    public boolean requirePassword(Context aAppContext);

    public void onEnteredPassword(Context aAppContext, Activity passwordActivity);

    public String getRequiredPassword(Context aAppContext);

    /**
     * SlipConfig calls this only after a config is set; otherwise ads are treated as off.
     */
    public boolean shouldShowAds(Context aContext);

    public AdUtilsDelegate getAdUtilsDelegate();

    public String getMoPubBannerAdUnitId();

    public String getMoPubLeaderboardAdUnitId();

    public String getMoPubInterstitialAdUnitId();

    public String getMoPubNativeAdUnitId();

    public String getDefaultThemeName();

    public boolean isMineEditSettingEnabled();

    public void houseUpsellAdClicked(Activity activity);

    public int getHouseUpsellBannerResourceId();

    public String getFlurryAPIKey(Context context);

    public String getGoogleAnalyticsKey(Context context);

    public String getFacebookApiKey();

    public String getTwitterOAuthKey();

    public String getTwitterOAuthSecret();

    public String getAmazonCognitoAccountId();

    public String getAmazonCognitoIdentityPoolId();

    public String getAmazonCognitoAuthorizedRoleArn();

    public String getAmazonCognitoUnauthorizedRoleArn();

    public String getFacebookFanPage();

    public String getTwitterPage();

    public String getFAQPage();

    public String getCustomerCareEmail();

    public boolean showEditMilestoneActivity(Activity activity, Post post);

    public int getThemeResId(String aThemeName);

    public String getThemeName(int aThemeResId);

    public String getDefaultTTFFontName();

    public boolean isNavLeft(int aResId);

    public NavLeft getNavLeft(Activity aActivity);

    public boolean isNavRight(int aResId);

    public NavRight getNavRight(Activity aActivity);

    public int[][] getWelcomeResId();

    public Class<?> getMainClass();

    /**
     * Forwarded from SlipConfig.notifyLoggedIn along with the caller's Context; logout and profile
     * changes follow the same path.
     */
    public void notifyLoggedIn(Context context, User user);

    public void notifyLoggedOut(Context context);

    public void notifyProfileChanged(Context context, UserProfile newUserProfile);

    public String customNotificationRowTitle(Context context);

    public void didPressCustomNotificationRow(Activity activity);

}
