/*
 * Makes blocking HTTP calls to the account server for sign-in, listings, content links, uploads
 * and item changes. Most calls build their connection in open, which copies the headers a
 * VolleyRequestManager GET request carries; the token requests build theirs in signedPost with an
 * app signature instead. Every reply passes through execute, which records quota headers and turns
 * error codes into exceptions before handing back a JsonReader that the caller must close.
 * Listings go through readListing, which hands the reader to a ParserHelper routine that writes
 * the rows and then notifies a ParsingResponseStatus. One instance, bound to the application
 * context, is shared through getInstance.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;

import com.android.volley.AuthFailureError;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.BuildConfig;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.CryptUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The blocking twin of VolleyRequestManager: the same server, paths, headers and signing, for
 * services, tasks and loaders that run off the main thread. Every reply's quota headers are
 * stored; a 401 ends the session (LorladorUtil.sessionExpired), a 402 puts the account over the
 * limit, and any other error reply becomes a RequestErrorException with the server's message.
 */
public class NewInfraLorladorApi {

    /**
     * Every URL is host + API + path, so this version segment sits between the host and each path
     * given below.
     */
    private static final String API = VolleyRequestManager.API_VERSION_2;
    /**
     * Used both as the Content-Type header in writeForm and inside the text signed in signedPost,
     * so the two always carry the same string.
     */
    private static final String FORM_URLENCODED =
            "application/x-www-form-urlencoded; charset=\"utf-8\"";

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static NewInfraLorladorApi sInstance;

    /**
     * Only ever the application context, since getInstance converts before the private constructor
     * runs.
     */
    private final Context mContext;

    /** Told while a listing is read and when its rows are all written. */
    public interface ParsingResponseStatus {
        /**
         * readListing calls this and then parsingComplete, both after the rows are written and the
         * reader is closed.
         */
        void shouldUpdate();

        void parsingComplete();
    }

    /** Told how much of an upload has been sent. */
    public interface UploadProgressListener {
        /**
         * A value from 0 to 100, computed as sent * 100 / length; reported only when the upload's
         * length is known and above zero.
         */
        void onProgress(int percentage);
    }

    /** Plain HTTP(S) connections with the request timeouts of the app. */
    public static class HttpConnectionFactory extends AbsConnectionFactory {

        private static final HttpConnectionFactory sFactory = new HttpConnectionFactory();

        public static HttpConnectionFactory getInstance() {
            return sFactory;
        }

        @Override
        public HttpURLConnection createConnection(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s to connect but up to 5 minutes of waiting on each read, so slow listings and
            // large transfers are not cut off while data still arrives.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(5 * 60 * 1000);
            return connection;
        }
    }

