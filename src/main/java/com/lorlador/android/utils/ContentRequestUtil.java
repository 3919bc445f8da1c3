/*
 * Schedules content refreshes for music, photos, videos, documents, directories, photo albums,
 * highlights and in-app messages on a shared pool of six threads, and tells listeners through
 * local broadcasts. The public get methods check RequestCacheUtil by a string key: an active
 * request is left alone, an unexpired one gets an immediate finish broadcast, and otherwise a
 * worker is queued, or run on the caller's thread by getListSynchronously. Each RequestWorker
 * subclass marks its key active, then fetches through NewInfraLorladorApi with a callback that
 * sends progress broadcasts and prunes database rows stamped after the fetch's timestamp. It then
 * clears the key and broadcasts a finish. The two in-app message runnables bypass that template
 * and set alarms instead; getInstance must be called before any instance method, and again after
 * shutdownNow.
 */
package com.lorlador.android.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.ServiceRetryReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentRequestUtil {
    /**
     * Request keys; each also starts its cache key, e.g. getDirectory with path "/a" checks
     * "directory/a".
     */
    public static final String REQUEST_MUSIC = "music";
    public static final String REQUEST_PHOTOS = "photos";
    public static final String REQUEST_VIDEOS = "videos";
    public static final String REQUEST_DOCUMENTS = "documents";
    public static final String REQUEST_DIRECTORY = "directory";
    public static final String REQUEST_EVERYTHING = "everything";
    public static final String REQUEST_MUSIC_ALBUMS = "music_albums";
    public static final String REQUEST_PHOTO_ALBUMS = "photo_albums";
    public static final String REQUEST_HIGHLIGHTS = "highlights";
    public static final String REQUEST_LATEST = "latest";

    /**
     * Each get method returns exactly one of these values; none returns a combination, although
     * the values are distinct powers of two.
     */
    public static final int REQUEST_STATUS_CACHED = 1;
    public static final int REQUEST_STATUS_NEW_REQUEST = 2;
    public static final int REQUEST_STATUS_ACTIVE = 4;
    public static final int REQUEST_STATUS_FAILED = 8;

    /**
     * Application context from the constructor, used by every worker for API, database and
     * broadcast calls.
     */
    private Context mContext;
    private static final String TAG = ContentRequestUtil.class.getSimpleName();

    /**
     * Volatile so the unlocked first check in getInstance sees an instance fully built by another
     * thread.
     */
    private static volatile ContentRequestUtil sRequestUtil;
    private static volatile BlockingQueue<Runnable> sWorksQueue;
    /**
     * Read by every instance method; it stays non-null after shutdownNow, so isExecutorTerminated
     * reports true once that pool has stopped.
     */
    private static volatile ThreadPoolExecutor sExecutor = null;

    /**
     * True before the first getInstance call, and after shutdownNow once interrupted tasks have
     * actually finished; right after shutdownNow it can still be false.
     */
    public static boolean isExecutorTerminated() {
        return (sExecutor == null) || (sExecutor.isTerminated());
    }

    /**
     * The context is used only when the instance is created, on the first call or the first call
     * after shutdownNow; later calls ignore it. The queue and pool are rebuilt only together with
     * the instance, under the class lock.
     */
    public static ContentRequestUtil getInstance(Context context) {
        if (sRequestUtil == null) {
            synchronized (ContentRequestUtil.class) {
                if (sRequestUtil == null) {
                    // Unbounded, so while the pool runs execute never rejects for capacity; beyond
                    // six running tasks, extra ones wait here.
                    sWorksQueue = new LinkedBlockingQueue<Runnable>();
                    // Create new Executor with corePoolSize = maxPoolSize = 6. And thread will not be removed
                    // until shutdownNow() is called.
                    sExecutor = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS, sWorksQueue);
                    sRequestUtil = new ContentRequestUtil(context);
                }
            }
        }
        return sRequestUtil;
    }

    /**
     * Interrupts running workers, drops queued ones (only their count is logged) and clears the
     * instance so the next getInstance builds a new pool. Until that call, instance methods hand
     * tasks to the shut-down pool, which rejects them with RejectedExecutionException under the
     * default policy; instances obtained earlier read the static pool, so after re-creation they
     * use the new one.
     */
    public static void shutdownNow() {
        synchronized (ContentRequestUtil.class) {
            if (sExecutor != null) {
                List<Runnable> pendingItems = sExecutor.shutdownNow();
                LogUtil.d(TAG, "There are " + pendingItems.size() + " pending runnable");
                sRequestUtil = null;
            }
        }
    }

    /**
     * Keeps the application context rather than the caller's context for the life of the
     * singleton.
     */
    private ContentRequestUtil(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Only queues the fetch; the finish broadcast or the alarm reset comes later from
     * RefreshInAppMessages.
     */
    public void getInAppMessages() {

        sExecutor.execute(new RefreshInAppMessages(mContext));
    }

    /**
     * A null msg fails on the pool thread when its instance id is read, where the exception is
     * caught and printed.
     */
    public void sendMessagesReceived(InAppMessage msg) {

        SendInAppMessagesReceived commandSendMsgReceived = new SendInAppMessagesReceived(mContext, msg);
        sExecutor.execute(commandSendMsgReceived);
    }

    /**
     * With forceRefresh false, an active key returns ACTIVE and queues nothing, and an unexpired
     * key returns CACHED with an immediate finish broadcast. Otherwise NEW_REQUEST queues
     * RefreshPhotoAlbums, whose key is the bare "photo_albums" checked here. A forced call while
     * one is active still queues a second worker.
     */
    public int getPhotoAlbums(boolean forceRefresh) {
        int requestStatus = REQUEST_STATUS_NEW_REQUEST;
        boolean requestActive = RequestCacheUtil.isRequestActive(REQUEST_PHOTO_ALBUMS);

        if (!forceRefresh && (requestActive || !RequestCacheUtil.isExpired(REQUEST_PHOTO_ALBUMS))) {
            requestStatus = requestActive ? REQUEST_STATUS_ACTIVE : REQUEST_STATUS_CACHED;
        }

        if (requestStatus == REQUEST_STATUS_CACHED) {
            Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (requestStatus != REQUEST_STATUS_ACTIVE) {
            sExecutor.execute(new RefreshPhotoAlbums());
        }

        return requestStatus;
    }

    /**
     * Same decision as getPhotoAlbums, keyed per directory: for "/a/b" the key is "directory/a/b",
     * which RefreshDirectory rebuilds from the same two parts, so each directory caches and runs
     * on its own.
     */
    public int getDirectory(boolean forceRefresh, String absolutePathId) {
        int requestStatus = REQUEST_STATUS_NEW_REQUEST;
        boolean requestActive = RequestCacheUtil.isRequestActive(REQUEST_DIRECTORY + absolutePathId);

        if (!forceRefresh && (requestActive || !RequestCacheUtil.isExpired(REQUEST_DIRECTORY + absolutePathId))) {
            requestStatus = requestActive ? REQUEST_STATUS_ACTIVE : REQUEST_STATUS_CACHED;
        }

        // Sends the same action and "absolute_parent_path" extra as RefreshDirectory.postRequest,
        // so listeners treat a cached result like a finished fetch.
        if (requestStatus == REQUEST_STATUS_CACHED) {
            Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            intent.putExtra("absolute_parent_path", absolutePathId);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (requestStatus != REQUEST_STATUS_ACTIVE) {
            sExecutor.execute(new RefreshDirectory(absolutePathId));
        }

        return requestStatus;
    }

    /**
     * Key is request plus path, e.g. "music" and "/x" give "music/x", the same string RefreshList
     * builds from (request, path). The cached branch adds no "home_screen_meta_folder" extra,
     * unlike RefreshList.postRequest for highlights.
     */
    public int getList(boolean forceRefresh, String request, String path) {
        int requestStatus = REQUEST_STATUS_NEW_REQUEST;
        String cacheRequestedPath = request + path;

        boolean requestActive = RequestCacheUtil.isRequestActive(cacheRequestedPath);

        if (!forceRefresh && (requestActive || !RequestCacheUtil.isExpired(cacheRequestedPath))) {
            requestStatus = requestActive ? REQUEST_STATUS_ACTIVE : REQUEST_STATUS_CACHED;
        }

        if (requestStatus == REQUEST_STATUS_CACHED) {
            Intent intent = new Intent(getFinishAction(request));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (requestStatus != REQUEST_STATUS_ACTIVE) {
            sExecutor.execute(new RefreshList(request, path));
        }

        return requestStatus;
    }

    /**
     * Runs the worker on the calling thread, so the call returns only after the fetch, the pruning
     * and the finish broadcast. The album name is only part of the key; the worker reads path as
     * its first parameter.
     */
    public int getListSynchronously(boolean forceRefresh, String request, String path, String albumName) {
        int requestStatus = REQUEST_STATUS_NEW_REQUEST;
        // the key the worker below builds from the same request, path and album name
        String cacheRequestedPath = request + path + albumName;

        boolean requestActive = RequestCacheUtil.isRequestActive(cacheRequestedPath);

        if (!forceRefresh && (requestActive || !RequestCacheUtil.isExpired(cacheRequestedPath))) {
            requestStatus = requestActive ? REQUEST_STATUS_ACTIVE : REQUEST_STATUS_CACHED;
        }

        if (requestStatus == REQUEST_STATUS_CACHED) {
            Intent intent = new Intent(getFinishAction(request));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (requestStatus != REQUEST_STATUS_ACTIVE) {
            RefreshList task = new RefreshList(request, path, albumName);
            task.run();
        }

        return requestStatus;
    }

    /**
     * Maps media requests to "/music/", "/photos/", "/videos/" or "/documents/"; any other
     * request, e.g. "highlights", falls back to "/documents/". RefreshList compares a highlights
     * path against these strings.
     */
    private String getType(String request) {
        String type = "/" + REQUEST_DOCUMENTS + "/";
        if (request.equals(REQUEST_MUSIC)) {
            type = "/" + REQUEST_MUSIC + "/";
        } else if (request.equals(REQUEST_PHOTOS)) {
            type = "/" + REQUEST_PHOTOS + "/";
        } else if (request.equals(REQUEST_VIDEOS)) {
            type = "/" + REQUEST_VIDEOS + "/";
        } else if (request.equals(REQUEST_DOCUMENTS)) {
            type = "/" + REQUEST_DOCUMENTS + "/";
        }

        return type;
    }

    /**
     * Returns null for requests not listed, such as directory, everything or latest; highlights
     * map to the same action here as in getFinishAction.
     */
    private String getProgressAction(String request) {
        String action = null;

        if (request.equals(REQUEST_DOCUMENTS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS";
        } else if (request.equals(REQUEST_MUSIC)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS";
        } else if (request.equals(REQUEST_PHOTOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS";
        } else if (request.equals(REQUEST_VIDEOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS";
        } else if (request.equals(REQUEST_MUSIC_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_PROGRESS";
        } else if (request.equals(REQUEST_PHOTO_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS";
        } else if(request.equals(REQUEST_HIGHLIGHTS)){
            action = "com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES";
        }

        return action;
    }

    /**
     * The directory, photo-album cached path and in-app flows build their actions directly instead
     * of calling this.
     */
    private String getFinishAction(String request) {
        String action = null;

        if (request.equals(REQUEST_DOCUMENTS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH";
        } else if (request.equals(REQUEST_MUSIC)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH";
        } else if (request.equals(REQUEST_PHOTOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH";
        } else if (request.equals(REQUEST_VIDEOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH";
        } else if (request.equals(REQUEST_MUSIC_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH";
        } else if (request.equals(REQUEST_PHOTO_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH";
        } else if(request.equals(REQUEST_HIGHLIGHTS)){
            action = "com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES";
        }

        return action;
    }

    /**
     * Template for cached refreshes: run wraps doWork between marking the key active and clearing
     * it, and subclasses supply the three hooks.
     */
    private abstract class RequestWorker implements Runnable {

        private String mRequestType;
        private Object[] mParams;
        private String mCacheString;
        /** Set by doWork when its fetch failed, so that failure is not cached as fresh data. */
        protected boolean mFailed = false;

        public RequestWorker(String requestType, Object... params) {
            this.mRequestType = requestType;
            this.mParams = params;
            // Must follow the two assignments above, since generateCacheString reads both; it runs
            // before any subclass constructor body, so subclass fields are not yet set.
            mCacheString = generateCacheString();
        }

        @Override
        public void run() {
            // Outside the try, so if it threw, no key would be marked and neither cleanup nor
            // postRequest would run; every subclass here leaves it empty.
            preRequest(mRequestType, mParams);

            try {
                // The get methods read this mark to return ACTIVE instead of queueing a duplicate.
                RequestCacheUtil.submitRequest(mCacheString);

                // Update data after entering here
                doWork(mRequestType, mParams);

                // The request time is stored only when doWork succeeded, so a failed fetch leaves
                // the cache expired. The finally block still clears the active mark and sends
                // postRequest's broadcast, so listeners get a finish on failure too.
                if (!mFailed) {
                    RequestCacheUtil.putRequestTime(mCacheString);
                }

            } finally {
                RequestCacheUtil.removeRequest(mCacheString);

                postRequest(mRequestType, mParams);
            }
        }

        public abstract void preRequest(String requestType, Object... params);
        public abstract void doWork(String requestType, Object... params);
        public abstract void postRequest(String requestType, Object... params);

        /**
         * Joins with no separator, e.g. type "music" with params "/a" and "b" gives "music/ab"; a
         * null param adds "null".
         */
        private String generateCacheString() {
            StringBuilder sb = new StringBuilder();
            sb.append(mRequestType);

            for (Object o : mParams) {
                sb.append(String.valueOf(o));
            }

            return sb.toString();
        }
    }

    /**
     * Reports one message as received; when the server call returns true and the database still
     * holds a top-priority message, sets the next-message alarm with a fixed 300000L. Every
     * exception is caught and printed, so nothing reaches the pool.
     */
    private class SendInAppMessagesReceived implements Runnable {

        NewInfraLorladorApi mLorladorApi;
        InAppMessage mMsg;
        Context mContext;

        public SendInAppMessagesReceived(Context context, InAppMessage msg) {
            mMsg = msg;
            mContext = context;
            mLorladorApi = NewInfraLorladorApi.getInstance(mContext);
        }

        @Override
        public void run() {
            try{
                // Uses the shared REQUEST_LATEST key; the time is stored after the call returns,
                // whatever its result, but not if it throws.
                RequestCacheUtil.submitRequest(REQUEST_LATEST);
                boolean bResult = mLorladorApi.sendMessageReceived(mMsg.getmInstanceId(),
                                                                  mContext);
                RequestCacheUtil.putRequestTime(REQUEST_LATEST);

                NewInfraLorladorDatabase database = NewInfraLorladorDatabase.getInstance(mContext);
                // The database may be null here, in which case the follow-up alarm is skipped.
                if (bResult && (database != null)) {
                    InAppMessage nextMsg = database.getTopPriorityMessage();
                    if (nextMsg != null) {
                        ServiceRetryReceiver.setGetNextInAppMessageFromDbAlarm(
                                mContext,
                                300000L);
                    }
                }
            } catch (Exception e) {
                if (e != null)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private class RefreshInAppMessages implements Runnable {

        NewInfraLorladorApi mLorladorApi;
        ApplicationPreferences mPref = null;
        NewInfraLorladorDatabase mDatabase = null;
        Context mContext;

        public RefreshInAppMessages(Context context) {
            mContext = context;
            mPref = new ApplicationPreferences(context);
            // Obtained at construction; run does not null-check it, so a null database makes
            // insertMessages throw into the catch below.
            mDatabase = NewInfraLorladorDatabase.getInstance(mContext);
            mLorladorApi = NewInfraLorladorApi.getInstance(mContext);
        }

        @Override
        public void run() {
            ArrayList<InAppMessage> messages = null;
            try {
                RequestCacheUtil.submitRequest(REQUEST_LATEST);

                // Update data after entering here
                messages = mLorladorApi.getInAppMessage(mContext);

                // Stored as soon as the fetch returns, before the database write, so a failing
                // write still leaves the key fresh.
                RequestCacheUtil.putRequestTime(REQUEST_LATEST);

                if (messages != null)
                {
                    // One stamp serves both the insert and the delete, so the delete is keyed to
                    // this batch.
                    long timestamp = System.currentTimeMillis();

                    // Add in app messages into DB
                    mDatabase.insertMessages(messages, timestamp);
                    mDatabase.deleteMessagesAfter(timestamp);
                }
            } catch (Exception e) {
                if (e != null)
                {
                    e.printStackTrace();
                }
            } finally {
                // Send broadcast
                if (messages != null && messages.size() > 0) {
                    // Reached from finally, so the finish is also sent when a non-empty list was
                    // fetched but the database write threw. A null list, an empty list, or an
                    // exception from the fetch itself takes the else branch.
                    Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                else{
                    // Reset alarm
                    ServiceRetryReceiver.setGetInAppMessageAlarm(mContext, AlarmManager.INTERVAL_DAY);
                    // Recorded only on this branch, so a run that delivered messages leaves the
                    // last sync time unchanged.
                    mPref.setInAppMessageLastSyncTime(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Refreshes one directory; params[0] is the absolute parent path id, carried as
     * "absolute_parent_path" by both broadcasts.
     */
    private class RefreshDirectory extends RequestWorker {
        public RefreshDirectory(String absoluteParentPathId) {
            super(REQUEST_DIRECTORY, absoluteParentPathId);
        }

        @Override
        public void preRequest(String requestType, Object... params) {

        }

        @Override
        public void doWork(String requestType, Object... params) {
            try {
                final String absoluteParentPathId = (String) params[0];
                final long timestamp = System.currentTimeMillis();
                NewInfraLorladorApi.ParsingResponseStatus status = new NewInfraLorladorApi.ParsingResponseStatus() {
                    @Override
                    public void shouldUpdate() {
                        // Sent each time the API calls shouldUpdate, so listeners can reload
                        // before the fetch finishes.
                        Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
                        intent.putExtra("absolute_parent_path", absoluteParentPathId);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void parsingComplete() {
                        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
                        // The same timestamp is passed to getDirectory, so the delete is keyed to
                        // the stamp of this fetch.
                        db.deleteFileWithPathAfterTime(absoluteParentPathId, timestamp);
                    }
                };

                NewInfraLorladorApi.getInstance(mContext).getDirectory(absoluteParentPathId, timestamp, status);
            } catch (Exception e) {
                mFailed = true;
                e.printStackTrace();
            }
        }

        @Override
        public void postRequest(String requestType, Object... params) {
            String absoluteParentPathId = (String) params[0];
            Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            intent.putExtra("absolute_parent_path", absoluteParentPathId);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Refreshes the whole album list; the API call gets null for the album path with either
     * constructor.
     */
    private class RefreshPhotoAlbums extends RequestWorker {
        public RefreshPhotoAlbums() {
            super(REQUEST_PHOTO_ALBUMS);
        }

        /**
         * The path only changes the key to "photo_albums" plus the path, a key getPhotoAlbums
         * never checks; doWork does not read it.
         */
        public RefreshPhotoAlbums(String albumPath) {
            super(REQUEST_PHOTO_ALBUMS, albumPath);
        }

        @Override
        public void preRequest(String requestType, Object... params) {

        }

        @Override
        public void doWork(String requestType, Object... params) {
            try {
                final long timestamp = System.currentTimeMillis();
                final NewInfraLorladorApi.ParsingResponseStatus status = new NewInfraLorladorApi.ParsingResponseStatus() {
                    @Override
                    public void shouldUpdate() {
                        Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void parsingComplete() {
                        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
                        // Removes album rows stamped after this fetch's timestamp, the value also
                        // passed to the API call below.
                        db.deletePhotoAlbumsAfterTime(timestamp);
                    }
                };

                NewInfraLorladorApi.getInstance(mContext).getPhotoAlbums(null, timestamp, status);
            } catch (Exception e) {
                mFailed = true;
                e.printStackTrace();
            }
        }

        @Override
        public void postRequest(String requestType, Object... params) {
            Intent intent = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * params[0] must be a String path (the getType form for highlights) and becomes mExtra; with
     * no params the constructor throws. mRequest keeps the request type for the callbacks and
     * postRequest.
     */
    private class RefreshList extends RequestWorker {

        private String mRequest;
        private String mExtra;

        public RefreshList(String requestType, Object... params) {
            super(requestType, params);
            this.mRequest = requestType;
            mExtra = (String) params[0];
        }

        @Override
        public void preRequest(String requestType, Object... params) {

        }

        @Override
        public void doWork(String requestType, Object... params) {
            try {
                final String absoluteParentPathId = (String) params[0];
                final long timestamp = System.currentTimeMillis();

                NewInfraLorladorApi.ParsingResponseStatus status = new NewInfraLorladorApi.ParsingResponseStatus() {
                    @Override
                    public void shouldUpdate() {
                        // Send message for progress
                        Intent intent = new Intent(getProgressAction(mRequest));
                        // Highlights listeners get the folder as "home_screen_meta_folder", the
                        // same extra postRequest adds.
                        if(mRequest.equals(REQUEST_HIGHLIGHTS))
                        {
                            intent.putExtra("home_screen_meta_folder", mExtra);
                        }
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void parsingComplete() {
                        // With a null request type, rows are pruned by path instead of by meta
                        // folder.
                        if(mRequest == null) {
                            //  Delete files
                            NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
                            db.deleteFileWithPathAfterTime(absoluteParentPathId, timestamp);
                        }
                        else{
                            // Folder names are singular, e.g. request "photos" prunes "photo". For
                            // highlights, mExtra "/photos/" equals getType(REQUEST_PHOTOS) and
                            // gives "highlight/photo"; a request or extra matching no branch
                            // leaves it null and nothing is pruned.
                            String metaFolder = null;

                            if (mRequest.equals(REQUEST_MUSIC)) {
                                metaFolder = "music";
                            } else if (mRequest.equals(REQUEST_PHOTOS)) {
                                metaFolder = "photo";
                            } else if (mRequest.equals(REQUEST_VIDEOS)) {
                                metaFolder = "video";
                            } else if (mRequest.equals(REQUEST_DOCUMENTS)) {
                                metaFolder = "document";
                            }
                            else if(mRequest.equals(REQUEST_HIGHLIGHTS))
                            {
                                if(mExtra.equals(getType(REQUEST_PHOTOS)))
                                {
                                    metaFolder = "highlight/photo";
                                }
                                else if(mExtra.equals(getType(REQUEST_MUSIC)))
                                {
                                    metaFolder = "highlight/music";
                                }
                                else if(mExtra.equals(getType(REQUEST_DOCUMENTS)))
                                {
                                    metaFolder = "highlight/document";
                                }
                                else if(mExtra.equals(getType(REQUEST_VIDEOS)))
                                {
                                    metaFolder = "highlight/video";
                                }
                            }

                            if(metaFolder != null) {
                                NewInfraLorladorDatabase db =
                                        NewInfraLorladorDatabase.getInstance(mContext);
                                db.deleteFileWithMetaFolderAfterTime(metaFolder,
                                                                     timestamp);
                            }
                        }
                    }
                };

                // requestType is compared by reference, so only the REQUEST_* constants themselves
                // select a call. Any other type, highlights included, starts no fetch, so the
                // local callbacks are never handed to the API.
                if (requestType == REQUEST_MUSIC) {
                    NewInfraLorladorApi.getInstance(mContext).getMusic(timestamp, status);
                } else if (requestType == REQUEST_DOCUMENTS) {
                    NewInfraLorladorApi.getInstance(mContext).getDocuments(timestamp, status);
                } else if (requestType == REQUEST_VIDEOS) {
                    NewInfraLorladorApi.getInstance(mContext).getVideos(timestamp, status);
                } else if (requestType == REQUEST_PHOTOS) {
                    // Photos fetch one album named by mExtra; music, documents and videos take no
                    // path.
                    NewInfraLorladorApi.getInstance(mContext).getPhotoAlbum(mExtra, timestamp, status);
                }

            } catch (Exception e) {
                mFailed = true;
                e.printStackTrace();
            }
        }

        @Override
        public void postRequest(String requestType, Object... params) {
            // Same action that the cached branches of getList and getListSynchronously send for
            // this request.
            Intent intent = new Intent(getFinishAction(mRequest));

            if(mRequest.equals(REQUEST_HIGHLIGHTS))
            {
                intent.putExtra("home_screen_meta_folder", mExtra);
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
