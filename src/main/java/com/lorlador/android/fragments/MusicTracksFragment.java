/*
 * Shows the music tracks as a list fed by a database cursor from a loader whose sort order is kept
 * in preferences, with a shuffle header row and row taps that open the music player. A network
 * fetch started from the menu or a swipe hides the options menu and shows the spinner until a
 * local broadcast reports it finished, and every broadcast the refresh receiver gets reloads the
 * cursor. Rename, delete and favorite broadcasts also reload the list. Receivers are registered in
 * onResume and removed in onPause, so onViewCreated must have built them first. An empty list
 * offers a button that starts a two-step upload flow answered through onActivityResult.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.adapters.MusicTrackAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.media.MusicPlayerActivity;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;
import com.lorlador.android.views.QuickAction.QuickAction;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Registers itself as its own network refresh listener in onViewCreated, so a swipe in onRefresh
 * comes back into this class's onNetworkRefresh.
 */
public class MusicTracksFragment extends BaseMusicFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        BaseListFragment.NetworkRefreshListener {
    private static final String TAG = MusicTracksFragment.class
            .getSimpleName();

    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private RelativeLayout mEmptyView;
    private TextView mEmptyText;
    private Button mEmptyChooseExisting;
    private UploadUtility mUploadUtility = null;
    private IntentFilter mFilter;
    private MusicRefreshReceiver mMusicRefreshReceiver;
    /**
     * Set after a successful rename and passed once to the next player launch, then cleared, so
     * the player hears of a rename only on the first launch after it.
     */
    private boolean mbRenamed = false;
    private ApplicationPreferences mPrefs;

