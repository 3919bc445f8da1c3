/*
 * For each item given to execute, deletes it on the server and then its local row, off the main
 * thread; one item's failure does not stop the rest. LorladorDeleteService is started after the
 * loop. On the main thread, the result decides the toast and whether success or failure is
 * broadcast.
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
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.LorladorDeleteService;
import com.lorlador.android.utils.LogUtil;

/**
 * Deletes items on the server and from the local lists, with the local copies of those that
 * were favorites; the lists hear of it through ACTION_DELETE_SUCCESS or ACTION_DELETE_FAILED.
 */
public class DeleteTask extends LorladorBaseTask<NewInfraFileMetaData, Void, String> {

    private static final String TAG = DeleteTask.class.getSimpleName();

    private final Context mContext;

    public DeleteTask(Context context) {
        // The application context keeps the task from holding an activity after it ends.
        mContext = context.getApplicationContext();
    }

    /** Returns null when every item was deleted, else the message to show. */
    @Override
    protected String doInBackground(NewInfraFileMetaData... files) {
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mContext);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
        String error = null;
        for (NewInfraFileMetaData file : files) {
            try {
                api.deleteFile(file);
                // Reached only when the server delete did not throw, so an item that failed there
                // stays listed.
                db.deleteItem(file);
            } catch (Exception e) {
                LogUtil.w(TAG, "Delete failed: " + e);
                // Only the last failure's message survives: with three items where the second and
                // third fail, the third's message is returned. An exception without a message
                // falls back to the delete_failed string.
                error = e.getMessage() != null ? e.getMessage()
                        : mContext.getString(R.string.delete_failed);
            }
        }
        // Started whether or not any delete failed.
        LorladorDeleteService.startDeleteService(mContext);
        return error;
    }

    @Override
    protected void onPostExecute(String error) {
        Toast.makeText(mContext, error == null ? mContext.getString(R.string.delete_success) : error,
                Toast.LENGTH_LONG).show();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(error == null
                ? FileModificationReceiver.ACTION_DELETE_SUCCESS
                : FileModificationReceiver.ACTION_DELETE_FAILED));
    }
}
