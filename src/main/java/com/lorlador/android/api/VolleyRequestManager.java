/*
 * Builds and queues HTTP calls to the cloud file service's v2 REST API, all on one Volley
 * RequestQueue created by a lazily built singleton and kept, with the application context, in
 * static fields. Each request method builds a URL from getHost plus a path constant, attaches a
 * success and an error listener, and overrides readJson to hand the streamed JSON to ParserHelper,
 * prune the local database and announce completion with a LocalBroadcastManager intent. The inner
 * request classes add the stored token, User-Agent and Accept-Language headers, allow a single
 * attempt, record storage quota headers and end the session on a 401. Listing calls check Volley's
 * response cache first and may broadcast straight away without any network call. getInstance must
 * have run before any other method, because only the constructor sets sContext and sRequestQueue.
 */
package com.lorlador.android.api;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonReaderRequest;
import com.android.volley.toolbox.Volley;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CryptUtil;
import com.lorlador.android.utils.LocaleUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class VolleyRequestManager {

    /**
     * Log tag for every LogUtil call in this class and its inner request classes.
     */
    private static final String TAG = VolleyRequestManager.class.getSimpleName();
    public static final String HOST = "https://lorlador.cloudfs.io";
    public static final String API_VERSION_2 = "/v2";
    public static final String OAUTH_TOKEN = "/oauth2/token";
    public static final String ACCOUNT_PROFILE = "/account/profile/";
    public static final String PROFILE = "/user/profile/";
    public static final String LOGOUT = "/user/sessions/current/";
    public static final String BATCH = "/batch";
    public static final String FOLDERS = "/folders";
    public static final String FILES = "/files";
    public static final String META = "/meta";
    public static final String METAFOLDER = "/metafolders";
    public static final String ENTRY_POINT = "/entrypoint/";
    public static final String CAMERA_BACKUP_ENTRYPOINT = "/filesystem/entrypoints";
    public static final String CAMERA_BACKUP_ID = "015199f04c044c5fa95fc69556cf723e";
    public static final String FILESYSTEM_LOOKUP = "/filesystem/lookup";
    public static final String CREATE_SHARE = "/shares/";
    public static final String FILESYSTEM_SEARCH = "/filesystem/search";
    private static final String PARAM_FORCE = "force";
    private static final String PARAM_HIDDEN = "hidden";
    private static final String METHOD_MSG = "/msg/";
    private static final String METHOD_MSG_RECEIVED = "/msg/received/";

    private static final String HEADER_AUTORIZATION = "Authorization";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_DATE = "Date";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private static final String RESPONSE_HEADER_ACCOUNT_LIMIT = "X-BCS-Account-Storage-Limit";
    private static final String RESPONSE_HEADER_ACCOUNT_USAGE = "X-BCS-Account-Storage-Usage";

    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_INSTANCE_ID = "instance_id";

    /**
     * Filled in getAuthorizationHeaderValue as token type, one space, then token; a stored type
     * "bearer" with token "abc" gives "Bearer abc".
     */
    private static final String AUTHORIZATION_STRING = "%s %s";
    /**
     * Serves as the Content-Type header in authenticate and, URL-encoded, inside the string that
     * is signed, so the header and the signed value come from the same constant.
     */
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded; charset=\"utf-8\"";
    /**
     * Day-of-week abbreviation, day of month, month abbreviation, four-digit year, 24-hour time
     * and zone. authenticate formats it with Locale.US in GMT.
     */
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     * The three placeholders are filled in LorladorRequest.getHeaders with the SDK version, the
     * device name and the app's versionName ("UNKNOWN" if the package lookup fails).
     */
    private static final String USER_AGENT_STRING = "Android Version[%s], Device[%s], App Version[%s]";

    /**
     * Application context from the constructor. Holding the application context rather than the
     * caller's context keeps an Activity from being retained by this static field.
     */
    private static Context sContext;
    /**
     * The single queue shared by every request method. Its cache is also read and edited directly
     * by getDirectory, addGetRequestToQueueWithCache and clearCache.
     */
    private static RequestQueue sRequestQueue;
    /**
     * Set only by getInstance; it stays null until the first getInstance call.
     */
    public static VolleyRequestManager sInstance;

    /**
     * Locking on the class object means two threads making the first call cannot both construct an
     * instance. Later calls return the existing instance and ignore their context argument.
     */
    public static VolleyRequestManager getInstance(Context applicationContext) {
        synchronized (VolleyRequestManager.class) {
            if (sInstance == null) {
                sInstance = new VolleyRequestManager(applicationContext);
            }
        }
        // Reading outside the lock is fine here because sInstance is only ever assigned once,
        // inside the lock.
        return sInstance;
    }

    /**
     * Because the fields it sets are static, every method and every inner request class reads this
     * context and queue. Volley.newRequestQueue also starts the queue, so requests can be added at
     * once.
     */
    private VolleyRequestManager(Context context) {
        sContext = context.getApplicationContext();
        sRequestQueue = Volley.newRequestQueue(sContext);
    }

    /**
     * After this, addGetRequestToQueueWithCache and getDirectory find no cache entry, so their
     * next call always goes to the server.
     */
    public void clearCache() {
        if (sRequestQueue.getCache() != null) {
            sRequestQueue.getCache().clear();
        }
    }

    /**
     * Sends an OAuth password-grant POST to /v2/oauth2/token, signed with the app id and app
     * secret from TurnkeyConfig. The method only queues the request and returns false right away.
     * Nothing here waits for the reply, and the success listener only logs it.
     */
    public boolean authenticate(final AuthenticationFields auth)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {

        // The same map feeds the signature, through generateParamsString, and the form body,
        // through getParams, so the signature covers exactly the fields that are sent.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(PARAM_GRANT_TYPE, "password");
        params.put(PARAM_USERNAME, auth.mEmail);
        params.put(PARAM_PASSWORD, auth.mPassword);

        // Locale.US keeps day and month names the same whatever the device language, so the Date
        // header and the signed date do not change with the user's locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,
                java.util.Locale.US);
        // Change timezone to GMT

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The Calendar locale affects only which calendar is used; the output text depends on
        // sdf's locale and time zone.
        String date = sdf.format(Calendar.getInstance(Locale.US).getTime());
        // With the GMT zone the "z" field may print as "GMT" or as an offset such as "GMT+00:00".
        // Everything from the last '+' is dropped for the Date header, and with no '+' the whole
        // string is kept. The string to sign below uses that same header value.
        int index = date.lastIndexOf("+");
        // For example "...12:00:00 GMT+00:00" is cut to "...12:00:00 GMT", while "...12:00:00 GMT"
        // is kept whole.
        if (index == -1)
            index = date.length();
        // Final so that the anonymous request's getHeaders can capture it; the header then holds
        // exactly the value that was signed.
        final String finaldate = date.substring(0, index);

        // Build the string to sign

        StringBuilder stringToSign = new StringBuilder();
        // The parts are joined with '&' in this order: method, API path, sorted encoded params,
        // Content-Type:value, Date:value. With the three params the middle part reads
        // grant_type=password&password=...&username=..., with the keys in alphabetical order. The
        // header names are passed through urlEncode or added as they are; neither contains
        // characters it would change.
        stringToSign.append("POST").append("&").append(API_VERSION_2)
                .append(OAUTH_TOKEN).append("&")
                .append(generateParamsString(params)).append("&")
                .append(urlEncode(HEADER_CONTENT_TYPE)).append(":")
                .append(urlEncode(FORM_URLENCODED)).append("&")
                .append(HEADER_DATE).append(":").append(urlEncode(finaldate));

        // The string to sign holds the password, so it is not logged.
        LogUtil.d("URLENCODE", "string to sign built");

        // Calculate sha1

        final StringBuilder authorizationValue = new StringBuilder();
        // Gives "BCS <appId>:<digest>", where the digest comes from CryptUtil.sha1 over the string
        // to sign, keyed by the app secret. Changing any part of the string to sign, or its order,
        // changes this value.
        authorizationValue
                .append("BCS ")
                .append(TurnkeyConfig.getAppId(sContext))
                .append(":")
                .append(CryptUtil.sha1(stringToSign.toString(),
                        TurnkeyConfig.getAppSecret(sContext)));

        // Host is resolved through getHost, so a server URL stored in preferences also redirects
        // sign-in.
        final StringBuilder urlBuild = new StringBuilder();
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(OAUTH_TOKEN);

        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Logs only the reader object, not any parsed content.
                LogUtil.d(TAG, "Success Response: " + response.toString());
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Logs the server's error message when there is an HTTP response; failures without
                // one, such as timeouts, are only checked for null here.
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG,
                            "Error Response code: "
                                    + error.networkResponse.statusCode);
                }
            }
        };

        // A plain JsonReaderRequest, not a LorladorRequest: no bearer token, User-Agent or
        // Accept-Language headers, no quota header capture and no 401 session handling. The only
        // headers sent are the three below.
        final JsonReaderRequest request = new JsonReaderRequest(
                Request.Method.POST, urlBuild.toString(), listener,
                errorListener) {
            // Builds a new map on every call, with only the form content type, the signed date and
            // the signature.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> map = new HashMap<String, String>();
                map.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);
                map.put(HEADER_DATE, finaldate);
                map.put(HEADER_AUTORIZATION,
                        authorizationValue.toString());

                return map;
            }

            // Volley form-encodes this map as the POST body, the same map whose sorted form was
            // signed.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return params;
            }

            // The body is not parsed here.
            @Override
            public JsonReader readJson(final JsonReader reader) throws Exception {
                return null;
            }
        };
        // make sure only one initiate command is sent
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, 0f));
        // The tag lets callers cancel sign-in with RequestQueue.cancelAll(OAUTH_TOKEN).
        request.setTag(OAUTH_TOKEN);
        sRequestQueue.add(request);
        // The result is always false, because the request has only been queued.
        return false;
    }

    // get profile
    public void getProfile() {
        // build the url
        final StringBuilder urlBuild = new StringBuilder();
        // Fetches /v2/user/profile/ with the stored token; nothing is cached or checked before
        // sending.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(PROFILE);
        LogUtil.d(TAG, "getProfile request " + urlBuild.toString());
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Parsing and the refresh broadcast happen in readJson, so this listener only
                // logs.
                LogUtil.d(TAG, "getProfile Success Response:");

            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On failure only logging happens; no ACTION_REFRESH_PROFILE_FINISH broadcast is
                // sent from this path.
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG,
                            "getProfile Error Response code: "
                                    + error.networkResponse.statusCode);
                }
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Hands the reader to ParserHelper.parseProfile, then tells local receivers the
            // profile is refreshed. The broadcast follows parsing, so receivers see the parsed
            // data.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws InterruptedException {

                // parse result
                ParserHelper.parseProfile(reader, sContext);

                final Intent refreshView = new Intent(
                        "com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);

                return reader;
            }
        };
        // Tag is the path constant, shared by every profile request, so cancelAll(PROFILE) stops
        // all of them at once.
        request.setTag(PROFILE);
        sRequestQueue.add(request);
    }

    /**
     * Gets the usercontent metadata
     */
    public void getUserContentUrl() {
        // build the url
        final StringBuilder urlBuild = new StringBuilder();
        // Fetches /v2/account/profile/; the name of the parser suggests it gives the user-content
        // location, but only the parse call is shown.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(ACCOUNT_PROFILE);
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Success only logs; the result is handled inside readJson.
                LogUtil.d(TAG, "getUserContentUrl Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Failure only logs, with no broadcast.
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG,
                            "getUserContentUrl Error Response code: "
                                    + error.networkResponse.statusCode);
                }
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses with ParserHelper.parseUserContentUrl and sends no broadcast, so callers
            // learn of completion only through what the parser stores.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws InterruptedException {

                // parse result
                ParserHelper.parseUserContentUrl(reader, sContext);

                return reader;
            }
        };
        request.setTag(ACCOUNT_PROFILE);
        sRequestQueue.add(request);
    }

    /**
     * Get the directory and sub directories under
     *
     * @param forceRefresh
     *            if should force refresh.
     * @param absoluteParentPathId
     *            the path parent id that has to be fetched from server. null or
     *            empty means fetch root folder.
     * @param timestamp
     *            timeStamp of request
     */
    public void getDirectory(final boolean forceRefresh,
                             final String absoluteParentPathId, final long timestamp) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // For id "/abc" the URL becomes <host>/v2/folders/abc?hidden=hide. A null or empty id
        // becomes <host>/v2/folders/?hidden=hide. The id is appended as given, with no separator
        // added.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(FOLDERS);
        if (absoluteParentPathId != null && !"".equals(absoluteParentPathId)) {
            urlBuild.append(absoluteParentPathId);
        } else {
            urlBuild.append("/");
        }
        // The fixed hidden=hide query is part of the URL and so also part of the cache key checked
        // below.
        urlBuild.append("?").append(PARAM_HIDDEN).append("=")
                .append("hide");

        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            // Sends the same action and absolute_parent_path extra as the error and cache-hit
            // paths, so receivers can match the broadcast to the folder they asked for whatever
            // the outcome.
            @Override
            public void onResponse(final JsonReader response) {
                LogUtil.d(TAG, "getDirectory Success Response");
                // refresh file structure
                Intent refreshFileStructure = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
                refreshFileStructure.putExtra(
                        "absolute_parent_path",
                        absoluteParentPathId);
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshFileStructure);
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            // The finish broadcast goes out after an error too, so anything waiting on this folder
            // is released even when the request fails.
            @Override
            public void onErrorResponse(final VolleyError error) {
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getDirectory Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG,
                                "getDirectory Error Response code: "
                                        + error.getMessage());
                    }
                }
                // refresh file structure on failure
                final Intent refreshFileStructure = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
                refreshFileStructure.putExtra(
                        "absolute_parent_path",
                        absoluteParentPathId);
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshFileStructure);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses the listing for this parent path and timestamp, then calls
            // deleteFileWithPathAfterTime with the same path and timestamp. The delete runs only
            // after parsing completes, and is skipped if parsing throws.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parseDirectory(reader, absoluteParentPathId,
                        timestamp, sContext);
                // Reached only when parseDirectory returns without throwing.
                LogUtil.d(TAG, "getDirectory done parsing.");

                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deleteFileWithPathAfterTime(absoluteParentPathId,
                                timestamp);

                return reader;
            }
        };
        // check if cache
        final Cache.Entry ce = sRequestQueue.getCache()
                .get(urlBuild.toString());
        // Starts as true, so a missing entry is treated as expired.
        boolean bExpired = true;

        if (ce != null) {
            // Looks the entry up again by the same URL; ce itself is not reused for this check.
            bExpired = sRequestQueue.getCache().get(urlBuild.toString())
                    .isExpired();
        }
        // Any one of the three sends a request. For example forceRefresh=false with a fresh cached
        // entry skips the network and only broadcasts, while forceRefresh=true always sends even
        // when the entry is fresh.
        if (forceRefresh || ce == null || bExpired) {
            // force refresh - go to server
            sRequestQueue.getCache().remove(urlBuild.toString());
            // Tagged with its own URL, so one folder's fetch can be cancelled without touching the
            // others.
            request.setTag(urlBuild.toString());
            // Lets this response be stored, so a following call within the cache lifetime takes
            // the broadcast-only branch.
            request.setShouldCache(true);
            sRequestQueue.add(request);
        } else {
            // refresh file structure
            final Intent refreshFileStructure = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            // On a cache hit no parsing runs; receivers reload from whatever the database already
            // holds for this folder.
            refreshFileStructure.putExtra(
                    "absolute_parent_path",
                    absoluteParentPathId);
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                    refreshFileStructure);
        }
    }

    /**
     * Get the list of all documents from server
     *
     * @param forceRefresh
     *            if should force refresh.
     *
     * @param timestamp
     *            timeStamp of request
     */
    public void getDocuments(final boolean forceRefresh, final long timestamp) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // Lists every document through the documents metafolder:
        // <host>/v2/metafolders/documents/all.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/documents/")
                .append("all");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Parsing and broadcasting happen in readJson; this only logs.
                LogUtil.d(TAG, "getDocuments Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Errors are logged with the status code, or with the message when no HTTP
                // response came back, such as on a timeout.
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getDocuments Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG,
                                "getDocuments Error Response code: "
                                        + error.getMessage());
                    }
                }
                // The finish action is broadcast on failure too, so the document view can stop
                // waiting.
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses items as the "/documents/" metafolder with no album id, then calls
            // deleteFileWithMetaFolderAfterTime for "document" with the same timestamp. The finish
            // broadcast comes only after both.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parseMetaItems(reader, timestamp,
                        "/documents/", null, sContext);
                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deleteFileWithMetaFolderAfterTime(
                                "document", timestamp);

                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);

                return reader;
            }
        };
        // Sends the request unless a fresh cached response exists; in that case only the documents
        // finish action is broadcast.
        addGetRequestToQueueWithCache(forceRefresh, request,
                "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
    }

    /**
     * Get the list of all music from server
     *
     * @param forceRefresh
     *            if should force refresh
     * @param timestamp
     *            timeStamp of request
     */
    public void getMusic(final boolean forceRefresh, final long timestamp) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // Same flow as getDocuments with the music metafolder: <host>/v2/metafolders/music/all.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/music/")
                .append("all");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Only logs; the work is in readJson.
                LogUtil.d(TAG, "getMusic Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Logs the error through checkResponseError and the lines below.
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getMusic Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG,
                                "getMusic Error Response code: "
                                        + error.getMessage());
                    }
                }

                // Broadcast after errors as well, so the music view is released on failure.
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses "/music/" items, then calls the database delete for "music" with the same
            // timestamp, then broadcasts.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parseMetaItems(reader, timestamp,
                        "/music/", null, sContext);
                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deleteFileWithMetaFolderAfterTime(
                                "music", timestamp);

                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);

                return reader;
            }
        };
        // A fresh cached entry skips the network and only broadcasts the music finish action.
        addGetRequestToQueueWithCache(forceRefresh, request,
                "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH");
    }

    /**
     * Get all albums from server
     *
     * @param forceRefresh
     *            if should force refresh
     * @param path
     *            optional path appended to the albums url
     * @param timestamp
     *            timeStamp of request
     */
    public void getPhotoAlbums(final boolean forceRefresh, final String path,
                               final long timestamp) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // With path "x" the URL is <host>/v2/metafolders/photos/albums/x; with null there is no
        // suffix. An empty string leaves a trailing slash.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/photos/")
                .append("albums");

        if (path != null) {
            urlBuild.append("/").append(path);
        }
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Only logs; parsing happens in readJson.
                LogUtil.d(TAG, "getPhotoAlbums Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Logs the failure detail before the broadcast below.
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getPhotoAlbums Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG,
                                "getPhotoAlbums Error Response code: "
                                        + error.getMessage());
                    }
                }

                // Sent on failure too, so album screens are not left waiting.
                Intent refreshPhotoAlbums = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");

                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshPhotoAlbums);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses albums with ParserHelper.parsePhotoAlbums, then calls
            // deletePhotoAlbumsAfterTime with the same timestamp, then broadcasts.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parsePhotoAlbums(reader, timestamp, sContext);
                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deletePhotoAlbumsAfterTime(timestamp);

                Intent refreshPhotoAlbums = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");

                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshPhotoAlbums);

                return reader;
            }
        };
        // Cache key is the full URL including the optional path, so each album path has its own
        // entry.
        addGetRequestToQueueWithCache(forceRefresh, request,
                "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
    }

    /**
     * Get all photos from server
     *
     * @param forceRefresh
     *            if should force refresh
     * @param albumId
     *            albumId of album
     * @param timestamp
     *            timeStamp of request
     */
    public void getPhotos(final boolean forceRefresh, final String albumId,
                          final long timestamp) {
        // Passes null for localpath and 0 for downloadType.
        getPhotos(forceRefresh, albumId, timestamp, null, 0);
    }

    /**
     * Get all photos from server
     *
     * @param forceRefresh
     *            if should force refresh.
     * @param albumId
     *            albumId of album
     * @param timestamp
     *            timeStamp of request
     */
    public void getPhotos(final boolean forceRefresh, final String albumId,
                          final long timestamp, final String localpath, final int downloadType) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // The URL is the same for every album id:
        // <host>/v2/metafolders/photos/all?media-metadata=true.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/photos/");
        // albumId does not enter the URL, so every album shares one cache key and one cached
        // response.
        urlBuild.append("all?media-metadata=true");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Only logs; the work is in readJson.
                LogUtil.d(TAG, "getPhotos Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Logs the error before the broadcast below.
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getPhotos Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG, "getPhotos Error Response code: "
                                + error.getMessage());
                    }
                }

                // Broadcast on failure as well, so the photo view can stop waiting.
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // albumId reaches only the parser, which receives it along with the "/photos/"
            // metafolder. The delete then runs for "photo" with the same timestamp.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parseMetaItems(reader, timestamp,
                        "/photos/", albumId, sContext);
                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deleteFileWithMetaFolderAfterTime(
                                "photo",
                                timestamp);

                // refresh view
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);

                return reader;
            }
        };

        // A fresh cached entry skips the network and only broadcasts the photos finish action.
        addGetRequestToQueueWithCache(forceRefresh, request,
                "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
    }

    /**
     * Get all videos from server
     *
     * @param forceRefresh
     *            if should force refresh
     * @param timestamp
     *            timeStamp of request
     */
    public void getVideos(final boolean forceRefresh, final long timestamp) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // Same flow as getDocuments with the videos metafolder: <host>/v2/metafolders/videos/all.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/videos/")
                .append("all");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Only logs; the work is in readJson.
                LogUtil.d(TAG, "getVideos Success Response");
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Logs the failure before the broadcast below.
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG,
                                "getVideos Error Response code: "
                                        + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG,
                                "getVideos Error Response code: "
                                        + error.getMessage());
                    }
                }
                // Sent on failure too, so the video view is released.
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parses "/videos/" items, calls the database delete for "video" with the same
            // timestamp, then broadcasts.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {

                // parse result
                ParserHelper.parseMetaItems(reader, timestamp,
                        "/videos/", null, sContext);
                NewInfraLorladorDatabase
                        .getInstance(sContext)
                        .deleteFileWithMetaFolderAfterTime(
                                "video",
                                timestamp);
                // refresh video
                Intent refreshView = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                        refreshView);
                return reader;
            }
        };
        // A fresh cached entry skips the network and only broadcasts the videos finish action.
        addGetRequestToQueueWithCache(forceRefresh, request,
                "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH");
    }

    /**
     * Get in app messages from server
     *
     * @param context context of application
     */
    public void getInAppMessage(final Context context) {
        // build the path for request
        final StringBuilder urlBuild = new StringBuilder();
        // Not cached or checked: every call sends a GET to /v2/msg/ with the stored token.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METHOD_MSG);
        // set count param
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // The map only holds the count, which goes into the query as count=5, not into a body.
        params.put(PARAM_COUNT, 5);
        urlBuild.append("?").append(PARAM_COUNT).append("=").append(params.get(PARAM_COUNT));
        LogUtil.d(TAG, "GetMessage");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            // Empty because readJson does all the handling.
            @Override
            public void onResponse(final JsonReader response) {

            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            // A failed request only logs: no broadcast is sent, no alarm is set and the last sync
            // time is not changed.
            @Override
            public void onErrorResponse(final VolleyError e) {
                checkResponseError(e);
            }
        };
        // get request
        final LorladorGetRequest request = new LorladorGetRequest(
                urlBuild.toString(), listener, errorListener) {

            // Parsing and the follow-up action both run here, so they happen only when the server
            // replied successfully.
            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {
                // parse result
                final ArrayList<InAppMessage> result = ParserHelper
                        .parseMessage(reader, sContext);
                // A non-empty result notifies the UI. A null or empty result schedules the next
                // check in a day and records now as the last sync time.
                if (result != null && result.size() > 0) {
                    final Intent inappMessageReceived = new Intent(
                            "com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH");
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                            inappMessageReceived);
                } else {
                    ServiceRetryReceiver.setGetInAppMessageAlarm(sContext,
                            AlarmManager.INTERVAL_DAY);
                    ApplicationPreferences prefs = new ApplicationPreferences(
                            sContext);
                    prefs.setInAppMessageLastSyncTime(System.currentTimeMillis());
                }
                return reader;
            }
        };
        // Tagged with the message path, so cancelAll(METHOD_MSG) stops pending message checks.
        request.setTag(METHOD_MSG);
        sRequestQueue.add(request);
    }

    /**
     * Reports to /v2/msg/received/ that a message was received, sending the instance id in the
     * form body, and treats the reply as a new message list.
     */
    public void sendMessageReceived(final String instanceId) {
        final StringBuilder urlBuild = new StringBuilder();
        // Host is resolved through getHost like every other call.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METHOD_MSG_RECEIVED);
        // The id is logged as given.
        LogUtil.d(TAG, "messageReceived messageId: " + instanceId);
        // Empty because readJson handles the reply.
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
            }
        };
        // Failure only logs; no alarm is set on this path.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                checkResponseError(e);
            }
        };

        // A POST, so that the instance id goes in the form body.
        final LorladorRequest request = new LorladorRequest(Request.Method.POST,
                urlBuild.toString(), listener, errorListener) {
            // A new map is built on each call, holding just instance_id.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put(PARAM_INSTANCE_ID, instanceId);
                return params;
            }

            @Override
            public JsonReader readJson(final JsonReader reader)
                    throws IOException {
                final ArrayList<InAppMessage> result = ParserHelper
                        .parseMessage(reader, sContext);
                // Same handling as getInAppMessage: messages trigger a refresh broadcast, and none
                // schedules a retry after a day.
                if (result != null && result.size() > 0) {
                    final Intent inappMessageReceived = new Intent(
                            "com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH");
                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                            inappMessageReceived);
                } else {
                    ServiceRetryReceiver.setGetInAppMessageAlarm(sContext,
                            AlarmManager.INTERVAL_DAY);
                    final ApplicationPreferences prefs = new ApplicationPreferences(
                            sContext);
                    prefs.setInAppMessageLastSyncTime(System.currentTimeMillis());
                }
                return reader;
            }
        };
        // Tagged with the received path, separate from the message fetch tag.
        request.setTag(METHOD_MSG_RECEIVED);
        sRequestQueue.add(request);
    }

    /**
     * Deletes the current session. As a LorladorRequest it carries the stored token, and a 401
     * reply triggers sessionExpired.
     */
    public void logout() {
        // build the url
        final StringBuilder urlBuild = new StringBuilder();
        // Sends DELETE to /v2/user/sessions/current/; no stored token or preference is cleared
        // here.
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(LOGOUT);
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(final JsonReader response) {
                // Logs the reader object only; nothing is parsed.
                LogUtil.d(TAG, "logout Success Response: " + response.toString());
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // A 401 here also goes through LorladorRequest.parseNetworkError, which calls
                // sessionExpired before this listener runs.
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG,
                            "logout Error Response code: "
                                    + error.networkResponse.statusCode);
                }
            }
        };
        // delete request
        final LorladorDeleteRequest request = new LorladorDeleteRequest(
                urlBuild.toString(), listener, errorListener);
        // Tagged with the logout path so it can be cancelled with cancelAll(LOGOUT).
        request.setTag(LOGOUT);
        sRequestQueue.add(request);
    }
    /**
     * Delete a file/folder/photoalbum.
     *
     * @param meta
     *            metadata to be deleted.
     * @return always true once the request is added to the queue.
     */
    public boolean deleteItem(final NewInfraFileMetaData meta) {
        // building path for request
        final StringBuilder urlBuild = new StringBuilder();
        // getHost is not prepended: the request goes to whatever getAbsolutePath returns, with
        // ?force=true appended.
        urlBuild.append(meta.getAbsolutePath());
        urlBuild.append("?").append(PARAM_FORCE).append("=true");
        // response listener
        final Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            // Logs only, under the same message text logout uses.
            @Override
            public void onResponse(final JsonReader response) {
                LogUtil.d(TAG, "logout Success Response: " + response.toString());
            }
        };
        // error listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            // Failures are only logged; no broadcast or database change follows from this method.
            @Override
            public void onErrorResponse(final VolleyError error) {
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG,
                            "logout Error Response code: "
                                    + error.networkResponse.statusCode);
                }
            }
        };
        // delete request
        final LorladorDeleteRequest request = new LorladorDeleteRequest(
                urlBuild.toString(), listener, errorListener);
        // Every delete shares this tag, so cancelAll("deleteItem") stops all pending deletes
        // together.
        request.setTag("deleteItem");
        sRequestQueue.add(request);
        return true;
    }

    // get host url from config, overridden by the server url in preferences
    public String getHost() {
        // Order of precedence: a non-empty server URL in preferences, then a non-empty
        // TurnkeyConfig API URL, then HOST. For example config "a" with no stored server gives
        // "a", and a stored server "b" gives "b" whatever the config holds.
        String url = HOST;
        if (TurnkeyConfig.getAPIurl(sContext) != null && !TurnkeyConfig.getAPIurl(sContext).isEmpty()) {
            url = TurnkeyConfig.getAPIurl(sContext);
        }
        // Preferences are read on every call, so a changed server URL applies to the next request
        // without rebuilding the singleton. Cached entries keyed on the old host will no longer be
        // found.
        ApplicationPreferences prefs = new ApplicationPreferences(sContext);
        String serverUrl = prefs.getServerUrl();
        if (serverUrl != null && !serverUrl.isEmpty()) {
            url = serverUrl;
        }
        return url;
    }

    // convert map to encoded string
    public String generateParamsString(final Map params) throws UnsupportedEncodingException {
        // A null map gives null.
        String result = null;
        if (params != null) {
            final StringBuilder sb = new StringBuilder();
            // Sorting the keys makes the output order fixed, which the signature in authenticate
            // depends on since HashMap iteration order is not defined.
            final TreeSet<String> keys = new TreeSet<String>(params.keySet());
            for (final String key : keys) {
                final Object paramVal = params.get(key);
                // A list expands to one pair per element, so {b:"x y", a:["1","2"]} gives
                // "a=1&a=2&b=x+y". Keys are not encoded, only values, and list elements are cast
                // to String.
                if (paramVal instanceof List) {
                    @SuppressWarnings("unchecked")
                    final List<String> paramList = (List<String>) paramVal;
                    for (final String v : paramList) {
                        sb.append(key).append("=").append(urlEncode(v)).append("&");
                    }
                } else {
                    // Other values are encoded through toString, so a number such as 5 becomes
                    // "5".
                    sb.append(key).append("=").append(urlEncode(paramVal.toString()))
                            .append("&");
                }
            }
            // Removes the '&' added after the last pair.
            if (sb.charAt(sb.length() - 1) == '&') {
                sb.deleteCharAt(sb.length() - 1);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Url encode a value.
     */
    private String urlEncode(final String s) throws UnsupportedEncodingException {
        // URLEncoder leaves '*' as it is and writes a space as '+', so "a*b c" becomes "a%2Ab+c".
        // UTF-8 is always available on Java, so the checked exception is not thrown for this
        // charset.
        return URLEncoder.encode(s, "UTF-8").replace("*", "%2A");
    }

    // parse error response
    private void checkResponseError(final VolleyError volleyError) {
        // Does nothing without an HTTP response, so timeouts and connection failures reach the
        // listeners with no server message logged.
        if (volleyError != null && volleyError.networkResponse != null) {
            // A 402 body is read with parseOTLError; every other status is read with
            // parseJsonError.
            if (volleyError.networkResponse.statusCode == 402) {
                final NewInfraLorladorResponse response = new NewInfraLorladorResponse();
                // The body bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                final String errorStream = new String(
                        volleyError.networkResponse.data);
                ParserHelper.parseOTLError(response, errorStream);
                if (response != null && response.mError != null) {
                    LogUtil.w(TAG, response.mError.mErrorMessage);
                }
            } else {
                final NewInfraLorladorResponse response = new NewInfraLorladorResponse();
                final String errorStream = new String(
                        volleyError.networkResponse.data);
                // If no structured error can be read from the body, the raw body is logged
                // instead.
                ParserHelper.parseJsonError(response, errorStream);
                if (response.mError != null) {
                    LogUtil.w(TAG, response.mError.mErrorMessage);
                } else {
                    LogUtil.w(TAG, errorStream);
                }
            }
        }
    }

    /**
     * Sends the request only when forceRefresh is set or the cached entry for its URL is missing
     * or expired. Otherwise it broadcasts refreshViewAction, so receivers reload from local data.
     * Package-private and used by the metafolder listing methods.
     */
    void addGetRequestToQueueWithCache(final boolean forceRefresh,
                                       final LorladorGetRequest request, final String refreshViewAction) {
        // Volley keys cache entries by URL for these GETs, so the query string is part of the key.
        final Cache.Entry ce = sRequestQueue.getCache().get(request.getUrl());
        LogUtil.d("ReqestCache", "Found request: " + ce);
        // Starts as true so a missing entry counts as expired.
        boolean bExpired = true;
        if (ce != null) {
            // Looks the entry up again by the same URL rather than reusing ce.
            bExpired = sRequestQueue.getCache().get(request.getUrl()).isExpired();
            LogUtil.d("ReqestCache", "Found request: " + ce + " and it's expired? " + bExpired);
        }
        // For example forceRefresh=false with an unexpired entry takes the broadcast-only branch
        // and sends nothing to the server.
        if (forceRefresh || ce == null || bExpired) {
            // force refresh - go to server
            sRequestQueue.getCache().remove(request.getUrl());
            // Tagging by URL lets one listing be cancelled on its own.
            request.setTag(request.getUrl());
            // The response is stored, so the next call within its lifetime skips the network.
            request.setShouldCache(true);
            sRequestQueue.add(request);
        } else {
            // refresh view
            Intent refreshView = new Intent(refreshViewAction);
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(
                    refreshView);
        }
    }

    /**
     * Base for the token-carrying requests. As an inner class it can only be created through a
     * VolleyRequestManager instance, and it reads the outer class's static context for headers and
     * preferences.
     */
    public class LorladorRequest extends JsonReaderRequest {

        public LorladorRequest(final int method, final String url,
                              final Response.Listener<JsonReader> listener,
                              final Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            // DefaultRetryPolicy(timeout, retries, backoff): a five-minute timeout, no retries and
            // no backoff, so each request is tried once. Subclasses inherit this.
            setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, 0f));
        }

        /**
         * Builds a new map on every call, so subclasses can add to it; LorladorPostRequest does
         * exactly that.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            final Map<String, String> map = new HashMap<String, String>();
            String app_version_string = "UNKNOWN";
            try {
                // If the package lookup fails, the User-Agent falls back to "UNKNOWN" for the app
                // version.
                PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
                app_version_string = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Null when no access token is stored; the Authorization key is still put into the
            // map.
            final String accessToken = getAuthorizationHeaderValue();
            map.put(HEADER_AUTORIZATION, accessToken);
            map.put(HEADER_USER_AGENT,
                            String.format(USER_AGENT_STRING, LorladorUtil.getSDKVersion(), LorladorUtil.getDeviceName(),
                                    app_version_string));
            // The language comes from the current resources configuration, so changing the device
            // locale affects the next request.
            map.put(HEADER_ACCEPT_LANGUAGE, LocaleUtils.generateAcceptLanguageHeader(sContext.getResources().getConfiguration().locale));
            return map;
        }

        /**
         * Reads preferences on every call, so a token saved after sign-in applies to the next
         * request without rebuilding anything.
         */
        public String getAuthorizationHeaderValue() {
            String authHeaderValue = null;
            final ApplicationPreferences prefs = new ApplicationPreferences(sContext);
            final String accessToken = prefs.getAccessToken();
            if (accessToken != null) {
                // capitalize the first letter of the token type
                final String tokenType = prefs.getTokenType().substring(0, 1).toUpperCase()
                        + prefs.getTokenType().substring(1);
                authHeaderValue = String.format(AUTHORIZATION_STRING,
                        tokenType, accessToken);
            }

            return authHeaderValue;
        }

        /**
         * Default for requests that need no parsing, such as logout and deleteItem: the reader is
         * returned unchanged.
         */
        @Override
        public JsonReader readJson(final JsonReader reader) throws Exception {
            return reader;
        }

        @Override
        protected Response<JsonReader> parseNetworkResponse(final NetworkResponse response) {
            // Runs for every successful token-carrying request, before any readJson, so storage
            // numbers stay current whichever endpoint was called.
            final Map<String, String> headers = response.headers;
            ApplicationPreferences prefs = new ApplicationPreferences(sContext);

            String accntStorageLimit = headers
                    .get(RESPONSE_HEADER_ACCOUNT_LIMIT);
            if (accntStorageLimit != null) {
                // Stored as the raw header string, with no parsing.
                prefs.setAccountQuota(accntStorageLimit);
            }
            String accntStorageUsage = headers
                    .get(RESPONSE_HEADER_ACCOUNT_USAGE);
            if (accntStorageUsage != null) {
                // Stored as the raw header string; a missing header leaves the previous stored
                // value in place.
                prefs.setAccountUsageString(accntStorageUsage);
            }
            // Parsing and readJson happen in the superclass after the quota headers are saved.
            return super.parseNetworkResponse(response);
        }

        /**
         * A 401 on any LorladorRequest calls sessionExpired before the error reaches the request's
         * error listener. The error itself is passed on unchanged. Sign-in in authenticate does
         * not go through this.
         */
        @Override
        protected VolleyError parseNetworkError(final VolleyError volleyError) {

            // Errors without a network response, such as timeouts, pass through with no session
            // handling.
            if (volleyError != null && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 401) {
                LorladorUtil.sessionExpired(sContext);
            }
            return super.parseNetworkError(volleyError);
        }
    }

    /**
     * DELETE with the inherited headers, single-attempt policy and pass-through readJson; no body
     * is sent.
     */
    public class LorladorDeleteRequest extends LorladorRequest {

        public LorladorDeleteRequest(final String url,
                                    final Response.Listener<JsonReader> listener,
                                    final Response.ErrorListener errorListener) {
            super(Request.Method.DELETE, url, listener, errorListener);
        }

    }

    /**
     * GETs inherit the single-attempt policy and default headers from LorladorRequest.
     */
    public class LorladorGetRequest extends LorladorRequest {

        /**
         * GET with the inherited headers and policy; callers override readJson to parse the body.
         */
        public LorladorGetRequest(final String url,
                                 final Response.Listener<JsonReader> listener,
                                 final Response.ErrorListener errorListener) {
            super(Request.Method.GET, url, listener, errorListener);
        }
    }

    /**
     * POST whose caller-supplied headers and form parameters are fixed when it is constructed.
     */
    public class LorladorPostRequest extends LorladorRequest {
        /**
         * Extra headers merged over the defaults in getHeaders.
         */
        private HashMap<String, String> mHeader;
        /**
         * Returned as the form body by getParams.
         */
        private HashMap<String, String> mParams;

        public LorladorPostRequest(final String url,
                                  final HashMap<String, String> headers,
                                  final HashMap<String, String> parameters,
                                  final Response.Listener<JsonReader> listener,
                                  final Response.ErrorListener errorListener) {
            super(Request.Method.POST, url, listener, errorListener);
            mHeader = headers;
            mParams = parameters;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            final Map<String, String> headers = super.getHeaders();
            // Caller headers are applied last, so on a shared key they win; for example, a
            // supplied Authorization replaces the stored token.
            headers.putAll(mHeader);
            return headers;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {

            // Volley form-encodes this map as the POST body.
            return mParams;
        }
    }
}
