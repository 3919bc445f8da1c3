/*
 * Shows a file activity panel with two rows that open the downloads and uploads screens, each with
 * a count of files left and a progress bar, plus switches for the camera connection and for
 * Wi-Fi-only transfers, all backed by ApplicationPreferences. While the fragment is resumed, two
 * local broadcast receivers listen for transfer events. Progress events move the bars directly.
 * Completion events start GetFileTransferCountTask, which reads both counts from the database off
 * the main thread and passes them as a Message through mHandler into updateTransferCount. The same
 * handler lets the connect camera dialog resync the camera switch.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.DownloadsActivity;
import com.lorlador.android.activities.UploadsActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;

/*
 * FileActivity contains a set of general functions we support
 */
public class FileActivityFragment extends Fragment {
    
    public static final String TAG = FileActivityFragment.class.getSimpleName();
    
    /**
     * These are the what codes handled by mHandler: the camera dialog is given the first to send
     * back, and GetFileTransferCountTask sends the second with the upload count in arg1 and the
     * download count in arg2.
     */
    public static final int MESSAGE_REFRESH_CAMERA_BUTTON = 1001;
    public static final int MESSAGE_REFRESH_TRANSFER_COUNT = 1002;
    
    private RelativeLayout mDownloads;
    private RelativeLayout mUploads;
    
    private TextView mDownloadCountTextView;
    private TextView mUploadCountTextView;
    
    private SwitchCompat mConnectCamera;
    private SwitchCompat mUploadOnWifi;
    private SwitchCompat mDonwloadOnWifi;
        
    /**
     * Built once in onCreate, but registered with LocalBroadcastManager only between onResume and
     * onPause.
     */
    private FileTransferCompleteReceiver mFileTransferCompleteReceiver;
    private IntentFilter mFileTransferCompleteFilter;
    
    private FileTransferProgressReceiver mFileTransferProgressReceiver;
    private IntentFilter mFileTransferProgressFilter;
    
    private ProgressBar mDownloadProgress;
    private ProgressBar mUploadProgress;
    
    private ApplicationPreferences mPrefs;
    
    /**
     * Non-null only while a count query runs; refreshTransferCount uses it to allow one task at a
     * time, and onPostExecute clears it.
     */
    private GetFileTransferCountTask mFileTransferCountTask = null;
    
