package com.lorlador.android.activities;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.dialogs.AppRaterDialog;
import com.lorlador.android.fragments.dialogs.MoveFileTaskDialogFragment;
import com.lorlador.android.fragments.dialogs.ResumeToDownloadDialog;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.services.LorladorInAppMessageService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.util.ArrayList;

/**
 * The home screen: hosts the file structure fragment and routes activity results for export, move
 * and reload to the right handler.
 */
public class FileStructureActivity extends BaseLorladorSearchActivity {

    private static final String TAG = FileStructureActivity.class
            .getSimpleName();

    private DialogFragment mDialogFragment;

    protected boolean mShowDialogPostResume = false;

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer(0);
        mPrefs = new ApplicationPreferences(this);
        // Only on a fresh start. On recreation the fragment manager restores the fragment, so
        // adding it again would stack a second copy. The tour, rater, message and observer setup
        // also run once per fresh start, not on rotation.
        if (savedInstanceState == null) {

            // Create and add our main file structure fragment to the screen
            FileStructureFragment fileStructureFragment = FileStructureFragment
                    .newInstance(null);
            FragmentTransaction fragmentTransaction = mFragmentManager
                    .beginTransaction();
            fragmentTransaction
                    .add(R.id.general_fragment_container, fileStructureFragment,
                            FileStructureFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();

            // The rater dialog is offered only when no tour activity was started, so the two never
            // appear together.
            if (!checkToRunTour()) {
                checkToRunAppRater();
                checkToResumeTransfers();
            }
            getInAppMessages();
            runAutoUploadObserver();
        }

        mActionBar.setTitle(R.string.action_bar_title_my_drive);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The move dialog is created in onActivityResult, which runs before the activity is
        // resumed. Showing a dialog fragment there can fail because state may already be saved, so
        // it is deferred to this point. The flag is cleared so the dialog shows only once.
        if (mShowDialogPostResume && mDialogFragment != null) {
            mDialogFragment.show(mFragmentManager,
                    MoveFileTaskDialogFragment.FRAGMENT_TAG);
            mShowDialogPostResume = false;
        }
    }

    /**
     * Sets up the tour screen if it was not previously shown/skipped.
     * 
     * @return True if a tour screen is show, false if the tour screen was
     *         skipped and rate app dialog should be shown.
     */
    public boolean checkToRunTour() {
        boolean result = false;
        Intent tour = null;
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);

        String email = mPrefs.getEmail();
        boolean onboardShown = db.hasOnboardShownFor(email);
        boolean v2TourShown = db.hasV2TourShownFor(email);
        // No onboarding yet gives the tour with camera setup. Onboarding done but no v2 tour gives
        // the tour without it. Both done starts nothing and returns false.
        if (!onboardShown) {
            tour = new Intent(this, NewVersionTourActivity.class);
            tour.setAction("show_camera_setup");
        } else if (!v2TourShown) {
            tour = new Intent(this, NewVersionTourActivity.class);
            tour.setAction("skip_camera_setup");
        }

