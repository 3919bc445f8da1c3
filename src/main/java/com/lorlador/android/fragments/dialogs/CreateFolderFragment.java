/*
 * Collects a folder name in a dialog built around one EditText and hands it to CreateFolderTask.
 * That background task calls the API, stores the returned metadata in the local database and
 * broadcasts the outcome locally. The parent folder id travels in the fragment arguments, and the
 * task holds only the application context. Because autoDismiss is off, each button dismisses the
 * dialog itself, which lets the positive button keep it open when the name is empty.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.views.FileNameInputFilter;

/**
 * Asks for the name of a new folder in the folder given and makes it on the server; an empty name
 * is refused and the dialog stays. The lists hear of it through ACTION_FOLDER_CREATED_SUCCESS or
 * ACTION_FOLDER_CREATED_FAILED.
 */
public class CreateFolderFragment extends DialogFragment {

    public static CreateFolderFragment newInstance(String parentPathId) {
        Bundle args = new Bundle();
        args.putString("parent_path_id", parentPathId);
        CreateFolderFragment f = new CreateFolderFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is built in code rather than inflated, so it gets its id below.
        final EditText name = new EditText(getActivity());
        // With an id set, the platform can save and restore the typed text when the dialog is
        // recreated.
        name.setId(R.id.create_folder_name);
        name.setSingleLine();
        // Characters refused by FileNameInputFilter never reach the field, and LengthFilter caps
        // the name at 64 characters.
        name.setFilters(new InputFilter[] { new FileNameInputFilter(getActivity().getApplicationContext()),
                new InputFilter.LengthFilter(64) });
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.create_folder_title)
                .customView(name, true)
                .positiveText(R.string.create_folder_positive)
                .negativeText(R.string.create_folder_negative)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The name is trimmed first, so a name of only spaces counts as empty;
                        // e.g. "  Photos " becomes "Photos".
                        String folder = name.getText().toString().trim();
                        if (folder.isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), R.string.rename_name_cant_be_empty,
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        // The parent id is read from the arguments at click time, and the
                        // application context goes to the task because the dialog is dismissed
                        // right after.
                        new CreateFolderTask(getActivity().getApplicationContext(),
                                getArguments().getString("parent_path_id")).execute(folder);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
    }

    /**
     * Static, so the task keeps no reference to the fragment or its activity while the request
     * runs.
     */
    private static class CreateFolderTask extends AsyncTask<String, Void, String> {
        private final Context mContext;
        private final String mParentPathId;

        CreateFolderTask(Context context, String parentPathId) {
            mContext = context;
            mParentPathId = parentPathId;
        }

        /** Returns null when the folder was made, else the message to show. */
        @Override
        protected String doInBackground(String... names) {
            try {
                // Only names[0] is used; both the server call and the local insert are in one try,
                // so a failure of either goes to the catch.
                NewInfraFileMetaData folder = NewInfraLorladorApi.getInstance(mContext)
                        .createFolder(mParentPathId, names[0]);
                folder.mMetaTag = "";
                // The folder is stored locally only after the server returned it, stamped with the
                // current time.
                NewInfraLorladorDatabase.getInstance(mContext).insertItem(folder, null,
                        System.currentTimeMillis(), 0, System.currentTimeMillis());
                return null;
            } catch (Exception e) {
                // Falls back to a generic string when the exception has no message, so a failed
                // run never returns null and onPostExecute can tell it from success.
                return e.getMessage() != null ? e.getMessage()
                        : mContext.getString(R.string.create_folder_failed);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread; the toast appears only on failure, while a broadcast goes
            // out in both cases.
            if (error != null) {
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            }
            // The action is chosen by whether error is null and matches the two callbacks of
            // FileModificationReceiver's OnFolderCreatedListener.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(error == null
                    ? FileModificationReceiver.ACTION_FOLDER_CREATED_SUCCESS
                    : FileModificationReceiver.ACTION_FOLDER_CREATED_FAILED));
        }
    }
}
