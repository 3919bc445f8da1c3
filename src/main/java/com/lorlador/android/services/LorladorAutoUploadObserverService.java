package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LogUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The camera backup: while the camera is connected, the photos and videos of the camera folder
 * (DCIM/Camera) taken since the backup began (all of them when the user chose to upload the
 * existing ones) are queued into the drive's camera backup folder and LorladorCameraUploader
 * sends them. The folder is read again whenever the media store changes.
 */
public class LorladorAutoUploadObserverService extends Service {

    private static final String TAG = LorladorAutoUploadObserverService.class.getSimpleName();

    private static final Set<String> sIgnored = Collections.synchronizedSet(new HashSet<String>());

    private ContentObserver mMediaObserver;
    private Thread mScanner;
    private boolean mScanAgain;

    public static void startObserving(Context context) {
        context.startService(new Intent(context, LorladorAutoUploadObserverService.class));
    }

    public static void stopObserving(Context context) {
        context.stopService(new Intent(context, LorladorAutoUploadObserverService.class));
    }

    /** The file is uploaded by the user: the camera backup leaves it alone. */
    public static void ignore(String path) {
        sIgnored.add(path);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                scan();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mMediaObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true, mMediaObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mMediaObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!new ApplicationPreferences(this).isCameraConnected()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        scan();
        return START_STICKY;
    }

    private synchronized void scan() {
        if (mScanner != null) {
            mScanAgain = true;
            return;
        }
        mScanner = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean again;
                do {
                    queueNewMedia();
                    synchronized (LorladorAutoUploadObserverService.this) {
                        again = mScanAgain;
                        mScanAgain = false;
                        if (!again) {
                            mScanner = null;
                        }
                    }
                } while (again);
            }
        }, TAG);
        mScanner.start();
    }

    /**
     * Queues the camera files not yet backed up and moves the "since" mark to the newest of them,
     * remembering the files of that second already queued.
     */
    private void queueNewMedia() {
        ApplicationPreferences prefs = new ApplicationPreferences(this);
        if (!prefs.isCameraConnected()) {
            return;
        }
        File camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        File[] files = camera.listFiles();
        if (files == null) {
            return;
        }
        long since = prefs.getUploadSinceTime();
        Set<String> queuedAtSince = prefs.getUploadSincePaths();
        long newest = since;
        Set<String> queuedAtNewest = new HashSet<String>(queuedAtSince);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        String folder = null;
        for (File file : files) {
            long taken = file.lastModified() / 1000;
            if (!file.isFile() || file.isHidden() || taken < since
                    || (taken == since && queuedAtSince.contains(file.getAbsolutePath()))
                    || sIgnored.contains(file.getAbsolutePath())
                    || db.isQueuedForCameraUpload(file.getAbsolutePath())) {
                continue;
            }
            if (folder == null) {
                try {
                    folder = NewInfraLorladorApi.getInstance(this).getCameraBackupFolder();
                } catch (Exception e) {
                    LogUtil.w(TAG, "No camera backup folder: " + e);
                    return;
                }
            }
            db.queueForUpload(file.getName(), file.getAbsolutePath(), folder, prefs.getEmail(),
                    true, false);
            if (taken > newest) {
                newest = taken;
                queuedAtNewest.clear();
            }
            if (taken == newest) {
                queuedAtNewest.add(file.getAbsolutePath());
            }
        }
        if (folder != null) {
            prefs.setUploadSinceTime(newest);
            prefs.setUploadSincePaths(queuedAtNewest);
            LorladorCameraUploader.startUploadService(this, false);
        }
    }
}
