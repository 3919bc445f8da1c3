/*
 * Shows the photos of one album in a grid backed by a Cursor from the local database, queried off
 * the UI thread by a nested loader that takes the album id from the hosting activity's intent and
 * the sort type from preferences. Two local broadcast receivers, registered in onResume and
 * unregistered in onPause, call reload when files are renamed, deleted or favorited or when the
 * photo refresh service reports progress; its finish broadcast also stops the spinner and shows
 * the menu again. Pull-to-refresh and the refresh menu item request photos through
 * VolleyRequestManager and hide the menu meanwhile. A scroll listener turns the timestamps of the
 * first visible row into a month header, and the floating action menu starts a camera capture or a
 * file selection whose results reach UploadUtility through onActivityResult.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.adapters.GridViewAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PhotoAlbumFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseListFragment.NetworkRefreshListener, android.view.View.OnClickListener {

    // Loader Identifiers
    private static final int PHOTO_ALBUM_LOADER = 0x01;
    public static final String FRAGMENT_TAG = PhotoAlbumFragment.class.getSimpleName();
    private static final String TAG = PhotoAlbumFragment.class.getSimpleName();
    private FloatingActionMenu mFabMenu;

    private RelativeLayout mEmptyView;
    private TextView mEmptyText;

    private ApplicationPreferences mPrefs;
    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedLisener;

    private UploadUtility mUploadUtility;
    /**
     * Set when the camera button is tapped and read back when request code 6000 returns; it is
     * cleared after either outcome, so a later 6000 result without a new capture does nothing.
     */
    private String mImageLocalPath;
    private AlbumRefreshReceiver mRefreshReceiver;

    /**
     * Holds both refresh actions; AlbumRefreshReceiver reloads on either and checks for the finish
     * action itself.
     */
    private IntentFilter mRefreshFilter;

    /**
     * Both headers receive the same date text from the scroll listener, which toggles which of the
     * two is visible.
     */
    private TextView overlayHeader;
    private TextView header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new ApplicationPreferences(getActivity());
        mUploadUtility = new UploadUtility();
        // The listeners are attached once here; they only get callbacks while the receiver is
        // registered between onResume and onPause.
        mFileModificationReceiver = new FileModificationReceiver();
        mFilesFavoritedLisener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };
        // Success callbacks requery the grid; the failure callbacks are empty, so a failed delete
        // or rename leaves the grid unchanged.
        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                reload();
            }

            @Override
            public void onFileDeletedFailed() {
            }
        };

        mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {
            @Override
            public void onFileRenamed() {
                reload();
            }

            @Override
            public void onFileRenameFailed() {
            }
        };
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedLisener);
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);

        // To Handle Photos Refresh broadcast
        mRefreshReceiver = new AlbumRefreshReceiver();
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mFileModificationReceiver,
                        mFileModificationReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver,
                mRefreshFilter);
        // reload runs on every resume, so changes made while paused, when no broadcasts were
        // received, still show up.
        startOpeningRefresh();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh-finish broadcast cannot arrive while the receiver is unregistered below, so
        // the spinner is stopped and the menu shown here. Otherwise they would stay so after resume.
        mSwipeRefreshLayout.setRefreshing(false);
        setMenuVisibility(true);

        // Both receivers are registered on the same LocalBroadcastManager instance in onResume, so
        // each pause and resume keeps them paired.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mFileModificationReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_album_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mSwipeRefreshLayout is assigned here, before onResume and onPause use it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_photo_grid_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        setUpFabMenu(view);
        setRefreshListener(this);
        setSwipeOffsetPosition();
        header = (TextView) view.findViewById(R.id.heading);
        overlayHeader = (TextView) view.findViewById(R.id.overlay_header);
        mItemsView = (GridView) view.findViewById(R.id.photo_grid);
        // The adapter starts with a null cursor; onLoadFinished swaps in the loaded one.
        mItemsAdapter = new GridViewAdapter(getActivity(), null, 0, GridViewAdapter.TYPE_PHOTO_ADAPTER);
        ((GridView) mItemsView).setAdapter(mItemsAdapter);
        // The image loader keeps loading while the grid scrolls slowly, pauses only during a
        // fling, and forwards every scroll event to gridScrollListener.
        mImageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true, gridScrollListener);
        ((GridView) mItemsView).setOnScrollListener(mImageLoaderScrollListener);

        ((GridView) mItemsView).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tapped cell's tag is cast to NewInfraFileMetaData, and the album from this
                // activity's intent is passed on with the same key the loader reads.
                FlurryAgent.logEvent("photos_viewPhoto");

                Intent viewPhoto = new Intent(getActivity(), ViewPhotoActivity.class);
                viewPhoto.setAction("com.lorlador.android.activities.ACTION_VIEW_ALBUM");
                viewPhoto.putExtra("file_metadata",
                        (NewInfraFileMetaData) view.getTag());
                viewPhoto.putExtra(ViewPhotoActivity.EXTRA_CURRENT_ALBUM,
                        (Album) getActivity().getIntent().getParcelableExtra("file_metadata"));
                getActivity().startActivity(viewPhoto);
            }
        });

        mEmptyView = (RelativeLayout) view.findViewById(R.id.photo_album_empty_view);
        mEmptyText = (TextView) view.findViewById(R.id.photo_album_empty_text);
        // The text stays hidden at first; onLoadFinished shows it only after an empty result while
        // no refresh is spinning, so the grid is not labelled empty during the first fetch.
        mEmptyText.setVisibility(GridView.GONE);

        ((GridView) mItemsView).setEmptyView(mEmptyView);

        // Each new view starts a forced network fetch with the spinner shown (in onResume). The
        // menu stays hidden until ACTION_REFRESH_PHOTOS_FINISH is received.
        mOpeningRefresh = true;
        setShowContextualMenu(true);
    }

    private void setUpFabMenu(View view) {
        mFabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);

        FloatingActionButton chooseExistingFab = (FloatingActionButton) view.findViewById(R.id.choose_existing_fab);
        FloatingActionButton takePhotoButton = (FloatingActionButton) view.findViewById(R.id.take_photo_fab);

        chooseExistingFab.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        mFabMenu.setClosedOnTouchOutside(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_activity_sort_menu, menu);
        createSearchView(menu);
        // The menu is built hidden while a refresh is spinning, matching onNetworkRefresh; it is
        // shown again by the finish broadcast or in onPause.
        if(getRefreshLayout().isRefreshing()){
            setMenuVisibility(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The sort item is hidden each time the menu is prepared; findItem returns null when the
        // inflated menu lacks it.
        MenuItem menuItem=menu.findItem(R.id.menu_sort_list);
        if(menuItem!=null){
            menuItem.setVisible(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // Passing null makes onNetworkRefresh fall back to getRefreshLayout().
            onNetworkRefresh(true, null);
            break;
            case R.id.menu_sort_list:
                showSortListDialog();
                break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }

    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_sort_by_title);
        builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog looks the fragment up again in general_fragment_container and casts
                // it, so that container must hold a PhotoAlbumFragment; which is the index in
                // R.array.sort_by and is used directly as the sort type.
                PhotoAlbumFragment fragment = (PhotoAlbumFragment) mFragmentManager
                        .findFragmentById(R.id.general_fragment_container);
                fragment.sortListBy(which);
            }
        });
        builder.show();
    }

    /**
     * Reads the stored sort type each time. initLoader runs only when no loader exists, and
     * restartLoader always follows, so every call starts a new query with the current sort, even
     * right after the loader was created.
     */
    public void reload() {
        super.reload();

        Bundle bundle = new Bundle();
        int sort = mPrefs.getPhotoSortType();
        bundle.putInt(AlbumLoader.SORT_BY, sort);
        if (getLoaderManager().getLoader(PHOTO_ALBUM_LOADER) == null) {
            getLoaderManager().initLoader(PHOTO_ALBUM_LOADER, bundle, this);
        }

        getLoaderManager().restartLoader(PHOTO_ALBUM_LOADER, bundle, this);

    }

    @Override
    public void onNetworkRefresh(boolean forceRefresh, SwipeRefreshLayout refreshLayout) {
        // The swipe gesture passes its own layout; the menu path passes null.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        } else {
            getRefreshLayout().setRefreshing(true);
        }
        // forceRefresh is passed through unchanged; the menu stays hidden until
        // AlbumRefreshReceiver gets the finish action or onPause runs.
        VolleyRequestManager.getInstance(getActivity()).getPhotos(forceRefresh, null, System.currentTimeMillis());
        setMenuVisibility(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The timer started here is ended in onLoadFinished together with the item count.
        LorladorDebug.beginTimer("Photos");
        Loader<Cursor> loader = null;

        // Without an args bundle the query uses sort type 1.
        int sort = 1;
        if (args != null) {
            sort = args.getInt(AlbumLoader.SORT_BY);
        }

        switch (id) {
        case PHOTO_ALBUM_LOADER:
            // A missing album gives a null id to the loader, which passes it to getPhotos as is.
            Album album = getActivity().getIntent().getParcelableExtra("file_metadata");
            loader = new AlbumLoader(getActivity(), album == null ? null : album.mId, null, sort);
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mItemsAdapter != null) {
            ((GridViewAdapter) mItemsAdapter).changeCursorWithAnimation(cursor, !mReloading);
        }
        // Example: a finished query with zero rows and no spinner shows the no-results text and
        // hides both date headers, which would otherwise keep the last scrolled date.
        if (mItemsAdapter != null && mItemsAdapter.getCount() == 0 && !mSwipeRefreshLayout.isRefreshing()) {
            mEmptyText.setVisibility(TextView.VISIBLE);
            mEmptyText.setText(R.string.search_no_results_fonud);
            header.setVisibility(View.GONE);
            overlayHeader.setVisibility(View.GONE);
        }

        // Records the row count for the debug timer; LinkedHashMap keeps the insertion order of
        // the entries.
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        info.put("items", new Integer(cursor.getCount()).toString());
        LorladorDebug.endTimer("Photos", info);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mItemsAdapter != null) {
            ((GridViewAdapter) mItemsAdapter).changeCursor(null);
        }
    }

    /**
     * Static, so it holds no reference to the fragment. Album, filter and sort are fixed at
     * construction, so new values require restartLoader with a fresh bundle, as reload and
     * sortListBy do; this fragment always passes a null filter.
     */
    private static class AlbumLoader extends AsyncLoader<Cursor> {

        public static final String SORT_BY = "sort_by";

        private NewInfraLorladorDatabase mDb;
        private String mAlbumId;
        private String mFilter;
        private int mSort;

        public AlbumLoader(Context context, String albumId, String filter, int sort) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mAlbumId = albumId;
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            // Returns the database cursor directly; the adapter takes it over in onLoadFinished.
            Cursor c = mDb.getPhotos(mAlbumId, mFilter, mSort);
            return c;
        }
    }


    private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        // Formats a millisecond timestamp as the full month name followed by the year.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM, yyyy");
        // Records whether the content has ever extended below the screen; once set it is never
        // cleared, and it keeps the FAB from hiding on lists that fit on one screen.
        boolean viewScrolls = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            String previousDate = "";
            Cursor cursor = ((GridViewAdapter) mItemsAdapter).getCursor();
            if(visibleItemCount <= 0 || mItemsView == null || cursor == null
                    || overlayHeader == null || header == null){
                return;
            }
            // Becomes true the first time the last item is not visible.
            if (!viewScrolls && totalItemCount - 1 > view.getLastVisiblePosition()) {
                viewScrolls = true;
            }
            // lastPosition is the last cell of the first visible row. Example: first visible item
            // 6 with 3 columns gives 8; with 8 rows (0 to 7), 8 is not below the row count, so the
            // header keeps its old text for a short last row.
            int lastPosition = firstVisibleItem
                    + ((GridView) mItemsView).getNumColumns() - 1;
            if (lastPosition >= cursor.getCount()) {
                return;
            }
            cursor.moveToPosition(firstVisibleItem);
            long firstTimeStamp = cursor.getLong(cursor.getColumnIndex("original_date"));
            String firstDate = mSimpleDateFormat.format(firstTimeStamp);
            cursor.moveToPosition(lastPosition);
            String lastDate = mSimpleDateFormat.format(cursor.getLong(cursor
                    .getColumnIndex("original_date")));
            long lastTimeStamp = cursor.getLong(cursor
                    .getColumnIndex("original_date"));
            String date = firstDate;
            // A zero timestamp on either end of the row means the photo has no date, so the
            // no-date string replaces the month text.
            if (firstTimeStamp == 0 || lastTimeStamp == 0) {
                date = view.getContext().getString(R.string.no_date_photo);
            } else if (!firstDate.equals(lastDate)) {
                // When the row spans two months the header shows a range, such as the first month
                // followed by a dash and the last month.
                date = firstDate + " - " + lastDate;
            }


            if(!previousDate.equals(date)){
                previousDate = date;
                overlayHeader.setText(previousDate);
                header.setText(previousDate);
            }
            // Example: with 3 columns the overlay header appears once the first visible item is
            // past 15 and the inline header returns only at item 0; in between, both keep their
            // last visibility.
            if(firstVisibleItem > (((GridView) mItemsView).getNumColumns() * 5 )){
                overlayHeader.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
            }else if(firstVisibleItem == 0){
                overlayHeader.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
            }
            // The FAB hides once the last item is visible on a list that has scrolled, so it no
            // longer covers the last row, and it reappears as soon as that item leaves the screen.
            if(viewScrolls && view.getLastVisiblePosition() == totalItemCount - 1){
                if(mFabMenu != null){
                    mFabMenu.setVisibility(View.GONE);
                }
            }else{
                if(mFabMenu != null && mFabMenu.getVisibility() == View.GONE){
                    mFabMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Restarts the query with the chosen sort and stores it, so later reloads and resumes keep the
     * same order.
     */
    public void sortListBy(int sort) {
        Bundle args = new Bundle();
        args.putInt(AlbumLoader.SORT_BY, sort);
        getLoaderManager().restartLoader(PHOTO_ALBUM_LOADER, args, this);
        mPrefs.setPhotoSortType(sort);
    }

    /**
     * Relies on the adapter created in onViewCreated.
     */
    public int getListCount() {
        return mItemsAdapter.getCount();
    }

    /**
     * Progress and finish broadcasts both requery the grid, so photos appear while the refresh is
     * still running; only the finish action stops the spinner and shows the menu.
     */
    private class AlbumRefreshReceiver extends BroadcastReceiver {

        @Override
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Common Reload Events
            reload();

            if ((action != null) && action.equals("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH")) {
                getRefreshLayout().setRefreshing(false);
                setMenuVisibility(true);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.take_photo_fab:
            // The returned path is kept for the 6000 branch of onActivityResult.
            mImageLocalPath = FileUtil.uploadPhotoFromCamera(getActivity());
            mFabMenu.close(false);
            break;
        case R.id.choose_existing_fab:
            Intent fileExplorer = new Intent(getActivity(), FileExplorerActivity.class);
            fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
            fileExplorer.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
            // Started from the activity with code 9000; the 9000 branch of onActivityResult reads
            // the selected paths from the result.
            getActivity().startActivityForResult(fileExplorer, 9000);
            mFabMenu.close(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9000) {
            // A 3004 result carries the chosen paths under files_to_be_uploaded; they are stored,
            // and then the user is asked for a destination.
            if (resultCode == 3004) {
                ArrayList<String> filesToUpload = data.getExtras().getStringArrayList(
                        "files_to_be_uploaded");
                mUploadUtility.setFilesToBeUploaded(filesToUpload);
                mUploadUtility.chooseUploadDestination(getActivity());
            }
        } else if (requestCode == 8000) {
            // A 3005 result carries destination_path; the upload starts with the files stored
            // earlier in mUploadUtility.
            if (resultCode == 3005) {
                if (mUploadUtility != null) {

                    String uploadPath = data.getExtras().getString(
                            "destination_path");
                    mUploadUtility.setUploadPath(uploadPath);
                    mUploadUtility.upload(getActivity(), false);
                }
            }
        } else if (requestCode == 6000
                && mImageLocalPath != null && mImageLocalPath.length() > 0) {
            File f = new File(mImageLocalPath);
            if ((f != null) && f.exists()) {
                LogUtil.d(TAG, mImageLocalPath);
                // Clears any earlier list so only the new photo is uploaded.
                mUploadUtility.resetFileList();
                mUploadUtility.addFileToUpload(mImageLocalPath);
                mUploadUtility.chooseUploadDestination(getActivity());
                mImageLocalPath = null;
            } else {
                mImageLocalPath = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mFabMenu != null){
            // Closing the FAB menu without animation keeps it from still being open when the
            // fragment is shown again.
            mFabMenu.close(false);
        }
    }
}
