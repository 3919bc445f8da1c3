/*
 * Reads and writes every setting through one private SharedPreferences file, with a typed getter
 * and setter for each key. Each setter commits its own edit right away, so the value is on disk
 * when the call returns. Keys fall into two groups. Those listed in ACCOUNT_KEYS belong to the
 * signed-in account and are dropped together by clearAccount; the rest are device settings that
 * outlive a sign-out. Storing a quota or usage figure recomputes the over-the-limit flag, and a
 * change to that flag becomes a local broadcast once mlistener is registered through
 * registerOnSharedPreferenceChangeListener.
 */
package com.lorlador.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's settings and the signed-in account's state, kept in one SharedPreferences file.
 */
public class ApplicationPreferences {

    /**
     * The file name and the key strings below are the names stored on the device. Renaming one
     * makes values stored earlier unreachable, and they then read back as the getter's default.
     */
    private static final String PREFS_NAME = "lorlador_preferences";

    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EMAIL = "email";
    private static final String NAME = "name";
    private static final String SERVER_URL = "server_url";
    private static final String USER_CONTENT_URL = "user_content_url";
    private static final String ACCOUNT_PLAN_TYPE = "account_plan_type";
    private static final String ACCOUNT_STATE = "account_state";
    private static final String DAYS_LEFT = "days_left";
    private static final String ACCOUNT_QUOTA = "account_quota";
    private static final String ACCOUNT_USAGE = "account_usage";
    private static final String ACCOUNT_WARNING = "account_warning";
    private static final String ACCOUNT_OTL = "account_otl";
    private static final String CTA_TEXT = "cta_text";
    private static final String CTA_VALUE = "cta_value";
    private static final String USER_STANDING_ID = "user_standing_id";
    private static final String USER_STANDING_NAME = "user_standing_name";
    private static final String ANALYTICS_PARTNER_ID = "analytics_partner_id";
    private static final String ANALYTICS_USER_ID = "analytics_user_id";
    private static final String ANALYTICS_ACCOUNT_ID = "analytics_account_id";
    private static final String INAPP_MESSAGE_LAST_SYNC = "inapp_message_last_sync";
    private static final String ONLY_UPLOAD_ON_WIFI = "only_upload_on_wifi";
    private static final String ONLY_DOWNLOAD_ON_WIFI = "only_download_on_wifi";
    private static final String FILE_TRANSFER_NOTIFICATIONS = "file_transfer_notifications";
    private static final String CAMERA_CONNECTED = "camera_connected";
    private static final String UPLOAD_EXISTING = "upload_existing";
    private static final String UPLOAD_SINCE_TIME = "upload_since_time";
    private static final String UPLOAD_SINCE_PATHS = "upload_since_paths";
    private static final String PASSCODE_LOCK = "passcode_lock";
    private static final String WIFI_LISTENER = "wifi_listener";
    private static final String DEBUG_LOGGING = "debug_logging";
    private static final String LORLADOR_ANALYTICS = "lorlador_analytics";
    private static final String SORT_MY_DRIVE = "sort_my_drive";
    private static final String SORT_DOCUMENTS = "sort_documents";
    private static final String SORT_MUSIC = "sort_music";
    private static final String SORT_PHOTOS = "sort_photos";
    private static final String SORT_VIDEOS = "sort_videos";
    private static final String SORT_FAVORITES = "sort_favorites";
    private static final String SORT_UPLOADS = "sort_uploads";

    /** The account's settings and state, dropped when the session ends. */
    private static final String[] ACCOUNT_KEYS = { ACCESS_TOKEN, TOKEN_TYPE, EMAIL, NAME, USER_CONTENT_URL,
            ACCOUNT_PLAN_TYPE, ACCOUNT_STATE, DAYS_LEFT, ACCOUNT_QUOTA, ACCOUNT_USAGE,
            ACCOUNT_WARNING, ACCOUNT_OTL, CTA_TEXT, CTA_VALUE, USER_STANDING_ID,
            USER_STANDING_NAME, ANALYTICS_PARTNER_ID, ANALYTICS_USER_ID, ANALYTICS_ACCOUNT_ID,
            CAMERA_CONNECTED, UPLOAD_EXISTING, UPLOAD_SINCE_TIME, UPLOAD_SINCE_PATHS, PASSCODE_LOCK,
            WIFI_LISTENER };

