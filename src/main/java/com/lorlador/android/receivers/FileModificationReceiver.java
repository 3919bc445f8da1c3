/*
 * Maps each of eight local broadcast actions to a callback on one of five optional listener
 * interfaces. A screen creates the receiver, sets the listeners it needs, and gets from
 * getIntentFilter exactly the eight actions that onReceive checks. Each listener has one slot, so
 * setting it again replaces the previous one, and a null slot makes its actions be ignored.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a list about the local broadcasts of changes to the drive: renames (RenameTask),
 * deletes (DeleteTask), new folders (CreateFolderFragment), moves (MoveFileTask) and favorites
 * (LorladorFavoriteService, LorladorExportService).
 */
public class FileModificationReceiver extends BroadcastReceiver {

    public static final String ACTION_RENAME_SUCCESS = "com.lorlador.android.ACTION_RENAME_SUCCESS";
    public static final String ACTION_RENAME_FAILED = "com.lorlador.android.ACTION_RENAME_FAILED";
    public static final String ACTION_DELETE_SUCCESS = "com.lorlador.android.ACTION_DELETE_SUCCESS";
    public static final String ACTION_DELETE_FAILED = "com.lorlador.android.ACTION_DELETE_FAILED";
    public static final String ACTION_FOLDER_CREATED_SUCCESS =
            "com.lorlador.android.ACTION_FOLDER_CREATED_SUCCESS";
    public static final String ACTION_FOLDER_CREATED_FAILED =
            "com.lorlador.android.ACTION_FOLDER_CREATED_FAILED";
    public static final String ACTION_FILE_MOVED = "com.lorlador.android.ACTION_FILE_MOVED";
    public static final String ACTION_REFRESH_FAVORITES = "com.lorlador.android.ACTION_REFRESH_FAVORITES";
    /** The name of the item moved, with ACTION_FILE_MOVED. */
    public static final String EXTRA_MOVED_FILENAME = "moved_filename";

    /**
     * Called for ACTION_DELETE_SUCCESS and ACTION_DELETE_FAILED respectively.
     */
    public interface OnFileDeleteListener {
        void onFileDeletedSuccess();

        void onFileDeletedFailed();
    }

    /**
     * Called for ACTION_REFRESH_FAVORITES; no detail about the items is passed.
     */
    public interface OnFilesFavoritedListener {
        void onFilesFavorited();
    }

    /**
     * CreateFolderTask sends one of the two matching actions after each attempt.
     */
    public interface OnFolderCreatedListener {
        void onFolderCreatedSuccess();

        void onFolderCreatedFailed();
    }

    /**
     * fileName comes from EXTRA_MOVED_FILENAME and is null when the sender left it out.
     */
    public interface OnFileMovedListener {
        void onFileMoved(String fileName);
    }

    /**
     * Called for ACTION_RENAME_SUCCESS and ACTION_RENAME_FAILED respectively.
     */
    public interface OnFileRenameListener {
        void onFileRenamed();

        void onFileRenameFailed();
    }

    /**
     * Each is null until its setter is called; onReceive checks for null before each call.
     */
    private OnFileDeleteListener mFileDeleteListener;
    private OnFilesFavoritedListener mFilesFavoritedListener;
    private OnFolderCreatedListener mFolderCreatedListener;
    private OnFileMovedListener mFileMovedListener;
    private OnFileRenameListener mFileRenameListener;

    /**
     * A new filter on each call; an action added here without a branch in onReceive would arrive
     * and have no effect.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RENAME_SUCCESS);
        filter.addAction(ACTION_RENAME_FAILED);
        filter.addAction(ACTION_DELETE_SUCCESS);
        filter.addAction(ACTION_DELETE_FAILED);
        filter.addAction(ACTION_FOLDER_CREATED_SUCCESS);
        filter.addAction(ACTION_FOLDER_CREATED_FAILED);
        filter.addAction(ACTION_FILE_MOVED);
        filter.addAction(ACTION_REFRESH_FAVORITES);
        return filter;
    }

    /**
     * Passing null stops the delete callbacks; the same holds for each setter below.
     */
    public void setFileDeleteListener(OnFileDeleteListener listener) {
        mFileDeleteListener = listener;
    }

    public void setFilesFavoritedListener(OnFilesFavoritedListener listener) {
        mFilesFavoritedListener = listener;
    }

    public void setFolderCreatedListener(OnFolderCreatedListener listener) {
        mFolderCreatedListener = listener;
    }

    public void setFileMovedListener(OnFileMovedListener listener) {
        mFileMovedListener = listener;
    }

    public void setFileRenameListener(OnFileRenameListener listener) {
        mFileRenameListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into "null", which matches no branch, so equals is
        // never called on null.
        String action = String.valueOf(intent.getAction());
        // At most one callback runs per broadcast; an action whose listener is null matches no
        // branch and is dropped.
        if (mFileRenameListener != null && action.equals(ACTION_RENAME_SUCCESS)) {
            mFileRenameListener.onFileRenamed();
        } else if (mFileRenameListener != null && action.equals(ACTION_RENAME_FAILED)) {
            mFileRenameListener.onFileRenameFailed();
        } else if (mFileDeleteListener != null && action.equals(ACTION_DELETE_SUCCESS)) {
            mFileDeleteListener.onFileDeletedSuccess();
        } else if (mFileDeleteListener != null && action.equals(ACTION_DELETE_FAILED)) {
            mFileDeleteListener.onFileDeletedFailed();
        } else if (mFolderCreatedListener != null && action.equals(ACTION_FOLDER_CREATED_SUCCESS)) {
            mFolderCreatedListener.onFolderCreatedSuccess();
        } else if (mFolderCreatedListener != null && action.equals(ACTION_FOLDER_CREATED_FAILED)) {
            mFolderCreatedListener.onFolderCreatedFailed();
        } else if (mFileMovedListener != null && action.equals(ACTION_FILE_MOVED)) {
            mFileMovedListener.onFileMoved(intent.getStringExtra(EXTRA_MOVED_FILENAME));
        } else if (mFilesFavoritedListener != null && action.equals(ACTION_REFRESH_FAVORITES)) {
            mFilesFavoritedListener.onFilesFavorited();
        }
    }
}
