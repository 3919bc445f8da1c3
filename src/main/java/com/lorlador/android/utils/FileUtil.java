/*
 * Converts metadata arrays to and from Parcelable arrays, keeping null as null and sharing the
 * same element objects. It also starts the camera with a time-stamped file in DCIM as the photo's
 * output.
 */
package com.lorlador.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions of metadata arrays, and the camera shot that is uploaded afterwards.
 */
public class FileUtil {

    public static NewInfraFileMetaData[] convertParcelableArrayToFileMetaDataArray(
            Parcelable[] parcelables) {
        // A null array gives null back, not an empty array.
        if (parcelables == null) {
            return null;
        }
        NewInfraFileMetaData[] metas = new NewInfraFileMetaData[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            // Every element is cast, so an element of any other Parcelable type throws
            // ClassCastException, while null elements stay null.
            metas[i] = (NewInfraFileMetaData) parcelables[i];
        }
        return metas;
    }

    public static Parcelable[] convertFileMetaDataArrayToParcelableArray(
            NewInfraFileMetaData[] metas) {
        if (metas == null) {
            return null;
        }
        Parcelable[] parcelables = new Parcelable[metas.length];
        // arraycopy copies references, so both arrays hold the very same metadata objects.
        System.arraycopy(metas, 0, parcelables, 0, metas.length);
        return parcelables;
    }

    /**
     * Asks the camera for a photo saved as DCIM/&lt;UTC yyyyMMddHHmmss&gt;.jpg, answered to the
     * activity with request code 6000. Returns that path, or null when there is no DCIM folder.
     */
    public static String uploadPhotoFromCamera(Activity activity) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The stamp is formatted in UTC with US digits, so the name does not depend on the
        // device's zone or locale. Two shots in the same second get the same name.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                sdf.format(new Date()) + ".jpg");
        // A missing folder is made first. The method gives up before launching the camera only
        // when the folder neither exists nor can be made.
        if (!image.getParentFile().exists() && !image.getParentFile().mkdirs()) {
            LogUtil.e(FileUtil.class.getSimpleName(), "DCIM directory is invalid: " + image.getPath());
            return null;
        }
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image to this file later. The returned
        // path is the only record of that name.
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
        activity.startActivityForResult(takePicture, 6000);
        return image.getPath();
    }
}