    /**
     * Reloads on every broadcast it receives, but only a finish action stops the spinner and
     * brings back the menu that onNetworkRefresh hid. Progress broadcasts therefore refresh the
     * list while the spinner keeps running.
     */
    private class MusicRefreshReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            reload();
            if (action.equals("com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH") ||
                    action.equals("com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH")) {
                getRefreshLayout().setRefreshing(false);
                getActivity().invalidateOptionsMenu();
                setMenuVisibility(true);
            }
        }
    }

    /**
     * Handles the per-row quick action items and is handed to the adapter below; it gets this
     * fragment so its actions can act on it.
     */
    private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener =
                new QuickAction.LorladorQuickActionItemClickListener(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any view or loader exists, because reload and sortListBy read and
        // write the stored sort type through it.
        mPrefs = new ApplicationPreferences(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.fragment_music_tracks_browser,
                        container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mItemsView = (ListView) view.findViewById(R.id.music_browser_tracks_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.music_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        setRefreshListener(this);
        setSwipeOffsetPosition();

        // The header is added as a non-selectable row, so its clicks reach only its own listener
        // and not the list's item click listener.
        final View headerView =
                getLayoutInflater(savedInstanceState).inflate(R.layout.music_track_shuffle_header, null);
        ((ListView) mItemsView).addHeaderView(headerView, null, false);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Log the Music play track song via Flurry */
                FlurryAgent.logEvent("music_play_track");
                final Intent musicPlayer = new Intent(getActivity(),
                        MusicPlayerActivity.class);
                musicPlayer.setAction("com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK");
                musicPlayer.putExtra("extra_file_shuffle", true);
                // The renamed flag is sent and then cleared, so a second launch without a new
                // rename sends false.
                musicPlayer.putExtra("extra_file_renamed", mbRenamed);
                if (mbRenamed)
                    mbRenamed = false;
                getActivity().startActivity(musicPlayer);
            }
        });

        mEmptyView = (RelativeLayout) view.findViewById(R.id.music_tracks_empty_view);
        mEmptyText = (TextView) view.findViewById(R.id.music_tracks_empty_text);
        mEmptyChooseExisting = (Button) view.findViewById (R.id.music_tracks_choose_existing);

        // Stays hidden until onLoadFinished finds an empty list with no refresh running.
        mEmptyChooseExisting.setVisibility(View.GONE);
        mEmptyChooseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        FileExplorerActivity.class);
                intent.setAction("com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
                intent.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
                // The request code 9000 is the one onActivityResult checks before reading the
                // chosen files.
                getActivity().startActivityForResult(intent,
                        9000);
            }
        });

        // The list shows this view whenever the adapter is empty; its text is switched between
        // loading and empty messages elsewhere.
        mItemsView.setEmptyView(mEmptyView);

        mItemsAdapter = new MusicTrackAdapter(getActivity(), null, 0,
                mActionItemClickListener);
        ((ListView) mItemsView).setAdapter(mItemsAdapter);
        // Pauses image loading while the list scrolls and while it flings, and resumes it when the
        // list settles.
        mImageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        mItemsView.setOnScrollListener(mImageLoaderScrollListener);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                /** Log the Music play track song via Flurry */
                FlurryAgent.logEvent("music_play_track");
                // The track is read from the tapped row view's tag, not from the cursor at this
                // position.
                final NewInfraFileMetaData music = (NewInfraFileMetaData) view.getTag();
                final Intent musicPlayer = new Intent(getActivity(),
                        MusicPlayerActivity.class);
                musicPlayer.setAction("com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK");
                musicPlayer.putExtra("extra_file", music);
                // The index is counted from the first track, not the header: with one header row,
                // tapping list position 3 sends index 2.
                musicPlayer.putExtra("extra_track_index", position - ((ListView) mItemsView).getHeaderViewsCount());
                musicPlayer.putExtra("extra_file_renamed", mbRenamed);
                if (mbRenamed)
                    mbRenamed = false;
                getActivity().startActivity(musicPlayer);
            }
        });

        // A rename reloads the list and marks it, so the next player launch is told the file names
        // changed. Failures do nothing.
        mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {
            @Override
            public void onFileRenamed() {
                reload();
                mbRenamed = true;
            }

            @Override
            public void onFileRenameFailed() {
            }
        };

        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                reload();
            }

            @Override
            public void onFileDeletedFailed() {
            }
        };

        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };

        // One receiver carries all three listeners; it is registered with its own intent filter in
        // onResume.
        mFileModificationReceiver = new FileModificationReceiver();
        mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        mMusicRefreshReceiver = new MusicRefreshReceiver();
        // Only the progress and finish actions are listed here, so the receiver hears nothing
        // else.
        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH");

        // A forced fetch starts once the view exists and its receiver listens (in onResume), with
        // the spinner on and the menu hidden until it finishes.
        mOpeningRefresh = true;

        setShowContextualMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_activity_sort_menu, menu);

        createSearchView(menu);

        // If the menu is rebuilt while a fetch is still running, it stays hidden until the finish
        // broadcast shows it again.
        if (getRefreshLayout().isRefreshing()) {
            setMenuVisibility(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The sort item is added only if the inflated menu lacks it, so repeated prepares do not
        // add copies.
        if (menu.findItem(R.id.menu_sort_list) == null) {
            menu.add(0, R.id.menu_sort_list, 0, R.string.menu_sort_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // Forces a network fetch, then resets the empty view to the loading message so an
            // earlier empty message does not show during the fetch.
            onNetworkRefresh(true, null);
            refreshView();
            break;
        case R.id.menu_sort_list:
            showSortListDialog();
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }

    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sort_by_title);
        // The tapped index in the sort array is passed unchanged as the sort type that the
        // database query receives.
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
        // The menu stays hidden until the refresh receiver gets a finish broadcast, or until
        // onPause shows it again.
        setMenuVisibility(false);
        // The current time is passed along with the force flag on each request.
        VolleyRequestManager.getInstance(getActivity()).getMusic(forceRefresh, System.currentTimeMillis());
        if (refreshLayout != null) {
            // A swipe passes its own layout; the menu path passes null and falls back to the
            // fragment's layout.
            refreshLayout.setRefreshing(true);
        } else {
            getRefreshLayout().setRefreshing(true);
        }
    }

    @Override
    public void reload() {
        final Bundle bundle = new Bundle();
        // Reads the stored sort so every reload keeps the order last chosen in sortListBy.
        final int sort = mPrefs.getMusicSortType();
        bundle.putInt("sort_by", sort);

        // LOADER_TRACKS must match the case in onCreateLoader; any other id gets a null loader.
        if (getLoaderManager().getLoader(LOADER_TRACKS) == null) {
            getLoaderManager().initLoader(LOADER_TRACKS, bundle, this);
        }

        // Runs whether or not the loader was just created, so each reload discards the old load
        // and queries the database again with the current sort.
        getLoaderManager().restartLoader(LOADER_TRACKS, bundle, this);

        /** Log the Music songs view via Flurry */
        FlurryAgent.logEvent("Music_songs_v1");
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; the fragment does nothing of its own on back.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The 9000 result comes from the choose-existing button; a 3004 result carries the picked
        // file paths, which are stored before the destination is asked for.
        if (requestCode == 9000) {
            if (resultCode ==
                        3004) {
                if (mUploadUtility == null) {
                    mUploadUtility = new UploadUtility();
                }

                final ArrayList<String> filesToUpload = data.getExtras()
                        .getStringArrayList("files_to_be_uploaded");
                mUploadUtility.setFilesToBeUploaded(filesToUpload);
                mUploadUtility.chooseUploadDestination(getActivity());
            }
        } else if (requestCode == 8000) {
            // The 8000 result carries the destination path. Without an upload utility made by the
            // first step there are no stored files, so it returns early.
            if (resultCode == 3005) {
                if (mUploadUtility == null) {
                    return;
                }

                final String uploadPath = data.getExtras()
                        .getString(
                                "destination_path")
                        .toString();
                mUploadUtility.setUploadPath(uploadPath);

                LogUtil.d(TAG, "upload destination path: " + uploadPath);
                mUploadUtility.upload(getActivity(), false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means broadcasts sent while paused are missed,
        // which is why onResume reloads right after.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMusicRefreshReceiver, mFilter);
        // Starts the fetch that onViewCreated requested only after both receivers listen, so its
        // finish broadcast is not lost.
        startOpeningRefresh();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mFileModificationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMusicRefreshReceiver);
        /* Stop the refreshing, and show the menu it hid, in case a refresh was in progress */
        mSwipeRefreshLayout.setRefreshing(false);
        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        LorladorDebug.beginTimer("Music");
        // Without arguments the sort falls back to 0.
        int sort = 0;

        if (args != null) {
            sort = args.getInt("sort_by");
        }

        Loader<Cursor> loader = null;

        // Only LOADER_TRACKS builds a loader; any other id returns null.
        switch (id) {
        case LOADER_TRACKS:
            loader = new MusicTracksLoader(getActivity(), null, sort);
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (mItemsAdapter != null) {
            ((MusicTrackAdapter) mItemsAdapter).swapCursor(cursor);
            // The empty message and upload button appear only when a load finishes with no rows
            // and no fetch running, so an empty cache during a fetch keeps the loading text.
            if (!mSwipeRefreshLayout.isRefreshing() && mItemsAdapter != null &&
                    mItemsAdapter.getCount() == 0) {
                mEmptyText.setText(R.string.folder_empty_message);
                mEmptyChooseExisting.setVisibility(View.VISIBLE);
            }
        }

        final LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        // The row count is logged with the timer started in onCreateLoader under the same name.
        info.put("items", Integer.valueOf(cursor.getCount()).toString());
        LorladorDebug.endTimer("Music", info);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursor) {
        // Drops the old cursor from the adapter so the list holds no cursor the loader has closed.
        if (mItemsAdapter != null) {
            ((MusicTrackAdapter) mItemsAdapter).swapCursor(null);
        }
    }

    /**
     * Restarts the loader with the new sort before saving it, so later reloads, which read the
     * saved value, keep this order.
     */
    public void sortListBy(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(LOADER_TRACKS, bundle, this);
        mPrefs.setMusicSortType(sort);
    }

    /**
     * Resets the empty view to its loading state and hides the upload button until the next load
     * shows whether the list is empty.
     */
    public void refreshView() {
        mEmptyText.setText(R.string.folder_loading_message);
        mEmptyChooseExisting.setVisibility(View.GONE);
    }

    /**
     * Queries the tracks through the shared database instance; this fragment always builds it with
     * a null filter.
     */
    private static class MusicTracksLoader extends
            AsyncLoader<Cursor> {
        private NewInfraLorladorDatabase mDb;
        private String mFilter;
        private int mSort;

        public MusicTracksLoader(final Context context, String filter,
                int sort) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getMusic(mFilter, mSort);
            return c;
        }
    }

    @Override
    public void onRefresh() {
        // The listener is this fragment, set in onViewCreated, so a swipe forces a network fetch
        // and passes this layout for the spinner.
        if (mRefreshListener != null) {
            mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
        }
    }
}
