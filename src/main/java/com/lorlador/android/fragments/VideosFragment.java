/*
 * Shows the user's videos in a grid fed by a database cursor that is loaded off the main thread,
 * and lets the user refresh from the network, sort, open a video, or upload picked files or a
 * newly recorded video. onCreate builds the listeners and receivers, onResume registers them,
 * starts the opening refresh and requeries the database, and onPause unregisters them. A network
 * refresh shows the spinner and hides the menu. Every video broadcast reloads the cursor, and the
 * finish broadcast restores both. Uploads span several activity results that share one
 * UploadUtility: 9000 or 7000 collects the files, and 8000 brings the destination.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.adapters.GridViewAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class VideosFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor>, BaseListFragment.NetworkRefreshListener {
  
  /**
   * Every reload and sort goes through this single id, so restartLoader replaces the previous
   * query rather than adding a second one.
   */
  private static final int VIDEOS_LOADER = 1;
  
  public static final String FRAGMENT_TAG = VideosFragment.class.getSimpleName();
  
  private static final String TAG = VideosFragment.class.getSimpleName();
  
  private RelativeLayout mEmptyView;
  
  private TextView mEmptyText;
  
  private Button mEmptyChooseExisting;
  
  private Button mEmptyTakeVideo;

  /**
   * Created once in onCreate and registered with LocalBroadcastManager only between onResume and
   * onPause.
   */
  private VideosRefreshReceiver mReceiver;
  private IntentFilter mFilter;
  private ApplicationPreferences mPrefs;
  
  /**
   * Reports favorite, delete and rename events. Each listener below reloads the grid, except the
   * one for a failed rename.
   */
  private FileModificationReceiver mFileModificationReceiver;
  private FileModificationReceiver.OnFilesFavoritedListener mFileFavoritedListener;
  private FileModificationReceiver.OnFileDeleteListener mFileDeletedListener;
  private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
  /**
   * Created lazily and kept across activity results, so the files chosen under 9000 or 7000 are
   * still held when the 8000 destination result arrives. If it is null then, the upload is
   * skipped.
   */
  private UploadUtility mUploadUtility = null;
  /**
   * Holds the recorded video's path only while it is being queued; it is reset to null afterwards.
   */
  private String mImagelocalpath;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // onLoadFinished passes !mReloading to the adapter, so starting at true means the first cursor
    // is swapped in with the animation flag false.
    mReloading = true;
    
    mPrefs = new ApplicationPreferences(getActivity());
    
    mFileModificationReceiver = new FileModificationReceiver();
    mFileFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
      
      @Override
      public void onFilesFavorited() {
        reload();
      }
    };
    mFileDeletedListener = new FileModificationReceiver.OnFileDeleteListener() {
      
      @Override
      public void onFileDeletedSuccess() {
        reload();
      }
      
      @Override
      public void onFileDeletedFailed() {
        // A failed delete also requeries, so the grid shows whatever the database holds either
        // way.
        reload();        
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

    mFileModificationReceiver.setFileDeleteListener(mFileDeletedListener);
    mFileModificationReceiver.setFilesFavoritedListener(mFileFavoritedListener);
    mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);

    mReceiver = new VideosRefreshReceiver();
    mFilter = new IntentFilter();
    // Both actions trigger a reload; only the finish action ends the refresh state in
    // VideosRefreshReceiver.
    mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS");
    mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH");
    
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());

    // The receivers are registered before the opening refresh starts, so broadcasts sent while it
    // runs reach this fragment.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, mFilter);
    startOpeningRefresh();
    
    // Requeries the local database at once, without waiting for any network result.
    reload();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // The receiver that clears the spinner and shows the menu is unregistered below, so both are
    // done here or they could stay so.
    mSwipeRefreshLayout.setRefreshing(false);
    setMenuVisibility(true);
    
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileModificationReceiver);
    
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_videos_browser, container, false);
      return view;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // onPause, onLoadFinished and the menu code all use this layout, so they depend on
    // onViewCreated having run first.
    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.video_refresh_layout);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
    
    setRefreshListener(this);
    
    setSwipeOffsetPosition();
    
    mItemsView = (GridView) view.findViewById(R.id.video_grid);
    mEmptyView = (RelativeLayout) view.findViewById(R.id.video_grid_empty_view);
    mEmptyText = (TextView) view.findViewById(R.id.empty_video_empty_text);
   
    mEmptyChooseExisting = (Button) view.findViewById(R.id.empty_videos_choose_existing);
    // The empty-state buttons start hidden. Only onLoadFinished shows them, and refreshView hides
    // them again.
    mEmptyChooseExisting.setVisibility(View.GONE);
    mEmptyChooseExisting.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent fileExplorer = new Intent(getActivity(), FileExplorerActivity.class);
        fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
        // The second setAction overwrites the first, so the explorer receives only the
        // choose-destination action.
        fileExplorer.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
        // onActivityResult matches request code 9000, and result 3004 there carries the selected
        // file paths.
        getActivity().startActivityForResult(fileExplorer, 9000);
      }
    });

    mEmptyTakeVideo = (Button) view.findViewById(R.id.empty_videos_take_a_video);
    mEmptyTakeVideo.setVisibility(View.GONE);
    mEmptyTakeVideo.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // onActivityResult handles 7000 by turning the returned Uri into a file path and queuing
        // it for upload.
        getActivity().startActivityForResult(takeVideoIntent, 7000);
      }
    });
    
     // The adapter starts with no cursor; onLoadFinished supplies one.
     mItemsAdapter = new GridViewAdapter(getActivity(), null, 0, GridViewAdapter.TYPE_VIDEO_ADAPTER);
     ((GridView) mItemsView).setAdapter(mItemsAdapter);
     // The two true flags pause image loading while the grid scrolls and while it flings.
     mImageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
     mItemsView.setOnScrollListener(mImageLoaderScrollListener);
     
     mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlurryAgent.logEvent("videos_viewVideo");
        
        // The metadata comes from the tapped cell view's tag, not from the cursor at that
        // position.
        NewInfraFileMetaData video = (NewInfraFileMetaData) view.getTag();
        Intent viewVideo = new Intent(getActivity(), LorladorVideoPlayerActivity.class);
        viewVideo.putExtra("file_metadata", video);
        viewVideo.putExtra("shouldStart", false);
        getActivity().startActivity(viewVideo);
      }
    });
     
     
    mItemsView.setEmptyView(mEmptyView);
    
    setShowContextualMenu(true);
    
    // Every new view starts a forced network fetch (in onResume). The menu stays hidden until
    // VideosRefreshReceiver sees the finish action.
    mOpeningRefresh = true;
  }
 
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    
    inflater.inflate(R.menu.album_activity_sort_menu, menu);
    createSearchView(menu);
    
    // Matches onNetworkRefresh, which hides the menu while a refresh is running.
    if (getRefreshLayout().isRefreshing()) {
      setMenuVisibility(false);
    }
  }
  
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Make sure we have just one sort list menu item when the options menu is opened
    if (menu.findItem(R.id.menu_sort_list) == null) {
      menu.add(0, R.id.menu_sort_list, 0, R.string.menu_sort_list);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    
    switch (item.getItemId()) {

      case R.id.menu_refresh:
        // A null layout makes onNetworkRefresh use this fragment's own layout. refreshView then
        // switches the empty text to the loading message.
        onNetworkRefresh(true, null);
        refreshView();
        break;
      case R.id.menu_sort_list:
        showSortListDialog();
        break;
        
      default:
        result = super.onOptionsItemSelected(item);
    }
    
    return result;
  }
  
  private void showSortListDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.dialog_sort_by_title);
    
    // The tapped index in R.array.sort_by is passed unchanged as the sort code, so the array's
    // order decides which sort each entry requests.
    builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sortListBy(which);        
      }
    });
    
    builder.show();
  }
  
  @Override
  public void onNetworkRefresh(boolean forceRefresh, SwipeRefreshLayout refreshLayout) {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
    } else {
      getRefreshLayout().setRefreshing(true);
    }
    
    setMenuVisibility(false);
    
    // The result is not used here. The spinner and hidden menu stay until VideosRefreshReceiver
    // sees the finish action or onPause resets them.
    VolleyRequestManager.getInstance(getActivity()).getVideos(forceRefresh, System.currentTimeMillis());
  }
  
  @Override
  public void reload() {
    super.reload();
    
    Bundle bundle = new Bundle();
    // Reading the saved sort means a reload keeps the user's last chosen order.
    int sort = mPrefs.getVideoSortType();
    bundle.putInt("sort_by", sort);
    if (getLoaderManager().getLoader(VIDEOS_LOADER) == null) {
      getLoaderManager().initLoader(VIDEOS_LOADER, bundle, VideosFragment.this);
    }
    
     // VideosLoader does not override onStartLoading, so starting it through the loader manager
     // runs no query. forceLoad is what calls loadInBackground.
     Loader<Cursor> loader = getLoaderManager().restartLoader(VIDEOS_LOADER, bundle, this);
     loader.forceLoad();
  }
  
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The timer is stopped in onLoadFinished, which reports the row count.
    LorladorDebug.beginTimer("Videos");
    Loader<Cursor> loader = null;
    
    // Without args the sort code falls back to 0.
    int sort = 0;
    if (args != null) {
      sort = args.getInt("sort_by");
    }
    
    switch (id) {
    case VIDEOS_LOADER:
      // The filter is always null here, so every video is queried.
      loader = new VideosLoader(getActivity(), null, sort);
      break;
    }
    
    // Returns null for any id other than VIDEOS_LOADER.
    return loader;
  }
  
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (mItemsAdapter != null) {
      ((GridViewAdapter) mItemsAdapter).changeCursorWithAnimation(cursor, !mReloading);
    }
    
    // The empty message and buttons appear only when the load is empty and no spinner is showing.
    // For example, a 0-row load during a refresh keeps the buttons hidden until a later load.
    if (!mSwipeRefreshLayout.isRefreshing() && mItemsAdapter != null && mItemsAdapter.getCount() == 0) {
      mEmptyText.setText(R.string.folder_empty_message);
      mEmptyTakeVideo.setVisibility(View.VISIBLE);
      mEmptyChooseExisting.setVisibility(View.VISIBLE);
    }
    
    LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
    // Uses the cursor without a null check, so the loader is expected to deliver a non-null
    // cursor.
    info.put("items", Integer.valueOf(cursor.getCount()).toString());
    LorladorDebug.endTimer("Videos", info);
  }
  
  public void onLoaderReset(Loader<Cursor> cursor) {
    // Detaches the adapter from the cursor that the loader manager is releasing.
    if (mItemsAdapter != null) {
      ((GridViewAdapter) mItemsAdapter).changeCursor(null);
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    // 9000 brings the picked files, 8000 brings the destination for them, and 7000 brings a
    // recorded video.
    if(requestCode == 9000) {
      
      if(resultCode == 3004) {

        ArrayList<String> filesToUpload;
        
        if(mUploadUtility == null)
          mUploadUtility = new UploadUtility();

        // For these result codes the returned Intent is used without a null check.
        Bundle extras = data.getExtras();
        
        filesToUpload =  extras.getStringArrayList("files_to_be_uploaded");
        mUploadUtility.setFilesToBeUploaded(filesToUpload);
        mUploadUtility.chooseUploadDestination(getActivity());
      }
    }
    else if(requestCode == 8000) {
      if(resultCode == 3005){
        //Once user selects the folder path, this will trigger upload of the list of files 
        //the user wanted to upload
        if(mUploadUtility != null) {

          Bundle extras = data.getExtras();
          
          String uploadPath = extras.getString("destination_path").toString();
          mUploadUtility.setUploadPath(uploadPath);
          
          LogUtil.d(TAG, "upload destination path: " + uploadPath);
          mUploadUtility.upload(getActivity(), false);
        }
      }
    } 
   else if (requestCode == 7000) {
         if (resultCode == Activity.RESULT_OK) {
          Uri vid = data.getData();
          // The content Uri from the camera is resolved to a file path. checkTakingVideoUpload
          // receives it before the null check below.
          mImagelocalpath = UploadUtility.getRealPathFromURI(getActivity(), vid);
          UploadUtility.checkTakingVideoUpload(mImagelocalpath, getActivity());
          if (mImagelocalpath != null) {
            LogUtil.d(TAG, mImagelocalpath);

            if (mUploadUtility == null)
              mUploadUtility = new UploadUtility();

            // Clears any list left from an earlier 9000 pick, so only the recorded video goes to
            // the destination step.
            mUploadUtility.resetFileList();
            mUploadUtility.addFileToUpload(mImagelocalpath);            
            mUploadUtility.chooseUploadDestination(getActivity());
            
            mImagelocalpath = null;
          }
        } 
      }
    
  }


  
  /**
   * Example: which=2 puts sort_by 2 in the bundle. onCreateLoader builds VideosLoader with mSort
   * 2, which calls getVideos(null, 2), and the 2 is then saved for later reloads.
   */
  public void sortListBy(int sort) {
    Bundle bundle = new Bundle();
    bundle.putInt("sort_by", sort);
    // Sort is fixed per VideosLoader, so a new order needs restartLoader to build a new loader.
    // forceLoad is needed for the same reason as in reload.
    getLoaderManager().restartLoader(VIDEOS_LOADER, bundle, this).forceLoad();
    mPrefs.setVideoSortType(sort);
  }
  
  public void refreshView () {
    // Shows the loading text and hides the upload buttons until onLoadFinished decides whether the
    // result is empty.
    mEmptyText.setText(R.string.folder_loading_message);
    mEmptyTakeVideo.setVisibility(View.GONE);
    mEmptyChooseExisting.setVisibility(View.GONE);
  }
  
  /**
   * Queries the database on a background thread each time it is forced; it keeps no cached cursor
   * and closes the cursor of a cancelled load.
   */
  private static class VideosLoader extends AsyncTaskLoader<Cursor> {

    /**
     * These values are set once in the constructor. Changing them means creating a new loader
     * through onCreateLoader.
     */
    private NewInfraLorladorDatabase mDb;
    private String mFilter;
    private int mSort;
    
    public VideosLoader(Context context, String filter, int sort) {
      super(context);

      mDb = NewInfraLorladorDatabase.getInstance(context);
      mFilter = filter;
      mSort = sort;
    }
    
    @Override
    public Cursor loadInBackground() {
      Cursor c = mDb.getVideos(mFilter, mSort);
      return c;
    }

    /** A cancelled or superseded load's cursor reaches no one, so it is closed here. */
    @Override
    public void onCanceled(Cursor c) {
      if (c != null) {
        c.close();
      }
    }
  }
  
  /**
   * An inner class so it can call this fragment's reload, refresh layout and menu methods.
   */
  private class VideosRefreshReceiver extends BroadcastReceiver {
    
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
      
      String action = intent.getAction();
      
      // Reloads for progress broadcasts as well, so the grid fills in while a fetch is still
      // running.
      reload();
      
      // Only broadcasts matching mFilter are delivered, so action is one of its two strings.
      if(action.equals("com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH")) {
        getRefreshLayout().setRefreshing(false);
        setMenuVisibility(true);
      }
    }
  }

}
