/*
 * Lists the user's documents from the local database and refreshes them from the network. reload
 * restarts a loader that queries NewInfraLorladorDatabase with the saved sort type. onLoadFinished
 * then swaps the resulting cursor into DocumentAdapter, which binds each row and its quick-action
 * toggle. Two local broadcast receivers, registered in onResume and removed in onPause, keep the
 * list current. FileModificationReceiver reloads after deletes, favorites and renames, and
 * DocumentRefreshReceiver reloads on network refresh progress and ends the spinner when the
 * refresh finishes. Uploads take two activity results: request 9000 returns the chosen files, and
 * request 8000 returns the destination path.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.adapters.LorladorBaseCursorAdapter;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DownloadDocumentFragment;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.tasks.QueryDBforQuickActionTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.UploadUtility;
import com.lorlador.android.utils.ViewUtils;
import com.lorlador.android.views.FileIconView;
import com.lorlador.android.views.QuickAction.QuickAction;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DocumentsFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseListFragment.NetworkRefreshListener {
    /**
     * The same id is passed to initLoader and restartLoader and matched in onCreateLoader. Any
     * other id gets a null loader.
     */
    private static final int LOADER_DOCUMENTS = 0x1;

    public static final String FRAGMENT_TAG = DocumentsFragment.class.getSimpleName();

    private static final String TAG = DocumentsFragment.class.getSimpleName();

    private FileModificationReceiver mFileModificationReceiver;

    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFileRenameListener mFileRenamedListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener =
            new QuickAction.LorladorQuickActionItemClickListener(this);
    private ApplicationPreferences mPrefs;

    private RelativeLayout mEmptyView;
    private TextView mEmptyText;
    private Button mEmptyChooseExisting;

    private UploadUtility mUploadUtility = null;

    private DocumentRefreshReceiver mRefreshReceiver;
    /**
     * Holds both refresh actions for mRefreshReceiver. It is a different field from
     * DocumentsLoader's filter string of the same name.
     */
    private IntentFilter mFilter;

    /**
     * Every broadcast, whether progress or finish, triggers a reload so newly fetched documents
     * show up as they arrive. Only the finish action stops the spinner and brings back the menu
     * that onNetworkRefresh hid.
     */
    private class DocumentRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            reload();
            if (action.equals("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH")) {
                getRefreshLayout().setRefreshing(false);
                setMenuVisibility(true);
            }
        }
    }

    /**
     * Loader used to fetch the documents from the database.
     */
    private static class DocumentsLoader extends AsyncLoader<Cursor> {
        private NewInfraLorladorDatabase mDb;
        private String mFilter;
        private int mSort;

        /**
         * 
         * @param context Context to use
         * @param filterKey Add a filter to the medias queried in the database.
         * @param sortCol sort type to apply to the query
         */
        public DocumentsLoader(Context context, String filterKey, int sortCol) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mFilter = filterKey;
            mSort = sortCol;
        }

        @Override
        public Cursor loadInBackground() {
            // The query runs on the loader's background thread. onCreateLoader always passes a
            // null filter, so only the sort type varies between loads.
            Cursor c = mDb.getDocuments(mFilter, mSort);
            return c;
        }
    }

    /**
     * Adapter for the documents list.
     */
    private class DocumentAdapter extends LorladorBaseCursorAdapter {

        private LayoutInflater mInflater;

        /**
         * Create adapter with context and a cursor that will be replaced
         * once the loader delivers its data.
         * 
         * @param context Context to use
         * @param c Cursor containing the data that will be displayed
         * @param flags Flags passed on to the cursor adapter
         */
        public DocumentAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            FileIconView icon = (FileIconView) view.findViewById(
                    R.id.list_document_item_icon);
            TextView name = (TextView) view.findViewById(R.id.list_document_item_title);
            TextView info = (TextView) view.findViewById(R.id.list_document_item_info);
            final ToggleButton quickaction =
                    (ToggleButton) view.findViewById(R.id.list_document_item_quickaction);
            final NewInfraFileMetaData doc = NewInfraFileMetaData.getMetaFromCursor(
                    cursor);
            // The row index is captured at bind time and passed to the quick-action task together
            // with this row's view and metadata.
            final int position = cursor.getPosition();
            icon.setFileMetaData(doc);

            // While a contextual action mode is active, the toggle is disabled and no new listener
            // is attached, so quick actions are only offered outside selection mode.
            if (mActionMode != null) {
                quickaction.setEnabled(false);
            } else {
                quickaction.setEnabled(true);
            }
            if (quickaction.isEnabled()) {
                name.setTag("quickaction_item_name");
                info.setTag("quickaction_item_info");
                // The toggle's touch area grows by 50 on each side. The Runnable is posted to the
                // row, so it runs after this binding pass has finished.
                view.post(ViewUtils.increaseHitRegion(view, quickaction, 50, 50, 50, 50));
                quickaction.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked) {
                                // Only checking the toggle starts the query task; unchecking does
                                // nothing here. The row passed on is the one read at bind time.
                                if (isChecked) {
                                    QueryDBforQuickActionTask quickActionTask =
                                            new QueryDBforQuickActionTask(getActivity(), doc,
                                                    position, view, quickaction,
                                                    (mActionItemClickListener), false);
                                    quickActionTask.execute();
                                }
                            }
                        });
            }

            // Keep the metadata on the view so the item click handler can read it
            view.setTag(doc);

            name.setText(doc.mName);
            // mSize is parsed as a long. If it is not numeric, the info text is cleared, so a
            // recycled row shows no other document's size.
            try {
                info.setText(StorageUtil.humanReadableByteCount(
                        Long.valueOf(doc.mSize)
                                .longValue(),
                        true));
            } catch (NumberFormatException e) {
                info.setText("");
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent means the row root's XML layout parameters are not
            // applied. The ListView supplies its own.
            View view = mInflater.inflate(R.layout.list_document_item, null);

            return view;
        }
    }


    /**
     * Empty constructor
     */
    public DocumentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences store the document sort type that reload reads and sortListBy writes.
        mPrefs = new ApplicationPreferences(getActivity());
        mFileModificationReceiver = new FileModificationReceiver();
        // A failed delete reloads just like a successful one, so the list shows whatever the
        // database now holds.
        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                reload();
            }

            @Override
            public void onFileDeletedFailed() {
                reload();
            }
        };

        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };

        mFileRenamedListener = new FileModificationReceiver.OnFileRenameListener() {

            @Override
            public void onFileRenamed() {
                reload();
            }

            // A failed rename leaves the list as it is, with no reload.
            @Override
            public void onFileRenameFailed() {
            }
        };
        // Wiring the listeners in onCreate means they exist before onResume first registers the
        // receiver.
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(
                mFilesFavoritedListener);
        mFileModificationReceiver.setFileRenameListener(mFileRenamedListener);
        mRefreshReceiver = new DocumentRefreshReceiver();

        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both receivers are registered here and unregistered in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mRefreshReceiver, mFilter);
        startOpeningRefresh();
        // This runs after the receivers are registered, so refresh broadcasts sent during this
        // load also cause reloads.
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_document_browser, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be assigned before onResume's opening onNetworkRefresh sets it refreshing.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(
                R.id.document_refresh_layout);
        // This fragment is registered both as the swipe layout's listener and as its own
        // NetworkRefreshListener.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary);
        setRefreshListener(this);
        setSwipeOffsetPosition();
        mItemsView = (ListView) view.findViewById(R.id.document_list);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.documents_grid_empty_view);
        mEmptyText = (TextView) view.findViewById(R.id.empty_documents_empty_text);
        mEmptyChooseExisting =
                (Button) view.findViewById(R.id.empty_documents_choose_existing);

        // The button stays hidden until onLoadFinished finds an empty list while no refresh is
        // running.
        mEmptyChooseExisting.setVisibility(View.GONE);

        mEmptyChooseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fileExplorer = new Intent(getActivity(),
                        FileExplorerActivity.class);
                fileExplorer.setAction(
                        "com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD");
                fileExplorer.setAction(
                        "com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
                // Request code 9000 is the one the first branch of onActivityResult matches to
                // read the chosen files.
                getActivity().startActivityForResult(fileExplorer,
                        9000);
            }
        });

        // The ListView swaps in mEmptyView whenever the adapter has no rows.
        mItemsView.setEmptyView(mEmptyView);
        // Image loading pauses while the list scrolls or flings and resumes when it stops.
        mImageLoaderScrollListener = new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true);
        mItemsView.setOnScrollListener(mImageLoaderScrollListener);
        // The adapter starts with no cursor. onLoadFinished supplies one, and onLoaderReset clears
        // it.
        mItemsAdapter = new DocumentAdapter(getActivity(), null, 0);
        ((ListView) mItemsView).setAdapter(mItemsAdapter);
        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                FlurryAgent.logEvent("documents_viewDocuemnt");
                // The tag was set to the row's metadata in bindView.
                NewInfraFileMetaData document = (NewInfraFileMetaData) view.getTag();
                DownloadDocumentFragment fragment =
                        DownloadDocumentFragment.newInstance(document);

                mFragmentManager.beginTransaction();
                fragment.show(mFragmentManager, null);
            }
        });

        // Starts a fresh network fetch once the view exists (in onResume). A fresh fetch also
        // clears the cached documents.
        mOpeningRefresh = true;
        setShowContextualMenu(true);
    }

    @Override
    public void onPause() {
        // The spinner is stopped and the menu restored before the receivers are removed.
        super.onPause();

        // Stops the spinner and shows the menu here, because once the receiver is unregistered the
        // finish broadcast cannot.
        mSwipeRefreshLayout.setRefreshing(false);
        setMenuVisibility(true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mFileModificationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mRefreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initialize the loader that will handle fetching the data
     */
    @Override
    public void reload() {
        super.reload();
        // Create a bundle containing all the needed params
        Bundle bundle = new Bundle();
        // The sort comes from preferences, so the choice saved by sortListBy carries over to later
        // reloads.
        int sort = mPrefs.getDocumentSortType();
        bundle.putInt("sort_by", sort);

        // Initialize the loader if it does not exist yet
        Loader<Cursor> loader = getLoaderManager().getLoader(
                LOADER_DOCUMENTS);
        // restartLoader follows in every case, so each reload runs the query again with the
        // current sort. On the first call the loader is created by initLoader and then immediately
        // recreated.
        if (loader == null) {
            getLoaderManager().initLoader(LOADER_DOCUMENTS,
                    bundle, this);
        }

        // Restart the loader with the new params.
        getLoaderManager().restartLoader(LOADER_DOCUMENTS, bundle, this);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The timer started here is ended in onLoadFinished, where the row count is logged with
        // it.
        LorladorDebug.beginTimer("Documents");
        Loader<Cursor> loader = null;
        // With no args bundle, sort type 0 is used.
        int sort = 0;
        if (args != null) {
            sort = args.getInt("sort_by");
        }

        switch (id) {
            case LOADER_DOCUMENTS: {
                loader = new DocumentsLoader(getActivity(), null, sort);
                break;
            }
        }

        return loader;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android
     * .support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor installs the new cursor without closing the old one.
        if (mItemsAdapter != null) {
            ((DocumentAdapter) mItemsAdapter).swapCursor(data);
        }

        // The empty message and button appear only when no refresh is running. While refreshing,
        // the text stays as the loading message set by refreshView.
        if (mSwipeRefreshLayout.isRefreshing() == false) {
            if (mItemsAdapter != null) {
                if (mItemsAdapter.getCount() == 0) {
                    mEmptyText.setText(R.string.folder_empty_message);
                    mEmptyChooseExisting.setVisibility(View.VISIBLE);
                }
            }
        }
        /* Log times */
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        info.put("items", Integer.valueOf(data.getCount()).toString());
        LorladorDebug.endTimer("Documents", info);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android
     * .support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here means the adapter holds no reference once the loader's data is
        // reset.
        if (mItemsAdapter != null) {
            ((DocumentAdapter) mItemsAdapter).swapCursor(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With result 3004, the chosen file paths are stored and the user is asked for a
        // destination. The utility is created lazily and then kept for the destination step.
        if (requestCode == 9000) {
            if (resultCode == 3004) {
                if (mUploadUtility == null) {
                    mUploadUtility = new UploadUtility();
                }
                ArrayList<String> filesToUpload =
                        data.getExtras().getStringArrayList(
                                "files_to_be_uploaded");
                mUploadUtility.setFilesToBeUploaded(filesToUpload);
                mUploadUtility.chooseUploadDestination(getActivity());
            }
        } else if (requestCode == 8000) {
            if (resultCode == 3005) {
                // The destination is acted on only if a file choice already created mUploadUtility
                // in this fragment instance; otherwise the result is ignored.
                if (mUploadUtility != null) {
                    String uploadPath = data.getExtras().getString(
                            "destination_path").toString();
                    mUploadUtility.setUploadPath(uploadPath);
                    LogUtil.d(TAG, "upload destination path: " + uploadPath);
                    // The upload uses the files from the 9000 result and the path from this 8000
                    // result.
                    mUploadUtility.upload(getActivity(), false);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_activity_sort_menu, menu);
        createSearchView(menu);
        // This keeps the menu hidden if it is rebuilt mid-refresh. The finish broadcast or onPause
        // makes it visible again.
        if (getRefreshLayout().isRefreshing()) {
            setMenuVisibility(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The sort item is added only if the inflated menu does not already contain it, so
        // repeated preparation never duplicates it.
        if (menu.findItem(R.id.menu_sort_list) == null) {
            menu.add(0, R.id.menu_sort_list, 0, R.string.menu_sort_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Passing null makes onNetworkRefresh look this fragment up by tag to find the
                // spinner. refreshView then switches the empty view to its loading state.
                onNetworkRefresh(true, null);
                refreshView();
                break;
            case R.id.menu_sort_list:
                showSortListDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onNetworkRefresh(boolean fresh, SwipeRefreshLayout refreshLayout) {
        setMenuVisibility(false);
        // The fresh flag and the current time in milliseconds are passed to the request. Its
        // results come back as the refresh broadcasts handled above.
        VolleyRequestManager.getInstance(getActivity()).getDocuments(fresh,
                System.currentTimeMillis());
        if (null != refreshLayout) {
            refreshLayout.setRefreshing(true);
        } else {
            // With no layout given, a fragment tagged FRAGMENT_TAG must be present in
            // mFragmentManager, and its layout shows the spinner.
            DocumentsFragment documentsFragment =
                    (DocumentsFragment) mFragmentManager.findFragmentByTag(
                            FRAGMENT_TAG);
            documentsFragment.getRefreshLayout().setRefreshing(true);
        }

        // The cache is cleared only for fresh refreshes, and only after the request has been
        // issued.
        if (fresh) {
            LorladorCacheUtil.getInstance(getActivity()).clearAllDocuments(getActivity());
        }
    }

    private void showSortListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_sort_by_title);
        builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
            // The index of the tapped item becomes the sort type, so the order of R.array.sort_by
            // must match the sort codes that getDocuments understands.
            public void onClick(DialogInterface dialog, int which) {
                sortListBy(which);
            }
        });
        builder.show();
    }

    /**
     * Sort the list by a different column.
     * 
     * @param sort sort type chosen in the sort dialog
     */
    public void sortListBy(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort_by", sort);
        // The loader is restarted with the chosen sort first, and then the choice is saved so
        // reload uses it from then on.
        getLoaderManager().restartLoader(LOADER_DOCUMENTS, bundle, this);
        mPrefs.setDocumentSortType(sort);
    }

    public void refreshView() {
        // This puts the empty view in its loading state. onLoadFinished switches back to the empty
        // message only once refreshing has stopped.
        mEmptyText.setText(R.string.folder_loading_message);
        mEmptyChooseExisting.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
