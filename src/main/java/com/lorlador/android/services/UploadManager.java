/*
 * Runs at most one worker thread per service instance, and that worker asks the database for the
 * next eligible queued row each time and sends it, so uploads go strictly one after another.
 * onStartCommand either starts the worker or, when one is running, sets a flag so the worker
 * restarts the service as it ends. A retry request is OR-ed into a field and consumed at the start
 * of each worker run. mLock guards the worker reference, both flags and the cancelled-key set,
 * while mCurrent and mDestroyed are volatile for lock-free reads. The protected hooks choose the
 * queue, the progress action and the notification id.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Uploads the signed-in account's queued files one by one, while the network allows it (only on
 * Wi-Fi when the user asks so). It tells the lists how far the current file is
 * (ACTION_UPLOAD_IN_PROGRESS) and when the queue changed (ACTION_REFRESH_UPLOADS), and shows a
 * notification. A file that does not fit the account's quota is marked and left in the queue.
 */
public class UploadManager extends Service {

    /**
     * Used as the log tag and as the worker thread's name.
     */
    private static final String TAG = UploadManager.class.getSimpleName();
    private static final String EXTRA_RETRY = "retry";

    /**
     * Set through register with true from onCreate and false from onDestroy.
     */
    private static volatile UploadManager sInstance;

    private final Object mLock = new Object();
    /**
     * Keys from generateUploadKeyForFile; nextUpload skips any row whose key is here. Keys are
     * only ever added, so they last for this service instance, across worker runs.
     */
    private final Set<String> mCancelled = new HashSet<String>();
    /**
     * The file the worker is sending, cleared in work's finally block; getCurrentUploadingFile and
     * cancelUploadFile read it without taking the lock.
     */
    private volatile FileToUpload mCurrent;
    private Thread mWorker;
    /**
     * Set when a start request arrives while a worker runs; the worker reads and clears it as it
     * ends and restarts the service instead of stopping, so a request made mid-run is not lost.
     */
    private boolean mPendingRun;
    /**
     * Accumulates retry requests between runs: a later false request never clears a pending true.
     */
    private boolean mRetry;
    /**
     * Checked before each file so a destroyed service takes no further file; the file in progress
     * is stopped by the interrupt instead.
     */
    private volatile boolean mDestroyed;

    public static UploadManager getInstance() {
        return sInstance;
    }

    /** Starts uploading; retry also sends again the files that did not fit the account. */
    public static void startUploadService(Context context, boolean retry) {
        Intent intent = new Intent(context, UploadManager.class);
        intent.putExtra(EXTRA_RETRY, retry);
        context.startService(intent);
    }

    /** The key that names a queued upload: the same for a row, a parcel and a hand-built one. */
    public static String generateUploadKeyForFile(FileToUpload file) {
        // Example: destination "/Photos", name "a.jpg", source "/sdcard/a.jpg", not camera gives
        // "/Photos|a.jpg|/sdcard/a.jpg|false". Two queued files with the same four fields share a
        // key, so cancelling one also skips the other.
        return file.mDestinationPath + "|" + file.mName + "|" + file.mSourcePath + "|"
                + file.mbCameraUpload;
    }

    /** Whether this service uploads the camera's queue rather than the manual one. */
    protected boolean isCameraQueue() {
        // Passed to the database query as 1 or 0; this class reads the manual queue.
        return false;
    }

    protected String progressAction() {
        return "com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS";
    }

    protected int notificationId() {
        return 1002;
    }

    protected void register(boolean running) {
        sInstance = running ? this : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        register(true);
    }