    /**
     * Synchronized so two threads cannot each build an instance; the first caller's application
     * context is kept from then on.
     */
    public static synchronized NewInfraLorladorApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NewInfraLorladorApi(context.getApplicationContext());
        }
        return sInstance;
    }

    private NewInfraLorladorApi(Context context) {
        mContext = context;
    }

    /**
     * The platform's defaults, captured on the first trustAllHosts call so they can be put back
     * later.
     */
    private static SSLSocketFactory sDefaultSslFactory;
    private static HostnameVerifier sDefaultVerifier;

    /**
     * A debugging switch of debug builds: with true, HTTPS accepts any certificate and host name;
     * false, or any release build, keeps the platform's checks.
     */
    public static synchronized void trustAllHosts(boolean trustAll) {
        // Captured before anything is replaced; capturing after a replacement would save the
        // replaced factory instead of the platform's.
        if (sDefaultSslFactory == null) {
            sDefaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        // Any release build takes this branch whatever trustAll says, putting the captured
        // defaults back for every HttpsURLConnection in the process.
        if (!trustAll || !BuildConfig.DEBUG) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultSslFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(sDefaultVerifier);
            return;
        }
        // A trust manager whose checks do nothing and whose issuer list is empty, installed below
        // as the process default together with a verifier that returns true for every host.
        TrustManager[] trustAllCerts = { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
                    return true;
                }
            });
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so callers of this switch need not handle a checked security
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /** The server, chosen as VolleyRequestManager chooses it. */
    public String getHost() {
        // Asked afresh on each call, so a host change in VolleyRequestManager applies to the next
        // request.
        return VolleyRequestManager.getInstance(mContext).getHost();
    }

    // ---------------------------------------------------------------- requests

    private static String encode(String value) {
        try {
            // URLEncoder leaves '*' as is and writes spaces as '+'; the replace percent-encodes
            // '*', e.g. "a*b c" becomes "a%2Ab+c".
            return URLEncoder.encode(value, "UTF-8").replace("*", "%2A");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is supported by every Java platform, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection open(String method, String pathAndQuery) throws IOException {
        // pathAndQuery is appended as given, so any query string in it must already be encoded by
        // the caller.
        HttpURLConnection connection =
                HttpConnectionFactory.getInstance().createConnection(getHost() + API + pathAndQuery);
        connection.setRequestMethod(method);
        try {
            // the headers every VolleyRequestManager request carries
            Map<String, String> headers = VolleyRequestManager.getInstance(mContext)
                    .new LorladorGetRequest(getHost(), null, null).getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        } catch (AuthFailureError e) {
            // Rethrown as an IOException so callers see the same failure type as for a network
            // error.
            throw new IOException(e);
        }
        return connection;
    }

    private static void writeForm(HttpURLConnection connection, String form) throws IOException {
        // Output must be enabled before getOutputStream is called, or getting the stream fails.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", FORM_URLENCODED);
        OutputStream os = connection.getOutputStream();
        os.write(form.getBytes("UTF-8"));
        // Closing the stream ends the body; the reply is read later, in execute.
        os.close();
    }

    /**
     * Joins the pairs as key=value with '&', encoding values but writing keys as given; e.g.
     * {grant_type=password, username=a b} gives "grant_type=password&username=a+b", in the
     * insertion order that the LinkedHashMap from params keeps.
     */
    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(param.getKey()).append('=').append(encode(param.getValue()));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream may return null when the reply has no body; that case is read as an empty
        // string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream, so the loop copies until the whole body is in
        // memory.
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded only once collected, so a multi-byte UTF-8 character split across
        // two buffers stays intact.
        return out.toString("UTF-8");
    }

    /**
     * Sends the request and returns its reply as a reader; error replies become exceptions.
     */
    private JsonReader execute(HttpURLConnection connection) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // getResponseCode sends the request if it has not gone yet and blocks until the status
        // line arrives.
        int code = connection.getResponseCode();
        // Quota headers are stored before the status is checked, so error replies also update the
        // usage figures.
        storeQuota(connection);
        if (code == 401) {
            // The app-wide expiry handling runs before the throw, so callers only need to stop
            // their own work.
            LorladorUtil.sessionExpired(mContext);
            throw new SessionExpiredException();
        }
        // Every other 4xx or 5xx lands here; codes below 400 all count as success.
        if (code >= 400) {
            String body = readAll(connection.getErrorStream());
            NewInfraLorladorResponse response = new NewInfraLorladorResponse();
            String message;
            // A 402 marks the account over the limit, stored and broadcast before OTLException is
            // thrown; other codes only carry the server's message.
            if (code == 402) {
                ParserHelper.parseOTLError(response, body);
                message = errorMessage(response);
                overTheLimit(message);
                throw new OTLException(message);
            }
            ParserHelper.parseJsonError(response, body);
            throw new RequestErrorException(errorMessage(response));
        }
        // The caller owns this reader and must close it, which also closes the connection's input
        // stream.
        return new JsonReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    }

    private String errorMessage(NewInfraLorladorResponse response) {
        // Falls back to a generic text when the error body gave no message, so the exception
        // message is never null.
        if (response.mError != null && response.mError.mErrorMessage != null) {
            return response.mError.mErrorMessage;
        }
        return mContext.getString(R.string.general_request_error);
    }

    private void storeQuota(HttpURLConnection connection) {
        // Each header is written only when present, so a reply without them keeps the values
        // stored last.
        ApplicationPreferences prefs = new ApplicationPreferences(mContext);
        String limit = connection.getHeaderField("X-BCS-Account-Storage-Limit");
        if (limit != null) {
            prefs.setAccountQuota(limit);
        }
        String usage = connection.getHeaderField("X-BCS-Account-Storage-Usage");
        if (usage != null) {
            prefs.setAccountUsageString(usage);
        }
    }

    /** The account is past its limit: the lists show their bar and the message is shown. */
    private void overTheLimit(String message) {
        // The flag is stored before the broadcast is sent, so it is already set when any receiver
        // runs.
        new ApplicationPreferences(mContext).setAccountOTL(true);
        // Sent through LocalBroadcastManager, so only receivers inside this process get it.
        Intent intent = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
        intent.putExtra("over_the_limit_message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private JsonReader get(String pathAndQuery) throws IOException, SessionExpiredException,
            RequestErrorException, OTLException {
        return execute(open("GET", pathAndQuery));
    }

    private JsonReader post(String pathAndQuery, Map<String, String> params) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        HttpURLConnection connection = open("POST", pathAndQuery);
        // The body is written in full before execute asks for the response code.
        writeForm(connection, form(params));
        return execute(connection);
    }

    /** The path of ids of a folder, "/" for the root (null or ""). */
    private static String folderPath(String pathId) {
        // e.g. null and "" both give "/", while "/a/b" is returned unchanged.
        return pathId == null || pathId.isEmpty() ? "/" : pathId;
    }

    /** Path of the content of an item: its path of ids under /files or /folders. */
    private static String itemPath(NewInfraFileMetaData meta) {
        // Both folder types use the folders path; any other type, null included, is treated as a
        // file.
        boolean folder = "folder".equals(meta.mType) || "mirror_folder".equals(meta.mType);
        return (folder ? VolleyRequestManager.FOLDERS : VolleyRequestManager.FILES) + meta.getPath();
    }

    /**
     * Takes alternating key and value arguments and drops pairs whose value is null, so optional
     * fields pass straight through; e.g. ("a", "1", "b", null) gives {a=1}.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- account

    /**
     * A POST signed with the app's id and secret, as VolleyRequestManager.authenticate signs
     * the token request; the reply is the new session's token, which is stored.
     */
    private void signedPost(String path, Map<String, String> params) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // A GMT date in the US locale, so day and month names are English whatever the device's
        // language; the same string goes into the Date header and into the signed text.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = sdf.format(new Date());
        String signed;
        try {
            // The signed text joins the method, the versioned path, the parameter string, the
            // content type and the date with '&'; changing the form, content type or date after
            // this point would no longer match what was signed.
            String stringToSign = "POST&" + API + path + "&"
                    + VolleyRequestManager.getInstance(mContext).generateParamsString(params)
                    + "&" + encode("Content-Type") + ":" + encode(FORM_URLENCODED) + "&Date:"
                    + encode(date);
            // The keyed hash uses the app secret; only the app id travels in the Authorization
            // header.
            signed = CryptUtil.sha1(stringToSign, TurnkeyConfig.getAppSecret(mContext));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Built directly rather than through open, so the session headers are left out and the BCS
        // header carries the app's credentials instead.
        HttpURLConnection connection = HttpConnectionFactory.getInstance()
                .createConnection(getHost() + API + path);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Date", date);
        connection.setRequestProperty("Authorization",
                "BCS " + TurnkeyConfig.getAppId(mContext) + ":" + signed);
        writeForm(connection, form(params));
        JsonReader reader = execute(connection);
        // ParserHelper.parseToken reads the new token from the reply and stores it before the
        // reader is closed.
        ParserHelper.parseToken(reader, mContext);
        reader.close();
    }

    /** Signs in with email and password; the session's token and the email are stored. */
    public void authenticate(AuthenticationFields auth) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // A null email or password is dropped by params rather than sent empty.
        signedPost(VolleyRequestManager.OAUTH_TOKEN, params("grant_type", "password",
                "username", auth.mEmail, "password", auth.mPassword));
        // Stored only after the token request succeeded; any failure leaves the stored email
        // unchanged.
        new ApplicationPreferences(mContext).setEmail(auth.mEmail);
    }

    /** Creates the account and signs it in; the session's token and the email are stored. */
    public boolean newAccount(AuthenticationFields auth) throws SessionExpiredException,
            RequestErrorException, IOException {
        try {
            // String.valueOf never returns null, so both question fields are always sent, while
            // null strings among the other fields are dropped by params.
            signedPost("/user/", params("email", auth.mEmail, "password", auth.mPassword,
                    "first_name", auth.mFirstName, "last_name", auth.mLastName,
                    "device_name", auth.mDeviceName, "aid", auth.mAid,
                    "security_question_1", String.valueOf(auth.mSecurityQ1),
                    "security_answer_1", auth.mSecurityA1,
                    "security_question_2", String.valueOf(auth.mSecurityQ2),
                    "security_answer_2", auth.mSecurityA2, "carrier", auth.mCarrier,
                    "manufacturer", auth.mManufacturer, "model", auth.mModelName,
                    "sdk", auth.mSDKVersion, "app_version", auth.mAppVersion));
        } catch (OTLException e) {
            // A 402 is reported here as a plain request error with the same message, though
            // execute has already stored and broadcast the over-the-limit state.
            throw new RequestErrorException(e.getMessage());
        }
        new ApplicationPreferences(mContext).setEmail(auth.mEmail);
        // Always true; every failure arrives as an exception instead.
        return true;
    }

    /** Ends the session on the server. */
    public void logout() throws IOException, SessionExpiredException, RequestErrorException,
            OTLException {
        // The reply body is not needed; closing the reader releases the connection.
        execute(open("DELETE", VolleyRequestManager.LOGOUT)).close();
    }

    /** {partner id, user id, account id} of the account. */
    public String[] getAnalyticsId() throws IOException, SessionExpiredException,
            RequestErrorException, OTLException {
        JsonReader reader = get(VolleyRequestManager.ACCOUNT_PROFILE);
        try {
            // The reader is closed in finally, whether parsing succeeds or throws.
            return ParserHelper.parseAnalyticsIds(reader);
        } finally {
            reader.close();
        }
    }

    // ---------------------------------------------------------------- listings

    private void readListing(JsonReader reader, ParsingResponseStatus status, Listing listing)
            throws IOException {
        // The reader is closed before status is told, so the callbacks run once the connection is
        // done; if read throws, status is not told at all.
        try {
            listing.read(reader);
        } finally {
            reader.close();
        }
        if (status != null) {
            status.shouldUpdate();
            status.parsingComplete();
        }
    }

    /**
     * Lets each listing pass only its parse step to readListing, which owns closing the reader and
     * telling status.
     */
    private interface Listing {
        void read(JsonReader reader) throws IOException;
    }

    /** Lists the folder (null or "" the root) into the database, stamped timestamp. */
    public void getDirectory(final String absoluteParentPathId, final long timestamp,
            ParsingResponseStatus status) throws IOException, SessionExpiredException,
            RequestErrorException, OTLException {
        // Every folder listing asks for hidden=hide; e.g. the root gives FOLDERS +
        // "/?hidden=hide".
        readListing(get(VolleyRequestManager.FOLDERS + folderPath(absoluteParentPathId)
                + "?hidden=hide"), status,
                new Listing() {
            @Override
            public void read(JsonReader reader) throws IOException {
                ParserHelper.parseDirectory(reader, absoluteParentPathId, timestamp, mContext);
            }
        });
    }

    private void getMetaFolder(String segment, final String albumId, final long timestamp,
            ParsingResponseStatus status, String query) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // The segment is wrapped in slashes once, and the same string goes both into the URL and
        // into parseMetaItems; e.g. "music" gives METAFOLDER + "/music/all".
        final String typeSegment = "/" + segment + "/";
        readListing(get(VolleyRequestManager.METAFOLDER + typeSegment + "all" + query), status,
                new Listing() {
            @Override
            public void read(JsonReader reader) throws IOException {
                ParserHelper.parseMetaItems(reader, timestamp, typeSegment, albumId, mContext);
            }
        });
    }

    public void getDocuments(long timestamp, ParsingResponseStatus status) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        getMetaFolder("documents", null, timestamp, status, "");
    }

    public void getMusic(long timestamp, ParsingResponseStatus status) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        getMetaFolder("music", null, timestamp, status, "");
    }

    public void getVideos(long timestamp, ParsingResponseStatus status) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        getMetaFolder("videos", null, timestamp, status, "");
    }

    /** Lists the photo albums (below path when it is given) into the database. */
    public void getPhotoAlbums(String path, final long timestamp, ParsingResponseStatus status)
            throws IOException, SessionExpiredException, RequestErrorException, OTLException {
        // Without a path the URL ends at /photos/albums; with "x" it becomes /photos/albums/x.
        readListing(get(VolleyRequestManager.METAFOLDER + "/photos/albums"
                + (path != null ? "/" + path : "")), status, new Listing() {
            @Override
            public void read(JsonReader reader) throws IOException {
                ParserHelper.parsePhotoAlbums(reader, timestamp, mContext);
            }
        });
    }

    /**
     * Lists the photos into the database; every photo is listed, each with its own album, so
     * the album's path only names the album asked for.
     */
    public void getPhotoAlbum(String albumPath, long timestamp, ParsingResponseStatus status)
            throws IOException, SessionExpiredException, RequestErrorException, OTLException {
        // The same request as the downloading overload below, without its download step.
        getMetaFolder("photos", null, timestamp, status, "?media-metadata=true");
    }

    /**
     * Lists the photos into the database and queues the album's photos for download: type 1
     * as favorites, type 2 as an export into localPath.
     */
    public void getPhotoAlbum(final String albumId, long timestamp, final String localPath,
            final int downloadType, final ParsingResponseStatus status)
            throws NetworkUnavailableExeption, SessionExpiredException, IOException,
            RequestErrorException, OTLException {
        // The caller's status is wrapped so that downloadPhotoAlbumFiles runs only after the
        // listing's rows are written and the caller's own parsingComplete has run.
        getMetaFolder("photos", null, timestamp, new ParsingResponseStatus() {
            @Override
            public void shouldUpdate() {
                if (status != null) {
                    status.shouldUpdate();
                }
            }

            @Override
            public void parsingComplete() {
                if (status != null) {
                    status.parsingComplete();
                }
                // Runs even when the caller passed no status, since the queueing sits outside the
                // null checks.
                NewInfraLorladorDatabase.getInstance(mContext).downloadPhotoAlbumFiles(albumId,
                        localPath, "image/*", downloadType);
            }
        }, "?media-metadata=true");
    }

    /** Up to count items whose name holds the query, anywhere in the drive. */
    public ArrayList<NewInfraFileMetaData> searchFiles(String query, int count)
            throws IOException, RequestErrorException, NetworkUnavailableExeption,
            InterruptedException {
        try {
            // The query is percent-encoded while count is appended as it is; e.g. "my file" and 20
            // give ?query=my+file&limit=20.
            JsonReader reader = get(VolleyRequestManager.FILESYSTEM_SEARCH + "?query="
                    + encode(query) + "&limit=" + count);
            try {
                return ParserHelper.parseItems(reader);
            } finally {
                reader.close();
            }
        } catch (SessionExpiredException e) {
            // Here an expired session and an over-the-limit reply both become
            // RequestErrorException, so search callers handle one error type; the handling in
            // execute has still run.
            throw new RequestErrorException(mContext.getString(R.string.session_expired_message));
        } catch (OTLException e) {
            throw new RequestErrorException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- in-app messages

    /** The messages the server has for the user; empty when there are none. */
    public ArrayList<InAppMessage> getInAppMessage(Context context) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // Asks for at most five messages.
        JsonReader reader = get("/msg/?count=5");
        try {
            return ParserHelper.parseMessage(reader, context);
        } finally {
            reader.close();
        }
    }

    /** Tells the server the message was shown and answered. */
    public boolean sendMessageReceived(String instanceId, Context context) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // Success is the absence of an exception; the reply body is discarded.
        post("/msg/received/", params("instance_id", instanceId)).close();
        return true;
    }

    // ---------------------------------------------------------------- content

    private String contentUrl(NewInfraFileMetaData meta, String query) {
        ApplicationPreferences prefs = new ApplicationPreferences(mContext);
        String base = prefs.getUserContentUrl();
        // A content base stored in preferences is used first; with none stored, the API host and
        // version are used.
        if (base == null || base.isEmpty()) {
            base = getHost() + API;
        }
        // The access token goes into the query string, so the URL works without request headers;
        // query is appended after it, either empty or starting with '&'.
        return base + VolleyRequestManager.FILES + meta.getPath() + "?access_token="
                + encode(String.valueOf(prefs.getAccessToken())) + query;
    }

    /** A URL of the file's content that carries its own credential, for players and viewers. */
    public String fileUrlBuilderUtil(NewInfraFileMetaData meta) {
        // Null for an item without an id, rather than a URL without one.
        return meta.mId == null ? null : contentUrl(meta, "");
    }

    /** A URL of a picture of the photo or video at that size ("medium"). */
    public String getThumbnailUrl(NewInfraFileMetaData meta, String size) {
        // size is encoded and appended after the token, e.g. "&size=medium".
        return meta.mId == null ? null : contentUrl(meta, "&size=" + encode(size));
    }

    public String getAlbumCoverArtUrl(Album album, String size) {
        NewInfraFileMetaData cover = new NewInfraFileMetaData();
        // The cover path is split at its last slash, e.g. "/a/b/c" gives parent "/a/b" and id "c".
        int slash = album.mAlbumCoverPath.lastIndexOf('/');
        cover.mId = album.mAlbumCoverPath.substring(slash + 1);
        cover.mAbsoluteParentPathId = album.mAlbumCoverPath.substring(0, slash);
        return getThumbnailUrl(cover, size);
    }

    /**
     * A connection to the file's content from byte offset on (the rest of a partial download).
     */
    public HttpURLConnection getDownloadConnection(NewInfraFileMetaData meta, long offset)
            throws IOException {
        // Not sent here: the caller reads the reply, so the session headers from open and any
        // Range are set before it connects.
        HttpURLConnection connection = open("GET", VolleyRequestManager.FILES + meta.getPath());
        if (offset > 0) {
            // An open-ended range: offset 1000 gives "bytes=1000-", the file from byte 1000 on,
            // while offset 0 asks for the whole file.
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return connection;
    }

    // ---------------------------------------------------------------- changes

    /** Renames the item on the server; returns it as the server now lists it. */
    public NewInfraFileMetaData renameFile(NewInfraFileMetaData meta, String newName)
            throws IOException, SessionExpiredException, RequestErrorException, OTLException {
        // The operation is chosen by the query; the new name goes in the form body.
        return change(itemPath(meta) + "?operation=rename", params("name", newName), meta);
    }

    /** Moves the item into the folder destinationPathId ("/" the root). */
    public NewInfraFileMetaData moveFile(NewInfraFileMetaData meta, String destinationPathId)
            throws IOException, SessionExpiredException, RequestErrorException, OTLException {
        // A null destination is dropped by params, so the form is sent without a "to" field.
        return change(itemPath(meta) + "?operation=move", params("to", destinationPathId), meta);
    }

    /**
     * Posts the change, parses the item the server returns and copies mMetaTag over from the old
     * item, replacing whatever the parse left there.
     */
    private NewInfraFileMetaData change(String pathAndQuery, Map<String, String> params,
            NewInfraFileMetaData old) throws IOException, SessionExpiredException,
            RequestErrorException, OTLException {
        JsonReader reader = post(pathAndQuery, params);
        try {
            NewInfraFileMetaData meta = ParserHelper.parseItem(reader);
            meta.mMetaTag = old.mMetaTag;
            return meta;
        } finally {
            reader.close();
        }
    }

    /** Creates the folder name in parentPathId ("" the root); returns it. */
    public NewInfraFileMetaData createFolder(String parentPathId, String name)
            throws IOException, SessionExpiredException, RequestErrorException, OTLException {
        // A null or empty parent becomes "/", the root.
        JsonReader reader = post(VolleyRequestManager.FOLDERS + folderPath(parentPathId)
                + "?operation=create",
                params("name", name));
        try {
            return ParserHelper.parseItem(reader);
        } finally {
            reader.close();
        }
    }

    /** Deletes the item (a folder with everything in it). */
    public void deleteFile(NewInfraFileMetaData meta) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // force=true is sent on every delete.
        execute(open("DELETE", itemPath(meta) + "?force=true")).close();
    }

    /** A link through which others can get the items. */
    public String createShare(List<NewInfraFileMetaData> metas) throws IOException,
            SessionExpiredException, RequestErrorException, OTLException {
        // Each item gets its own path= pair, so the key repeats, e.g. paths /a and /b give
        // "path=%2Fa&path=%2Fb"; form() could not build this, since its map keeps one value per
        // key.
        StringBuilder form = new StringBuilder();
        for (NewInfraFileMetaData meta : metas) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append("path=").append(encode(meta.getPath()));
        }
        HttpURLConnection connection = open("POST", VolleyRequestManager.CREATE_SHARE);
        writeForm(connection, form.toString());
        JsonReader reader = execute(connection);
        try {
            return ParserHelper.parseString(reader, "url");
        } finally {
            reader.close();
        }
    }

    /** Path of ids of the folder camera photos are backed up into; the server makes it. */
    public String getCameraBackupFolder() throws IOException, SessionExpiredException,
            RequestErrorException, OTLException {
        // The folder is named by CAMERA_BACKUP_ID under the backup entry point, and the reply's
        // path_id is returned.
        JsonReader reader = get(VolleyRequestManager.CAMERA_BACKUP_ENTRYPOINT + "/"
                + VolleyRequestManager.CAMERA_BACKUP_ID);
        try {
            return ParserHelper.parseString(reader, "path_id");
        } finally {
            reader.close();
        }
    }

    /**
     * Uploads the local file (a path, or a content Uri shared by another app) into the folder
     * folderPathId ("" the root), telling listener the percentage sent; returns the new item. An
     * interrupt stops it with an InterruptedException.
     */
    public NewInfraFileMetaData uploadFile(FileToUpload file, String folderPathId,
            UploadProgressListener listener) throws IOException, SessionExpiredException,
            RequestErrorException, OTLException, InterruptedException {
        // The name travels in the query string, encoded, so the body carries only the raw bytes.
        HttpURLConnection connection = open("POST", VolleyRequestManager.FILES
                + folderPath(folderPathId) + "?operation=upload&name=" + encode(file.mName));
        long length;
        InputStream in;
        // A content Uri has no File to measure, so its length comes from an asset descriptor
        // opened only for that and closed at once; a null descriptor gives -1.
        if (file.mSourcePath.startsWith("content:")) {
            Uri uri = Uri.parse(file.mSourcePath);
            AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
            // getLength may itself report -1 when the provider does not know the size.
            length = fd == null ? -1 : fd.getLength();
            if (fd != null) {
                fd.close();
            }
            in = mContext.getContentResolver().openInputStream(uri);
        } else {
            File source = new File(file.mSourcePath);
            length = source.length();
            in = new FileInputStream(source);
        }
        connection.setDoOutput(true);
        // A known length is declared up front so the body streams without being buffered in
        // memory; an unknown one falls back to chunked encoding in 8 KB pieces.
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        } else {
            connection.setChunkedStreamingMode(8192);
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Checked once per buffer, after each read and before writing it; disconnecting
                // aborts the partly sent request.
                if (Thread.currentThread().isInterrupted()) {
                    connection.disconnect();
                    throw new InterruptedException("Upload of " + file.mName + " cancelled");
                }
                out.write(buffer, 0, n);
                sent += n;
                // Skipped for an unknown or zero length, which avoids dividing by zero; e.g. 4096
                // of 16384 bytes sent reports 25.
                if (listener != null && length > 0) {
                    // sent * 100 is computed in long, so a large file does not overflow before the
                    // division.
                    listener.onProgress((int) (sent * 100 / length));
                }
            }
        } finally {
            // Both streams are closed on success, failure or interrupt; closing the output ends
            // the body before execute reads the reply.
            in.close();
            out.close();
        }
        // The response code is read only once the whole body has been written.
        JsonReader reader = execute(connection);
        try {
            return ParserHelper.parseItem(reader);
        } finally {
            reader.close();
        }
    }
}
