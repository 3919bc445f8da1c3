/*
 * Shows a non-cancelable spinner while a RenameTask renames one file or folder to a given name.
 * onCreate reads the metadata and the new name from the arguments, then starts the task with the
 * activity and this fragment. setRetainInstance keeps onCreate from running again on rotation, so
 * the task starts once. The dialog text names the kind of item being renamed.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.RenameTask;

public class RenameTaskDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = RenameTaskDialogFragment.class
            .getSimpleName();

    public static RenameTaskDialogFragment newInstance(NewInfraFileMetaData file, String newName) {
        RenameTaskDialogFragment rtf = new RenameTaskDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);
        args.putString("file_name", newName);
        rtf.setArguments(args);
        return rtf;
    }

    private RenameTask mRenameTask;
    private NewInfraFileMetaData mMeta;
    private String mNewName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        mMeta = args
                .getParcelable("file_metadata");
        mNewName = args.getString("file_name");

        if (mMeta == null || mNewName == null) {
            dismiss();
        }

        mRenameTask = new RenameTask(getActivity(), this);
        mRenameTask.execute(mMeta, mNewName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.rename_title);

        String fileType = getString(R.string.rename_file_type_file);
        // An mType of 'folder', in any letter case, selects the folder label. Any other value,
        // null included, uses the file label.
        if ("folder".equalsIgnoreCase(mMeta.mType)) {
            fileType = getString(R.string.rename_file_type_folder);
        }
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.rename_title)
                .content(getString(R.string.rename_progress, fileType))
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog's teardown during rotation from removing
        // this retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
