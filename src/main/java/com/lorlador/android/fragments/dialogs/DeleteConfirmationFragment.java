/*
 * Keeps the items to delete as a Parcelable array in the fragment arguments and rebuilds them in
 * onCreateDialog. The yes button passes that same array to DeleteTask. The message names the item
 * when there is one and gives a count otherwise.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.DeleteTask;
import com.lorlador.android.utils.FileUtil;

/**
 * Asks before deleting items; yes deletes them (DeleteTask).
 */
public class DeleteConfirmationFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = DeleteConfirmationFragment.class.getSimpleName();

    public static DeleteConfirmationFragment newInstance(NewInfraFileMetaData... files) {
        Bundle args = new Bundle();
        // Stored under "file_metadatas", the key onCreateDialog reads back.
        args.putParcelableArray("file_metadatas", files);
        DeleteConfirmationFragment f = new DeleteConfirmationFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Parcelable[] parcelables = getArguments().getParcelableArray("file_metadatas");
        // A Bundle returns a plain Parcelable[], which must be converted back to the metadata type
        // before the fields can be read.
        final NewInfraFileMetaData[] files = FileUtil.convertParcelableArrayToFileMetaDataArray(parcelables);
        // One item "a.jpg" gives delete_confirm_one with that name; three items give
        // delete_confirm_many with 3, and an empty array also takes this branch with 0.
        String content = files.length == 1
                ? getString(R.string.delete_confirm_one, files[0].mName)
                : getString(R.string.delete_confirm_many, files.length);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.context_menu_delete)
                .content(content)
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The files array is captured from onCreateDialog; no dialog state is read
                        // again here.
                        new DeleteTask(getActivity()).execute(files);
                    }
                })
                .build();
    }
}
