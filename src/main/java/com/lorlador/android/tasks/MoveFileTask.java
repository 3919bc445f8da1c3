/*
 * Runs the moves on a background thread, one server call per item, then saves each result locally
 * and broadcasts it. Progress text reaches the dialog through publishProgress. When the loop ends,
 * onPostExecute closes the dialog and shows a toast if any move failed.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.MoveFileTaskDialogFragment;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;

/**
 * Moves items into a folder on the server and in the local lists, telling the lists of each
 * (ACTION_FILE_MOVED) and showing progress in its dialog.
 */
public class MoveFileTask extends LorladorBaseTask<Void, String, String> {

    private static final String TAG = MoveFileTask.class.getSimpleName();

    private final Context mContext;
    private final MoveFileTaskDialogFragment mDialog;
    private final ArrayList<NewInfraFileMetaData> mFiles;
    private final String mDestination;

    public MoveFileTask(Context context, MoveFileTaskDialogFragment dialog,
            ArrayList<NewInfraFileMetaData> files, String destinationPathId) {
        mContext = context;
        mDialog = dialog;
        mFiles = files;
        mDestination = destinationPathId;
    }

    /** Returns null when every item moved, else the message to show. */
    @Override
    protected String doInBackground(Void... params) {
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mContext);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        String error = null;
        // Items are moved one after another in list order. A failure does not stop the loop, so
        // later items are still tried. An empty list returns null at once, and the dialog just
        // closes.
        for (NewInfraFileMetaData file : mFiles) {
            // Progress is published before the server call, so the dialog names the item being
            // moved, not the one just finished.
            publishProgress(mContext.getString(R.string.move_file_dialog_moving, file.mName));
            try {
                NewInfraFileMetaData moved = api.moveFile(file, mDestination);
                // The local record changes only after the server has returned the moved metadata.
                // If moveFile throws, that item gets neither a database update nor a broadcast.
                db.moveItem(file, moved);
                Intent intent = new Intent(FileModificationReceiver.ACTION_FILE_MOVED);
                intent.putExtra(FileModificationReceiver.EXTRA_MOVED_FILENAME, file.mName);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } catch (Exception e) {
                LogUtil.w(TAG, "Move failed: " + e);
                // Each failure overwrites error, so with two failures only the later message is
                // shown. An exception without a message falls back to the generic move_failed
                // text.
                error = e.getMessage() != null ? e.getMessage()
                        : mContext.getString(R.string.move_failed);
            }
        }
        return error;
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        // getDialog() is null when the fragment has no dialog at that moment, and the progress
        // text is then dropped instead of being set.
        if (mDialog.getDialog() != null) {
            mDialog.setProgressMessage(messages[0]);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        // dismissAllowingStateLoss closes the dialog even after the activity has saved its state,
        // where a plain dismiss would throw.
        mDialog.dismissAllowingStateLoss();
        if (error != null) {
            Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
        }
    }
}
