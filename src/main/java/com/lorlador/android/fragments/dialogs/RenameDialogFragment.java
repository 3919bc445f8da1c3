/*
 * Asks for a new name for one file or folder. On confirmation it hands the metadata and the name
 * to RenameTaskDialogFragment, which does the rename. The edit field starts with the current name,
 * fully selected, and is filtered by FileNameInputFilter and a 64-character limit. Because
 * autoDismiss is off, an empty or unchanged name keeps the dialog open and shows a centered toast;
 * only a new, different name closes it and shows the task dialog.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.views.FileNameInputFilter;

public class RenameDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = RenameDialogFragment.class
            .getSimpleName();

    public static RenameDialogFragment newInstance(NewInfraFileMetaData meta) {
        RenameDialogFragment rf = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", meta);
        rf.setArguments(args);
        return rf;
    }

    private NewInfraFileMetaData mMeta;
    private EditText mNewNameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        mMeta = args
                .getParcelable("file_metadata");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_rename_dialog, null);
        
        mNewNameEditText = (EditText) view.findViewById(R.id.rename_name);
        FileNameInputFilter filter = new FileNameInputFilter(getActivity().getApplicationContext());
        // The limit counts only the typed text, so an extension appended on confirm can make the
        // final name longer.
        mNewNameEditText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(64)});
        
        mNewNameEditText.setText(mMeta.mName);
        mNewNameEditText.requestFocus();
        // With the whole name selected, the first keystroke replaces the old name.
        mNewNameEditText.selectAll();

        // autoDismiss(false) keeps the dialog open after a button press, so each callback must
        // dismiss it itself. onPositive does so only when the rename goes ahead.
        return new MaterialDialog.Builder(getActivity()).title(getString(R.string.rename_dialog_title, mMeta.mName))
                .customView(view, true)
                .positiveText(R.string.create_folder_positive)
                .negativeText(R.string.create_folder_negative)
                .cancelable(true)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Spaces at either end, such as a keyboard's suggestion adds, are no part of
                        // the name.
                        String newName = mNewNameEditText.getText().toString().trim();
                        // Only a file keeps an extension, taken from the last dot onward:
                        // 'report.pdf' gives '.pdf', and a name without a dot gives ''. A folder
                        // named 'photos.old' gets no extension.
                        int lastDot = mMeta.mName.lastIndexOf(".");
                        String ext = "";
                        if ("file".equalsIgnoreCase(mMeta.mType) && lastDot >= 0) {
                            ext = mMeta.mName.substring(lastDot);
                        }
                        if (newName.trim().equals("")) {
                            Toast toast = Toast.makeText(getActivity(), R.string.rename_name_cant_be_empty, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (newName.trim().equals(mMeta.mName)) {
                            Toast toast = Toast.makeText(getActivity(), R.string.rename_no_change_made, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // An empty ext always matches, so the name stays as typed. Typing
                            // 'summary' for 'report.pdf' yields 'summary.pdf'.
                            if (!newName.endsWith(ext)) {
                                newName = newName + ext;
                            }
                            // This catches input that equals the old name only once the extension
                            // is back: 'report' for 'report.pdf' becomes 'report.pdf'.
                            if (newName.equals(mMeta.mName)) {
                                Toast toast = Toast.makeText(getActivity(), R.string.rename_no_change_made, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                // The task dialog is shown before this one closes. It gets the
                                // original metadata and the full new name.
                                RenameTaskDialogFragment rename = RenameTaskDialogFragment.newInstance(mMeta, newName);
                                rename.show(getFragmentManager(), RenameTaskDialogFragment.FRAGMENT_TAG);
                                dialog.dismiss();
                            }
                        }
                        
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                }).build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens the soft keyboard together with the dialog, since the edit field already has
        // focus.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Without a dismiss message, the dialog closing on rotation does not remove this retained
        // fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
