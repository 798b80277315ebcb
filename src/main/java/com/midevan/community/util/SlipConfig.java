/*
 * Keeps one process-wide SlipConfigInterface implementation and an application Context in static
 * fields, and forwards every configuration query to it. startSliproseWithConfig stores both. On
 * the first call it also starts the categorized-groups cache if the config asks for it, and
 * registers for GCM. It saves the implementation's class name through PrefsManager under
 * KEY_SLIP_CONFIG. getSlipConfig uses that saved name to restore the config whenever the static
 * field is null, so most getters here can trigger a restore and its GCM registration.
 * shouldCacheCategorizedGroups and shouldShowAds read the field directly and return false instead.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;

import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;
import com.midevan.community.util.notification.GcmUtils;
import com.midevan.community.widget.NavLeft;
import com.midevan.community.widget.NavRight;

/**
 * SlipConfig provides access to starting up the SDK with Slip configuration setup
 * <p/>
 * Essentially, implement the SlipConfigInterface and return the values you desire
 * from the application. Next, inside the "Application" class of your project,
 * call SlipConfig.startSliproseWithConfig with your new configuration implementation.
 *
 */

public class SlipConfig {
    private static final String TAG = "SlipConfig";
    private static final String KEY_SLIP_CONFIG = "SlipConfig";
    /**
     * Null until startSliproseWithConfig, a setter or a restore in getSlipConfig assigns it.
     */
    private static SlipConfigInterface slipConfig;

    /**
     * Context used by getSlipConfig for a restore; when it is null, the active activity's
     * application context is used instead.
     */
    private static Context appContext;


    public static void startSliproseWithConfig(Context context, SlipConfigInterface slipConfig) {

        // Computed before the fields are overwritten. A call counts as the first start when either
        // field was null, so a second call with the same values skips both caching and GCM
        // registration.
        boolean isFirstTimeStart = appContext == null || SlipConfig.slipConfig == null;

        appContext = context;
        SlipConfig.slipConfig = slipConfig;

        // do not do the network stuff if we have already been previously called
        if (isFirstTimeStart) {

            // Runs after the assignments above because shouldCacheCategorizedGroups returns false
            // while slipConfig is null, so passing a null config never builds the cache.
            if (shouldCacheCategorizedGroups()) {
                SlipCacheUtils.asyncBuildCache(context);
            }
        }

        if (SlipConfig.slipConfig != null) {
            // Stores the fully qualified class name, the value getSlipConfig later restores from.
            // A null config stores nothing, though GCM registration below still runs on a first
            // start.
            PrefsManager.put(context, KEY_SLIP_CONFIG, slipConfig.getClass().getName());
        }

        if(isFirstTimeStart) {
            GcmUtils.registerForGcm(context);
        }
    }

    public static SlipConfigInterface getSlipConfig() {

        // Restores only while the field is null; once it is set, the stored name is not read
        // again.
        if (slipConfig == null) {

            try {

                // restore the config class saved by startSliproseWithConfig

                if (appContext != null) {
                    // Prefers the Context saved by startSliproseWithConfig, and registers for GCM
                    // after restoring, as a first start does.
                    slipConfig = (SlipConfigInterface) PrefsManager.getClass(appContext, KEY_SLIP_CONFIG);
                    GcmUtils.registerForGcm(appContext);
                } else if (ViewUtils.getActiveActivity() != null) {
                    Context context = ViewUtils.getActiveActivity().getApplicationContext();
                    slipConfig = (SlipConfigInterface) PrefsManager.getClass(context, KEY_SLIP_CONFIG);
                    GcmUtils.registerForGcm(context);
                }
            } catch(Throwable t) {
                // Any failure, such as a cast error when the stored class does not implement
                // SlipConfigInterface, surfaces as a RuntimeException carrying only the original
                // message.
                throw new RuntimeException("Config restore failed:"+t.getMessage());
            }
        }

        return slipConfig;
    }

    /**
     * Replaces the config without saving its class name, starting the cache or registering for
     * GCM.
     */
    public static void setSlipConfig(SlipConfigInterface slipConfig) {
        SlipConfig.slipConfig = slipConfig;
    }

    /**
     * Setting both fields here makes a later startSliproseWithConfig treat its call as not the
     * first start.
     */
    public static void setSlipConfig(SlipConfigInterface slipConfig, Context appContext) {
        SlipConfig.slipConfig = slipConfig;
        SlipConfig.appContext = appContext;
    }

    /**
     * This getter and the ones below forward to getSlipConfig, so each may first restore the
     * config, and each may throw RuntimeException when that restore fails.
     */
    public static String getApplicationId() {
        return getSlipConfig().getApplicationId();
    }

    public static String getApplicationName() {
        return getSlipConfig().getApplicationName();
    }

    public static int getAppIconResourceId() {
        return getSlipConfig().getAppIconResourceId();
    }

    public static String getBaseServerURL() {
        return getSlipConfig().getBaseServerURL();
    }

    public static String getSecureBaseServerURL() {
        return getSlipConfig().getSecureBaseServerURL();
    }

    public static String getSubdomain() {
        return getSlipConfig().getSubdomain();
    }

    public static String getCategorizedGroupsExtraParams() {
        return getSlipConfig().getCategorizedGroupsExtraParams();
    }

    public static boolean shouldCacheCategorizedGroups() {
        // Checks the field directly so this query never triggers a restore; it returns false
        // before any config is set.
        if (slipConfig != null) {
            return getSlipConfig().shouldCacheCategorizedGroups();
        }
        return false;
    }