    /**
     * The application context, so an instance kept by a long-lived object does not hold on to the
     * activity that created it. The broadcasts in mlistener also go through it.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Turns a change of the over-the-limit state into the local broadcast the lists listen to.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener mlistener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // getSharedPreferences hands out one shared object per file name in a process, so this
            // fires for a write of any key by any ApplicationPreferences instance. That is why it
            // filters on the over-the-limit key.
            if (ACCOUNT_OTL.equals(key)) {
                // The flag read here is the value just committed. true (for example usage 5000
                // over quota 4000) announces over the limit, and false announces within it.
                String action = getAccountOTL() ? "com.lorlador.android.ACTION_OVER_THE_LIMIT"
                        : "com.lorlador.android.ACTION_WITHIN_LIMIT";
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
            }
        }
    };

    public ApplicationPreferences(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A listener, mlistener included, hears only changes made after it is registered. Unregister
     * it with the same object.
     */
    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Forgets the signed-in account; the device settings stay. */
    public void clearAccount() {
        // All account keys are removed in one editor and one commit, so the account goes as a
        // unit. The server URL, Wi-Fi, notification, analytics, logging, in-app sync and sort
        // settings are not in ACCOUNT_KEYS and stay.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : ACCOUNT_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * A missing key reads as null, so every string getter returns null for a value never set or
     * removed by clearAccount.
     */
    private String getString(String key) {
        return mPrefs.getString(key, null);
    }

    /**
     * Each call is a separate synchronous write, so two setters in a row mean two disk writes, not
     * one batch.
     */
    private void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    // session

    public String getAccessToken() {
        return getString(ACCESS_TOKEN);
    }

    public void setAccessToken(String token) {
        putString(ACCESS_TOKEN, token);
    }

    public String getTokenType() {
        return getString(TOKEN_TYPE);
    }

    public void setTokenType(String tokenType) {
        putString(TOKEN_TYPE, tokenType);
    }

    public String getEmail() {
        return getString(EMAIL);
    }

    public void setEmail(String email) {
        putString(EMAIL, email);
    }

    /**
     * SERVER_URL is not in ACCOUNT_KEYS, so the chosen server survives a sign-out.
     */
    public String getServerUrl() {
        return getString(SERVER_URL);
    }

    public void setServerUrl(String url) {
        putString(SERVER_URL, url);
    }

    /** Base of the URLs of the account's file content. */
    public String getUserContentUrl() {
        return getString(USER_CONTENT_URL);
    }

    public void setUserContentUrl(String url) {
        putString(USER_CONTENT_URL, url);
    }

    // profile

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        putString(NAME, name);
    }

    public String getAccountPlanType() {
        return getString(ACCOUNT_PLAN_TYPE);
    }

    public void setAccountPlanType(String planType) {
        putString(ACCOUNT_PLAN_TYPE, planType);
    }

    public String getAccountState() {
        return getString(ACCOUNT_STATE);
    }

    public void setAccountState(String state) {
        putString(ACCOUNT_STATE, state);
    }

    public String getDaysLeft() {
        return getString(DAYS_LEFT);
    }

    public void setDaysLeft(String daysLeft) {
        putString(DAYS_LEFT, daysLeft);
    }

    public String getAccountQuota() {
        return getString(ACCOUNT_QUOTA);
    }

    public void setAccountQuota(String quota) {
        putString(ACCOUNT_QUOTA, quota);
        // Usage and quota each trigger a recompute. Whichever of the two is stored second decides
        // the flag, because the first call finds its partner missing or out of date.
        updateAccountOTL();
    }

    public String getAccountUsageString() {
        return getString(ACCOUNT_USAGE);
    }

    public void setAccountUsageString(String usage) {
        putString(ACCOUNT_USAGE, usage);
        updateAccountOTL();
    }

    /** The quota headers, in bytes, tell whether the account is past its limit. */
    private void updateAccountOTL() {
        try {
            // Both strings must parse as whole byte counts. Usage "5000" with quota "4000" stores
            // true, and "4000" with "4000" stores false because equal is not over. A null, empty
            // or text value such as "2 GB" throws NumberFormatException and leaves the stored flag
            // as it was.
            setAccountOTL(Long.parseLong(getAccountUsageString()) > Long.parseLong(getAccountQuota()));
        } catch (NumberFormatException e) {
            // not byte counts: the profile and the 402 replies decide
        }
    }

