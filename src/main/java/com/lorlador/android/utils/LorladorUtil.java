package com.lorlador.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.media.MusicPlayerActivity;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.services.UploadManager;

import java.io.File;
import java.util.List;

/**
 * Facts about the device and the account, and small helpers shared by the screens.
 */
public class LorladorUtil {

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    /** "Manufacturer Model", without repeating a manufacturer the model already names. */
    public static String getDeviceName() {
        String manufacturer = getDeviceManufacturer();
        String model = getDeviceModelName();
        if (model != null && manufacturer != null
                && model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getDeviceCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static boolean validEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Free space of the volume holding path, in whole megabytes. */
    public static long megabytesAvailable(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** Whether some activity can take the intent. */
    public static boolean isIntentSafe(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Whether the account is past its storage limit. */
    public static boolean isOverOTLCheckPoint(Context context) {
        return new ApplicationPreferences(context).getAccountOTL();
    }

    /** The reminder shows until the camera is connected or the user closes it. */
    public static boolean shouldShowCameraBackupReminder(Context context) {
        return !new ApplicationPreferences(context).isCameraConnected()
                && !NewInfraLorladorDatabase.getInstance(context).hasCameraBackupReminderShown();
    }

    /** A track's title: its file name without the extension. */
    public static String cleanUpMusicName(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static <T> void addAllToAdapter(List<T> items, ArrayAdapter<T> adapter) {
        for (T item : items) {
            adapter.add(item);
        }
    }

    /**
     * Forgets the signed-in account on this device: its token and state, its listed drive and
     * transfers, and stops the services that work for it.
     */
    public static void clearSession(Context context) {
        new ApplicationPreferences(context).clearAccount();
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
        db.signOutClearTables();
        db.deleteFileStructureTable();
        VolleyRequestManager.getInstance(context).clearCache();
        RequestCacheUtil.clearCache();
        LorladorLocalFileObserverService.stopObserving(context);
        LorladorAutoUploadObserverService.stopObserving(context);
        context.stopService(new Intent(context, UploadManager.class));
        context.stopService(new Intent(context, LorladorCameraUploader.class));
        context.stopService(new Intent(context, LorladorDownloader.class));
    }

    /**
     * From now until the session ends, transfers that wait for the network start again when it
     * comes back (ServiceRetryReceiver).
     */
    public static void enableWifiListener(Context context) {
        new ApplicationPreferences(context).setWifiListenerEnabled(true);
    }

    /**
     * The screen that shows a file of the drive: photos in the photo viewer, music in the player
     * (bundle key "com.lorlador.android.ACTION" chooses their set), videos in the video player,
     * anything else in another app, from its local copy when it has one; null when no app can.
     */
    public static Intent getIntentForMime(Context context, NewInfraFileMetaData meta, Bundle bundle) {
        String action = bundle == null ? null : bundle.getString("com.lorlador.android.ACTION");
        String mime = meta.mMime == null ? "" : meta.mMime;
        Intent intent;
        if (mime.startsWith("image")) {
            intent = new Intent(context, ViewPhotoActivity.class);
            intent.setAction(action != null ? action : "com.lorlador.android.activities.ACTION_VIEW_ALBUM");
            intent.putExtra("file_metadata", meta);
        } else if (mime.startsWith("audio")) {
            intent = new Intent(context, MusicPlayerActivity.class);
            intent.setAction(action != null ? action : MusicPlayerActivity.ACTION_PLAY_MUSIC_TRACK);
            intent.putExtra("extra_file", meta);
        } else if (mime.startsWith("video")) {
            intent = new Intent(context, LorladorVideoPlayerActivity.class);
            intent.putExtra("file_metadata", meta);
            intent.putExtra("shouldStart", true);
        } else {
            Uri data = meta.mDownloadComplete && meta.mLocalPath != null
                    ? Uri.fromFile(new File(meta.mLocalPath))
                    : Uri.parse(NewInfraLorladorApi.getInstance(context).fileUrlBuilderUtil(meta));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, mime);
            if (!isIntentSafe(context, intent)) {
                return null;
            }
        }
        return intent;
    }

    /** Streams the file's content in another app that plays or shows its type. */
    public static void openFileWith(Fragment fragment, NewInfraFileMetaData meta) {
        String mime = meta.mMime == null ? "" : meta.mMime;
        String type = mime.startsWith("audio") ? "audio/*" : mime.startsWith("video") ? "video/*"
                : mime.startsWith("image") ? "image/*" : mime;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(
                NewInfraLorladorApi.getInstance(fragment.getActivity()).fileUrlBuilderUtil(meta)), type);
        if (isIntentSafe(fragment.getActivity(), view)) {
            fragment.startActivity(view);
        } else {
            ErrorAlertDialogFragment.newInstance(null,
                    fragment.getString(R.string.no_available_application_for_stream), false)
                    .show(fragment.getFragmentManager(), null);
        }
    }

    /**
     * The server refused the session (any thread): the account is forgotten and the app starts
     * again at sign-in, which tells the user why ("logout_with_message").
     */
    public static void sessionExpired(Context context) {
        Context app = context.getApplicationContext();
        if (new ApplicationPreferences(app).getAccessToken() == null) {
            // another request already ended this session
            return;
        }
        clearSession(app);
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start.putExtra("logout_with_message", app.getString(R.string.session_expired_message));
        app.startActivity(start);
    }
}