        if (tour != null) {
            startActivity(tour);
            result = true;
        }
        return result;
    }

    public void checkToRunAppRater() {
        if (TurnkeyConfig.allowRateApp(this)) {
            AppRaterDialog.appLaunched(this);
        }
    }

    /**
     * Offers to resume the transfers the app left pending when it last stopped.
     */
    public void checkToResumeTransfers() {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        int downloads = db.getFileToDownloadCount(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE);
        int exports = db.getFileToDownloadCount(NewInfraLorladorDatabase.DOWNLOAD_TYPE_EXPORT);
        int uploads = db.getCountUploadsLeft(mPrefs.getEmail());
        if (downloads + exports + uploads > 0) {
            ResumeToDownloadDialog.newInstance(downloads, uploads, exports).show(mFragmentManager, null);
        }
    }

    /**
     * Initiate the get in app message alarm if the last in app message sync
     * time is less than 1 day ago.
     * 
     */

    public void getInAppMessages() {

        long lastInAppMsgSyncTime = mPrefs.getInAppMessageLastSyncTime();
        // A sync six hours ago leaves 64800000 ms of the day, about 1080 minutes, so an alarm is
        // set. Once a day or more has passed the value is zero or below and messages
        // are fetched now. A sync time in the future pushes the value above one day, which also
        // fetches now.
        long timeToRequestInAppMessage = AlarmManager.INTERVAL_DAY
                - (System.currentTimeMillis() - lastInAppMsgSyncTime);
        LogUtil.d(TAG, "lastInAppMsgSyncTime" + lastInAppMsgSyncTime
                + "timeToRequestInAppMessage: "
                + timeToRequestInAppMessage / 1000 / 60 + " minutes");
        if (timeToRequestInAppMessage > 0
                && timeToRequestInAppMessage <= AlarmManager.INTERVAL_DAY) {
            ServiceRetryReceiver.setGetInAppMessageAlarm(this,
                    timeToRequestInAppMessage);
        } else {
            LorladorInAppMessageService.getInAppMessageService(this);
        }
    }

    /**
     * Initiate observer for the camera roll if camera roll is connected to the
     * turnkey. Also starts the local file observer.
     * 
     */

    public void runAutoUploadObserver() {
        // The camera roll observer runs only when the camera is connected. The local file observer
        // always starts.
        if (mPrefs.isCameraConnected()) {
            LorladorAutoUploadObserverService.startObserving(this);
        }
        LorladorLocalFileObserverService.startObserving(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5000
                && resultCode == 3004) {
            FileStructureFragment fileStructureFragment = (FileStructureFragment) mFragmentManager
                    .findFragmentByTag(FileStructureFragment.FRAGMENT_TAG);
            fileStructureFragment.reload();
        } else if (requestCode == 10000) {
            // Export destination chosen
            if (resultCode == 3006) {
                Parcelable parcelables[] = data
                        .getParcelableArrayExtra("file_metadatas");
                
                // Single file selected for download (parcelables will be null since
                // we are passing a single file instead of an array of files)
                if(parcelables == null) {
                    NewInfraFileMetaData fileToBeDownloaded = data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, fileToBeDownloaded);
                } else {
                    // Should work for both multi file and just single file selection
                    NewInfraFileMetaData fileTobeDownloaded[] = 
                            FileUtil.convertParcelableArrayToFileMetaDataArray(parcelables);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }
        } else if (requestCode == 8001) {

            String destinationPath = "";
            if (resultCode == 3007) {
                destinationPath = data.getStringExtra("destination_path");
                // A missing or empty destination is treated as the root "/".
                if (destinationPath == null || destinationPath.isEmpty()) {
                    destinationPath = "/";
                }
                ArrayList<NewInfraFileMetaData> filesToMove = data
                        .getParcelableArrayListExtra("files_to_be_moved");

                // An empty list shows no dialog. Only the first file's parent is compared, so the
                // check assumes all files share one parent.
                if (filesToMove.size() > 0
                        && !isMoveDestinationSameAsSource(destinationPath,
                                filesToMove.get(0))) {

                    mDialogFragment = MoveFileTaskDialogFragment.newInstance(
                            filesToMove, destinationPath);
                    // Shown later in onPostResume, not here.
                    mShowDialogPostResume = true;

                }
            }
        } else {
            // All other results are passed through FileStructureFragment
            FileStructureFragment fileStructureFragment = (FileStructureFragment) mFragmentManager
                    .findFragmentByTag(FileStructureFragment.FRAGMENT_TAG);
            fileStructureFragment.onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    private boolean isMoveDestinationSameAsSource(String destinationPath,
            NewInfraFileMetaData sourceFile) {
        boolean result = false;

        // Only the destination's last segment is compared with the source's mParent, ignoring
        // case. A destination of "/" yields "".
        String fileParent = getPathLastSegment(destinationPath);
        if (fileParent.equalsIgnoreCase(sourceFile.mParent)) {
            result = true;
        }
        return result;
    }

    /**
     * Gets only the name of the folder from the full path of the folder.
     * 
     * @param fullPath
     *            full path of the file.
     * @return folder name of the folder at the end of the full path.
     */
    private String getPathLastSegment(String fullPath) {
        // "/a/b" gives "b" and "/" gives "". With no slash, lastIndexOf returns -1 and the whole
        // string is returned.
        int indexOfSlash = fullPath.lastIndexOf("/");
        String lastSegment = fullPath.substring(indexOfSlash + 1,
                fullPath.length());

        return lastSegment;
    }
}