    public boolean accountWarning() {
        return mPrefs.getBoolean(ACCOUNT_WARNING, false);
    }

    public void setAccountWarning(boolean warning) {
        putBoolean(ACCOUNT_WARNING, warning);
    }

    /**
     * Defaults to false, so an account with no stored flag counts as within its limit.
     */
    public boolean getAccountOTL() {
        return mPrefs.getBoolean(ACCOUNT_OTL, false);
    }

    public void setAccountOTL(boolean overTheLimit) {
        putBoolean(ACCOUNT_OTL, overTheLimit);
    }

    public String getCTAText() {
        return getString(CTA_TEXT);
    }

    public void setCTAText(String text) {
        putString(CTA_TEXT, text);
    }

    public String getCTAValue() {
        return getString(CTA_VALUE);
    }

    public void setCTAValue(String link) {
        putString(CTA_VALUE, link);
    }

    /**
     * 0 when unset, which LorladorConstants.UserStanding.getValue reads as GOOD.
     */
    public int getAccountUserStandingId() {
        return mPrefs.getInt(USER_STANDING_ID, 0);
    }

    public void setAccountUserStandingId(int id) {
        putInt(USER_STANDING_ID, id);
    }

    public String getAccountUserStandingName() {
        return getString(USER_STANDING_NAME);
    }

    public void setAccountUserStandingName(String name) {
        putString(USER_STANDING_NAME, name);
    }

    // analytics

    public String getAnalyticsPartnerId() {
        return getString(ANALYTICS_PARTNER_ID);
    }

    public void setAnalyticsPartnerId(String id) {
        putString(ANALYTICS_PARTNER_ID, id);
    }

    public String getAnalyticsUserId() {
        return getString(ANALYTICS_USER_ID);
    }

    public void setAnalyticsUserId(String id) {
        putString(ANALYTICS_USER_ID, id);
    }

    public String getsAnalyticsAccountId() {
        return getString(ANALYTICS_ACCOUNT_ID);
    }

    public void setAnalyticsAccountId(String id) {
        putString(ANALYTICS_ACCOUNT_ID, id);
    }

    public boolean isLorladorAnalyticsOn() {
        return mPrefs.getBoolean(LORLADOR_ANALYTICS, false);
    }

    public void setLorladorAnalyticsOn(boolean on) {
        putBoolean(LORLADOR_ANALYTICS, on);
    }

    public boolean isDebugLogginOn() {
        return mPrefs.getBoolean(DEBUG_LOGGING, false);
    }

    public void setDebugLoggin(boolean on) {
        putBoolean(DEBUG_LOGGING, on);
    }

    /**
     * 0 when no sync has been recorded. The unit is whatever the caller stores.
     */
    public long getInAppMessageLastSyncTime() {
        return mPrefs.getLong(INAPP_MESSAGE_LAST_SYNC, 0L);
    }

    public void setInAppMessageLastSyncTime(long time) {
        mPrefs.edit().putLong(INAPP_MESSAGE_LAST_SYNC, time).commit();
    }

    // transfers

    public boolean onlyUploadOnWifi() {
        return mPrefs.getBoolean(ONLY_UPLOAD_ON_WIFI, false);
    }

    public void setOnlyUploadOnWifi(boolean onlyOnWifi) {
        putBoolean(ONLY_UPLOAD_ON_WIFI, onlyOnWifi);
    }

    public boolean onlyDownloadOnWifi() {
        return mPrefs.getBoolean(ONLY_DOWNLOAD_ON_WIFI, false);
    }

    public void setOnlyDownloadOnWifi(boolean onlyOnWifi) {
        putBoolean(ONLY_DOWNLOAD_ON_WIFI, onlyOnWifi);
    }

    public boolean getApplicationFileTransferNotifications() {
        // The only boolean setting here that defaults to true: transfer notifications show until
        // the user turns them off.
        return mPrefs.getBoolean(FILE_TRANSFER_NOTIFICATIONS, true);
    }

    public void setApplicationFileTransferNotifications(boolean on) {
        putBoolean(FILE_TRANSFER_NOTIFICATIONS, on);
    }

