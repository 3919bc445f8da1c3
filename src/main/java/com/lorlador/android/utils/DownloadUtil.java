/*
 * Downloads a file's content to local storage and works out where it is stored.
 * downloadLorladorFile writes into a ".tmp" file next to the target name chosen by
 * getLocalFileName, resumes from the temp file's current length and renames it to the final name
 * only when its size equals the metadata size. The target folder is the metadata's mLocalPath when
 * one is set (export); otherwise it is a media-type subfolder of the app's external files
 * directory, chosen by getFolderForMimeType. startDownload makes sure the downloader service runs
 * or tells the existing downloader to reload its queue.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.DownloadCancelledException;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.services.LorladorDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;

public class DownloadUtil {

    private static final String TAG = DownloadUtil.class.getSimpleName();

    /**
     * Download a file from Lorlador server.
     *
     * @param context {@link Context}
     * @param metadata {@link NewInfraFileMetaData}
     * @param accessToken String
     * @param listener
     *            {@link com.lorlador.android.services.LorladorDownloader.DownloadProgressListener}
     * @return the local path of downloaded file.
     * @throws IOException
     **/
    public static String downloadLorladorFile(Context context, NewInfraFileMetaData metadata,
            String accessToken, LorladorDownloader.DownloadProgressListener listener)
            throws IOException, DownloadCancelledException, SessionExpiredException,
            NetworkUnavailableExeption {
        String filename = null;
        if (StorageUtil.externalStorageWritable()) {
            if (!NetworkUtil.shouldDownloadWithCurrentNetwork(context)) {
                throw new NetworkUnavailableExeption();
            }

            boolean bExport = false;
            // A non-empty mLocalPath marks an export to a folder the user picked, which changes
            // the target folder and is passed to the progress listener.
            if (metadata.mLocalPath != null && metadata.mLocalPath.length() > 0) {
                bExport = true;
            }
            getFolderForMimeType(context, metadata, bExport);
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            File tempDownloadFile = null;
            try {
                File file = getLocalFileName(context, metadata);
                tempDownloadFile = new File(file.getAbsolutePath() + ".tmp");
                LogUtil.d(TAG, "Public directory: " + file.getAbsolutePath());
                // A non-empty temp file means a partial download that is resumed.
                long len = tempDownloadFile.length();
                LogUtil.d(TAG, "File downloaded length: " + len);
                if (len == 0) {
                    LogUtil.d(TAG, "Try to create directories!");
                    tempDownloadFile.getParentFile().mkdirs();
                    LogUtil.d(TAG,
                            tempDownloadFile.getParentFile().getAbsolutePath() + " exists "
                            + tempDownloadFile.getParentFile().exists());
                    tempDownloadFile.createNewFile();
                }

                // The bytes already on disk are passed along with the metadata when the connection
                // is opened, and the stream is then appended to the temp file rather than
                // overwriting it.
                HttpURLConnection connection = NewInfraLorladorApi.getInstance(context)
                        .getDownloadConnection(metadata, len);
                int responseCode = connection.getResponseCode();
                LogUtil.d(TAG, "The response code of download is: " + responseCode);
                if (responseCode == 401) {
                    throw new SessionExpiredException();
                } else if (responseCode == 400 || responseCode == 500) {
                    LogUtil.d(TAG, connection.getResponseMessage());
                } else {
                    bis = new BufferedInputStream(connection.getInputStream());
                    if (len == 0) {
                        fos = new FileOutputStream(tempDownloadFile);
                    } else {
                        fos = new FileOutputStream(tempDownloadFile, true);
                    }
                    bos = new BufferedOutputStream(fos);
                    byte[] buffer = new byte[4096];
                    int x;
                    // mSize must be a decimal string; BigInteger keeps the percentage arithmetic
                    // free of overflow.
                    BigInteger fileSize = new BigInteger(metadata.mSize);
                    BigInteger dataReceived = BigInteger.valueOf(len);
                    long updateTime = System.currentTimeMillis();
                    // Cancellation works through thread interruption, which is checked after each
                    // 4096-byte read and again after the final flush.
                    while ((x = bis.read(buffer, 0, 4096)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new DownloadCancelledException("Cancel download of "
                                    + metadata.mName, metadata);
                        }
                        bos.write(buffer, 0, x);
                        dataReceived = dataReceived.add(BigInteger.valueOf(x));
                        if (listener != null) {
                            // Progress is reported at most once every two seconds. For example,
                            // with an expected size of 1000 bytes and 5 received, 500/1000 rounds
                            // down to 0 and is raised to 1, so the listener never sees 0 once data
                            // has arrived.
                            if (System.currentTimeMillis() - updateTime > 2000) {
                                int percentage = dataReceived.multiply(BigInteger.valueOf(100))
                                        .divide(fileSize).intValue();
                                if (percentage == 0) {
                                    percentage = 1;
                                }
                                listener.onProgressUpdate(metadata, percentage, bExport);
                                updateTime = System.currentTimeMillis();
                            }
                        }
                    }
                    bos.flush();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new DownloadCancelledException("Cancel download of "
                                + metadata.mName, metadata);
                    }
                    LogUtil.d(TAG, "tempdownload file size: " + tempDownloadFile.length()
                            + ", file size should be: " + fileSize);
                    BigInteger downloadSize = new BigInteger(String.valueOf(tempDownloadFile
                            .length()));
                    // Only an exact size match promotes the temp file; a shorter file stays as
                    // ".tmp" so the next call resumes from its length.
                    if (downloadSize.compareTo(fileSize) == 0) {
                        tempDownloadFile.renameTo(file);
                        filename = file.getAbsolutePath();
                    }
                }
            } finally {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                // Thread.interrupted also clears the interrupt flag, and a cancelled download's
                // partial file is deleted so it is not resumed.
                if (Thread.interrupted()) {
                    tempDownloadFile.delete();
                }
            }
        }
        return filename;
    }

    /**
     * Returns a standard Environment directory name, not a full path, unless exporting. mMime must
     * be non-null when bExport is false; "audio" is tested before "video" and "image", and
     * anything else maps to Downloads.
     */
    public static String getFolderForFileType(Context context, NewInfraFileMetaData metadata,
            boolean bExport) {
        String path = null;
        if (bExport) {
            path = metadata.mLocalPath;
        } else {
            String mimetype = metadata.mMime;
            if (mimetype.contains("audio")) {
                path = Environment.DIRECTORY_MUSIC;
            } else if (mimetype.contains("video")) {
                path = Environment.DIRECTORY_MOVIES;
            } else if (mimetype.contains("image")) {
                path = Environment.DIRECTORY_PICTURES;
            } else {
                path = Environment.DIRECTORY_DOWNLOADS;
            }
        }
        return path;
    }

    /**
     * With null metadata or a null mime, the base app directory is returned without a subfolder.
     * For example, "image/png" yields the external files directory plus "/Photos".
     */
    public static String getFolderForMimeType(Context context, NewInfraFileMetaData metadata,
            boolean bExport) {
        String path = null;
        if (metadata != null && bExport) {
            path = metadata.mLocalPath;
        } else {
            // mkdir creates only this one level; the media subfolder is created later, when the
            // download creates the temp file's parent directories.
            path = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
            File bitcasafolder = new File(path);
            if (!bitcasafolder.exists()) {
                bitcasafolder.mkdir();
            }

            if (metadata != null && metadata.mMime != null) {
                String mimetype = metadata.mMime;
                if (mimetype.startsWith("image")) {
                    path += File.separator + "Photos";
                } else if (mimetype.startsWith("audio")) {
                    path += File.separator + "Music";
                } else if (mimetype.startsWith("video")) {
                    path += File.separator + "Videos";
                } else {
                    path += File.separator + "Documents";
                }
            }
        }

        return path;
    }

    /**
     * Avoids overwriting by appending a copy number before the extension: if "song.mp3" exists it
     * tries "song(1).mp3", then "song(2).mp3". A name without a dot such as "notes" becomes
     * "notes(1)". getName drops any directory part of mName.
     */
    public static File getLocalFileName(Context context, NewInfraFileMetaData metadata) {
        boolean bExport = false;
        if (metadata.mLocalPath != null && metadata.mLocalPath.length() > 0) {
            bExport = true;
        }
        String dir = getFolderForMimeType(context, metadata, bExport);
        String filename = new File(metadata.mName).getName();
        File btcsCloudFile = new File(dir, filename);
        int indexOfDot = filename.lastIndexOf(".");
        if (indexOfDot < 0) {
            indexOfDot = filename.length();
        }
        String filename_exluded_ext = filename.substring(0, indexOfDot);
        String extension = filename.substring(indexOfDot);
        String localpath = null;
        int copyNumber = 1;
        while (btcsCloudFile.exists()) {
            localpath = dir + File.separator + filename_exluded_ext + "(" + copyNumber + ")"
                    + extension;
            btcsCloudFile = new File(localpath);
            copyNumber++;
        }
        return btcsCloudFile;
    }

    /**
     * When no downloader instance exists the service is started and the instance fetched again;
     * otherwise the running downloader reloads the files to download from its database.
     */
    public static void startDownload(Context context) {
        LorladorDownloader downloader = LorladorDownloader.getInstance();
        if (downloader == null) {
            LorladorDownloader.startDownloadService(context);
            downloader = LorladorDownloader.getInstance();
        } else {
            downloader.getFilesToDownloadFromDB();
        }
    }
}
