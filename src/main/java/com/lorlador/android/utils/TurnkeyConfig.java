/*
 * Reads app settings from two places: static methods take a Context and read string, boolean and
 * color resources, while instance methods look up members of the shared static Gson JsonObject by
 * the key constants declared here. Settings nested under "platform" and then "android" are read by
 * getters that go down both levels before fetching the member. Hex color strings from the JSON
 * pass through hex2Rgb to become packed ints. getLuminance scores the resource primary color so
 * the theme getters can pick a light or default style.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.lorlador.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TurnkeyConfig {

    private static final String TAG = TurnkeyConfig.class.getSimpleName();
    
    private static TurnkeyConfig sInstance = new TurnkeyConfig();
    private static final Object LOCK = new Object();
    private static Context sContext;
    /**
     * Static, so every instance getter reads the same object; each getter below assumes it holds a
     * parsed config before it is called.
     */
    private static JsonObject sJsonConfig;
    /**
     * Member names in the JSON config; keys such as ANALYTICS, RATE_APP and the highlight colors
     * are read from inside the platform/android object, not from the top level.
     */
    public final static String APP_NAME = "app_name";
    public final static String SUPPORT_LINK = "support_link";
    public final static String FORGOT_PASSWORD_LINK = "forgot_password_link";
    public final static String UPGRADE_LINK = "upgrade_link";
    public final static String ALLOW_SOCIAL_LOGIN = "allow_social_login";
    public final static String ALLOW_REFERRAL = "allow_referral";
    public final static String FACEBOOK_APP_ID = "facebook_app_id";
    public final static String PRIMARY_COLOR = "primary_color";
    public final static String API_URL = "api_url";
    public final static String ALLOW_ACCOUNT_CREATION = "allow_account_creation";
    public final static String ANALYTICS = "analytics_on";
    public final static String RATE_APP = "rate_app_on";
    public final static String PARTNER_SIGNUP_LINK = "partner_signup_link";
    public final static String SPLASH_SCREEN_COLOR = "splash_screen_color";
    public final static String OPEN_SOURCE_URL = "open_source_url";
    public final static String TOS_LINK = "tos_link";
    public final static String PRIMARY_SELECTION_COLOR = "primary_selection_highlight_color";
    public final static String PRIMARY_PRESSED_COLOR = "primary_pressed_highlight_color";
    public final static String PRIMARY_LONG_PRESSED_COLOR = "primary_long_pressed_highlight_color";
    public final static String PARTNER_PROMO = "support_partner_promo";
    public final static String SUPPORT_CHROMECAST = "support_chromecast";
    public final static String LORLADOR_APP_ID = "lorlador_app_id";
    public final static String LORLADOR_APP_SECRET = "lorlador_app_secret";
    public final static String PLATFORM = "platform";
    public final static String ANDROID = "android";

    /**
     * Gson keeps a JSON null as JsonNull, so this returns true for a key whose value is null;
     * check isJsonNull as well when that matters.
     */
    public boolean has(String memberName) {
        return sJsonConfig.has(memberName);
    }

    public boolean isJsonObject(String memberName) {
        // get returns null for an absent member, so this and the other is-checks throw
        // NullPointerException unless has was checked first.
        JsonElement element = sJsonConfig.get(memberName);
        return element.isJsonObject();
    }

    public boolean isJsonPrimitive(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        return element.isJsonPrimitive();
    }

    public boolean isJsonNull(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        return element.isJsonNull();
    }

    public boolean isJsonArray(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        return element.isJsonArray();
    }

    public JsonArray getJsonArray(String memberName) {
        // Returns null when the member is absent and throws ClassCastException when it is present
        // but not an array; getJsonObject behaves the same way for objects.
        return sJsonConfig.getAsJsonArray(memberName);
    }

    public int getInt(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        // Like getBoolean, this throws on an absent member, while getString alone turns an absent
        // member into null.
        return element.getAsInt();
    }

    public boolean getBoolean(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        return element.getAsBoolean();
    }

    public String getString(String memberName) {
        JsonElement element = sJsonConfig.get(memberName);
        return element == null ? null : element.getAsString();
    }

    public JsonObject getJsonObject(String memberName) {
        return sJsonConfig.getAsJsonObject(memberName);
    }

    /**
     * Returns the app name for application.
     * 
     * @return app name in String format
     */
    public static String getAppName(Context context) {
        // Context.getString throws Resources.NotFoundException for a missing resource, unlike the
        // TOS, open source and privacy getters, which use the private helper and return null.
        return context.getString(R.string.app_name);
    }

    public String getSupportLink() {
        return getString(SUPPORT_LINK);
    }

    public static String getForgotPasswordLink(final Context context) {
        return context.getString(R.string.forgot_password_link);
    }

    public static String getUpgradeLink(final Context context) {
        return context.getString(R.string.upgrade_link);
    }

    /**
     * Returns the TOS url for the application.
     */
    public static String getTOSLink(Context context) {
        // Goes through the private helper, so a missing resource gives null instead of an
        // exception.
        return getString(context, R.string.tos_link);
    }

    /**
     * Returns the open source url for the application.
     */
    public static String getOpenSourceUrl(Context context) {
        return getString(context, R.string.open_source_url);
    }

    public static String getPrivacyPolicyUrl(final Context context) {
        return getString(context, R.string.privacy_policy_url);
    }
    
    public static String getAPIurl(final Context context) {
        return context.getString(R.string.api_url);
    }

    public static boolean allowAccountCreation(final Context context) {
        return context.getResources().getBoolean(R.bool.allow_account_creation);
    }
 
    /**
     * Reads the boolean resource, while the instance allowReferral reads the top-level JSON
     * member; the two can disagree.
     */
    public static boolean allowReferral(final Context context) {
        return context.getResources().getBoolean(R.bool.allow_referral);
    }

    public boolean allowSocialLogin() {
        return getBoolean(ALLOW_SOCIAL_LOGIN);
    }

    public boolean allowReferral() {
        return getBoolean(ALLOW_REFERRAL);
    }

    public String getFacebookAppId() {
        return getString(FACEBOOK_APP_ID);
    }
    
    public int getPrimaryColor() {
        // If the member is absent, getString returns null and hex2Rgb then throws
        // NullPointerException.
        return hex2Rgb(getString(PRIMARY_COLOR));
    }
    
    public String getPrimaryColorInHexString() {
        return getString(PRIMARY_COLOR);
    }

    public static int getTitleTheme(final Context context) {
        // For example, a primary of #3F51B5 gives 0.2126*63 + 0.7152*81 + 0.0722*181 = 84.4,
        // rounded to 84, which is below 204, so the Light title style is chosen; pure white scores
        // 255 and keeps the default style.
        final long lum = getLuminance(context.getResources().getColor(R.color.primary));
        int title = R.style.Theme_Lorlador_Title;
        if (lum < 204) {
            title = R.style.Theme_Lorlador_Title_Light;
        }
        return title;
    }

    public static int getNoActionBarTheme(final Context context) {
        // Uses the same 204 cutoff as getTitleTheme, so the two theme choices always switch at the
        // same primary color.
        final long lum = getLuminance(context.getResources().getColor(R.color.primary));
        int theme = R.style.Theme_Lorlador_NoActionBar;
        if (lum < 204) {
            theme = R.style.Theme_Lorlador_NoActionBar_Light;
        }
        return theme;
    }
    
    public static boolean allowAnalytics(final Context context) {
    	return context.getResources().getBoolean(R.bool.allow_analytics);
    }

    public boolean allowAnalytics() {
        // Goes from platform to android to analytics_on; a missing level gives a null element and
        // NullPointerException, and an android member that is not an object makes getAsJsonObject
        // throw.
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(ANALYTICS);
        return element.getAsBoolean();
    }
    
    public boolean allowRateApp() {
    	JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(RATE_APP);
        return element.getAsBoolean();
    }
    
    public static boolean allowRateApp(final Context context) {
    	return context.getResources().getBoolean(R.bool.allow_app_rating);
    }

    public int getSplashScreenColor() {
        // The nested value must be a hex string in the form hex2Rgb accepts, for example "#RRGGBB"
        // or "#AARRGGBB".
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(SPLASH_SCREEN_COLOR);
        return hex2Rgb(element.getAsString());
    }

    public int getPrimarySelectionColor() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(PRIMARY_SELECTION_COLOR);
        return hex2Rgb(element.getAsString());
    }

    public int getPrimaryPressedColor() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(PRIMARY_PRESSED_COLOR);
        return hex2Rgb(element.getAsString());
    }

    public int getPrimaryLongPressedColor() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject()
                .get(PRIMARY_LONG_PRESSED_COLOR);
        return hex2Rgb(element.getAsString());
    }
    
    public boolean getSupportPartnerPromo() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(PARTNER_PROMO);
        return element.getAsBoolean();
    }
    
    public boolean getSupportChromeCast() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(SUPPORT_CHROMECAST);
        return element.getAsBoolean();
    }

    public static boolean getSupportChromeCast(final Context context) {
        return context.getResources().getBoolean(R.bool.support_chromecast);
    }
    
    public static String getAppId(final Context context) {
        return context.getString(R.string.lorlador_app_id);
    }

    public static String getAppSecret(final Context context) {
        return context.getString(R.string.lorlador_app_secret);
    }

    public String getPartnerSignupLink() {
        JsonElement element = getJsonObject(PLATFORM).get(ANDROID).getAsJsonObject().get(PARTNER_SIGNUP_LINK);
        return element.getAsString();
    }

    public static long getLuminance(int color) {

        // The weights add up to 1.0, so the result stays between 0 for black and 255 for white;
        // pure green gives 0.7152*255 = 182.4, rounded to 182.
        long lum = Math.round(0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722
                * Color.blue(color));

        return lum;
    }

    public static int hex2Rgb(String colorStr) {
        // Index 0 is skipped without being checked, so the string needs one leading character such
        // as '#' before the hex digits.
        int a = 255, rStartIndex = 1;
        final int lengthOfColor = colorStr.length();
        // A length over 7 is read as #AARRGGBB, with alpha in characters 1 and 2; for example,
        // "#80FF0000" gives a=128, r=255, g=0, b=0.
        if (lengthOfColor > 7) {
            a = Integer.valueOf(colorStr.substring(1, 3), 16);
            rStartIndex = 3;
        }

        // A string shorter than 7 characters throws StringIndexOutOfBoundsException, and a
        // character that is not hex makes Integer.valueOf throw NumberFormatException.
        int r = Integer.valueOf(colorStr.substring(rStartIndex, rStartIndex + 2), 16);
        int g = Integer.valueOf(colorStr.substring(rStartIndex + 2, rStartIndex + 4), 16);
        int b = Integer.valueOf(colorStr.substring(rStartIndex + 4, rStartIndex + 6), 16);

        // For 7-character input, Color.rgb sets alpha to 255, so "#00FF00" becomes opaque green.
        return lengthOfColor > 7 ? Color.argb(a, r, g, b) : Color.rgb(r, g, b);
    }

    /**
     * Returns the localized version of the string using resource ID.
     * 
     * @param context
     * @param resourceID
     *            resource id for the string.
     * @return the value of the string or null.
     */
    private static String getString(final Context context, final int resourceID) {
        // Stays null when the lookup fails; callers get null instead of a
        // Resources.NotFoundException.
        String returnString = null;
        try {
            returnString = context.getString(resourceID);
        } catch (final Resources.NotFoundException exception) {
            // The failure is only logged at debug level, so callers have to handle the null return
            // themselves.
            LogUtil.d(TAG, "String resource not found for ID" + resourceID);
        }
        return returnString;
    }
}
