/*
 * Shows the user's photo albums in a grid. The albums are read from the local database by a
 * background cursor loader and sorted by a saved preference, and a pull-to-refresh spinner fetches
 * them again from the server. Two local broadcast receivers are registered only between onResume
 * and onPause: one reloads when files are favorited, and the other reloads on refresh progress and
 * finish, and on finish also stops the spinner and shows the menu again. reload and sortListBy
 * both restart the same loader with a "sort_by" bundle. onLoadFinished swaps the cursor into the
 * adapter and, when the grid is empty and no refresh is running, offers camera and file-explorer
 * buttons whose request codes onActivityResult turns into uploads.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.PhotoAlbumActivity;
import com.lorlador.android.adapters.GridViewAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * This fragment is responsible for showing a list of Photo albums.
 * It also implements the loader methods to load data from a local database 
 * and implements the SwipeRefresh mechanism as well
 */
public class PhotoAlbumsFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseListFragment.NetworkRefreshListener {

    /** The Constant FRAGMENT_TAG. */
    public static final String FRAGMENT_TAG = PhotoAlbumsFragment.class.getSimpleName();
    
  //Log cat TAG
    private static final String TAG = PhotoAlbumsFragment.class.getSimpleName();

    /** The Constant PHOTO_ALBUMS_LOADER. */
    private static final int PHOTO_ALBUMS_LOADER = 1;
    
    /** The m local broadcast receiver. */
    private FileModificationReceiver mFileModificationReceiver;

    /** The m refresh receiver. */
    private PhotoAlbumsRefreshReceiver mRefreshReceiver;

    /** The m files favorited listener. */
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;

    /** The m refresh filter. */
    private IntentFilter mRefreshFilter;

    /** The m prefs. */
    private ApplicationPreferences mPrefs;

    /** The m empty view. */
    private RelativeLayout mEmptyView;

    /** The m empty text. */
    private TextView mEmptyText;
    
    /** Upload Utility object */
    private UploadUtility mUploadUtility = null;
    
    /** The file path of the image captured by the camera while coming from the camera button in empty screen */
    private String mImagelocalpath;

    /** The m empty camera button. */
    private Button mEmptyTakePhoto;

    /** The m empty folder button. */
    private Button mEmptyChooseExisting;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new ApplicationPreferences(getActivity());

