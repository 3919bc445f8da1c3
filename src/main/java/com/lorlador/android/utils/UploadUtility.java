package com.lorlador.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.UploadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds local files chosen for upload until their destination folder is chosen, then queues
 * them; and starts the upload services.
 */
public class UploadUtility {

    private final ArrayList<String> mFiles = new ArrayList<String>();
    private String mUploadPath;

    public void resetFileList() {
        mFiles.clear();
    }

    public void addFileToUpload(String path) {
        mFiles.add(path);
    }

    public void setFilesToBeUploaded(ArrayList<String> paths) {
        mFiles.clear();
        if (paths != null) {
            mFiles.addAll(paths);
        }
    }

    /** The destination folder's path of ids, "" for the root. */
    public void setUploadPath(String path) {
        mUploadPath = path;
    }

    /** Asks for the destination folder; it comes back to the activity with request 8000. */
    public void chooseUploadDestination(Activity activity) {
        Intent choose = new Intent(activity, FileChooseDestinationActivity.class);
        choose.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
        activity.startActivityForResult(choose, 8000);
    }

    /**
     * Queues the files for upload into the destination and starts uploading; retry also sends
     * again the files that did not fit the account before.
     */
    public void upload(Activity activity, boolean retry) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(activity);
        String email = new ApplicationPreferences(activity).getEmail();
        for (String path : mFiles) {
            db.queueForUpload(new File(path).getName(), path, mUploadPath, email, false, false);
        }
        mFiles.clear();
        UploadManager.startUploadService(activity, retry);
    }

    /**
     * Starts the queued uploads again: the manual ones, the camera ones or both (which -1);
     * retry also sends again the files that did not fit the account before.
     */
    public static void startUploads(Context context, int which, boolean retry) {
        if (which == -1 || which == 0) {
            UploadManager.startUploadService(context, retry);
        }
        if (which == -1 || which == 1) {
            LorladorCameraUploader.startUploadService(context, retry);
        }
    }

    /** The file path of a media Uri, or of a file Uri. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * A video just recorded in the app is uploaded where the user chooses: the camera backup
     * leaves it alone.
     */
    public static void checkTakingVideoUpload(String path, Context context) {
        if (path != null && new ApplicationPreferences(context).isCameraConnected()) {
            LorladorAutoUploadObserverService.ignore(path);
            NewInfraLorladorDatabase.getInstance(context).removeCameraUpload(path);
        }
    }
}