    /** Whether transfers start again when the network comes back. */
    public boolean isWifiListenerEnabled() {
        return mPrefs.getBoolean(WIFI_LISTENER, false);
    }

    public void setWifiListenerEnabled(boolean enabled) {
        putBoolean(WIFI_LISTENER, enabled);
    }

    // camera upload

    public boolean isCameraConnected() {
        return mPrefs.getBoolean(CAMERA_CONNECTED, false);
    }

    public void connectCamera(boolean connect) {
        putBoolean(CAMERA_CONNECTED, connect);
    }

    public boolean shouldUploadExisting() {
        return mPrefs.getBoolean(UPLOAD_EXISTING, false);
    }

    public void setUploadExisting(boolean uploadExisting) {
        putBoolean(UPLOAD_EXISTING, uploadExisting);
    }

    /** Seconds since the epoch from which camera photos are uploaded; -1 for all of them. */
    public long getUploadSinceTime() {
        // -1 when unset, or after clearAccount removed it, and -1 means every photo is uploaded.
        return mPrefs.getLong(UPLOAD_SINCE_TIME, -1L);
    }

    public void setUploadSinceTime(long seconds) {
        // The stored paths belong to the previous since-second, so they are dropped in the same
        // commit that stores the new time.
        mPrefs.edit().putLong(UPLOAD_SINCE_TIME, seconds).remove(UPLOAD_SINCE_PATHS).commit();
    }

    /** The camera files of the upload-since second that were already queued. */
    public Set<String> getUploadSincePaths() {
        // Returns an empty set when none are stored. The set comes from SharedPreferences and is
        // not to be changed in place, so pass a new set to setUploadSincePaths instead.
        return mPrefs.getStringSet(UPLOAD_SINCE_PATHS, Collections.<String>emptySet());
    }

    public void setUploadSincePaths(Set<String> paths) {
        mPrefs.edit().putStringSet(UPLOAD_SINCE_PATHS, paths).commit();
    }

    // passcode

    public String getPasscodeLock() {
        return getString(PASSCODE_LOCK);
    }

    public void setPasscodeLock(String passcode) {
        putString(PASSCODE_LOCK, passcode);
    }

    /**
     * Removing the key, rather than storing an empty string, is what makes isUsingPasscodeLock
     * return false.
     */
    public void resetPasscodeLock() {
        mPrefs.edit().remove(PASSCODE_LOCK).commit();
    }

    public boolean isUsingPasscodeLock() {
        // Any stored value counts as a lock, even an empty string.
        return getPasscodeLock() != null;
    }

    // sorting

    public int getMyInfiniteDriveSortType() {
        // Each sort key reads 0 when unset. The meaning of the numbers belongs to the callers.
        return mPrefs.getInt(SORT_MY_DRIVE, 0);
    }

    public void setMyInfiniteDriveSortType(int sort) {
        putInt(SORT_MY_DRIVE, sort);
    }

    public int getDocumentSortType() {
        return mPrefs.getInt(SORT_DOCUMENTS, 0);
    }

    public void setDocumentSortType(int sort) {
        putInt(SORT_DOCUMENTS, sort);
    }

    public int getMusicSortType() {
        return mPrefs.getInt(SORT_MUSIC, 0);
    }

    public void setMusicSortType(int sort) {
        putInt(SORT_MUSIC, sort);
    }

    public int getPhotoSortType() {
        return mPrefs.getInt(SORT_PHOTOS, 0);
    }

    public void setPhotoSortType(int sort) {
        putInt(SORT_PHOTOS, sort);
    }

    public int getVideoSortType() {
        return mPrefs.getInt(SORT_VIDEOS, 0);
    }

    public void setVideoSortType(int sort) {
        putInt(SORT_VIDEOS, sort);
    }

    public int getFavoritesSortType() {
        return mPrefs.getInt(SORT_FAVORITES, 0);
    }

    public void setFavoritesSortType(int sort) {
        putInt(SORT_FAVORITES, sort);
    }

    public int getUploadsSortType() {
        return mPrefs.getInt(SORT_UPLOADS, 0);
    }

    public void setUploadsSortType(int sort) {
        putInt(SORT_UPLOADS, sort);
    }
}
