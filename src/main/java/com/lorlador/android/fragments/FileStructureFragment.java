/*
 * Shows one folder of the remote drive as a swipe-to-refresh list read from the local database,
 * and lets the user open files, go into subfolders, create folders and queue uploads there.
 * Navigation goes through newInstance, which stores the folder metadata; onCreate builds the id
 * path and the display path from it, and each subfolder tap replaces this fragment with a new one
 * on the back stack. onResume registers three local broadcast receivers, asks the network layer to
 * fetch the directory and restarts a loader that queries the database; the refresh-finish
 * broadcast reloads the list again and brings the menus back. Upload progress broadcasts update
 * the matching visible rows in place, and items dropped through the multi-window listener are
 * queued for upload into the current folder.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.adapters.LorladorBaseCursorAdapter;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.tasks.QueryDBforQuickActionTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContextMenuUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.ViewUtils;
import com.lorlador.android.views.FileIconView;
import com.lorlador.android.views.QuickAction.QuickAction;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Acts as its own click listener for the two FAB buttons, as the callback for its one database
 * loader, and as the network refresh listener that setupViews registers through
 * setRefreshListener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileStructureFragment extends ChromecastListFragment
        implements View.OnClickListener, 
        LoaderManager.LoaderCallbacks<Object>, 
        BaseListFragment.NetworkRefreshListener { 

    /**
     * Used as the tag when onFolderClicked replaces the container, so every folder level on the
     * back stack carries this same tag.
     */
    public static final String FRAGMENT_TAG =
            FileStructureFragment.class.getSimpleName();

    /**
     * The only loader id this fragment creates; onCreateLoader returns null for any other id.
     */
    private static final int NORMAL_FILES_LOADER = 1;

    private static final String TAG =
            FileStructureFragment.class.getSimpleName();

    /**
     * Slash-separated chain of folder ids that ends with the current folder id, built in onCreate.
     * It stays empty for the root view, where the parent metadata is null, and is used as the
     * destination for new folders, uploads, dropped files and the directory fetch.
     */
    protected String mCurrentAbsolutePathId = "";
    /**
     * The same chain built from folder names. It is shown in the header and copied into a tapped
     * subfolder's parent path, so each child level extends it by one name.
     */
    protected String mCurrentHumanReadableAbsolutePath = "";
    protected boolean mHideMirroredFolder = false;
    /**
     * Passed to setShowContextualMenu in onViewCreated; it is protected, so subclasses can change
     * it before that call.
     */
    protected boolean mContextMenuEnabled = true;
    /**
     * Gates the quick-action toggle in bindView: when false, no row shows the toggle and no
     * quick-action task is ever started.
     */
    protected boolean mQuickActionEnabled = true;
    protected ApplicationPreferences mPrefs;
    /**
     * One listener instance shared by every quick-action task that list rows start.
     */
    private  QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener =
            new QuickAction.LorladorQuickActionItemClickListener(this);
    /**
     * Set to the row's cancel button each time a cancel is tapped, before the confirmation dialog
     * opens.
     */
    private Button mCurrentCancel = null;
    /**
     * This listener and the four below are created in setupReceivers and handed to
     * mFileModificationReceiver in onCreate, so that order has to hold.
     */
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private FileModificationReceiver.OnFolderCreatedListener mFolderCreatedListener;
    private FileModificationReceiver.OnFileMovedListener mFileMovedListener;
    private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
    /**
     * Registered with the local broadcast manager in onResume and unregistered in onPause; its
     * listeners call reload to refresh the list.
     */
    private FileModificationReceiver mFileModificationReceiver;
    private ManualUploadProgressReceiver mUploadReceiver;
    /**
     * Holds the upload-in-progress and refresh-uploads actions, filled in onCreate.
     */
    private IntentFilter mUploadFilter;
    private FileStructureRefreshReceiver mRefreshReceiver;
    /**
     * Holds the refresh-progress and refresh-finish actions, filled in setupReceivers.
     */
    private IntentFilter mRefreshFilter;
    /**
     * Set as the list's empty view; onLoadFinished fills its text and arrow when the folder has no
     * rows.
     */
    private RelativeLayout mFolderEmptyView;
    private ImageView mFolderEmptyArrow;
    private TextView mFolderEmptyText;
    private View mFileListHeaderView;
    /**
     * Non-null only when the multi-window check in onCreate passes; setupViews then attaches it as
     * the drag listener of the fragment's root view.
     */
    private SMultiWindowDropListener mMultiWindowdl = null;
    /**
     * May stay null when the layout has no FAB menu, so every later use checks it first.
     */
    private FloatingActionMenu mFabMenu;

    // Hides the FAB menu when a scrollable list reaches its last item
    private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
        // Updated only when the total count is larger than or equal to the visible count; in any
        // other case it keeps its previous value.
        private boolean viewScrolls = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount > visibleItemCount) {
                viewScrolls = true;
            } else if (totalItemCount == visibleItemCount) {
                viewScrolls = false;
            }

            if (mFabMenu != null) {
                // Example: 30 rows with 10 visible means the list scrolls, so the menu hides once
                // position 29 is visible. 5 rows with 5 visible never hides it.
                // It comes back only where uploads are allowed and no refresh has hidden it.
                if (viewScrolls && view.getLastVisiblePosition() == totalItemCount - 1) {
                    mFabMenu.setVisibility(View.GONE);
                } else if (mFabMenu.getVisibility() == View.GONE && canUploadHere() && isMenuVisible()) {
                    mFabMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    protected NewInfraFileMetaData mParentFileMeta;

    /**
     * Called on a swipe gesture. setupViews sets mRefreshListener to this fragment, so a swipe
     * ends up in onNetworkRefresh with forceRefresh true, which bypasses whatever the request
     * manager would otherwise reuse.
     */
    @Override
    public void onRefresh() {
        if (mRefreshListener != null) {
            mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
        }
    }

    /**
     * Stores the metadata under "parent_file_meta". A null value means the root folder, which
     * onCreate and setupViews treat as having no header and an empty path id.
     */
    public static FileStructureFragment newInstance(NewInfraFileMetaData meta) {
        FileStructureFragment f = new FileStructureFragment();
        Bundle args = new Bundle();
        args.putParcelable("parent_file_meta", meta);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set through newInstance; a fragment created any other way has no
        // argument bundle to read here.
        mParentFileMeta =
                getArguments().getParcelable("parent_file_meta");

        mPrefs = new ApplicationPreferences(getActivity());

        // The upload receiver is only built here; it receives broadcasts only between onResume and
        // onPause.
        mUploadReceiver = new ManualUploadProgressReceiver();
        mUploadFilter = new IntentFilter();
        mUploadFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        mUploadFilter.addAction("com.lorlador.android.ACTION_REFRESH_UPLOADS");
        // Has to run before the listener assignments below, because it creates
        // mFileModificationReceiver and the five listeners they pass in.
        setupReceivers();



        // Decided here, before onViewCreated, so that setupViews finds mMultiWindowdl already
        // built when it attaches the drag listener.
        boolean multiWindow=isInMultiWindowMode();
        if(multiWindow)
        {
            setMultiWindowMode();
        }
        else{
            LogUtil.d(TAG, "----multi window is NOT on, it's OFF");
        }

        // Example: parent id path "/a/b" and id "c" give "/a/b/c", and a null parent id path gives
        // "/c". Names work the same way: parent path "/Docs" and name "Work" give "/Docs/Work".
        if (mParentFileMeta != null) {
            StringBuilder pathId = new StringBuilder();

            if (mParentFileMeta.mAbsoluteParentPathId != null) {
                pathId.append(mParentFileMeta.mAbsoluteParentPathId)
                        .append("/");
            } else {
                pathId.append("/");
            }

            pathId.append(mParentFileMeta.mId);
            mCurrentAbsolutePathId = pathId.toString();

            StringBuilder path = new StringBuilder();
            if (mParentFileMeta.mAbsoluteParentPath != null) {
                path.append(mParentFileMeta.mAbsoluteParentPath)
                        .append("/");
            } else {
                path.append("/");
            }
            path.append(mParentFileMeta.mName);
            mCurrentHumanReadableAbsolutePath = path.toString();
        }
        // Only connects listeners to the receiver; the receiver gets broadcasts once onResume
        // registers it.
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        mFileModificationReceiver.setFolderCreatedListener(mFolderCreatedListener);
        mFileModificationReceiver.setFileMovedListener(mFileMovedListener);
        mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);

        // Runs on every creation, but starts a network fetch only when the preferences hold a
        // token and no partner id yet.
        checkForAnalyticsId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, as the fragment framework attaches the
        // returned view itself.
        View view =  inflater.inflate(R.layout.fragment_file_structure,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout fileStructureLayout =
                (LinearLayout) view.findViewById(R.id.filestructure_fragment_linearlayout);
        // Runs first so that the list, adapter and swipe layout exist before the alert and
        // reminder views are added.
        setupViews(view);

        // The alert view, the backup reminder and its listeners are added only when the layout
        // holds the expected linear container.
        if (fileStructureLayout != null) {
            addOTLAlertView(fileStructureLayout);
            addCameraBackupReminder(fileStructureLayout);
            addAutoBackupReminderListeners();
        }

        setShowContextualMenu(mContextMenuEnabled);
    }

    @SuppressLint("NewApi")
    protected void setupViews(View view) {

        mFileListHeaderView = view.findViewById(R.id.file_list_header_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.file_list_swipe_refresh);

        // The swipe layout calls onRefresh on this fragment when the user pulls down.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mFabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);

        // Layouts without the FAB menu skip its setup; the scroll listener, refresh receiver and
        // onStop all check for null.
        if (mFabMenu != null) {
            setUpFabMenu(view);
        }

        // Routes onRefresh back into this fragment's own onNetworkRefresh.
        setRefreshListener(this);
        setSwipeOffsetPosition();

        // The root view has no header. In a subfolder the header shows the full name path and
        // works as a back button.
        if (mParentFileMeta == null) {
            mFileListHeaderView.setVisibility(View.GONE);
        } else {
            TextView name = (TextView) mFileListHeaderView.findViewById(R.id.file_level_name);
            name.setText(mCurrentHumanReadableAbsolutePath);
            mFileListHeaderView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Ends any open selection action mode before popping one level off the back
                    // stack.
                    if(mActionMode != null){
                        mActionMode.finish();
                    }
                    getActivity().onBackPressed();
                }

            });
        }

        // mItemsView and mItemsAdapter are inherited fields that the upload receiver and the
        // loader callbacks also read.
        mItemsView = (ListView) view.findViewById(R.id.file_list);

        LogUtil.d(TAG, "List view's id is: " + mItemsView.getId());

        mFolderEmptyView = (RelativeLayout) view.findViewById(R.id.empty_list_empty_view);
        mFolderEmptyArrow = (ImageView) view.findViewById(R.id.empty_view_arrow_image);
        mFolderEmptyText = (TextView) view.findViewById(R.id.file_list_empty_view);
        // The ListView shows this view whenever the adapter count is zero; its text is filled only
        // in onLoadFinished.
        mItemsView.setEmptyView(mFolderEmptyView);

        // Starts with no cursor; onLoadFinished swaps in the database cursor. Going through
        // getNewNormalFileAdapter lets subclasses supply their own adapter.
        mItemsAdapter = getNewNormalFileAdapter(getActivity(), null, 0);

        mItemsView.setAdapter(mItemsAdapter);
        // The scroll listener hides the FAB menu at the bottom of long lists so it doesn't cover
        // the last row.
        mItemsView.setOnScrollListener(mListScrollListener);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // The tag is the metadata bindView set on the row. Both folder types open a new
                // level; equalsIgnoreCase returns false for a null type, so such rows are treated
                // as files.
                NewInfraFileMetaData file = (NewInfraFileMetaData) view.getTag();

                if ("mirror_folder".equalsIgnoreCase(file.mType) ||
                        "folder".equalsIgnoreCase(file.mType)) {
                    onFolderClicked(file);
                } else {
                    onFileClicked(file);
                }

            }

        });
        if(mMultiWindowdl != null){
            this.getView().setOnDragListener(mMultiWindowdl);
        }
    }

    /**
     * Mirrored folders get no FAB menu at all. Elsewhere the menu shows, and when getAccountOTL is
     * true the new-folder button is hidden, leaving only upload.
     */
    private void setUpFabMenu(View view) {

        // Finds the same view again by id; the caller already found it and checked it for null.
        mFabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);
        FloatingActionButton uploadHereButton = (FloatingActionButton) view.findViewById(R.id.upload_here_fab);
        FloatingActionButton newFolderButton = (FloatingActionButton) view.findViewById(R.id.new_folder_fab);

        // Both buttons route to onClick, which tells them apart by view id.
        uploadHereButton.setOnClickListener(this);
        newFolderButton.setOnClickListener(this);
        // A touch outside the open menu collapses it.
        mFabMenu.setClosedOnTouchOutside(true);

        if (!canUploadHere()) {
            mFabMenu.setVisibility(View.GONE);
        } else {
            mFabMenu.setVisibility(View.VISIBLE);

            if (mPrefs.getAccountOTL()) {
                newFolderButton.setVisibility(View.GONE);
            } else {
                newFolderButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "receivers registered");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mFileModificationReceiver,
                        mFileModificationReceiver.getIntentFilter());

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mUploadReceiver, mUploadFilter);

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mRefreshReceiver, mRefreshFilter);

        showCameraBackupReminder(LorladorUtil.shouldShowCameraBackupReminder(getActivity()));
        onNetworkRefresh(false, mSwipeRefreshLayout);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "receivers unregistered");
        // Clears the spinner here because the finish broadcast that would clear it can't arrive
        // while the receivers are unregistered.
        mSwipeRefreshLayout.setRefreshing(false);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mFileModificationReceiver);

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mUploadReceiver);

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mFabMenu != null) {
            // Collapses the FAB menu without animation so it is closed when the fragment comes
            // back.
            mFabMenu.close(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4000 is the target request code given to ConfirmRemoveAfileUploadDialog in bindView. On
        // OK the extras must hold "file_name", which is shown in a toast while the list is
        // refreshed from the network.
        if (requestCode == 4000 &&
                resultCode == Activity.RESULT_OK) {
            String filename = data.getExtras().getString("file_name").toString();
            onNetworkRefresh(false, mSwipeRefreshLayout);
            Toast.makeText(getActivity(),
                    getString(R.string.notification_upload_cancel, filename),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_structure_activity_menu, menu);
        // Adds the search view from the base class to the inflated menu.
        createSearchView(menu);
    }

    /**
     * Refresh forces a network fetch and returns true through returnVal; sort opens the dialog;
     * every other item goes to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                FlurryAgent.logEvent("MyDrive_filter_refresh_v1");
                onNetworkRefresh(true, mSwipeRefreshLayout);
                break;
            case R.id.menu_sort_list:
                showSortListDialog();
                return true;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sort_by_title);

        // The index tapped in the sort_by array is passed straight through as the sort type.
        builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Looks up the fragment currently in the container rather than using this one, so
                // the sort applies to the visible level; the cast requires that fragment to be of
                // this class.
                FileStructureFragment fragment = (FileStructureFragment) mFragmentManager
                        .findFragmentById(R.id.general_fragment_container);

                fragment.sortListBy(which);
            }
        });
        builder.show();
    }

    protected void onFolderClicked(NewInfraFileMetaData file) {
        FlurryAgent.logEvent("openfolder_v1");

        //Reset the parent's folder path just in case we go to the folder
        file.mAbsoluteParentPath = mCurrentHumanReadableAbsolutePath;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The child fragment builds its own paths in onCreate from this metadata, so the parent
        // path set above makes its header read as the current path plus "/" plus the folder name.
        FileStructureFragment fragment = newInstance(file);

        transaction.replace(R.id.general_fragment_container,
                fragment, FileStructureFragment.FRAGMENT_TAG);

        // Adding to the back stack lets the back key and the header tap return to this folder.
        transaction.addToBackStack(null);
        transaction.commit();
    }


    protected void onFileClicked(NewInfraFileMetaData file) {

        FlurryAgent.logEvent("folders_viewFile");

        String mime = file.mMime;
        Bundle b = null;

        // A mime type containing "image" or "audio" adds an action extra to the bundle; other
        // types and a null mime pass a null bundle.
        if (mime != null) {

            if (mime.contains("image")) {
                b = new Bundle();
                b.putString("com.lorlador.android.ACTION",
                        "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER");
            } else if (mime.contains("audio")) {
                b = new Bundle();
                b.putString("com.lorlador.android.ACTION",
                        "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER");
            }
        }

        // When getIntentForMime returns null, no activity is started and the tap does nothing.
        Intent action = LorladorUtil.getIntentForMime(getActivity(), file, b);

        if (action != null) {
            startActivity(action);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.new_folder_fab:
                FlurryAgent.logEvent("MyDrive_plusicon_newfolder_v1");
                // The new folder is created under the current id path; for the root view that is
                // the empty string.
                CreateFolderFragment createFolder = CreateFolderFragment
                        .newInstance(getCurrentAbsolutePathId());
                // commitAllowingStateLoss lets the dialog fragment be added even after the
                // activity has saved its state, without an exception.
                mFragmentManager.beginTransaction().add(createFolder, null).commitAllowingStateLoss();
                mFabMenu.close(false);
                break;
            case R.id.upload_here_fab:
                FlurryAgent.logEvent("MyDrive_plusicon_uploadhere_v1");
                Intent fileExplorer = new Intent(getActivity(), FileExplorerActivity.class);
                fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
                // Tells the file picker to upload into the current id path.
                fileExplorer.putExtra("upload_destination",
                        getCurrentAbsolutePathId());

                startActivityForResult(fileExplorer,
                        5000);
                mFabMenu.close(false);
                break;
            default:
                break;
        }

    }

    protected NormalFileAdapter getNewNormalFileAdapter(Context context,
                                                Cursor c,
                                                int flags) {
        return new NormalFileAdapter(context, c, flags);
    }

    @SuppressWarnings("deprecation")
    public void onNetworkRefresh(boolean forceRefresh,
            SwipeRefreshLayout refreshLayout) {
                setMenuVisibility(false);
                if (mFabMenu != null) {
                    mFabMenu.setVisibility(View.GONE);
                }
                // A null layout argument falls back to the base class's refresh layout.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(true);
                } else {
                    getRefreshLayout().setRefreshing(true);
                }
                VolleyRequestManager.getInstance(getActivity()).getDirectory(forceRefresh, mCurrentAbsolutePathId, System.currentTimeMillis());
            }

    /**
     * Works only while the fragment is attached. It reads the saved sort type so the new query
     * keeps the user's last choice, then starts the loader when it is missing and restarts it in
     * every case.
     */
    public void reload() {
        super.reload();
        Loader<Object> loader = null;

        if (isAdded()) {
            int sort = mPrefs.getMyInfiniteDriveSortType();
            Bundle bundle = new Bundle();
            bundle.putInt("sort_by", sort);

            loader = getLoaderManager()
                    .getLoader(NORMAL_FILES_LOADER);

            if (loader == null) {
                getLoaderManager().initLoader(
                        NORMAL_FILES_LOADER, bundle, this);
            }

            getLoaderManager().restartLoader(NORMAL_FILES_LOADER, bundle, this);
            LogUtil.d(TAG, "Need to restart the loader");

        }

    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        // Timer closed in onLoadFinished with the row count.
        LorladorDebug.beginTimer("My Drive");

        Loader<Object> loader = null;
        int sort = 0;

        // Missing arguments leave the sort type at 0.
        if (args != null) {
            sort = args.getInt("sort_by");
        }
        switch (id) {
            case NORMAL_FILES_LOADER:
                String parentId = null;
                // The root view, with null metadata, queries with a null parent id.
                if (mParentFileMeta != null) {
                    parentId = mParentFileMeta.mId;
                }
                // The filter argument is always null from this fragment.
                loader = new NormalFileLoader(getActivity(), parentId, null, sort);
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        LogUtil.d(TAG, "Loader is finished");
        if (mItemsAdapter != null) {
            ((CursorAdapter) mItemsAdapter).swapCursor((Cursor) data);
        }

        // The empty message is set only when no refresh spinner is running and the adapter has
        // zero rows. When hosted in FileStructureActivity it is replaced by an HTML message and an
        // arrow.
        if (mSwipeRefreshLayout != null) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                if (mItemsAdapter != null && mItemsAdapter.getCount() == 0) {
                    mFolderEmptyText.setVisibility(View.VISIBLE);

                    mFolderEmptyText.setText(getText(R.string.folder_empty_message));

                    if (getActivity() instanceof FileStructureActivity) {
                        mFolderEmptyArrow.setVisibility(View.VISIBLE);
                        mFolderEmptyText.setText(Html.fromHtml(getString(R.string.empty_mydrive_folder_message)));
                    }
                }
            }
        }

        // A null result skips closing the debug timer.
        if (data != null) {
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            info.put("items", Integer.valueOf(((Cursor) data).getCount()).toString());
            LorladorDebug.endTimer("My Drive", info);
        }
    }

    public void onLoaderReset(Loader<Object> loader) {
        // Hands the adapter a null cursor so it drops its reference to the loader's cursor before
        // the loader releases it.
        if (mItemsAdapter != null && mItemsAdapter instanceof NormalFileAdapter) {
            ((CursorAdapter) mItemsAdapter).swapCursor(null);
        }
    }
    
    /**
     * Filtering here just reloads with the stored sort type; the loader is always built with a
     * null filter.
     */
    protected void applyFilter() {
        reload();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = true;

        // Each listed item id goes to ContextMenuUtils and the method returns true; any other id
        // is left to the base class.
        switch (item.getItemId()) {
        case 1000:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1001:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1002:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1003:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1004:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1008:
            ContextMenuUtils.menuSelected(this, item);
            break;
        case 1010:
            ContextMenuUtils.menuSelected(this, item);
            break;
        default:
            returnVal = super.onContextItemSelected(item);
        }

        return returnVal;
    }

    /**
     * The root view always allows uploads; a mirrored parent folder never does. The FAB setup, the
     * scroll listener and the refresh receiver all check this.
     */
    public boolean canUploadHere() {
        return mParentFileMeta == null || !mParentFileMeta.mIsMirrored;
    }

    public String getCurrentAbsolutePathId() {
        return mCurrentAbsolutePathId;
    }


    /**
     * Returns the parent path plus "/" plus the folder name, or null at the root.
     */
    public String getAbsoluteParentPath() {
        return mParentFileMeta != null ?
                mParentFileMeta.mAbsoluteParentPath + "/" +
                        mParentFileMeta.mName :
                null;
    }

    public BaseAdapter getCurrentAdapter() {
        return mItemsAdapter;
    }

    /**
     * Restarts the loader at once with the new sort, then saves it so later reload calls use the
     * same order.
     */
    public void sortListBy(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);
        int loaderId = NORMAL_FILES_LOADER;
        getLoaderManager().restartLoader(loaderId, bundle, this);
        mPrefs.setMyInfiniteDriveSortType(sort);
    }

    /**
     * Fetches the ids only when an access token exists and no partner id is stored yet. The call
     * runs on a separate thread; the result is read at indexes 0, 1 and 2 as partner, user and
     * account ids, and any exception leaves the preferences unchanged.
     */
    private void checkForAnalyticsId() {
        final String analyticsPartnerId = mPrefs.getAnalyticsPartnerId();


        if (mPrefs.getAccessToken() != null && analyticsPartnerId == null) {
            Thread analyticsFetcher = new Thread() {
                @Override
                public void run() {
                    NewInfraLorladorApi api =
                            NewInfraLorladorApi.getInstance(getActivity().getApplicationContext());

                    try {
                        String[] analytics = api.getAnalyticsId();

                        if (analytics != null && mPrefs != null) {
                            mPrefs.setAnalyticsPartnerId(analytics[0]);
                            mPrefs.setAnalyticsUserId(analytics[1]);
                            mPrefs.setAnalyticsAccountId(analytics[2]);
                        }
                    } catch (Exception e) {

                    }
                }
            };

            analyticsFetcher.start();
        }
    }

    /**
     * Binds database rows to file list rows. Each row's tag becomes its metadata, which the item
     * click handler and the upload receiver read back later.
     */
    protected class NormalFileAdapter extends LorladorBaseCursorAdapter {

        private LayoutInflater mInflater;
        /**
         * When false, files, untyped rows and mirrored items are shown in grey; only the
         * four-argument constructor sets it.
         */
        private boolean mFileSelectable = true;
        /**
         * Tapping the not-enough-space error on a row calls promptForUpgrade.
         */
        private View.OnClickListener mOTLErrorOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForUpgrade();
            }
        };

        public NormalFileAdapter(Context context,
                                 Cursor c,
                                 int flags) {
            super(context, c, flags);

            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public NormalFileAdapter(Context context,
                                 Cursor c,
                                 int flags,
                                 boolean fileSelectable) {
            super(context, c, flags);

            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mFileSelectable = fileSelectable;
        }

        @Override
        public View newView(Context context,
                            Cursor cursor,
                            ViewGroup parent) {

            // Inflated with a null parent; bindView fills in every part of the row.
            View view = mInflater.inflate(R.layout.list_file_structure_item,
                    null);

            return view;
        }

        @Override
        public void bindView(final View view,
                             final Context context,
                             final Cursor cursor) {
            FileIconView icon = (FileIconView) view.findViewById(R.id.list_file_structure_item_icon);
            TextView name = (TextView) view.findViewById(R.id.list_file_structure_item_title);
            TextView info = (TextView) view.findViewById(R.id.list_file_structure_item_info);
            final ToggleButton quickaction = (ToggleButton) view.findViewById(R.id.list_file_structure_item_quickaction);
            LinearLayout uploadInfoLayout = (LinearLayout) view.findViewById
                    (R.id.list_file_structure_upload_layout);
            final Button uploadCancel = (Button) view.findViewById
                    (R.id.list_file_structure_item_cancel);
            final TextView uploadErrorMessage = (TextView) view.findViewById
                    (R.id.list_upload_error_message);

            // Metadata is rebuilt on each bind. Rows are recycled, so the visibility and colour of
            // each part below are set on every path through this method.
            final NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(cursor);

            view.setTag(meta);
            icon.setFileMetaData(meta);

            name.setTag("quickaction_item_name");
            info.setTag("quickaction_item_info");
            // The position is captured now because the quick-action task runs later, after the
            // cursor may have moved.
            final int cursorPosition = cursor.getPosition();


            // The toggle shows only for uploaded items when quick actions are enabled, no action
            // mode is open and the item is not a mirror folder. INVISIBLE keeps its space so rows
            // stay aligned.
            if (meta.mIsUploaded) {
                if (mQuickActionEnabled) {

                    if (mActionMode == null && !"mirror_folder".equals(meta.mType)) {
                        quickaction.setVisibility(View.VISIBLE);
                    } else {
                        quickaction.setVisibility(View.INVISIBLE);
                    }
                } else {
                    quickaction.setVisibility(View.INVISIBLE);
                }
            } else {
                quickaction.setVisibility(View.INVISIBLE);
            }

            if (mQuickActionEnabled) {

                if (quickaction.isEnabled()) {

                    // Posted so it runs after layout, when the toggle's bounds are known; it grows
                    // the touch area by 50 on each side.
                    view.post(ViewUtils.increaseHitRegion(view, quickaction, 50, 50, 50, 50));

                    quickaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the checked transition starts a task; it runs on the thread
                            // pool executor, so tasks from several rows can run in parallel.
                            if (isChecked) {
                                QueryDBforQuickActionTask quickActionTask = new QueryDBforQuickActionTask(getActivity(),
                                        meta, cursorPosition, view, quickaction,
                                        mActionItemClickListener, true);
                                quickActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        }
                    });
                }
            }

            uploadCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentCancel = uploadCancel;
                    // The tag check keeps a second tap from opening a second confirmation dialog.
                    if (getFragmentManager().findFragmentByTag("confirm_remove_a_upload") == null) {
                        // Describes the pending upload by name, source path, destination id path
                        // and camera flag.
                        FileToUpload filetoUpload = new FileToUpload();
                        filetoUpload.mName = meta.mName;
                        filetoUpload.mSourcePath = meta.mLocalPath;
                        filetoUpload.mDestinationPath = meta.mAbsoluteParentPathId;
                        filetoUpload.mbCameraUpload = meta.mCameraUpload;

                        if (filetoUpload != null) {
                            ConfirmRemoveAfileUploadDialog dlgFragment =
                                    ConfirmRemoveAfileUploadDialog.newInstance(filetoUpload);
                            // The target request code 4000 is what onActivityResult checks for
                            // after the dialog returns.
                            dlgFragment.setTargetFragment(FileStructureFragment.this,
                                    4000);
                            dlgFragment.show(getFragmentManager(),
                                    "confirm_remove_a_upload");
                        }
                    }
                }
            });

            // A pending upload has a non-empty local path, is not a folder and is not yet
            // uploaded; its info line shows the source folder.
            if (isPendingUploadItem(meta)) {

                String sourceText = meta.mLocalPath;
                // Strips the name at the end to show the source folder. Example:
                // "/sdcard/DCIM/a.jpg" with name "a.jpg" gives "/sdcard/DCIM/".
                if (sourceText.endsWith(meta.mName)) {
                    sourceText = sourceText.substring(0, sourceText.length() - meta.mName.length());
                }

                uploadCancel.setVisibility(View.VISIBLE);
                info.setText(sourceText);

                // Without enough space, the error line, with its upgrade click, replaces the
                // progress layout.
                if (meta.mNotEnoughSpaceToUpload) {

                    uploadErrorMessage.setVisibility(View.VISIBLE);
                    uploadErrorMessage.setOnClickListener(mOTLErrorOnClickListener);
                    uploadInfoLayout.setVisibility(View.GONE);

                } else {

                    uploadInfoLayout.setVisibility(View.VISIBLE);
                    uploadErrorMessage.setVisibility(View.GONE);
                }
            } else {
                uploadInfoLayout.setVisibility(View.GONE);
                uploadCancel.setVisibility(View.GONE);
                uploadErrorMessage.setVisibility(View.GONE);
                name.setTextColor(getResources().
                        getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().
                        getColor(R.color.list_view_item_text_color));
            }

            // In the choose-destination screen, folders that are themselves being moved are greyed
            // so they are not picked as their own destination.
            boolean bIsMovingFolder = false;
            if (getActivity() instanceof FileChooseDestinationActivity) {
                if (meta.mType != null && meta.mType.equals("folder")) {
                    bIsMovingFolder = ((FileChooseDestinationActivity)getActivity())
                            .isCurrentMetaFilesToMove(meta);
                }
            }

            // && binds tighter than ||, so a row is grey when the adapter is not selectable and
            // the item is untyped, a file or mirrored, or when it is a folder being moved.
            // Example: a selectable adapter greys a moving folder but shows a plain file normally.
            if (!mFileSelectable && (meta.mType == null ||
                    meta.mType.equals("file") || meta.mIsMirrored) ||
                    bIsMovingFolder) {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
            } else {
                name.setTextColor(getResources().
                        getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().
                        getColor(R.color.list_view_item_text_color));
            }

            // Runs after the colours are set, since setFileInfo changes only text and visibility.
            setFileInfo(name, info, meta);
        }

        private void setFileInfo(TextView fileName,
                                 TextView fileInfo,
                                 NewInfraFileMetaData meta) {
            fileName.setText(meta.mName);
            String fileType = meta.mType;

            // Folder rows hide the info line; a null type keeps it visible.
            if (fileType != null &&
                    (fileType.equals("folder") ||
                            fileType.equals("mirror_folder"))) {
                fileInfo.setVisibility(View.GONE);
            } else
                fileInfo.setVisibility(View.VISIBLE);

            // The size is stored as a string and parsed to a long; for example "2048" is formatted
            // with the second argument true. A bad number only logs, leaving whatever text the
            // info line already had.
            if (meta.mSize != null && meta.mIsUploaded) {
                try {
                    fileInfo.setText(StorageUtil
                            .humanReadableByteCount(
                                    Long.valueOf(meta.mSize),
                                    true));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        private boolean isPendingUploadItem(NewInfraFileMetaData meta) {
            return meta.mLocalPath != null &&
                    !meta.mLocalPath.isEmpty() &&
                    (meta.mType == null ||
                            !meta.mType.equals("folder")) &&
                    !meta.mIsUploaded;
        }

        /**
         * Rows not yet uploaded are disabled, so the ListView delivers no item clicks for them; a
         * null metadata result keeps the row enabled.
         */
        public boolean isEnabled(int position) {
            boolean enabled = true;
            Cursor cursor = (Cursor) getItem(position);
            NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(cursor);

            if (meta != null && !meta.mIsUploaded) {
                enabled = false;
            }

            return enabled;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; AsyncLoader runs loadInBackground off the
     * UI thread, and the cursor is delivered to onLoadFinished.
     */
    private static class NormalFileLoader extends AsyncLoader<Object> {
        private NewInfraLorladorDatabase mDb;
        private String mParentId;
        private String mFilter;
        private int mSort;

        public NormalFileLoader(Context context,
                                String parentId,
                                String filter,
                                int sort) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mParentId = parentId;
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            LogUtil.d(TAG, "Get content with parent id: " + mParentId);
            // Returns rows whose parent is mParentId, with the stored filter and sort.
            Cursor c = mDb.getItemsInPathAsCursor(mParentId, mFilter, mSort);
            return c;
        }

    }


    /**
     * Rebuilds the upload key from the row's metadata and compares it with the key of the file
     * UploadManager is sending now. Only the matching row shows the real percentage; any other
     * pending row is reset to 0%.
     */
    private void updateUploadInProgressItem(View view, final NewInfraFileMetaData meta) {
        FileToUpload filetoUpload = new FileToUpload();
        filetoUpload.mName = meta.mName;
        filetoUpload.mSourcePath = meta.mLocalPath;
        filetoUpload.mDestinationPath = meta.mAbsoluteParentPathId;
        filetoUpload.mbCameraUpload = meta.mCameraUpload;
        String key = UploadManager.generateUploadKeyForFile(filetoUpload);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_file_structure_upload_layout);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_file_structure_item_progressbar);
        TextView percentage = (TextView) view.findViewById(R.id.list_file_structure_item_percentage);
        Button cancel = (Button) view.findViewById(R.id.list_file_structure_item_cancel);
        TextView uploaderrorMessage = (TextView) view.findViewById
                (R.id.list_upload_error_message);
        TextView name = (TextView) view.findViewById(R.id.list_file_structure_item_title);
        TextView info = (TextView) view.findViewById(R.id.list_file_structure_item_info);

        // Without enough space, the row shows the error and the cancel button but no progress bar
        // or percentage.
        if (meta.mNotEnoughSpaceToUpload) {
            uploaderrorMessage.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            percentage.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);


        } else {
            uploaderrorMessage.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            percentage.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);

            // Starts from 0 each time, so a row that is not the current upload never keeps a stale
            // percentage.
            pb.setMax(100);
            pb.setProgress(0);

            percentage.setText("0%");
            name.setTextColor(getResources()
                    .getColor(R.color.list_view_item_text_color));
            info.setTextColor(getResources()
                    .getColor(R.color.list_view_item_text_color));


            UploadManager uploader = UploadManager.getInstance();
            FileToUpload currentfile = null;
            if (uploader != null)
                currentfile = uploader.getCurrentUploadingFile();
            String currentUploadingkey = null;
            if (currentfile != null) {
                currentUploadingkey = UploadManager.generateUploadKeyForFile(currentfile);
            }

            // Example: the current file is at 42% and its key matches, so the bar is set to 42 and
            // the text to "42%".
            if ((currentfile != null) && (key.equals(currentUploadingkey))) {
                pb.setProgress(currentfile.mProgressPercent);

                percentage.setText(Integer.toString(currentfile.mProgressPercent) + "%");
            }
        }
    }

    /**
     * Registered only while resumed. It updates rows for progress broadcasts and reloads the list
     * for refresh-uploads broadcasts.
     */
    private class ManualUploadProgressReceiver extends BroadcastReceiver {

        /**
         * Last percentage and file handled, kept so repeated broadcasts can be skipped.
         */
        private int percentage = 0;
        private FileToUpload file = null;

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d("Progress", "upload progress receiver with action: " + intent.getAction());
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS")) {
                    int p = intent.getIntExtra("upload_percentage_done", 0);

                    FileToUpload f = intent.getParcelableExtra("upload_filetoupload");

                    LogUtil.d("Progress", "progress is: " + p);

                    // Skips a broadcast that repeats the last file at the same percentage.
                    // Example: two broadcasts for one file at 30% do work only once, while a
                    // following 31% is handled.
                    if (f != null && mItemsView != null &&
                            (file == null || p != this.percentage || !file.equals(f))) {
                        file = f;

                        this.percentage = p;

                        int position = -1;
                        NewInfraFileMetaData fs = null;

                        // Searches only the visible child views, whose tags bindView set, matching
                        // on destination id path, name and source path. A file whose row is
                        // scrolled off screen causes no update.
                        for (int i = 0; i < mItemsView.getChildCount(); i++) {
                            fs = (NewInfraFileMetaData) mItemsView.getChildAt(i).getTag();
                            String destpath = file.mDestinationPath;
                            if (destpath.equals(fs.mAbsoluteParentPathId) &&
                                    file.mName.equals(fs.mName) &&
                                    (file.mSourcePath.equals(fs.mLocalPath))) {
                                position = i;
                                break;
                            }
                        }

                        if (position >= 0) {
                            // Copies the space flag onto the row's metadata so
                            // updateUploadInProgressItem picks the error layout.
                            fs.mNotEnoughSpaceToUpload = file.mIsNotEnoughSpaceToUpload;
                            View view = mItemsView.getChildAt(position);

                            if (view != null &&
                                    ViewUtils.isFragmentUIActive(FileStructureFragment.this)) {
                                updateUploadInProgressItem(view, fs);

                                // At 100%, inside FileStructureActivity and with a refresh
                                // listener set, the list reloads so the row turns into an uploaded
                                // item.
                                if (this.percentage == 100) {
                                    if (getActivity() instanceof FileStructureActivity) {
                                        if (mRefreshListener != null) {
                                            reload();
                                        }
                                    }
                                }
                                return;
                            }
                        }
                    }
                } else if (action.equals("com.lorlador.android.ACTION_REFRESH_UPLOADS")) {
                    // Any refresh-uploads broadcast reloads the whole list from the database.
                    reload();
                }
            }
        }
    }

    /**
     * Its filter also includes the progress action, but only the finish action does anything here.
     */
    private class FileStructureRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Refresh receiver called " + intent.getAction());
            if (intent.getAction().
                    equals("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH")) {
                // After the network refresh completes, the database is reread and the spinner, FAB
                // and options menu that onNetworkRefresh hid are restored.
                reload();
                getRefreshLayout().setRefreshing(false);
                // The FAB comes back only where uploads are allowed, so mirrored folders stay
                // without it.
                if (mFabMenu != null && canUploadHere()) {
                    mFabMenu.setVisibility(View.VISIBLE);
                }

                setMenuVisibility(true);
            }
        }
    }


    /**
     * Has to run before onCreate attaches the listeners. Every success callback reloads the list,
     * a failed delete also reloads, failed create and rename do nothing, and a move reloads only
     * inside FileStructureActivity.
     */
    private void setupReceivers() {
        mFileModificationReceiver = new FileModificationReceiver();

        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            public void onFileDeletedSuccess() {
                reload();
            }

            public void onFileDeletedFailed() {
                reload();
            }
        };

        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            public void onFilesFavorited() {
                reload();
            }
        };

        mFolderCreatedListener = new FileModificationReceiver.OnFolderCreatedListener() {
            public void onFolderCreatedSuccess() {

                reload();
            }

            public void onFolderCreatedFailed() {

            }
        };

          mFileMovedListener = new FileModificationReceiver.OnFileMovedListener() {
            @Override
            public void onFileMoved(String fileName) {
                LogUtil.d("Move", "Received broadcast that file moved");
                if (getActivity() instanceof FileStructureActivity) {
                    reload();
                }
            }
        };

        mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {
            public void onFileRenamed() {
                reload();
            }

            public void onFileRenameFailed() {

            }
        };

        mRefreshReceiver = new FileStructureRefreshReceiver();
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
    }

    /**
     * Builds the drop listener that setupViews attaches to the root view; every dropped URI item
     * is queued for upload into the current folder on a background thread.
     */
    private void setMultiWindowMode() {
        LogUtil.d(TAG, "multi window is on");
        mMultiWindowdl = new SMultiWindowDropListener() {
            private String mFilepathname = null;
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onDrop(DragEvent event) {
                // A drop with no clip data is ignored inside uploadClipData.
                ClipData clipData = event.getClipData();
                uploadClipData(clipData);
            }

            private String getRealPathFromURI(Uri contentURI) {
                String result;
                Cursor cursor = getActivity()
                        .getContentResolver().
                                query(contentURI, null, null, null, null);
                // With no content provider row or no "_data" path in it, the URI path is used
                // directly. Otherwise the "_data" column holds the file path.
                if (cursor == null) {
                    result = contentURI.getPath();
                }
                else {
                    int idx = cursor.getColumnIndex("_data");
                    // If the cursor has no first row or no "_data" column, the result is null,
                    // which the next check replaces with the URI path.
                    result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
                    cursor.close();
                    if (result == null) {
                        result = contentURI.getPath();
                    }
                }
                return result;
            }


            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void uploadClipData(final ClipData data){
                if(data != null){
                    // A separate thread keeps the content resolver queries and the database writes
                    // off the UI thread.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            int count = data.getItemCount();
                            // Preferences are built once for the whole drop and supply the account
                            // email for every queued item.
                            ApplicationPreferences pref = new ApplicationPreferences(getActivity().getApplicationContext());

                            for (int i = 0; i < count; i++) {
                                ClipData.Item item = data.getItemAt(i);
                                if (item.getText() != null) {
                                    LogUtil.i(TAG, "SMultiWindowDropListener text : " + item.getText());
                                }
                                if (item.getUri() != null) {
                                    Uri uri = item.getUri();
                                    String s = getRealPathFromURI(uri);
                                    mFilepathname = s;
                                    File f = new File(mFilepathname);
                                    // A dropped directory is rejected with a toast posted to the
                                    // UI thread, and the loop moves on to the next item.
                                    if(f.isDirectory()){
                                        getActivity().runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.drag_and_drop_folder_not_allowed, Toast.LENGTH_LONG).show();
                                            }

                                        });
                                        continue;
                                    }
                                    LogUtil.i(TAG, "SMultiWindowDropListener getUri : " + item.getUri() + "path: " + mFilepathname);

                                    // Example: "/sdcard/Download/report.pdf" splits into segments
                                    // whose last one, "report.pdf", becomes the upload name.
                                    String[] segments = mFilepathname.split("/");
                                    String fileName = segments[segments.length - 1];

                                    if (fileName != null
                                            && mFilepathname != null
                                            && getCurrentAbsolutePathId() != null) {
                                        NewInfraLorladorDatabase db = NewInfraLorladorDatabase
                                                .getInstance(getActivity());

                                        // Queues the file into the current id path under the
                                        // account email; the list shows it as a pending upload
                                        // after the next reload.
                                        db.queueForUpload(fileName, mFilepathname,
                                                getCurrentAbsolutePathId(), pref.getEmail(),
                                                false, false);
                                    }


                                }
                                if (item.getIntent() != null) {
                                    LogUtil.i(TAG, "SMultiWindowDropListener getIntent : " + item.getIntent().getAction());
                                }
                            }
                            // Starts the upload service once after the loop, even when no item was
                            // queued.
                            UploadManager.startUploadService(getActivity(), false);
                        }
                    }).start();
                }
            }
        };
    }

    /**
     * Support is checked once in onCreate; when it returns false no drop listener is built.
     */
    private boolean isInMultiWindowMode() {
        return SMultiWindowManager.isMultiWindowSupport(getActivity());
    }

}
