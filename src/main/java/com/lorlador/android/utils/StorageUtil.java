package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.lorlador.android.R;

import java.io.File;
import java.util.Locale;

/**
 * External storage checks and sizes.
 */
public class StorageUtil {

    public static boolean externalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether external storage can be written; when it cannot, the user is told so.
     */
    public static boolean checkExternalStorageWithMessage(Context context) {
        boolean writable = externalStorageWritable();
        if (!writable) {
            Toast.makeText(context, R.string.external_storage_unavailable, Toast.LENGTH_LONG).show();
        }
        return writable;
    }

    /**
     * 1536 bytes gives "1.5 KB" in SI units (si true, steps of 1000) and "1.5 KiB" in binary
     * units; below one step it gives "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String humanReadableByteCountInSI(long bytes) {
        return humanReadableByteCount(bytes, true);
    }

    /** Total size of the files under dir. */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /** Deletes everything under dir, keeping dir itself. */
    public static void clearFilesInCache(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearFilesInCache(file);
                }
                file.delete();
            }
        }
    }
}
