package com.lorlador.android.services;

import android.content.Context;
import android.content.Intent;

/**
 * Uploads the camera's queued photos, as UploadManager uploads the manual queue; its progress
 * goes out as ACTION_AUTO_UPLOAD_IN_PROGRESS.
 */
public class LorladorCameraUploader extends UploadManager {

    private static final String EXTRA_RETRY = "retry";

    private static volatile LorladorCameraUploader sInstance;

    public static LorladorCameraUploader getInstance() {
        return sInstance;
    }

    /** Starts uploading; retry also sends again the photos that did not fit the account. */
    public static void startUploadService(Context context, boolean retry) {
        Intent intent = new Intent(context, LorladorCameraUploader.class);
        intent.putExtra(EXTRA_RETRY, retry);
        context.startService(intent);
    }

    @Override
    protected boolean isCameraQueue() {
        return true;
    }

    @Override
    protected String progressAction() {
        return "com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS";
    }

    @Override
    protected int notificationId() {
        return 1003;
    }

    @Override
    protected void register(boolean running) {
        sInstance = running ? this : null;
    }
}
