/*
 * Keeps a process-wide bitmap memory cache and a disk cache behind a lazily created singleton, and
 * downloads documents into an app cache directory. getDocument reuses a cached file whose length
 * matches the expected size. Otherwise it streams the file over HTTP, reports percentage progress
 * and signals the outcome through FileDownloadListener. getDiskCacheDir chooses external or
 * internal cache storage, and clearAllDocuments empties the same document directory that
 * getDocument fills.
 */
package com.lorlador.android.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.SessionExpiredException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LorladorCacheUtil {

    private static final String TAG = LorladorCacheUtil.class.getSimpleName();

    private static final int BUFFER_SIZE = 4096; // 4k i/o buffer size

    // memory and disk caches
    private static LruCache<String, Bitmap> sMemoryCache;
    private static DiskLruImageCache sDiskCache;
    private static Object sLock = new Object();

    private static LorladorCacheUtil sFetchAndCache = null;

    private ExecutorService mExecutor;

    public static LorladorCacheUtil getInstance(Context context) {
        // The lock makes concurrent first calls build a single instance, and sDiskCache is
        // assigned inside the same block.
        synchronized (sLock) {
            if (sFetchAndCache == null) {
                final int memClass = ((ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE))
                        .getMemoryClass();
                // Use 1/6th of the available memory for this memory cache.
                final int cacheSize = 1024 * 1024 * memClass / 6;
                // For example, a memory class of 48 gives 1024 * 1024 * 48 / 6 = 8,388,608. The
                // limit is in bytes because sizeOf below returns each bitmap's byte count.
                sFetchAndCache = new LorladorCacheUtil(cacheSize);
                // Init the disk cache
                sDiskCache = new DiskLruImageCache(context, null);
            }
            return sFetchAndCache;
        }
    }

    private LorladorCacheUtil(int cacheSize) {
        super();
        // The constructor replaces the static memory cache, which is why it is only called from
        // getInstance while the singleton is still null.
        sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        // we use at most 5 threads for downloading files
        mExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns the hex-encoded MD5 digest of the string's bytes, or an empty string when MD5 is
     * unavailable.
     */
    private String md5(String s) {
        String s1 = "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            s1 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return s1;
    }

    /*********************************************************************************************************
     *
     * File cache methods implementation
     */

    public static File getDiskCacheDir(Context context, String uniqueName) {
        File ext = context.getApplicationContext().getExternalCacheDir();
        File ioc = context.getApplicationContext().getCacheDir();
        String externalPath = null;
        String iocPath = null;
        if (ext != null) {
            externalPath = ext.getPath();
        }
        if (ioc != null) {
            iocPath = ioc.getPath();
        }

        // Internal cache is the default. The external cache is used only when storage is writable
        // and the external directory exists.
        String cachePath = iocPath;
        if (StorageUtil.externalStorageWritable() && externalPath != null) {
            cachePath = externalPath;
        }

        // A leading slash in uniqueName produces a doubled separator, which java.io.File
        // normalizes away.
        File tmp = new File(cachePath + File.separator + uniqueName);

        return tmp;
    }

    /*
     * Warning: do not call this in the UI thread
     */

    public void getDocument(Context context, NewInfraFileMetaData metadata, final String accessToken,
            FileDownloadListener listener) {
                // the directory name format is /cache/file/file.name
                File fileCachePath = LorladorCacheUtil.getDiskCacheDir(
                        context, "/cache/file/");

                boolean exists = fileCachePath.exists();
                if (exists == false) {
                    fileCachePath.mkdirs();
                }

                // The file name comes from server metadata. A name such as ../x is resolved and
                // checked before anything is written, and a name that escapes the directory
                // cancels the request.
                File tmpFile = new File(fileCachePath, metadata.mName);
                if (!isInsideDirectory(fileCachePath, tmpFile)) {
                    LogUtil.e(TAG, "File name resolves outside the cache directory: " + metadata.mName);
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                long actualFileSize = Long.valueOf(metadata.mSize);
                LogUtil.d("File download", "File exists: " + tmpFile.exists() + ", file size: " + tmpFile.length() + ", should be " + metadata.mSize);
                // A cached file counts as ready only when its length equals the reported size. A
                // partial file fails this check and is downloaded again over the top of it.
                if (tmpFile.exists() && tmpFile.length() == actualFileSize) {
                    if (listener != null) {
                        listener.onFileReady(tmpFile.getAbsolutePath());
                    }
                    return;
                }

                String fileUrl = NewInfraLorladorApi.getInstance(context).fileUrlBuilderUtil(metadata);

                InputStream is = null;
                BufferedInputStream in = null;
                FileOutputStream fout = null;
                BufferedOutputStream out = null;
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection c = (HttpURLConnection) url
                            .openConnection();
                    c.setRequestMethod("GET");
                    c.connect();
                    int statusCode = c.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        is = c.getInputStream();
                        in = new BufferedInputStream(is);
                        fout = new FileOutputStream(tmpFile);
                        out = new BufferedOutputStream(fout);

                        byte[] data = new byte[BUFFER_SIZE];
                        long currentProgress = 0;
                        int currentPercentage = 0;
                        // Checking the interrupt flag before each read of up to 4 KB lets a caller
                        // stop the download by interrupting the thread running getDocument.
                        while (!Thread.currentThread().isInterrupted()) {
                            int x = in.read(data, 0, data.length);
                            if (x < 0) {
                                // nothing is left to read from this inputStream
                                break;
                            }
                            out.write(data, 0, x);
                            if (listener != null) {
                                currentProgress += x;
                                // Progress is reported only when the whole-number percentage
                                // changes. For example, 1,000 of 4,000 bytes gives 25, and further
                                // reads that stay at 25 send nothing.
                                int percentage = (int) (currentProgress * 100 / actualFileSize);
                                if (percentage != currentPercentage) {
                                    currentPercentage = percentage;
                                    listener.onProgressUpdate(currentPercentage);
                                }
                            }
                        }

                        out.flush();
                        if (listener != null) {
                            // An interrupted download leaves a partial file, so it is deleted and
                            // reported as cancelled rather than ready. With a null listener
                            // neither branch runs and the file stays.
                            if (Thread.currentThread().isInterrupted()) {
                                tmpFile.delete();
                                listener.onCancel();
                            } else {
                                listener.onFileReady(tmpFile.getAbsolutePath());
                            }
                        }
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The catch below handles this, so an HTTP 401 ends with a deleted file
                        // and onCancel. Any other non-200 status writes nothing and calls no
                        // listener method.
                        throw new SessionExpiredException();
                    }

                } catch (Exception ex) {
                    // Any failure, including an IOException mid-stream, removes the file so no
                    // partial download is left in the cache.
                    tmpFile.delete();
                    if (listener != null) {
                        listener.onCancel();
                    }
                    ex.printStackTrace();
                } finally {
                    // Closing a buffered wrapper also closes the stream beneath it, so the later
                    // closes of fout and is have nothing left to do.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (fout != null) {
                            fout.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling such as /x/cache/filex from matching the
            // base /x/cache/file. With that base, the name ../a resolves to /x/cache/a and fails.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void clearAllDocuments(Context context) {
        // the directory name format is /cache/file/file.name
        File fileCachePath = LorladorCacheUtil.getDiskCacheDir(
                context, "/cache/file/");
        if (fileCachePath != null) {
            // Only direct children are removed, and the result of each delete is ignored.
            File[] files = fileCachePath.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

    }

    /**
     * Callback interface for reporting the progress and result of a document download
     */
    public interface FileDownloadListener {
        /**
         * Called when the download is cancelled or fails.
         */
        public void onCancel();

        /**
         * Receives the absolute path of a complete file, from either a cache hit or a finished
         * download.
         */
        public void onFileReady(String filePath);

        /**
         * Receives whole percentages computed against the reported size, and only when the value
         * changes.
         */
        public void onProgressUpdate(int percentage);
    }
}
