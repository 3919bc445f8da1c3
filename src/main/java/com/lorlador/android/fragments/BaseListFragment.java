/*
 * Shows items (files, folders or albums) in an AbsListView and gives subclasses a shared
 * multi-select action mode, a search view hookup and a swipe-to-refresh hookup. On HONEYCOMB and
 * later, onActivityCreated installs a multi-choice listener if a subclass has set mItemsView and
 * called setShowContextualMenu(true) beforehand. On older versions it registers a long-press
 * context menu instead. Each check or uncheck updates private counters of traits of the checked
 * rows, and populateMenuItems turns those counters into visible action items. Chosen actions turn
 * the checked rows into NewInfraFileMetaData through getCheckedItems and hand them to dialogs,
 * services or activities. The counters are saved with the instance state and read back when the
 * action mode is created again.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.adapters.LorladorBaseAdapter;
import com.lorlador.android.adapters.LorladorBaseCursorAdapter;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContextMenuUtils;
import com.lorlador.android.utils.StorageUtil;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

/**
 * Subclasses supply the list view, adapter, refresh listener and swipe layout through the
 * protected fields. The checked-item counters below are private and only the multi-choice listener
 * and the save/restore pair change them.
 */
public class BaseListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the export destination chooser. That chooser is started on the hosting
     * activity, so its result arrives in the activity's onActivityResult, not this fragment's.
     */
    protected final static int LIST_VIEW_ID = 10000;

    /**
     * List or grid whose checked positions drive the action mode; it must be assigned before
     * onActivityCreated, or no selection mode is wired up at all.
     */
    protected AbsListView mItemsView;

    protected ApplicationPreferences mPref;

    protected NewInfraLorladorApi mApi;

    protected FragmentManager mFragmentManager;
    
    /**
     * Current action mode, or null when none is shown. populateMenuItems reads its menu without a
     * null check, so it must be set before any counter-driven menu update.
     */
    protected ActionMode mActionMode;

    protected NewInfraLorladorDatabase mDb;

    /**
     * Only a LorladorBaseAdapter or LorladorBaseCursorAdapter is told about the action mode; any
     * other BaseAdapter is left alone by updateActionModeOnAdapter.
     */
    protected BaseAdapter mItemsAdapter;

    protected PauseOnScrollListener mImageLoaderScrollListener;
    
    protected boolean mReloading = false;

    /**
     * {@link NetworkRefreshListener} instance for this fragment.
     */
    protected NetworkRefreshListener mRefreshListener;

    /**
     * {@link SwipeRefreshLayout} that handles refreshing for this fragment.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /** Set by onViewCreated; startOpeningRefresh starts that forced refresh. */
    protected boolean mOpeningRefresh;
    
    /**
     * Bundle keys, each paired with one counter below; onSaveInstanceState writes them and
     * onCreateActionMode reads them back.
     */
    private static final String N_CHECKED = "Number_Of_Checked_Item";

    private static final String N_CHECKED_IS_MIRRORED = "Number_Of_Checked_Item_Is_Mirrored";

    private static final String N_CHECKED_IS_A_FOLDER = "Number_Of_Checked_Item_Is_AFolder";

    private static final String N_CHECKED_IS_UPLOAD_IN_PROGRESS = "Number_Of_Checked_Item_IsUploadInProgress";

    private static final String N_CHECKED_IS_DOWNLOAD_IN_PROGRESS = "Number_Of_Checked_Item_IsDownloadInProgress";

    private static final String IS_ALBUM = "is_album";

    private static final String N_CHECKED_IS_FAVORITED = "Number_Of_Checked_Item_IsFavorited";

    private static final String N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED = "Number_Of_Checked_File_Is_Download_Completed";
    
    /**
     * False by default, so the list gets no selection mode until a subclass calls
     * setShowContextualMenu(true) ahead of onActivityCreated.
     */
    private boolean mShowContextualMenu = false;

    private SearchView mSearchView;

    /**
     * Checked rows other than mirrored folders; those rows are unchecked again at once and never
     * counted here.
     */
    private int mNumberOfCheckedItem = 0;

    /**
     * Each trait counter rises when a row with that trait is checked and falls when it is
     * unchecked. populateMenuItems resets the mirrored, folder, upload and downloaded counters to
     * zero if they have gone below it.
     */
    private int mNumberOfCheckedItemIsMirrored = 0;

    private int mNumberOfCheckedItemIsAFolder = 0;

    /**
     * Counts only checked folders that have pending uploads; plain files never touch it.
     */
    private int mNumberOfCheckedFolderIsUploadInProgress = 0;

    /**
     * Raised only for rows that are NewInfraFileMetaData objects, folder or not, whose path has
     * pending downloads; cursor rows never change it.
     */
    private int mNumberOfCheckedFolderIsDownloadInProgress = 0;

    private int mNumberOfCheckedItemIsFavorited = 0;
    
    private int mNumberOfCheckedItemIsDownloadCompleted = 0;

    /**
     * Written by amIAnAlbum. isCheckedItemFavorited uses it to pick its column, and
     * populateMenuItems uses it to relax the folder rules.
     */
    private boolean mbIsAlbum = false;

    /**
     * Kept from onActivityCreated until the first onCreateActionMode consumes it and sets it back
     * to null.
     */
    private Bundle mSavedInstanceState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These singletons are built from the activity, so onCreate needs an attached activity.
        mApi = NewInfraLorladorApi.getInstance(getActivity());
        mFragmentManager = getActivity().getSupportFragmentManager();
        mDb = NewInfraLorladorDatabase.getInstance(getActivity());
        mPref = new ApplicationPreferences(getActivity());
        // Makes the fragment receive options menu callbacks, where a menu holding R.id.menu_search
        // can be passed to createSearchView.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // When the list restores its checked rows in modal choice mode, it can start the action
        // mode again. onCreateActionMode then takes the counters from this bundle so the menu
        // matches the restored checks.
        mSavedInstanceState = savedInstanceState;
        if ((mItemsView != null)&&(mShowContextualMenu)) {
            // Modal multi-choice exists only from HONEYCOMB; earlier versions use the long-press
            // context menu registered in the else branch.
            if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                mItemsView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                mItemsView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Every chosen item ends the mode below, whether or not it matched a case.
                        // The return value only tells the framework whether the click was handled.
                        boolean actionHandeled = false;
                        int menuItemId = item.getItemId();

                        ArrayList<NewInfraFileMetaData> selectedFiles = getCheckedItems();
                        // The services and dialogs take an array, while the move branch passes the
                        // list itself as an extra.
                        NewInfraFileMetaData[] files = selectedFiles.toArray(new NewInfraFileMetaData[selectedFiles.size()]);
                        if (files != null) {
                            switch (menuItemId) {
                                case R.id.context_menu_stream_with:
                                    // Only the first checked file is used. populateMenuItems shows
                                    // this item only when exactly one non-album row is checked.
                                    NewInfraFileMetaData file = files[0];
                                    LorladorUtil.openFileWith(getSelf(), file);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_favorite:
                                    LorladorFavoriteService.favoriteService(getActivity(), files);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_unfavorite:
                                    LorladorFavoriteService.unfavoriteService(getActivity(), files);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_export:
                                    // Opens the explorer limited to picking a destination folder
                                    // for the checked files.
                                    Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                                    intent.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
                                    intent.putExtra("file_metadatas", files);
                                    getActivity().startActivityForResult(intent, LIST_VIEW_ID);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_rename:
                                    // Rename also acts on the first file only; populateMenuItems
                                    // shows it only when the checked total is exactly one.
                                    NewInfraFileMetaData unitFile = files[0];
                                    RenameDialogFragment renameDialog = RenameDialogFragment.newInstance(unitFile);
                                    renameDialog.show(getFragmentManager(), RenameDialogFragment.FRAGMENT_TAG);
                                    
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_delete:
                                    DeleteConfirmationFragment deleteConsent = DeleteConfirmationFragment.newInstance(files);
                                    deleteConsent.show(getFragmentManager(), DeleteConfirmationFragment.FRAGMENT_TAG);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_share:
                                    GenerateShareLinkFragment share = GenerateShareLinkFragment.newInstance(files);
                                    share.show(getFragmentManager(), GenerateShareLinkFragment.FRAGMENT_TAG);
                                    actionHandeled = true;
                                    break;
                                case R.id.context_menu_move:
                                    // The move chooser is started with request code 8001. The move
                                    // item is visible only in a FileStructureFragment, because
                                    // onPrepareActionMode hides it elsewhere.
                                    intent = new Intent(getActivity(), FileChooseDestinationActivity.class);
                                    intent.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
                                    intent.putExtra("files_to_be_moved", selectedFiles);
                                    getActivity().startActivityForResult(intent, 8001);
                                    actionHandeled = true;
                                    break;
                            }
                        }

                        // Ending the mode makes the list clear its checked rows and calls
                        // onDestroyActionMode, which zeroes the counters for the next selection.
                        mode.finish();
                        return actionHandeled;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Cleared before updating the adapter, so the adapter is told that no
                        // action mode is active.
                        mActionMode = null;
                        updateActionModeOnAdapter();
                        mNumberOfCheckedItem = 0;
                        mNumberOfCheckedItemIsMirrored = 0;
                        mNumberOfCheckedItemIsAFolder = 0;
                        mNumberOfCheckedFolderIsUploadInProgress = 0;
                        mNumberOfCheckedFolderIsDownloadInProgress = 0;
                        mNumberOfCheckedItemIsFavorited = 0;
                        mNumberOfCheckedItemIsDownloadCompleted = 0;
                        mbIsAlbum = false;
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        mActionMode = mode;
                        updateActionModeOnAdapter();
                        int count = mItemsView.getCheckedItemCount();
                        // Refreshed before the trait checks because isCheckedItemFavorited chooses
                        // its column from mbIsAlbum.
                        mbIsAlbum = amIAnAlbum();
                        updateActionModeTitle(mode, count);

                        // A row is either a Cursor moved to that position by a cursor adapter or a
                        // NewInfraFileMetaData object from a plain adapter.
                        Object object = mItemsView.getItemAtPosition(position);
                        // A checked row that a reload took away is unchecked past the cursor's
                        // end, with no row left to read.
                        if (object instanceof Cursor && ((Cursor) object).isAfterLast()) {
                            object = null;
                        }
                        // Mirrored folders cannot be selected
                        if (object instanceof Cursor && isCheckedItemMirroredFolder((Cursor) object)) {
                            if (checked){
                                // Unchecking here calls this method again with checked false. That
                                // pass lands in the else branch and ends the mode if nothing else
                                // is checked. No counter moves for such rows.
                                mItemsView.setItemChecked(position, false);
                            } else {
                                if (mItemsView.getCheckedItemCount() <= 0) {
                                    mode.finish();
                                }
                            }
                        } else {
                            // Cursor rows are classified from their columns; only folders are
                            // tested for pending uploads, and each such test queries the database.
                            if (object instanceof Cursor) {
                                if (isCheckedItemMirrored((Cursor) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsMirrored++;
                                    } else {
                                        mNumberOfCheckedItemIsMirrored--;
                                    }
                                }

                                if (isCheckedItemAFolder((Cursor) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsAFolder++;
                                    } else {
                                        mNumberOfCheckedItemIsAFolder--;
                                    }

                                    if (isCheckedItemUploadInProgress((Cursor) object)) {
                                        if (checked) {
                                            mNumberOfCheckedFolderIsUploadInProgress++;
                                        } else {
                                            mNumberOfCheckedFolderIsUploadInProgress--;
                                        }
                                    }
                                }

                                if (isCheckedItemFavorited((Cursor) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsFavorited++;
                                    } else {
                                        mNumberOfCheckedItemIsFavorited--;
                                    }
                                }

                                if (isCheckedItemDownloadCompleted((Cursor) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsDownloadCompleted++;
                                    } else {
                                        mNumberOfCheckedItemIsDownloadCompleted--;
                                    }
                                }

                            } else if (object instanceof NewInfraFileMetaData) {
                                if (isCheckedItemMirrored((NewInfraFileMetaData) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsMirrored++;
                                    } else {
                                        mNumberOfCheckedItemIsMirrored--;
                                    }
                                }

                                if (isCheckedItemInDownloadProgress((NewInfraFileMetaData) object)) {
                                    if (checked) {
                                        mNumberOfCheckedFolderIsDownloadInProgress++;
                                    } else {
                                        mNumberOfCheckedFolderIsDownloadInProgress--;
                                    }
                                }

                                if (isCheckedItemAFolder((NewInfraFileMetaData) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsAFolder++;
                                    } else {
                                        mNumberOfCheckedItemIsAFolder--;
                                    }

                                    if (isCheckedItemUploadInProgress((NewInfraFileMetaData) object)) {
                                        if (checked) {
                                            mNumberOfCheckedFolderIsUploadInProgress++;
                                        } else {
                                            mNumberOfCheckedFolderIsUploadInProgress--;
                                        }
                                    }
                                }

                                if (isCheckedItemFavorited((NewInfraFileMetaData) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsFavorited++;
                                    } else {
                                        mNumberOfCheckedItemIsFavorited--;
                                    }
                                }

                                if (isCheckedItemDownloadCompleted((NewInfraFileMetaData) object)) {
                                    if (checked) {
                                        mNumberOfCheckedItemIsDownloadCompleted++;
                                    } else {
                                        mNumberOfCheckedItemIsDownloadCompleted--;
                                    }
                                }

                            }

                            // The total changes for every row that passed the mirrored-folder
                            // test. That includes a row whose object is neither a Cursor nor
                            // metadata, which changes no trait counter.
                            if (checked) {
                                mNumberOfCheckedItem++;
                            } else {
                                mNumberOfCheckedItem--;
                            }
                            // Safe to call here because mActionMode was assigned at the top of
                            // this method.
                            populateMenuItems();
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.abs_list_contextual_menu, menu);

                        if (mSavedInstanceState != null) {
                            mActionMode = mode;

                            mNumberOfCheckedItem = mSavedInstanceState.getInt(N_CHECKED);
                            mNumberOfCheckedItemIsMirrored = mSavedInstanceState.getInt(N_CHECKED_IS_MIRRORED);
                            mNumberOfCheckedItemIsAFolder = mSavedInstanceState.getInt(N_CHECKED_IS_A_FOLDER);
                            mNumberOfCheckedFolderIsUploadInProgress = mSavedInstanceState
                                    .getInt(N_CHECKED_IS_UPLOAD_IN_PROGRESS);
                            mNumberOfCheckedFolderIsDownloadInProgress = mSavedInstanceState
                                    .getInt(N_CHECKED_IS_DOWNLOAD_IN_PROGRESS);
                            mbIsAlbum = mSavedInstanceState.getBoolean(IS_ALBUM);
                            mNumberOfCheckedItemIsFavorited = mSavedInstanceState.getInt(N_CHECKED_IS_FAVORITED);
                            mNumberOfCheckedItemIsDownloadCompleted = mSavedInstanceState.getInt(N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED);
                            // Only the mode restored with the list takes the saved counts; later
                            // ones start from zero.
                            mSavedInstanceState = null;

                            populateMenuItems();
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        
                        if (amIAnAlbum()) {
                            menu.findItem(R.id.context_menu_delete).setVisible(false);
                            menu.findItem(R.id.context_menu_stream_with).setVisible(false);
                            menu.findItem(R.id.context_menu_rename).setVisible(false);
                        }
                        
                        int count = mItemsView.getCheckedItemCount();
                        if (!(BaseListFragment.this instanceof FileStructureFragment)) {
                            menu.findItem(R.id.context_menu_move).setVisible(false);
                        }
                        updateActionModeTitle(mode, count);
                        return true;
                    }
                });
            } else {
                // On older versions, long-press menus are built in onCreateContextMenu and handled
                // in onContextItemSelected.
                registerForContextMenu(mItemsView);
            }
        }

    }

    /**
     * True only when the item_type column exists, is not null and equals "mirror_folder" ignoring
     * case. A missing column, where getColumnIndex returns -1, gives false.
     */
    private boolean isCheckedItemMirroredFolder(Cursor object) {

        int type = object.getColumnIndex("item_type");
        
        if((type > -1)&&(!object.isNull(type))){
            String itemType = object.getString(type);
            if (itemType.equalsIgnoreCase("mirror_folder")) {
                return true;
            }    
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(N_CHECKED, mNumberOfCheckedItem);
        outState.putInt(N_CHECKED_IS_MIRRORED, mNumberOfCheckedItemIsMirrored);
        outState.putInt(N_CHECKED_IS_A_FOLDER, mNumberOfCheckedItemIsAFolder);
        outState.putInt(N_CHECKED_IS_UPLOAD_IN_PROGRESS, mNumberOfCheckedFolderIsUploadInProgress);
        outState.putInt(N_CHECKED_IS_DOWNLOAD_IN_PROGRESS, mNumberOfCheckedFolderIsDownloadInProgress);
        outState.putBoolean(IS_ALBUM, mbIsAlbum);
        outState.putInt(N_CHECKED_IS_FAVORITED, mNumberOfCheckedItemIsFavorited);
        outState.putInt(N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED, mNumberOfCheckedItemIsDownloadCompleted);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @SuppressLint("NewApi")
    private void updateActionModeTitle(ActionMode actionMode, int count) {
        // Uses the formatted count string, so for example 3 checked rows give that string with 3
        // filled in.
        actionMode.setTitle(getString(R.string.context_selected_count, count));
    }

    private void updateActionModeOnAdapter() {
        // Passes the current mode, which is null after the mode ends, so the adapter can draw rows
        // for selection or normal use.
        if (mItemsAdapter instanceof LorladorBaseAdapter)
            ((LorladorBaseAdapter) mItemsAdapter).setActionMode(mActionMode);
        else if (mItemsAdapter instanceof LorladorBaseCursorAdapter)
            ((LorladorBaseCursorAdapter) mItemsAdapter).setActionMode(mActionMode);
    }

    /**
     * Lets the anonymous listener pass the fragment, because inside the listener "this" is the
     * listener.
     */
    private Fragment getSelf() {
        return this;
    }
    
    /**
     * Album-ness depends only on the concrete class being PhotoAlbumsFragment. As a side effect,
     * it also overwrites mbIsAlbum.
     */
    private boolean amIAnAlbum(){
        boolean bIsAlbum = false;
        if (this instanceof PhotoAlbumsFragment){
            bIsAlbum = true;
        }
        mbIsAlbum = bIsAlbum;
        return bIsAlbum;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        ContextMenuUtils.menuCreator(getClass(), menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 1000:
                if (StorageUtil.checkExternalStorageWithMessage(getActivity())) { 
                    ContextMenuUtils.menuSelected(this, item);
                }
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
            case 1009:
                ContextMenuUtils.menuSelected(this, item);
                break;
            case 1010:
                ContextMenuUtils.menuSelected(this, item);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }
    
    public void createSearchView(Menu menu){
        // Below HONEYCOMB mSearchView stays null. Otherwise the menu must hold R.id.menu_search
        // with a support SearchView as its action view, which is bound to the hosting activity's
        // searchable configuration.
        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            MenuItem search = menu.findItem(R.id.menu_search);
            mSearchView = (SearchView) search.getActionView();
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
    }

    protected void setRefreshListener(NetworkRefreshListener listener) {
        this.mRefreshListener = listener;
    }
    
    /**
     * Has effect only if called before onActivityCreated, since that is the one place the flag is
     * read.
     */
    protected void setShowContextualMenu(boolean showContextualMenu) {
        this.mShowContextualMenu = showContextualMenu;
    }

    /**
     * onRefresh and startOpeningRefresh both call it with showDialog true and this fragment's
     * swipe layout.
     */
    public interface NetworkRefreshListener {
        /**
         * Called when a user requests a network refresh.
         */
        public void onNetworkRefresh(boolean showDialog, SwipeRefreshLayout swipeRefreshLayout);
    }
    
    @SuppressLint("NewApi")
    private ArrayList<NewInfraFileMetaData> getCheckedItems() {
        SparseBooleanArray sba = mItemsView.getCheckedItemPositions();
        ArrayList<NewInfraFileMetaData> files = new ArrayList<NewInfraFileMetaData>();

        if (sba != null) {
            int size = sba.size();
            if (size > 0) {
                boolean isAlbum = amIAnAlbum();
                for (int i = 0; i < size; i++) {
                    int position = sba.keyAt(i);
                    boolean checked = sba.valueAt(i);
                    NewInfraFileMetaData file = null;
                    Object object = mItemsView.getItemAtPosition(position);

                    if (checked) {
                        if (object instanceof Cursor) {
                            // Album lists map each cursor row into an Album instead of plain
                            // metadata, with mAlbumType set to 2 for PhotoAlbumsFragment.
                            if (isAlbum) {
                                file = new Album();
                                if (this instanceof PhotoAlbumsFragment){
                                    ((Album)file).mAlbumType = 2;
                                }
                            } else {
                                file = new NewInfraFileMetaData();
                            }
                            // getItemAtPosition returns the cursor moved to that row, so the
                            // mapping reads the checked row's columns.
                            NewInfraFileMetaData.mapMetaFromCursor((Cursor) mItemsView.getItemAtPosition(position), file);
                        } else if (object instanceof FileStructure) {
                            // FileStructure rows are already metadata objects and are added
                            // without copying.
                            file = (NewInfraFileMetaData) object;
                        }
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Mirrored means the is_mirrored column holds 1; any other value, or a missing column, gives
     * false.
     */
    private boolean isCheckedItemMirrored(Cursor object) {
        boolean result = false;
        
        int mirror = object.getColumnIndex("is_mirrored");
        if (mirror > -1){
            int mirrored = object.getInt(mirror);
            result = (mirrored == 1) ? true: false;
        }

        return result;
    }

    private boolean isCheckedItemMirrored(NewInfraFileMetaData object) {
        return object.mIsMirrored;
    }

    /**
     * Counts both "folder" and "mirror_folder", ignoring case, as folders; a null or missing
     * item_type gives false.
     */
    private boolean isCheckedItemAFolder(Cursor object) {
        boolean result = false;
        int type = object.getColumnIndex("item_type");
        if ((type > -1)&&(!object.isNull(type))) {
            String itemType = object.getString(type);
            if (itemType.equalsIgnoreCase("folder") || itemType.equalsIgnoreCase("mirror_folder")) {
                result = true;
            }
        }

        return result;
    }
    
    /**
     * Normal lists read the flag from download_type, while album lists read is_favorited. Only the
     * value 1 counts, so a download_type of 0 or 2 is not favorited.
     */
    private boolean isCheckedItemFavorited(Cursor object) {
        boolean bFavorited = false;
        int type = object.getColumnIndex("download_type");
        if (mbIsAlbum) {
            type = object.getColumnIndex("is_favorited");
        }
        if(type>-1){
            int favorite_value = object.getInt(type);
            if (favorite_value == 1) {
                bFavorited = true;
            } else {
                bFavorited = false;
            }
        }
        return bFavorited;
    }
    
    private boolean isCheckedItemFavorited(NewInfraFileMetaData object) {
        return object.mIsFavorite;
    }
    
    /**
     * Downloaded means the downloaded column holds 1; a missing column gives false.
     */
    private boolean isCheckedItemDownloadCompleted(Cursor object) {
        boolean bFavorited = false;
        int type = object.getColumnIndex("downloaded");
        
        if(type>-1){
            int download_comp_value = object.getInt(type);
            if (download_comp_value == 1) {
                bFavorited = true;
            } else {
                bFavorited = false;
            }
        }
        return bFavorited;
    }
    
    private boolean isCheckedItemDownloadCompleted(NewInfraFileMetaData object) {
        return object.mDownloadComplete;
    }

    private boolean isCheckedItemAFolder(NewInfraFileMetaData object) {
        boolean result = false;
        // The literals are the receivers, so a null mType simply gives false.
        if ("folder".equalsIgnoreCase(object.mType) || "mirror_folder".equalsIgnoreCase(object.mType))
            result = true;
        return result;
    }

    /**
     * True when the database reports at least one upload inside this folder for the signed-in
     * account's email.
     */
    private boolean isCheckedItemUploadInProgress(NewInfraFileMetaData object) {
        boolean result = false;

        int count = mDb.getUploadCountInFolderForAccount(mPref.getEmail(), object);
        if (count > 0)
            result = true;
        return result;
    }

    /**
     * Looks up pending uploads by the row's id column for the current account. The result cursor
     * is closed once counted. A missing id, or a null cursor, gives false.
     */
    private boolean isCheckedItemUploadInProgress(Cursor object) {
        boolean result = false;
        String fileId = null;
        int fileIdIdx = object.getColumnIndex("id");
        if (fileIdIdx > -1)
            fileId = object.getString(fileIdIdx);

        if (fileId != null) {
            Cursor temp = mDb.getPendingUploadForAccount(mPref.getEmail(), fileId, -1, -1, 0);
            int uploadcount = 0;
            if (temp != null) {
                uploadcount = temp.getCount();
                temp.close();
            }
            if (uploadcount > 0)
                result = true;
        }
        return result;
    }

    private boolean isCheckedItemInDownloadProgress(NewInfraFileMetaData object) {
        // True when the database reports at least one pending download on this item's path.
        return mDb.getCountDownloadPendingOnPath(object) > 0;
    }

    /**
     * Turns the counters into menu visibility and needs a non-null mActionMode. The resets below
     * keep any drift under zero from counting as a real selection.
     */
    private void populateMenuItems() {
        Menu menu = mActionMode.getMenu();
        MenuItem favorite = menu.findItem(R.id.context_menu_favorite);
        MenuItem unFavorite = menu.findItem(R.id.context_menu_unfavorite);
        MenuItem stream = menu.findItem(R.id.context_menu_stream_with);
        MenuItem export = menu.findItem(R.id.context_menu_export);
        MenuItem rename = menu.findItem(R.id.context_menu_rename);
        MenuItem delete = menu.findItem(R.id.context_menu_delete);
        MenuItem move = menu.findItem(R.id.context_menu_move);

        if (mNumberOfCheckedItemIsMirrored < 0) {
            mNumberOfCheckedItemIsMirrored = 0;
        }

        if (mNumberOfCheckedItemIsAFolder < 0) {
            mNumberOfCheckedItemIsAFolder = 0;
        }

        if (mNumberOfCheckedFolderIsUploadInProgress < 0) {
            mNumberOfCheckedFolderIsUploadInProgress = 0;
        }
        
        if (mNumberOfCheckedItemIsDownloadCompleted < 0) {
            mNumberOfCheckedItemIsDownloadCompleted = 0;
        }

        // Any folder in a non-album selection hides favorite, unfavorite, stream and export
        // together.
        if ((mNumberOfCheckedItemIsAFolder > 0)&&(!mbIsAlbum)) {
            favorite.setVisible(false);
            stream.setVisible(false);
            export.setVisible(false);
            unFavorite.setVisible(false);
        } else if ((mNumberOfCheckedItemIsAFolder == 0)|| (mNumberOfCheckedItemIsAFolder > 0)&&(mbIsAlbum)) {
            if (mNumberOfCheckedItemIsFavorited == mNumberOfCheckedItem) {
                favorite.setVisible(false);
                unFavorite.setVisible(true);
            } else if (mNumberOfCheckedItemIsFavorited == 0) {
                favorite.setVisible(true);
                unFavorite.setVisible(false);
            } else {
                favorite.setVisible(false);
                unFavorite.setVisible(false);
            }

            export.setVisible(true);
            if (!mbIsAlbum){
                // With a total of 0, stream keeps whatever visibility it already had.
                if (mNumberOfCheckedItem > 1) {
                    stream.setVisible(false);
                } else if (mNumberOfCheckedItem == 1) {
                    stream.setVisible(true);
                }
            }
        }

        // Any mirrored row hides delete.
        if (mNumberOfCheckedItemIsMirrored > 0) {
            delete.setVisible(false);
        } else if (mNumberOfCheckedItemIsMirrored == 0) {
            delete.setVisible(true);
        }

        // Mirrored rows or folders with pending uploads hide move and delete. Move is shown again
        // only when something is checked and the item exists in this menu.
        if (mNumberOfCheckedItemIsMirrored > 0 || mNumberOfCheckedFolderIsUploadInProgress > 0) {
            if (move != null) {
                move.setVisible(false);
            }
            delete.setVisible(false);
        } else if ((mNumberOfCheckedItemIsMirrored == 0) && (mNumberOfCheckedFolderIsUploadInProgress == 0)) {
            if (move != null) {
                if (mNumberOfCheckedItem > 0) {
                    move.setVisible(true);
                }
            }
        }
        
        // Rename needs exactly one checked row with nothing mirrored, uploading or downloading,
        // and that row must be downloaded or not favorited. For example, a favorited file that is
        // not downloaded (downloaded 0, favorited 1) hides rename, while the same file once
        // downloaded shows it.
        if ((mNumberOfCheckedItem == 1)&&(mNumberOfCheckedItemIsMirrored == 0)&&(mNumberOfCheckedFolderIsUploadInProgress == 0)&&(mNumberOfCheckedFolderIsDownloadInProgress == 0)&&
                ((mNumberOfCheckedItemIsDownloadCompleted != 0)||(mNumberOfCheckedItemIsFavorited != 1))){
            rename.setVisible(true);
        } else {
            rename.setVisible(false);
        }

        // Invalidating runs onPrepareActionMode, which then reapplies the album and move hiding
        // over the choices made here.
        mActionMode.invalidate();
    }

    public void reload() {
        if (!isAdded()) {
        }
    }

    /**
     * Gets the {@link SwipeRefreshLayout} for this fragment.
     */
    public SwipeRefreshLayout getRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * Starts, once, the forced refresh that onViewCreated asked for (mOpeningRefresh); onResume
     * calls it after registering the receiver of that refresh's finish broadcast.
     */
    protected void startOpeningRefresh() {
        // The flag is cleared before the call, so the refresh starts once. Unlike onRefresh, there
        // is no null check here, so a listener must be set whenever the flag is true.
        if (mOpeningRefresh) {
            mOpeningRefresh = false;
            mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
        }
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        // With no listener set, a swipe starts no refresh from here.
        if (mRefreshListener != null) {
            mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
        }
    }
    
    public void setSwipeOffsetPosition() {
        // Resolves the action bar size attribute to its dimension resource. The spinner's resting
        // point is set to half that height, so a 56dp bar puts it 28dp below the top.
        // mSwipeRefreshLayout must already be set.
        final TypedValue typed_value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId) / 2);
    }
}
