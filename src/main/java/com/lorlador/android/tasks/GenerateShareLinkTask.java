/*
 * Sends all given items in a single createShare call off the main thread and keeps any failure
 * message in a field. On the main thread it then dismisses the dialog and either shows that
 * message, or a default, in a toast or opens a chooser of apps with the link as plain text.
 */
package com.lorlador.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LogUtil;

import java.util.Arrays;

/**
 * Asks the server for a link to the items and offers it to the apps that send text.
 */
public class GenerateShareLinkTask extends LorladorBaseTask<NewInfraFileMetaData, Void, String> {

    private static final String TAG = GenerateShareLinkTask.class.getSimpleName();

    private final Context mContext;
    private final DialogFragment mDialog;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background result
     * visible to the main thread.
     */
    private String mError;

    public GenerateShareLinkTask(Activity activity, DialogFragment dialog) {
        mContext = activity.getApplicationContext();
        mDialog = dialog;
    }

    @Override
    protected String doInBackground(NewInfraFileMetaData... files) {
        try {
            // A null link from the server is handled like a failure with no message, so the
            // default text is shown.
            return NewInfraLorladorApi.getInstance(mContext).createShare(Arrays.asList(files));
        } catch (Exception e) {
            LogUtil.w(TAG, "No share link: " + e);
            mError = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String link) {
        // Dismissed on both paths; allowing state loss keeps it from throwing when the activity
        // has already saved its state.
        mDialog.dismissAllowingStateLoss();
        if (link == null) {
            Toast.makeText(mContext, mError != null ? mError
                    : mContext.getString(R.string.share_link_failed), Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, link);
        Intent chooser = Intent.createChooser(send, mContext.getString(R.string.share_link_chooser));
        // Needed because the chooser is started from the application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }
}