    public static boolean shouldShowPaperclip() {
        return getSlipConfig().shouldShowPaperclip();
    }

    /**
     * The password queries pass the caller's Context straight through to the implementation.
     */
    public static boolean requirePassword(Context aAppContext) {
        return getSlipConfig().requirePassword(aAppContext);
    }

    public static void onEnteredPassword(Context aAppContext, Activity passwordActivity) {
        getSlipConfig().onEnteredPassword(aAppContext, passwordActivity);
    }

    public static String getRequiredPassword(Context aAppContext) {
        return getSlipConfig().getRequiredPassword(aAppContext);
    }

    public static boolean shouldShowAds(Context appContext) {
        // Uses the same direct check as shouldCacheCategorizedGroups: ads stay off until a config
        // is set, and no restore is attempted.
        if (slipConfig != null) {
            return getSlipConfig().shouldShowAds(appContext);
        }
        return false;
    }

    public static AdUtilsDelegate getAdUtilsDelegate() {
        return getSlipConfig().getAdUtilsDelegate();
    }

    /**
     * final on a static method only stops subclasses from hiding it; the value comes from the
     * implementation like the others.
     */
    public static final String getMoPubBannerAdUnitId() {
        return getSlipConfig().getMoPubBannerAdUnitId();
    }

    public static final String getMoPubLeaderboardAdUnitId() {
        return getSlipConfig().getMoPubLeaderboardAdUnitId();

    }

    public static final String getMoPubInterstitialAdUnitId() {
        return getSlipConfig().getMoPubInterstitialAdUnitId();

    }

    public static final String getMoPubNativeAdUnitId() {
        return getSlipConfig().getMoPubNativeAdUnitId();

    }

    public static String getDefaultThemeName() {
        return getSlipConfig().getDefaultThemeName();
    }

    public static boolean isMineEditSettingEnabled() {
        return getSlipConfig().isMineEditSettingEnabled();
    }

    public static void houseUpsellAdClicked(Activity activity) {
        getSlipConfig().houseUpsellAdClicked(activity);
    }

    public static int getHouseUpsellBannerResourceId() {
        return getSlipConfig().getHouseUpsellBannerResourceId();
    }

    public static String getFlurryAPIKey(Context context) {
        return getSlipConfig().getFlurryAPIKey(context);
    }

    public static String getGoogleAnalyticsKey(Context context) {
        return getSlipConfig().getGoogleAnalyticsKey(context);
    }

    public static String getFacebookApiKey(){
        return getSlipConfig().getFacebookApiKey();
    }

    public static String getTwitterOAuthKey(){
        return getSlipConfig().getTwitterOAuthKey();
    }

    public static String getTwitterOAuthSecret(){
        return getSlipConfig().getTwitterOAuthSecret();
    }

    public static String getAmazonCognitoAccountId(){
        return getSlipConfig().getAmazonCognitoAccountId();
    }

    public static String getAmazonCognitoIdentityPoolId(){
        return getSlipConfig().getAmazonCognitoIdentityPoolId();
    }

    public static String getAmazonCognitoAuthorizedRoleArn(){
        return getSlipConfig().getAmazonCognitoAuthorizedRoleArn();
    }

    public static String getAmazonCognitoUnauthorizedRoleArn(){
        return getSlipConfig().getAmazonCognitoUnauthorizedRoleArn();
    }

    public static String getFacebookFanPage() {
        return getSlipConfig().getFacebookFanPage();
    }

    public static String getTwitterPage() {
        return getSlipConfig().getTwitterPage();
    }

    public static String getFAQPage() {
        return getSlipConfig().getFAQPage();
    }

    public static boolean showEditMilestoneActivity(Activity activity, Post post) { return getSlipConfig().showEditMilestoneActivity(activity, post); }

    public static int getThemeResId(String aThemeName) {
        return getSlipConfig().getThemeResId(aThemeName);
    }

    public static String getThemeName(int aThemeResId) {
        return getSlipConfig().getThemeName(aThemeResId);
    }

    public static String getDefaultTTFFontName() {
        return getSlipConfig().getDefaultTTFFontName();
    }

    /**
     * Resource-id tests and the NavLeft and NavRight factories are answered entirely by the
     * implementation.
     */
    public static boolean isNavLeft(int aResId) {
        return getSlipConfig().isNavLeft(aResId);
    }

    public static NavLeft getNavLeft(Activity aActivity) {
        return getSlipConfig().getNavLeft(aActivity);
    }

    public static boolean isNavRight(int aResId) {
        return getSlipConfig().isNavRight(aResId);
    }

    public static NavRight getNavRight(Activity aActivity) {
        return getSlipConfig().getNavRight(aActivity);
    }

    public static int[][] getWelcomeResId() {
        return getSlipConfig().getWelcomeResId();
    }

    public static Class<?> getMainClass() {
        return getSlipConfig().getMainClass();
    }

    /**
     * Login, logout and profile-change notices are forwarded to the implementation with the
     * caller's Context unchanged.
     */
    public static void notifyLoggedIn(Context context, User user) {
        getSlipConfig().notifyLoggedIn(context,user);
    }

    public static void notifyLoggedOut(Context context) {
        getSlipConfig().notifyLoggedOut(context);
    }

    public static void notifyProfileChanged(Context context, UserProfile newUserProfile) {
        getSlipConfig().notifyProfileChanged(context,newUserProfile);
    }

    public static String customNotificationRowTitle(Context context){
        return getSlipConfig().customNotificationRowTitle(context);
    }

    public static void didPressCustomNotificationRow(Activity activity){
        getSlipConfig().didPressCustomNotificationRow(activity);
    }

}