    @Override
    public void onDestroy() {
        // Unregistered first so getInstance stops handing out a service that is going away.
        register(false);
        // Set before the interrupt so the loop in work ends after the interrupted file instead of
        // taking the next one.
        mDestroyed = true;
        synchronized (mLock) {
            if (mWorker != null) {
                mWorker.interrupt();
            }
        }
        NotificationUtil.dismissNotification(this, notificationId());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no retry.
        boolean retry = intent != null && intent.getBooleanExtra(EXTRA_RETRY, false);
        synchronized (mLock) {
            mRetry |= retry;
            // A second start while a worker runs only asks it to go over the queue again once it
            // ends; that later run also picks up a retry flag set now.
            if (mWorker != null) {
                mPendingRun = true;
            } else {
                mWorker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, TAG);
                mWorker.start();
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it, so queued
        // rows wait for the next explicit start.
        return START_NOT_STICKY;
    }

    public FileToUpload getCurrentUploadingFile() {
        return mCurrent;
    }

    public int getUploadThreadsCount() {
        synchronized (mLock) {
            // One while a worker exists, else zero; onStartCommand never creates a second.
            return mWorker != null ? 1 : 0;
        }
    }

    /** Stops sending the file if it is being sent, and never sends it in this run. */
    public void cancelUploadFile(FileToUpload file) {
        String key = generateUploadKeyForFile(file);
        synchronized (mLock) {
            mCancelled.add(key);
            FileToUpload current = mCurrent;
            // Only the file being sent needs an interrupt; a queued one is skipped later by
            // nextUpload through mCancelled. mCurrent is copied to a local so it cannot change
            // between the null check and the key comparison.
            if (current != null && key.equals(generateUploadKeyForFile(current)) && mWorker != null) {
                mWorker.interrupt();
            }
        }
    }

    private void work() {
        boolean retry;
        synchronized (mLock) {
            // Taken and reset under the lock, so a retry request applies to the run that starts
            // after it and not to later ones.
            retry = mRetry;
            mRetry = false;
        }
        try {
            FileToUpload next;
            // The database is queried afresh for each file, so rows added or removed during the
            // run are seen. The loop ends when no eligible row is left, the network is not
            // allowed, upload returns false, or the service is destroyed.
            while (!mDestroyed && (next = nextUpload(retry)) != null) {
                // Checked before each file, so leaving an allowed network stops the queue before
                // the next file while its rows stay queued.
                if (!NetworkUtil.shouldUploadWithCurrentNetwork(this)) {
                    LogUtil.d(TAG, "Uploads wait for an allowed network");
                    break;
                }
                if (!upload(next)) {
                    break;
                }
            }
        } finally {
            // Runs on every exit, including an unchecked exception, so the worker state is reset
            // and the service either restarts or stops.
            mCurrent = null;
            NotificationUtil.dismissNotification(this, notificationId());
            boolean again;
            synchronized (mLock) {
                again = mPendingRun;
                mPendingRun = false;
                // Cleared in the same locked block that reads mPendingRun, so a start request
                // arriving after it finds no worker and starts one itself rather than setting a
                // flag nobody reads.
                mWorker = null;
            }
            broadcast(new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS"));
            if (again) {
                // This intent has no retry extra; a retry requested meanwhile is already held in
                // mRetry.
                startService(new Intent(this, getClass()));
            } else {
                stopSelf();
            }
        }
    }

    /** The oldest queued upload of this queue not cancelled nor, unless retrying, refused. */
    private FileToUpload nextUpload(boolean retry) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        // The cursor is walked in the order the query returns; the first row that is neither
        // cancelled nor, unless retrying, marked as over quota is returned.
        Cursor c = db.getPendingUploadForAccount(new ApplicationPreferences(this).getEmail(), null,
                isCameraQueue() ? 1 : 0, -1, -1);
        try {
            while (c.moveToNext()) {
                FileToUpload file = new FileToUpload();
                FileToUpload.mapUploadFileFromCursor(c, file);
                boolean cancelled;
                synchronized (mLock) {
                    cancelled = mCancelled.contains(generateUploadKeyForFile(file));
                }
                if (!cancelled && (retry || !file.mIsNotEnoughSpaceToUpload)) {
                    return file;
                }
            }
            return null;
        } finally {
            // Closed on every path, including the early return from inside the loop.
            c.close();
        }
    }

    /** Sends one file; false when the queue must wait (network, session). */
    private boolean upload(final FileToUpload file) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        String email = new ApplicationPreferences(this).getEmail();
        // Reset to 0 and broadcast before the transfer so the lists show the new file at 0%.
        file.mProgressPercent = 0;
        mCurrent = file;
        progress(file, 0);
        try {
            NewInfraFileMetaData uploaded = NewInfraLorladorApi.getInstance(this).uploadFile(file,
                    file.mDestinationPath, new NewInfraLorladorApi.UploadProgressListener() {
                        @Override
                        public void onProgress(int percentage) {
                            // Only changed percentages are broadcast, so repeated callbacks with
                            // one value do not flood the lists and the notification.
                            if (percentage != file.mProgressPercent) {
                                file.mProgressPercent = percentage;
                                progress(file, percentage);
                            }
                        }
                    });
            // Only after the server accepts the file is its queue row removed and the returned
            // metadata stored as a listed item, with the current time in both time arguments.
            db.removeItemFromUpload(file, email);
            uploaded.mMetaTag = "";
            db.insertItem(uploaded, null, System.currentTimeMillis(), 0, System.currentTimeMillis());
        } catch (InterruptedException e) {
            LogUtil.d(TAG, "Upload cancelled: " + file.mName);
        } catch (OTLException e) {
            // The row is marked so later runs skip it unless a retry is asked, and the queue goes
            // on to the next file.
            file.mIsNotEnoughSpaceToUpload = true;
            db.markUploadNotEnoughSpace(file, email);
            progress(file, 0);
        } catch (RequestErrorException e) {
            // A request error drops the file from the queue and the loop goes on.
            LogUtil.w(TAG, "Upload refused, dropped: " + e.getMessage());
            db.removeItemFromUpload(file, email);
        } catch (Exception e) {
            // Any other failure keeps the row and ends the run through the false result; the next
            // start tries it again.
            LogUtil.w(TAG, "Upload stopped: " + e);
            return false;
        } finally {
            // Clears a pending interrupt so a cancel of this file cannot abort the following
            // database work or the next upload.
            Thread.interrupted();
        }
        // Sent after each handled file, cancelled ones included, so the lists reload the queue.
        broadcast(new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS"));
        return true;
    }

    private void progress(FileToUpload file, int percentage) {
        Intent intent = new Intent(progressAction());
        intent.putExtra("upload_percentage_done", percentage);
        intent.putExtra("upload_filetoupload", file);
        broadcast(intent);
        NotificationUtil.showProgress(this, notificationId(),
                getString(R.string.notification_uploading, file.mName), percentage);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
