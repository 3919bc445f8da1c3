/*
 * Shows a non-cancelable progress dialog while a MoveFileTask moves a list of files to a
 * destination path. newInstance packs the file list and destination into the arguments, and
 * onCreate reads them back and starts the task, which also receives this fragment. The instance is
 * retained, so onCreate runs once across rotations and the task starts only once. onDestroyView
 * drops the reference to a finished task, and onResume then dismisses the fragment.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.MoveFileTask;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class MoveFileTaskDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = MoveFileTaskDialogFragment.class
            .getSimpleName();
    
    private static final String TAG = MoveFileTaskDialogFragment.class
            .getSimpleName();

    private ArrayList<NewInfraFileMetaData> mFilesToMove;
    private String mDestination;
    private MaterialDialog mDialog;

    public static MoveFileTaskDialogFragment newInstance(
            ArrayList<NewInfraFileMetaData> filesToMove, String destination) {
        FlurryAgent.logEvent("moveFile");
        Bundle args = new Bundle();
        args.putParcelableArrayList("files_to_be_moved",
                filesToMove);
        args.putString("destination_path", destination);
        MoveFileTaskDialogFragment fragment = new MoveFileTaskDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null before onCreate, and null again once onDestroyView sees the task finished. onResume
     * takes null as the signal to dismiss.
     */
    private MoveFileTask mMoveFileTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        mFilesToMove = args
                .getParcelableArrayList("files_to_be_moved");
        mDestination = args.getString("destination_path");
        
        // The task gets the application context, which outlives any activity that a rotation
        // replaces.
        mMoveFileTask = new MoveFileTask(getActivity().getApplicationContext(), this, mFilesToMove, mDestination);
        mMoveFileTask.execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDestroyView clears the reference of a task that has finished. A fragment resumed after
        // that has no task and closes itself instead of showing an idle spinner.
        if (mMoveFileTask == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.move_file_dialog_title)
                .content(R.string.move_file_dialog_process)
                .progress(true, 0)
                .cancelable(false)
                .build();
        return mDialog;
    }
    
    public void setProgressMessage(String progressMessage) {
        // mDialog is set only by onCreateDialog, so this works only after the dialog has been
        // built.
        mDialog.setContent(progressMessage);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog's teardown on rotation from
        // reaching onDismiss, which would remove the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
        // A move still running on rotation keeps its dialog.
        if (mMoveFileTask != null && mMoveFileTask.getStatus() == AsyncTask.Status.FINISHED) {
            mMoveFileTask = null;
        }
    }

}