    public static FileActivityFragment newInstance() {
        return new FileActivityFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the preferences, receivers and
        // filters below are built once, while the view fields are looked up again in onViewCreated
        // for each new view.
        setRetainInstance(true);
        
        mPrefs = new ApplicationPreferences(getActivity());
        
        mFileTransferCompleteReceiver = new FileTransferCompleteReceiver(); 
        mFileTransferCompleteFilter = new IntentFilter();
        // Either action means a transfer finished, so FileTransferCompleteReceiver recounts what
        // is left.
        mFileTransferCompleteFilter.addAction("com.lorlador.android.ACTION_REFRESH_UPLOADS");
        mFileTransferCompleteFilter.addAction("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        
        mFileTransferProgressReceiver = new FileTransferProgressReceiver();
        mFileTransferProgressFilter = new IntentFilter();
        // Manual and automatic uploads both drive the upload bar.
        mFileTransferProgressFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        mFileTransferProgressFilter.addAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
        mFileTransferProgressFilter.addAction("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_file_activity, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDownloadCountTextView = (TextView) view.findViewById(R.id.downloads_n_files_left);
        mUploadCountTextView = (TextView) view.findViewById(R.id.uploads_n_files_left);

        mDownloadProgress = (ProgressBar) view.findViewById(R.id.downloads_progress);
        mUploadProgress = (ProgressBar) view.findViewById(R.id.uploads_progress);

        mConnectCamera = (SwitchCompat) view.findViewById(R.id.fileactivity_connect_camera);
        mUploadOnWifi = (SwitchCompat) view.findViewById(R.id.fileactivity_upload_on_wifi);
        mDonwloadOnWifi = (SwitchCompat) view.findViewById(R.id.fileactivity_download_on_wifi);

        mDownloads = (RelativeLayout) view.findViewById(R.id.downloads);
        mUploads = (RelativeLayout) view.findViewById(R.id.uploads);

        // Plain titles are shown first; updateTransferCount swaps in an n files left text once
        // counts arrive.
        mDownloadCountTextView.setText(getResources().getString(R.string.action_bar_title_downloads));
        mUploadCountTextView.setText(getResources().getString(R.string.action_bar_title_uploads));
        
        // The listener is detached while the switch is set from the preference, so restoring the
        // saved state does not open the connect camera dialog.
        mConnectCamera.setOnCheckedChangeListener(null);
        mConnectCamera.setChecked(mPrefs.isCameraConnected());
        mConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);

        // Turning Wi-Fi-only off starts the pending uploads at once, with arguments -1 and false;
        // turning it on only stores the choice.
        mUploadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setOnlyUploadOnWifi(isChecked);
                FlurryAgent.logEvent("settings_OnlyuploadWiFi_v1");
                if (!isChecked) {
                    // Start all the pending uploads.
                    UploadUtility.startUploads(getActivity(), -1, false);
                }
            }

        });

        boolean uploadWifi = mPrefs.onlyUploadOnWifi();

        // The listener is already attached, so checking the switch here runs it with true: it
        // stores true again and logs the event but starts no uploads.
        if (uploadWifi) {
            mUploadOnWifi.setChecked(true);
        }

        mDonwloadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setOnlyDownloadOnWifi(isChecked);
                FlurryAgent.logEvent("settings_OnlyDownloadonWiFI_v1");
                if (!isChecked) {
                    // start download
                    DownloadUtil.startDownload(getActivity());
                }
            }

        });

        boolean downloadWifi = mPrefs.onlyDownloadOnWifi();

        if (downloadWifi) {
            mDonwloadOnWifi.setChecked(true);
            
        }

        // Both rows use FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought
        // forward with the activities above it closed instead of a second copy being stacked.
        mDownloads.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent action = new Intent(getActivity(), DownloadsActivity.class);
                FlurryAgent.logEvent("leftnav_FileActivity_v1");
                action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(action);
                
            }
        });
        mUploads.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent action = new Intent(getActivity(), UploadsActivity.class);
                FlurryAgent.logEvent("leftnav_FileActivity_v1");
                action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(action);
                
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The two refresh calls catch up on preference changes and transfers that happened while
        // the receivers were unregistered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileTransferCompleteReceiver, mFileTransferCompleteFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileTransferProgressReceiver, mFileTransferProgressFilter);
        refreshButtons();
        refreshTransferCount();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileTransferCompleteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileTransferProgressReceiver);
    }

    
    /**
     * let's get everything sync'ed here
     */
    private void refreshButtons() {

        // The camera switch is resynced through refreshConnectCameraSwitch, which keeps its
        // listener quiet. The Wi-Fi switches keep their listeners here, so a state change stores
        // the preference again, and a switch that becomes unchecked starts pending transfers.
        if ((mPrefs != null)) {

            if (mConnectCamera != null) {
                refreshConnectCameraSwitch();
            }

            boolean uploadWifi = mPrefs.onlyUploadOnWifi();

            mUploadOnWifi.setChecked(uploadWifi && mUploadOnWifi != null);

            boolean downloadWifi = mPrefs.onlyDownloadOnWifi();

            mDonwloadOnWifi.setChecked(downloadWifi && mDonwloadOnWifi != null);
        }
    }
    
    private void showConnectCameraDialog() {
        // The dialog is given mHandler and a code to send back, connected or not:
        // MESSAGE_REFRESH_CAMERA_BUTTON resyncs the switch to the preference.
        ConnectCameraDialogFragment f = ConnectCameraDialogFragment.getInstance(mHandler,
                MESSAGE_REFRESH_CAMERA_BUTTON);
        f.show(getFragmentManager(), null);
    }
    
    /**
     * Any toggle, on or off, only opens the connect camera dialog. The preference is not written
     * here, and the switch is set back from it only when MESSAGE_REFRESH_CAMERA_BUTTON arrives.
     */
    private CompoundButton.OnCheckedChangeListener mCameraCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showConnectCameraDialog();
        }
    };

    
    // Handles camera switch refreshes and transfer count updates
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message m) {

            int what = m.what;

            // The no-argument Handler constructor binds it to the looper of the thread that
            // constructs the fragment. Unknown codes are ignored.
            switch (what) {

                case MESSAGE_REFRESH_CAMERA_BUTTON:
                    refreshConnectCameraSwitch();
                    break;
                    
                case MESSAGE_REFRESH_TRANSFER_COUNT:
                    updateTransferCount(m.arg1, m.arg2);
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * The switch is resynced only where LorladorUtil.hasCamera is true; otherwise it is left as it
     * is. The listener is detached around setChecked for the same reason as in onViewCreated.
     */
    private void refreshConnectCameraSwitch() {
        if (LorladorUtil.hasCamera(getActivity())) {
            mConnectCamera.setOnCheckedChangeListener(null);
            mConnectCamera.setChecked(mPrefs.isCameraConnected());
            mConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);
        }
    }
    
    private class FileTransferCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlador.android.ACTION_REFRESH_FAVORITES".equals(action) ||
                    "com.lorlador.android.ACTION_REFRESH_UPLOADS".equals(action)) {
                // Asynchronously check if there's still anything to upload/download.
                refreshTransferCount();
            }
        }
    }
    
    private class FileTransferProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS".equals(action)
                    || "com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS".equals(action)) {
                // A missing extra reads as 0, which empties the bar.
                int percentage = intent.getIntExtra("upload_percentage_done", 0);
                updateUploadProgress(percentage);
            } else if ("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS".equals(action)) {
                int percentage = intent.getIntExtra("download_percentage_done", 0);
                updateDownloadProgress(percentage);
            }

        }
    }
    
    private void refreshTransferCount() {
        // A request made while a task is still running is dropped, not queued.
        if (mFileTransferCountTask == null) {
            mFileTransferCountTask = new GetFileTransferCountTask();
            mFileTransferCountTask.execute();
        }
    }
    
    private void updateTransferCount(int upload, int download) {
        // A count of zero hides the bar and restores the plain title. For example, upload 3 and
        // download 0 show the upload bar with uploads_n_files_left formatted with 3, and hide the
        // download bar.
        if (upload == 0) {
            mUploadProgress.setVisibility(View.GONE);
            mUploadCountTextView.setText(getString(R.string.action_bar_title_uploads));
        } else {
            mUploadProgress.setVisibility(View.VISIBLE);
            mUploadCountTextView.setText(getString(R.string.uploads_n_files_left, upload));
        }

        if (download == 0) {
            mDownloadProgress.setVisibility(View.GONE);
            mDownloadCountTextView.setText(getString(R.string.action_bar_title_downloads));
        } else {
            mDownloadProgress.setVisibility(View.VISIBLE);
            mDownloadCountTextView.setText(getString(R.string.downloads_n_files_left, download));
        }
    }
    
    /**
     * Progress is set even while updateTransferCount has the bar GONE; it shows only once the bar
     * is visible again.
     */
    private void updateUploadProgress(int progress) {
        mUploadProgress.setProgress(progress);
    }
    
    private void updateDownloadProgress(int progress) {
        mDownloadProgress.setProgress(progress);
    }
    
    private class GetFileTransferCountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both counts stay 0 when the fragment is not resumed or has no activity during the query.
         */
        private int mUploadCount = 0;
        private int mDownloadCount = 0;
        
        @Override
        protected Void doInBackground(Void... params) {
            if (isResumed() && getActivity() != null) {
                ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
                NewInfraLorladorDatabase db =
                        NewInfraLorladorDatabase.getInstance(getActivity());
                // Uploads are counted for the account email from preferences; downloads come from
                // getFileToDownloadCount called with 0.
                mUploadCount = db.getCountUploadsLeft(prefs.getEmail());
                mDownloadCount = db.getFileToDownloadCount(0);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Results are dropped if the fragment has left the resumed state meanwhile.
            // dispatchMessage runs handleMessage at once on this UI thread rather than queuing the
            // message.
            if (isResumed()) {
                Message m = mHandler.obtainMessage();
                m.what = MESSAGE_REFRESH_TRANSFER_COUNT;
                m.arg1 = mUploadCount;
                m.arg2 = mDownloadCount;
                mHandler.dispatchMessage(m);
            }
            // Cleared in every case so the next refreshTransferCount can start a new task.
            mFileTransferCountTask = null;
        }
    }
}
