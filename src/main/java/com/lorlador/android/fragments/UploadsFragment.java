/*
 * Lists the signed-in account's pending uploads and lets the user start new ones by taking a
 * photo, recording a video or picking existing files. The list is filled by a loader: requery and
 * sortListBy restart it with a sort, UploadsLoader queries the database in the background, and
 * onLoadFinished swaps the cursor into UploadsAdapter. UploadsAdapter binds each row and tags it
 * with its FileToUpload. While the fragment is resumed, two local broadcast receivers either
 * refresh the list or update the visible row of the file in progress. ShowResumeButtonTask decides
 * whether the Resume button appears, and onActivityResult routes each capture, pick and
 * destination result through one shared UploadUtility.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.lorlador.android.utils.ViewUtils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment for managing uploads.
 */
public class UploadsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id used both by onCreateLoader and by the restartLoader calls in requery and
     * sortListBy; any other id makes onCreateLoader return null.
     */
    private static final int LOADER_UPLOADS = 10;
    /**
     * Passed to the connect-camera dialog along with mHandler, whose handleMessage answers this
     * code by resyncing the camera switch from preferences.
     */
    public static final int MESSAGE_REFRESH_CAMERA_BUTTON = 1001;
    public static final String FRAGMENT_TAG = UploadsFragment.class.getSimpleName();
    
    private ListView mUploadsList;
    private UploadsAdapter mUploadsAdapter;
    private View mEmptyView;
    private TextView mEmptyText1, mEmptyText2;
    private Button mEmptyUploadButton;
    private SwitchCompat mEmptyConnectCamera, mEmptyUploadOnWifi;
    private Button mResumeButton;
    
    private UploadsRefreshReceiver mRefreshReceiver;
    private IntentFilter mRefrshFilter;
    
    /**
     * Path where the camera is asked to save a photo, kept between launching the capture and
     * handling request code 6000; the video branch also uses it briefly for the resolved path, and
     * both branches reset it to null once handled.
     */
    private String mImagelocalpath = null;
    /**
     * Created lazily and kept in a field so that files added in the 6000, 7000 or 9000 branch are
     * still held when the destination arrives under request code 8000.
     */
    private UploadUtility mUploadUtility = null;
    
    private UploadsReceiver mUploadsReceiver;
    private IntentFilter mUploadsFilter;
    
    /**
     * Non-null while a resume check is running; checkForResume starts a new task only when this is
     * null, and onPostExecute sets it back to null.
     */
    private ShowResumeButtonTask mCheckResumeButtonTask = null;
    
    private ApplicationPreferences mPrefs = null;

    public static UploadsFragment newInstance() {
        return new UploadsFragment();
    }
    
    private static final String TAG = UploadsFragment.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
        // Keeps this instance, and with it mImagelocalpath and mUploadUtility, across activity
        // recreation, such as a rotation while the camera app is in front.
        setRetainInstance(true);
        mRefreshReceiver = new UploadsRefreshReceiver();
        // Matches only the refresh action; UploadsRefreshReceiver does not check the action and
        // requeries for any intent it receives.
        mRefrshFilter = new IntentFilter("com.lorlador.android.ACTION_REFRESH_UPLOADS");
        
        mUploadsReceiver = new UploadsReceiver();
        // One receiver handles progress for both manual and automatic uploads, since each action
        // carries the same extras.
        mUploadsFilter = new IntentFilter();
        mUploadsFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        mUploadsFilter.addAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
        
        mPrefs = new ApplicationPreferences(getActivity());
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_uploads, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUploadsList = (ListView)view.findViewById(R.id.uploads_list);
        // Starts with no cursor, so the empty view shows until onLoadFinished swaps in a result.
        mUploadsAdapter = new UploadsAdapter(getActivity(), null, 0);
        mUploadsList.setAdapter(mUploadsAdapter);
        
        mUploadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // bindView sets this tag, so it is the row's FileToUpload; only rows flagged as
                // short of space open the upgrade page, and taps on other rows do nothing.
                FileToUpload file = (FileToUpload) view.getTag();
                if (file != null) {
                    if (file.mIsNotEnoughSpaceToUpload) {
                        promptForUpgrade();
                    }
                }
            }
        });
        
        mResumeButton = (Button) view.findViewById(R.id.uploads_resume);
        // Hidden at first; only ShowResumeButtonTask makes it visible.
        mResumeButton.setVisibility(View.GONE);
        mResumeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // restart the pending uploads
                UploadUtility.startUploads(getActivity(), -1, true);
                // Hidden at once after restarting; a later checkForResume shows it again only if
                // uploads are still pending and no upload thread is running.
                mResumeButton.setVisibility(View.GONE);
            }
        });
        
        mEmptyView = view.findViewById(R.id.uploads_list_empty_view);
        mEmptyText1 = (TextView) view.findViewById(R.id.uploads_empty_textview1);
        mEmptyText2 = (TextView) view.findViewById(R.id.uploads_empty_textview2);
        mEmptyUploadButton = (Button) view.findViewById(R.id.uploads_empty_upload_button);
        mEmptyConnectCamera = (SwitchCompat) view.findViewById(R.id.fileactivity_connect_camera);
        mEmptyUploadOnWifi = (SwitchCompat) view.findViewById(R.id.fileactivity_upload_on_wifi);
        
        mEmptyText1.setText(R.string.uploads_empty_message1);
        // The second message is formatted with the app name and then parsed as HTML, so the string
        // resource may contain markup.
        mEmptyText2.setText(Html.fromHtml(getString(R.string.uploads_empty_message2, getString(R.string.app_name))));
        
        mEmptyUploadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on every change, including the setChecked call in updateSettings on each
                // resume, so the preference is rewritten and the event is logged then too.
                mPrefs.setOnlyUploadOnWifi(isChecked);
                FlurryAgent.logEvent("settings_OnlyuploadWiFi_v1");
                // Switching wifi-only off starts the pending uploads right away; switching it on
                // only stores the setting.
                if (!isChecked) {
                    UploadUtility.startUploads(getActivity(), -1, false);
                }
            }
        });
        
        mEmptyUploadButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the menu built in onCreateContextMenu, whose three item ids drive
                // onContextItemSelected.
                ViewUtils.openContextMenuForView(UploadsFragment.this, v);
            }
        });
        
        // The ListView shows mEmptyView whenever the adapter has no rows, including when the
        // cursor is null.
        mUploadsList.setEmptyView(mEmptyView);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu != null) {
            // Ids 1005, 1006 and 1007 must match the cases in onContextItemSelected; any other id
            // falls through to the superclass.
            menu.add(0, 1005, 0, getResources().getString(R.string.context_menu_take_photo));
            menu.add(0, 1006, 0, getResources().getString(R.string.context_menu_take_video));
            menu.add(0, 1007, 0, getResources().getString(R.string.context_menu_choose_existing));
        }
    } 
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        
        final int id = item.getItemId();
        // Builds a 14-digit timestamp, year down to second, in UTC; only the photo case uses it,
        // as the file name before ".jpg".
        String dateformat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String filename = sdf.format(new Date());
        
        switch (id) {
            case 1005:
                    // capture photo
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                     
                    String imagename = filename;
                    imagename += ".jpg";

                    File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imagename);
                    // When the public DCIM directory is missing, the error is only logged: no
                    // camera is launched and mImagelocalpath keeps its old value.
                    if (!image.getParentFile().exists()) {
                        LogUtil.e(TAG, "DCIM directory is invalid: " + image.getPath());
                    } else {
                        // Saved before launching because the 6000 branch of onActivityResult finds
                        // the photo through this field.
                        mImagelocalpath = image.getPath();
                        Uri uriSavedImage = Uri.fromFile(image);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                        
                        // Launched from the activity with request code 6000, which selects the
                        // photo branch of onActivityResult.
                        getActivity().startActivityForResult(takePictureIntent, 6000);
                    }
                break;
            case 1006:
                // capture video
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // No output location is given here; the 7000 branch reads the recording's URI from
                // the result intent's data and resolves it to a path.
                getActivity().startActivityForResult(takeVideoIntent, 7000);
                break;
            case 1007:
                // pick existing
                ViewUtils.chooseFromExisting(getActivity());
                break;
            default:
                // Items this fragment did not add are left to the superclass, whose return value
                // is passed on.
                handled = super.onContextItemSelected(item);
                break;
        }
        
        return handled;
    }
    
    /**
     * Resyncs both empty-view switches from preferences; called on each resume so changes made
     * elsewhere show up.
     */
    private void updateSettings() {
        
        // The listener is detached so that setChecked does not trigger mCameraCheckChangedListener
        // and open the connect dialog during a plain refresh.
        mEmptyConnectCamera.setOnCheckedChangeListener(null);
        mEmptyConnectCamera.setChecked(mPrefs.isCameraConnected());
        mEmptyConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);
        
        boolean uploadWifi = mPrefs.onlyUploadOnWifi();
        // The wifi listener stays attached, so a change here writes the preference back and logs
        // the analytics event.
        mEmptyUploadOnWifi.setChecked(uploadWifi);
    }
    
    /**
     * Any toggle, on or off, opens the connect dialog; the switch's new state is not stored here,
     * and refreshConnectCameraSwitch later puts it back to the stored preference.
     */
    private CompoundButton.OnCheckedChangeListener mCameraCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            showConnectCameraDialog();
        }
    };
    
    /**
     * Messages with any other "what" than MESSAGE_REFRESH_CAMERA_BUTTON are ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message m) {
            int what = m.what;

            switch (what) {
            case MESSAGE_REFRESH_CAMERA_BUTTON:
                refreshConnectCameraSwitch();
                break;
            }
        }

    };
    
    private void showConnectCameraDialog() {
        // mHandler handles only MESSAGE_REFRESH_CAMERA_BUTTON, which resyncs the switch whether
        // the camera was connected or not.
        ConnectCameraDialogFragment f = ConnectCameraDialogFragment.getInstance(mHandler,
                MESSAGE_REFRESH_CAMERA_BUTTON);
        f.show(getFragmentManager(), null);
    }
    
    private void refreshConnectCameraSwitch() {
        
        // On a device without a camera the switch is not resynced and keeps the state the user
        // left.
        if (LorladorUtil.hasCamera(getActivity())) {
            mEmptyConnectCamera.setOnCheckedChangeListener(null);
            mEmptyConnectCamera.setChecked(mPrefs.isCameraConnected());
            mEmptyConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Registered here and unregistered in onPause, so progress and refresh broadcasts sent
        // while paused are not received; the checkForResume call below catches up on the Resume
        // button.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, mRefrshFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadsReceiver, mUploadsFilter);
        
        // refresh settings
        updateSettings();
        
        checkForResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadsReceiver);
    }
    
    /**
     * Static nested class so the background load holds no reference to the fragment; it opens its
     * own preferences and database handle from the context.
     */
    private static class UploadsLoader extends AsyncLoader<Cursor> {
        private NewInfraLorladorDatabase mDb;
        private ApplicationPreferences mPrefs;
        private int mSort;
        
        public UploadsLoader(final Context context, int sort) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mPrefs = new ApplicationPreferences(context);
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = null;

            // With no account email, null is returned; onLoadFinished then swaps in null and the
            // empty view appears.
            if (mPrefs.getEmail() == null) {
                LogUtil.d(TAG, "no email found.");
            } else {
                // Queries the account's pending uploads in the order given by mSort, which is -1
                // when no sort was passed.
                c = mDb.getPendingUploadForAccount(mPrefs.getEmail(), null, -1, -1L, mSort);
            }

            return c;    
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        
        if (id == LOADER_UPLOADS) {
            // The sort the list was asked for, or the queue's order without one.
            loader = new UploadsLoader(getActivity(), args != null ? args.getInt("sort_by") : -1);
        }
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mUploadsAdapter != null) {
            mUploadsAdapter.swapCursor(cursor);
        }
        // Only an empty result hides the Resume button; a null cursor leaves it as it was.
        if (null != cursor && cursor.getCount() == 0) {
            if (mResumeButton != null) {
                mResumeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mUploadsAdapter != null) {
            // Drops the adapter's reference to the cursor the loader is about to release.
            mUploadsAdapter.swapCursor(null);
        }
    }

    /**
     * Inner, not static, because binding uses getFragmentManager, the fragment as dialog target
     * and updateUploadInProgressItem.
     */
    private class UploadsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public UploadsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView name = (TextView) view.findViewById(R.id.list_upload_item_title);
            final TextView source = (TextView) view.findViewById(R.id.list_upload_item_source);
            final TextView dest = (TextView) view.findViewById(R.id.list_upload_item_destination);
            final ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_upload_progressbar);
            final TextView percentage = (TextView) view.findViewById(R.id.list_upload_item_percentage);
            ToggleButton cancel = (ToggleButton) view.findViewById(R.id.list_upload_cancel);
            RelativeLayout pblayout = (RelativeLayout) view.findViewById(R.id.list_upload_item_progress_layout);
            TextView errorMessage = (TextView) view.findViewById(R.id.error_message);

            // A fresh object for each bind; the cancel listener below captures it, and that
            // listener is replaced on every bind, so a recycled row never cancels the file it
            // showed before.
            final FileToUpload file = new FileToUpload();
            
            FileToUpload.mapUploadFileFromCursor(cursor, file);
            
            // Rows are recycled, so progress is reset here; updateUploadInProgressItem fills in
            // real progress only for the file being uploaded now.
            pb.setProgress(0);
            percentage.setText("0%");
            // The item-click listener and UploadsReceiver both read this tag to find which file a
            // row shows.
            view.setTag(file);
            
            pb.setMax(100);
            
            if (file.mIsUploaded) {
                pblayout.setVisibility(View.GONE);
            } else {
                pblayout.setVisibility(View.VISIBLE);
            }
            
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag lookup stops a double tap from stacking a second confirmation
                    // dialog.
                    if (  getFragmentManager().findFragmentByTag("confirm_remove_a_upload") == null) {
                        // show dialog
                        ConfirmRemoveAfileUploadDialog dlgFragment = ConfirmRemoveAfileUploadDialog.newInstance(file);
                        getFragmentManager().beginTransaction();
                        // Targets this fragment with request code 4000, which onActivityResult
                        // handles by requerying and showing a toast.
                        dlgFragment.setTargetFragment(UploadsFragment.this, 4000);
                        dlgFragment.show(getFragmentManager(), "confirm_remove_a_upload");
                    }
                }
            });
            
            name.setText(file.mName);
            // strip the file name to show the containing folder
            String localpath = file.mSourcePath;
            // This strips the file name at the end to leave its folder, e.g. "/sdcard/DCIM/a.jpg"
            // with name "a.jpg" gives "/sdcard/DCIM/".
            if (localpath.endsWith(file.mName)) {
                localpath = localpath.substring(0, localpath.length() - file.mName.length());
            }
            source.setText(localpath);
            String shortDest = file.mDestinationPath;
            
            // skip the first two segments of the destination path
            if (shortDest != null && shortDest.length() > 0) {
                // Splitting "/x/y/z" gives "", "x", "y", "z"; starting at index 2 drops the empty
                // lead and "x", so the row shows "/y/z/".
                String [] folders = shortDest.split("/");
                
                String destText = File.separator;
                for (int i = 2; i < folders.length; i ++) {
                    destText += (folders[i] + File.separator);
                }
                dest.setText(destText);
            }
            
            // Finished uploads hide progress and error; others go to updateUploadInProgressItem
            // with 0 percent, which either shows the no-space error or sets up the bar.
            if (file.mIsUploaded) {
                pb.setVisibility(View.INVISIBLE);
                percentage.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.GONE);
            } else {
                updateUploadInProgressItem(view, file, 0);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.list_uploads_item, null);
            return view;
        }
    }
    
    /**
     * Remembers the last file and percentage it handled so a repeated broadcast can skip the row
     * search.
     */
    private class UploadsReceiver extends BroadcastReceiver {
        
        private int percentage = 0;
        private FileToUpload file = null;
        private FileToUpload fCamera = null;
        
        private int autop = 0;
        private int autot = 0;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent != null && (intent.getAction() == "com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS" ||
                    intent.getAction() == "com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS")) {
                
                // A broadcast without a percentage counts as 0, which in
                // updateUploadInProgressItem lets a no-space file show its error.
                int p = intent.getIntExtra("upload_percentage_done", 0);
                FileToUpload f = intent.getParcelableExtra("upload_filetoupload");
                LogUtil.v(TAG, "-------ACTION_UPLOAD_IN_PROGRESS p=" + Integer.toString(p));
                
                if (f != null) {
                    
                    // A broadcast with the same file and percentage as the last one skips the row
                    // update, but still reaches checkForResume below.
                    if (file != null && p == percentage && file.equals(f)) {
                        // nothing changed since the last broadcast
                    } else {
                        
                        file = f;
                        percentage = p;

                        // Rows are matched by the key UploadManager builds from a file, not by
                        // object identity.
                        String key = UploadManager.generateUploadKeyForFile(file);
                        View childview = null;
                        
                        // Only rows on screen are searched; a file that is scrolled off gets its
                        // progress when bindView draws it again.
                        for (int i = 0; i < mUploadsList.getChildCount() ; i++) {
                            FileToUpload file = (FileToUpload) mUploadsList.getChildAt(i).getTag();
                            String uiKey = UploadManager.generateUploadKeyForFile(file);
                            
                            if (key.equals(uiKey)) {
                                childview = mUploadsList.getChildAt(i);
                                break;
                            } 
                        }
                        
                        if (childview != null) {
                            // The broadcast percentage only decides whether a no-space error
                            // shows; the bar's value comes from the uploader's current file.
                            updateUploadInProgressItem(childview, file, percentage);
                        }
                    }
                    
                    // Every broadcast that carries a file re-checks the Resume button; the task
                    // guard keeps this to one running count.
                    checkForResume();
                }
            } 
        }
    }
    
    /**
     * Shows the no-space error when the file lacks space and the percent is 0; otherwise it shows
     * the bar and sets it only if this row's file is the one the matching uploader is sending now.
     * Other rows keep the value they already had, which is 0 right after binding.
     */
    private void updateUploadInProgressItem(View view, final FileToUpload file, final int percent) {
        String key = UploadManager.generateUploadKeyForFile(file);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_upload_progressbar);
        final TextView pc = (TextView) view.findViewById(R.id.list_upload_item_percentage);
        final TextView errorMessage = (TextView) view.findViewById(R.id.error_message);
        
        // For example, a file flagged as short of space shows the error at percent 0 but shows the
        // bar at percent 40.
        if (file.mIsNotEnoughSpaceToUpload && percent == 0) {
            // show the error
            errorMessage.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            pc.setVisibility(View.GONE);
        } else {
            errorMessage.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            pc.setVisibility(View.VISIBLE);

            UploadManager uploader = UploadManager.getInstance();

            // find the file currently being uploaded to show its progress
            FileToUpload currentfile = null;
            
            if (uploader != null) {
                currentfile = uploader.getCurrentUploadingFile();
            }

            // Camera uploads are tracked by LorladorCameraUploader, so the UploadManager file is
            // dropped first. A regular upload's key can then never light up a camera row.
            if (file.mbCameraUpload) {
                currentfile = null;
                LorladorCameraUploader cameraUploader = LorladorCameraUploader.getInstance();
                
                if (cameraUploader != null) {
                    currentfile = cameraUploader.getCurrentUploadingFile();
                }
            }
            
            String currentUploadingkey = null;
            
            if (currentfile != null) {
                currentUploadingkey = UploadManager.generateUploadKeyForFile(currentfile);
            }
            
            // The bar takes currentfile.mProgressPercent, not the percent argument; a row whose
            // key does not match is left unchanged.
            if (currentfile != null && key.equals(currentUploadingkey)) {
                pb.setProgress(currentfile.mProgressPercent);
                pc.setText(Integer.toString(currentfile.mProgressPercent) + "%");
            }
        }
    }
    
    /**
     * Counts uploads on a background thread, then on the main thread shows Resume when uploads
     * remain but neither uploader has a thread running.
     */
    private class ShowResumeButtonTask extends AsyncTask<Void, Void, Integer> {
        private NewInfraLorladorDatabase mDb;
        private ApplicationPreferences prefs;
        
        @Override
        protected void onPreExecute() {
            // Gathered on the main thread, where getActivity is read, for use by doInBackground.
            if (getActivity() != null) {
                mDb = NewInfraLorladorDatabase.getInstance(getActivity());
                prefs = new ApplicationPreferences(getActivity());
            }
        }
        
        @Override
        protected Integer doInBackground(Void... params) {
            // Asks the database for the account's upload count, with null as the folder argument.
            int countNeedToUpload = mDb.getUploadCountInFolderForAccount(prefs.getEmail(), null);
            return countNeedToUpload;
        }
        
        @Override
        protected void onPostExecute(Integer countNeedToUpload) {
            // allow the next check to run
            mCheckResumeButtonTask = null;

            // The guard is cleared before this check, so a task that finishes while paused still
            // lets onResume start a fresh one.
            if (!isResumed()) {
                return;
            }
            
            int uploadthread = 0;
            int camerauploadthread = 0;
            
            UploadManager uploader = UploadManager.getInstance();
            LorladorCameraUploader cameraUploader = LorladorCameraUploader.getInstance();
            if (uploader != null) {
                uploadthread = uploader.getUploadThreadsCount();
            }
            
            if (cameraUploader != null) {
                camerauploadthread = cameraUploader.getUploadThreadsCount();
            }

            // With 3 uploads pending and 0 threads in both uploaders the button shows; with 3
            // pending and 1 camera thread it is left as it was. This task only ever shows the
            // button, and hiding happens elsewhere.
            if (countNeedToUpload.intValue() > 0 && (uploadthread + camerauploadthread) <= 0) {
                if (isResumed()) {
                    mResumeButton.setVisibility(View.VISIBLE);
                }
            }
            
            return;
        }
    }
    
    /**
     * Starts a count only when none is running, so a burst of progress broadcasts does not queue
     * many database queries.
     */
    private void checkForResume() {
        
        if (mCheckResumeButtonTask == null) {
            mCheckResumeButtonTask = new ShowResumeButtonTask();
            mCheckResumeButtonTask.execute();
        }
    }
    
    /**
     * Restarts the loader with the stored sort, dropping any load still in progress, so the list
     * reflects the database after a change.
     */
    public void requery() {
        Bundle params = new Bundle();
        
        // query uploads
        int sort = mPrefs.getUploadsSortType();
        params.putInt("sort_by", sort);
        getLoaderManager().restartLoader(LOADER_UPLOADS, params, UploadsFragment.this);
    }
    
    /**
     * Reloads with the given sort at once and then stores it, so later requery calls keep the same
     * order.
     */
    public void sortListBy(final int sort) {
        Bundle params = new Bundle();

        params.putInt("sort_by", sort);
        getLoaderManager().restartLoader(LOADER_UPLOADS, params, UploadsFragment.this);
        mPrefs.setUploadsSortType(sort);
    }
    
    /**
     * Handles the refresh broadcast by re-checking the Resume button and reloading the list with
     * the stored sort.
     */
    private class UploadsRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkForResume(); // update upload button as well
            requery();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 4000:
                
                if (resultCode == Activity.RESULT_OK) {
                    // The removed file's name is used only in the toast.
                    String filename = intent.getExtras().getString("file_name").toString();
                    
                    // Reloads so the removed upload's row disappears.
                    requery();
                    
                    Toast.makeText(getActivity(),
                            getString(R.string.notification_upload_cancel, filename),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 6000:
                
                // Whether a photo was taken is judged by whether the file exists at the saved
                // path; the path is cleared either way, so it cannot carry over into a later
                // capture.
                if (mImagelocalpath != null && mImagelocalpath.length() > 0) {
                    File f = new File(mImagelocalpath);
                    
                    if (f != null && f.exists()) {
                        // we upload the captured image directly
                        if (mImagelocalpath != null) {
                            LogUtil.d(TAG, mImagelocalpath);
                             
                            if (mUploadUtility == null) {
                                mUploadUtility = new UploadUtility();
                            } 
                            // The previous selection is cleared, so only this photo goes to the
                            // destination chosen next; the upload itself happens in the 8000
                            // branch, which uses this same mUploadUtility.
                            mUploadUtility.resetFileList();
                            mUploadUtility.addFileToUpload(mImagelocalpath);
                            mUploadUtility.chooseUploadDestination(getActivity());
                            mImagelocalpath = null;
                        }
                    } else {
                        mImagelocalpath = null;
                    }
                }
                break;
             
            case 7000: 

                if (resultCode == Activity.RESULT_OK) {
                    Uri vid = intent.getData();
                    // Resolves the recorder's content URI to a file path, reusing mImagelocalpath
                    // to hold it until it is queued below.
                    mImagelocalpath = UploadUtility.getRealPathFromURI(getActivity(), vid);
                    
                    UploadUtility.checkTakingVideoUpload(mImagelocalpath, getActivity());
                    
                    // we upload the captured video directly
                    if (mImagelocalpath != null) {
                        LogUtil.d(TAG, mImagelocalpath);
                        
                        if (mUploadUtility == null) {
                            mUploadUtility = new UploadUtility();
                        }
                        mUploadUtility.resetFileList();
                        mUploadUtility.addFileToUpload(mImagelocalpath);
                        mUploadUtility.chooseUploadDestination(getActivity());
                        mImagelocalpath = null;
                    }
                }
                 
                break;
            case 8000:
                 
                // Proceeds only when an earlier branch has created mUploadUtility and filled its
                // file list.
                if (resultCode == 3005 && mUploadUtility != null) {
 
                    // The destination path is taken from the result's "destination_path" extra and
                    // applied to every queued file before the upload starts.
                    String dest = intent.getExtras().getString("destination_path").toString();
                    
                    mUploadUtility.setUploadPath(dest);
                    LogUtil.d(TAG, "upload destination path: " + dest);
                    mUploadUtility.upload(getActivity(), false);
                }
                 
                break;
            case 9000:
                 
                if (resultCode == 3004) {
                    if (mUploadUtility == null) {
                        mUploadUtility = new UploadUtility();
                    }
                     
                    // The picked paths replace any earlier list; when the list is null or empty,
                    // no destination step follows.
                    mUploadUtility.resetFileList();
                     
                    ArrayList<String> filesToUpload = intent.getExtras().getStringArrayList("files_to_be_uploaded");
                    mUploadUtility.setFilesToBeUploaded(filesToUpload);
                     
                    if (filesToUpload != null && filesToUpload.size() > 0) {
                        mUploadUtility.chooseUploadDestination(getActivity());
                    }
                }
                 
                break;
            default:
                break;
        }
    }

    /**
     * Opens WebViewActivity on the URL stored in preferences, passed under the "webview_url"
     * extra; it is called when a row flagged as short of space is tapped.
     */
    protected void promptForUpgrade() {

        String url = mPrefs.getCTAValue();

        Intent webView = new Intent(getActivity(), WebViewActivity.class);
        webView.putExtra("webview_url", url);
        startActivity(webView);
    }
    
}
