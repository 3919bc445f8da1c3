package com.lorlador.android.utils;

import android.content.Context;

import java.io.File;

/**
 * The folder where cached images are kept on disk; it is made when the cache is created.
 */
public class DiskLruImageCache {

    public DiskLruImageCache(Context context, String uniqueName) {
        File directory = LorladorCacheUtil.getDiskCacheDir(context,
                uniqueName == null ? "images" : uniqueName);
        directory.mkdirs();
    }
}
