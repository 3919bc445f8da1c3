/*
 * Builds and handles the long-press context menu for file lists. menuCreator adds entries
 * according to the fragment class showing the list and the NewInfraFileMetaData stored as the tag
 * of the pressed item view. menuSelected reads that same tag and acts on the numeric item id. The
 * two methods share the ids 1000 (favorite), 1001 (unfavorite), 1002 (share), 1003 (delete), 1004
 * (stream with), 1008 (export) and 1010 (rename). They rely on the menu info being an
 * AdapterContextMenuInfo whose target view carries the file as its tag.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.DocumentsFragment;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.MusicTracksFragment;
import com.lorlador.android.fragments.PhotoAlbumFragment;
import com.lorlador.android.fragments.PhotoAlbumsFragment;
import com.lorlador.android.fragments.VideosFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorFavoriteService;

import java.util.ArrayList;

public class ContextMenuUtils {
    private static final String TAG = ContextMenuUtils.class.getSimpleName();

    /**
     * Picks the entries by comparing className with known fragment classes; a class matching no
     * branch gets an empty menu. All entries use group Menu.NONE and order 0, so they appear in
     * the order they are added.
     */
    public static void menuCreator(Class className, ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        Context context = view.getContext();
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The adapter must have set the item's metadata as the row view's tag; menuSelected reads
        // the same tag back.
        NewInfraFileMetaData file = (NewInfraFileMetaData) (info.targetView.getTag());
        String fileType = file.mType;
        String mime = file.mMime;
        boolean favorite = file.mIsFavorite;
        // In the file browser, a folder gets at most delete, rename and share. For example, a
        // non-mirrored "file" with mime "video/mp4" that is not a favorite gets delete, rename,
        // share, stream with, add to favorite and export.
        if (className.equals(FileStructureFragment.class)) {
            // Delete and rename need a path and are withheld for mirrored items.
            if (file.getPath() != null
                    && file.mIsMirrored == false) {
                menu.add(Menu.NONE, 1003, 0,
                        context.getString(R.string.context_menu_delete));
                menu.add(Menu.NONE, 1010, 0,
                        context.getString(R.string.context_menu_rename));
            }
            if (file.getPath() != null) {
                menu.add(Menu.NONE, 1002, 0,
                        context.getString(R.string.context_menu_share));
            }
            // Streaming is offered only for audio, video or image mime types; a null mime gives no
            // stream entry.
            if ("file".equals(fileType)
                    && mime != null && (mime.startsWith("audio")
                            || mime.startsWith("video") || mime
                                .startsWith("image"))) {
                menu.add(Menu.NONE, 1004, 0,
                        context.getString(R.string.context_menu_stream_with));
            }
            // Exactly one of the two favorite entries is shown for a file, chosen by its current
            // favorite flag.
            if ("file".equals(fileType) && !favorite) {
                menu.add(Menu.NONE, 1000, 0,
                        context.getString(R.string.context_menu_add_to_favorite));
            }
            if ("file".equals(fileType) && favorite) {
                menu.add(Menu.NONE, 1001, 0,
                        context.getString(R.string.context_menu_remove_from_favorite));
            }
            if ("file".equals(fileType)) {
                menu.add(Menu.NONE, 1008, 0,
                        context.getString(R.string.context_menu_export));
            }
        } else if (className.equals(VideosFragment.class) || className.equals(DocumentsFragment.class)
                || className.equals(PhotoAlbumFragment.class)
                || className.equals(MusicTracksFragment.class)) {

            // Media and document lists only hold files, so unlike the file browser no path or type
            // check is made; mirrored items still lose delete and rename.
            if (file.mIsMirrored == false) {
                menu.add(Menu.NONE, 1003, 0,
                        context.getString(R.string.context_menu_delete));
                menu.add(Menu.NONE, 1010, 0,
                        context.getString(R.string.context_menu_rename));
            }
            menu.add(Menu.NONE, 1002, 0,
                    context.getString(R.string.context_menu_share));
            // Document lists get no stream entry, while videos, photo album items and music tracks
            // do.
            if (!className.equals(DocumentsFragment.class) && !className.equals(PhotoAlbumsFragment.class)) {
                menu.add(Menu.NONE, 1004, 0,
                        context.getString(R.string.context_menu_stream_with));
            }
            if (file.mIsFavorite) {
                menu.add(Menu.NONE, 1001, 0,
                        context.getString(R.string.context_menu_remove_from_favorite));
            } else {
                menu.add(Menu.NONE, 1000, 0,
                        context.getString(R.string.context_menu_add_to_favorite));
            }
        } else if (className.equals(PhotoAlbumsFragment.class)) {
            // Album rows offer only share and the favorite toggle; delete, rename and streaming
            // are not offered here.
            menu.add(Menu.NONE, 1002, 0,
                    context.getString(R.string.context_menu_share));
            if (file.mIsFavorite) {
                menu.add(Menu.NONE, 1001, 0,
                        context.getString(R.string.context_menu_remove_from_favorite));
            } else {
                menu.add(Menu.NONE, 1000, 0,
                        context.getString(R.string.context_menu_add_to_favorite));
            }
        }
    }

    /**
     * Expected to be called from the fragment's context item handler with the item that
     * menuCreator's ids produced; ids it does not recognise are ignored.
     */
    public static void menuSelected(Fragment fragment, MenuItem menu) {
        // getMenuInfo returns the menu info of the long-pressed row, so the tag gives the same
        // file that the menu was built for.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menu.getMenuInfo();
        int id = menu.getItemId();
        NewInfraFileMetaData file = (NewInfraFileMetaData) (info.targetView.getTag());
        switch (id) {
        case 1000:
            // Favoriting also starts a download through the shared downloader, and unfavoriting
            // below cancels that download again.
            LorladorFavoriteService.favoriteService(fragment.getActivity(), file);
            LorladorDownloader.getInstance().downloadFile(file);
            break;
        case 1010:
            RenameDialogFragment dialog = RenameDialogFragment.newInstance(file);
            // commitAllowingStateLoss lets the dialog be added even after the activity's state was
            // saved, where commit would throw. The dialog is added with a null tag, so it cannot
            // be found later by tag.
            fragment.getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
            break;
        case 1001:
            LorladorFavoriteService.unfavoriteService(fragment.getActivity(), file);
            LorladorDownloader.getInstance().cancelDownloadFile(file, fragment.getActivity());
            break;
        case 1003:
            DeleteConfirmationFragment deleteDialog = DeleteConfirmationFragment.newInstance(file);
            fragment.getFragmentManager().beginTransaction().add(deleteDialog, null).commitAllowingStateLoss();
            break;
        case 1002:
            GenerateShareLinkFragment shareFragment = GenerateShareLinkFragment.newInstance(file);
            fragment.getFragmentManager().beginTransaction().add(shareFragment, null).commitAllowingStateLoss();
            break;
        case 1004:
            LorladorUtil.openFileWith(fragment, file);
            break;
        case 1008:
            // The result of picking the export folder goes to the hosting activity's
            // onActivityResult under request code 10000, because the activity, not the fragment,
            // starts it.
            Intent saveInIntent = new Intent(fragment.getActivity(), FileExplorerActivity.class);
            saveInIntent.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
            saveInIntent.putExtra("file_metadata", file);
            fragment.getActivity().startActivityForResult(saveInIntent, 10000);
            break;
        case 1009:

            // The move screen takes a list of files, so the single file is wrapped in a
            // one-element list; the result returns to the activity under request code 8001.
            ArrayList<NewInfraFileMetaData> files = new ArrayList<NewInfraFileMetaData>();
            files.add(file);
            Intent intent = new Intent(fragment.getActivity(), FileChooseDestinationActivity.class);
            intent.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
            intent.putExtra("files_to_be_moved", files);
            fragment.getActivity().startActivityForResult(intent, 8001);
            break;
        }
    }
}