        // Listen for files favorited so we know when to reload.
        mFileModificationReceiver = new FileModificationReceiver();
        // Favoriting changes what the album cursor shows, so the listener only reloads; it is
        // attached here but receives nothing until onResume registers the receiver.
        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);

        // Listen for local broadcasts that this fragment needs to take action.
        mRefreshReceiver = new PhotoAlbumsRefreshReceiver();
        // Both actions go to PhotoAlbumsRefreshReceiver, which reloads on either one and ends the
        // spinner only on the finish action.
        mRefreshFilter = new IntentFilter();
                
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Let the local broadcast manager know that I want updates.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileModificationReceiver,
                mFileModificationReceiver.getIntentFilter());

        // The receivers are live only while resumed, so broadcasts sent while paused are lost; the
        // reload at the end of onResume picks up data changed in that time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, mRefreshFilter);
        startOpeningRefresh();

        // The reminder is shown or hidden on every resume, so it follows changes to the backup
        // setting made while the fragment was away.
        showCameraBackupReminder(LorladorUtil.shouldShowCameraBackupReminder(getActivity()));
        
        // Reload the data.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileModificationReceiver);

        // A FINISH broadcast arriving while unregistered would never stop the spinner or show the
        // menu, so both are done here.
        mSwipeRefreshLayout.setRefreshing(false);
        // Any menu hidden by onNetworkRefresh or onCreateOptionsMenu is shown again here.
        setMenuVisibility(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_albums_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.photo_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        // The fragment is both the swipe listener and, through setRefreshListener, the base
        // class's network refresh listener, so a pull ends in onNetworkRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // To make sure that the fragment is the refresh listener
        setRefreshListener(this);

        setSwipeOffsetPosition();

        mItemsView = (GridView) view.findViewById(R.id.photo_albums_browser_grid);

        mEmptyView = (RelativeLayout) view.findViewById(R.id.photos_grid_empty_view);
        mEmptyText = (TextView) view.findViewById(R.id.photos_empty_text);
        
        //choose existing from file explorer
        mEmptyChooseExisting = (Button) view.findViewById(R.id.empty_photos_choose_existing);
        // Both empty-view buttons start hidden; onLoadFinished shows them only after loading ends
        // with no albums, and refreshView hides them again.
        mEmptyChooseExisting.setVisibility(View.GONE);
        mEmptyChooseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fileExplorer = new Intent(getActivity(), FileExplorerActivity.class);
                fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
                fileExplorer.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
                // Request code 9000 is matched in onActivityResult, where result code 3004 carries
                // the chosen paths under "files_to_be_uploaded".
                getActivity().startActivityForResult(fileExplorer, 9000);
            }
        });
        
        mEmptyTakePhoto = (Button) view.findViewById(R.id.empty_photos_take_a_photo);
        // taking photo from device camera
        mEmptyTakePhoto.setVisibility(View.GONE);
        mEmptyTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateformat = "yyyyMMddHHmmss";

                //to generate the file name from date
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                // With the pattern yyyyMMddHHmmss in UTC, the name is 14 digits with second
                // resolution and does not depend on the device's time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String filename = sdf.format(new Date());

                //To capture photoes form device
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                //file name .jpg
                String imagename = filename;
                imagename += ".jpg";

                //the captured photo is stored in the public DCIM directory
                File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imagename);
                // If the DCIM directory is missing, no camera is launched and mImagelocalpath
                // keeps whatever value it had before.
                if (!image.getParentFile().exists()) {
                    //DCIM directory is wrong
                    LogUtil.e(TAG, "DCIM directory is invalid: " + image.getPath());
                    return;
                }

                // The path is stored so that the 6000 branch of onActivityResult can find the file
                // the camera writes to EXTRA_OUTPUT.
                mImagelocalpath = image.getPath();
                Uri uriSavedImage = Uri.fromFile(image);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

                getActivity().startActivityForResult(takePictureIntent, 6000);


            }
        });

        // The adapter starts with no cursor; onLoadFinished supplies one after each load.
        mItemsAdapter = new GridViewAdapter(getActivity(), null, 0, GridViewAdapter.TYPE_PHOTO_ALBUM_ADAPTER);

        ((GridView) mItemsView).setAdapter(mItemsAdapter);
        // With both flags true, image loading pauses while the grid is scrolled or flung and
        // resumes when it stops.
        mImageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        mItemsView.setOnScrollListener(mImageLoaderScrollListener);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	FlurryAgent.logEvent("photos_viewAlbum");
            	
            	FlurryAgent.logEvent("Photos_photos_v1");
                // Get the metadata from the view tag
                Album album = (Album) view.getTag();
                
                // Each grid cell is expected to carry its Album as the view tag, and that Album is
                // passed to the album screen under "file_metadata".
                Intent viewAlbum = new Intent(getActivity(), PhotoAlbumActivity.class);
                viewAlbum.putExtra("file_metadata", album);
                getActivity().startActivityForResult(viewAlbum, 11000);
            }
        });

        // Show the empty view when there are no items
        mItemsView.setEmptyView(mEmptyView);
        
        LinearLayout albumslayout = (LinearLayout) view.findViewById(R.id.photo_albums_linear_layout);
        // The reminder is added only when the layout has this container and the backup check
        // passes.
        if (albumslayout != null) {
            //Now check if we need to show auto backup reminder to the user
            if (LorladorUtil.shouldShowCameraBackupReminder(getActivity())) {
                //add reminder text
                addCameraBackupReminder(albumslayout);
                //add click listener
                addAutoBackupReminderListeners();
            }    
        }
        
        // Each new view starts a forced network refresh with the spinner showing (in onResume).
        setShowContextualMenu(true);
        mOpeningRefresh = true;

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_activity_sort_menu, menu);
        
        createSearchView(menu);
        
        // When a refresh is already running as the menu is built, the menu stays hidden until the
        // finish broadcast or onPause shows it.
        if (getRefreshLayout().isRefreshing()) {
            setMenuVisibility(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The sort item is added only if it is not already in the menu, so repeated prepare calls
        // do not add a second copy.
        if (menu.findItem(R.id.menu_sort_list) == null) {
            menu.add(0, R.id.menu_sort_list, 0, R.string.menu_sort_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A null layout makes onNetworkRefresh look up the fragment in the general
                // container to start its spinner, and refreshView puts the empty view back to its
                // loading state.
                onNetworkRefresh(true, null);
                refreshView();
                break;

            case R.id.menu_sort_list:
                showSortListDialog();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Show sort list dialog.
     */
    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sort_by_title);
        // which is the position in R.array.sort_by, and sortListBy stores it as the photo sort
        // type.
        builder.setItems(R.array.sort_by,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortListBy(which);
            }
        });
        builder.show();
    }

    @Override
    public void reload() {
        super.reload();
        Bundle bundle = new Bundle();
        // The sort comes from the preferences that sortListBy writes, so a reload keeps the order
        // the user last chose.
        int sort = mPrefs.getPhotoSortType();
        bundle.putInt("sort_by", sort);

        if (getLoaderManager().getLoader(PHOTO_ALBUMS_LOADER) == null) {
            // We got the content change before the loader initLoader
            // so just create the loader then call restart
            getLoaderManager().initLoader(PHOTO_ALBUMS_LOADER, bundle, this);
        }
        // restartLoader runs even right after initLoader, so every reload runs a fresh query with
        // the current sort.
        getLoaderManager().restartLoader(PHOTO_ALBUMS_LOADER, bundle, this);
    }

    @Override
    public void onNetworkRefresh(final boolean forceRefresh, final SwipeRefreshLayout refreshLayout) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        } else {
            PhotoAlbumsFragment fragment = (PhotoAlbumsFragment) mFragmentManager
                    .findFragmentById(R.id.general_fragment_container);
            fragment.getRefreshLayout().setRefreshing(true);
        }
        // The request is stamped with the current time and honours forceRefresh; the menu stays
        // hidden until the finish broadcast or onPause restores it.
        VolleyRequestManager.getInstance(getActivity()).getPhotoAlbums(forceRefresh, null, System.currentTimeMillis());
        setMenuVisibility(false);
    }
    
    public void refreshView() {
        // Shows the loading text in place of the empty message and hides both upload buttons until
        // a load ends empty.
        mEmptyText.setText(R.string.folder_loading_message);
        
        mEmptyTakePhoto.setVisibility(View.GONE);
        mEmptyChooseExisting.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> loader = null;
        // A null bundle falls back to sort type 0, and any id other than PHOTO_ALBUMS_LOADER
        // yields no loader.
        int sort = 0;
        if (args != null) {
            sort = args.getInt("sort_by");
        }
        switch (id) {
            case PHOTO_ALBUMS_LOADER:
                loader = new PhotoAlbumLoader(getActivity(), null, sort);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

        // The cursor swap animates only when mReloading is false.
        if (mItemsAdapter != null) {
            ((GridViewAdapter) mItemsAdapter).changeCursorWithAnimation(cursor, !mReloading);
        }
        
        // An empty result while the spinner is still running keeps the loading text; only once no
        // refresh is running do the empty message and both buttons appear, and if albums arrive
        // later the grid hides its empty view with them.
        if (!mSwipeRefreshLayout.isRefreshing() && mItemsAdapter != null && mItemsAdapter.getCount() == 0) {
            //The album finished loading from server, modify text and show buttons for camera and local upload
            mEmptyText.setText(R.string.folder_empty_message);
            mEmptyTakePhoto.setVisibility(View.VISIBLE);
            mEmptyChooseExisting.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursor) {
        if (mItemsAdapter != null) {
            ((GridViewAdapter) mItemsAdapter).changeCursor(null);
        }
    }

    /**
     * Every action it receives reloads the grid, but only the finish action stops the spinner and
     * shows the menu again.
     */
    private class PhotoAlbumsRefreshReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
		@Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.d("Refresh", "we need to reload");

            String action = intent.getAction();
            PhotoAlbumsFragment.this.reload();
            if (action != null && action.equals("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH")) {
                getRefreshLayout().setRefreshing(false);
                setMenuVisibility(true);
            }
        }
    }

    /**
     * Runs the album query off the main thread; onCreateLoader always passes a null filter.
     */
    private static class PhotoAlbumLoader extends AsyncLoader<Cursor> {
        private String mFilter;
        private int mSort;

        public PhotoAlbumLoader(final Context context, final String filter, final int sort) {
            super(context);
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = NewInfraLorladorDatabase.getInstance(getContext()).getPhotoAlbums(mFilter, mSort);
            return c;
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        // The three request codes match the file explorer (9000), the destination chooser (8000)
        // and the camera (6000); any other code is ignored.
        if (requestCode == 9000) {
            // Result 3004 brings the selected paths; a destination is chosen next, and the 8000
            // branch takes that answer.
            if (resultCode == 3004) {
                if (mUploadUtility == null) {
                    mUploadUtility = new UploadUtility();
                }
                
                ArrayList<String> filesToUpload = data.getExtras().getStringArrayList("files_to_be_uploaded");
                mUploadUtility.setFilesToBeUploaded(filesToUpload);
                
                mUploadUtility.chooseUploadDestination(getActivity());
            }
        } else if (requestCode == 8000) {
            if (resultCode == 3005) {
                //Upload needs to be done
                if (mUploadUtility != null) {
                    String uploadPath = data.getExtras().getString("destination_path").toString();
                    mUploadUtility.setUploadPath(uploadPath);
                    LogUtil.d(TAG, "upload destination path: " + uploadPath);
                    //start the upload process
                    mUploadUtility.upload(getActivity(), false);
                }
                
            }
            
        } else if (requestCode == 6000) {
            // The camera's result code is not checked; success is judged by whether a file exists
            // at the stored path.
            if (mImagelocalpath != null && mImagelocalpath.length() > 0) {
                File f = new File(mImagelocalpath);
                if (f != null && f.exists()) {
                    //start the upload utility
                    LogUtil.d(TAG, mImagelocalpath);
                    if (mUploadUtility == null) {
                        mUploadUtility = new UploadUtility();
                    }
                    // The list is reset so that files from an earlier explorer selection are not
                    // uploaded together with the new photo.
                    mUploadUtility.resetFileList();
                    mUploadUtility.addFileToUpload(mImagelocalpath);
                    mUploadUtility.chooseUploadDestination(getActivity());
                    mImagelocalpath = null;
                    
                } else {
                    // The path is cleared in both branches, so a later 6000 result cannot reuse a
                    // stale photo.
                    mImagelocalpath = null;
                }
            }
        } 

    }
    /**
     * Restarts the loader with the new sort right away and saves it, so later reloads and onResume
     * keep the same order.
     */
    public void sortListBy(final int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);
        getLoaderManager().restartLoader(PHOTO_ALBUMS_LOADER, bundle, this);
        mPrefs.setPhotoSortType(sort);
    }
};
