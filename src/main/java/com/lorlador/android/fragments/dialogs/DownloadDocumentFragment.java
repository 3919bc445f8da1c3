/*
 * Shows a progress dialog while a document is located or fetched, then opens it in another app
 * through a view intent. A background task starts as soon as the fragment is created. It prefers
 * an existing local copy and otherwise asks the cache utility to fetch the file, posting
 * percentages to the dialog on the main thread. When the task finishes it launches the viewer and
 * dismisses both the dialog and the fragment. The fragment is retained, so the task is cancelled
 * only when the view goes away for a reason other than a configuration change.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LorladorCacheUtil;

import java.io.File;

public class DownloadDocumentFragment extends DialogFragment {

  private static final String TAG = DownloadDocumentFragment.class.getSimpleName();

  /**
   * Created and started once in onCreate; because the fragment is retained, this single task spans
   * rotations.
   */
  private DownloadDocumentTask mDownloadTask;

  private NewInfraFileMetaData mFile;
  /**
   * Bound to the main looper so that progress callbacks arriving on other threads can update the
   * dialog.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private MaterialDialog mDialog;

  public static DownloadDocumentFragment newInstance(NewInfraFileMetaData file) {

    Bundle args = new Bundle();
    args.putParcelable("file_metadata", file);

    DownloadDocumentFragment f = new DownloadDocumentFragment();
    f.setArguments(args);

    return f;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setRetainInstance(true);
    mFile = getArguments().getParcelable("file_metadata");
    new ApplicationPreferences(getActivity());

    mDownloadTask = new DownloadDocumentTask();
    mDownloadTask.execute();

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The progress bar is determinate and runs from 0 to 100, matching the percentage the download
    // listener reports; a report of 42 fills 42 of 100.
    mDialog =
        new MaterialDialog.Builder(getActivity())
            .title(R.string.dialog_document_download_title)
            .content(mFile.mName)
            .progress(false, 100)
            .cancelable(false)
            .build();

    return mDialog;
  }

  @Override
  public void onDestroyView() {

    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
    // A download that a rotation interrupts goes on and opens the document in the new activity.
    if (!getActivity().isChangingConfigurations()) {
      cancelDownloadTask();
    }
  }

  private void cancelDownloadTask() {

    if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
      // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not run
      // onPostExecute, so no viewer is opened.
      mDownloadTask.cancel(true);
    }

  }

  private class DownloadDocumentTask extends AsyncTask<Void, Void, Void> {

    /**
     * Stays null unless a usable local copy exists or the download listener reports a ready file;
     * onCancel resets it to null.
     */
    private String mFilePath;

    public DownloadDocumentTask() {}

    @Override
    protected Void doInBackground(Void... params) {

      if (mFile.mLocalPath != null) {
        File document = new File(mFile.mLocalPath);

        // A local path whose file no longer exists is ignored, and the document is fetched again.
        if (document.exists()) {
          mFilePath = mFile.mLocalPath;
        }

      }
      if (mFilePath == null) {

        final ApplicationPreferences prefs = new ApplicationPreferences(getActivity().getApplicationContext());
        // Requests the document with the application context, which outlives the activity, and the
        // stored access token.
        LorladorCacheUtil.getInstance(getActivity().getApplicationContext()).getDocument(
            getActivity().getApplicationContext(), mFile,
            prefs.getAccessToken(), new LorladorCacheUtil.FileDownloadListener() {

              @Override
              public void onFileReady(final String filePath) {
                mFilePath = filePath;
              }


              @Override
              public void onCancel() {
                mFilePath = null;
              }

              @Override
              public void onProgressUpdate(final int percentage) {
                // Progress is posted to the main thread because only that thread may touch the
                // dialog.
                mHandler.post(new Runnable() {

                  @Override
                  public void run() {
                    mDialog.setProgress(percentage);

                  }
                });

              }
            });
      }

      return null;
    }


    @Override
    protected void onPostExecute(Void result) {

      if (mFilePath != null) {
        Intent viewDocument = new Intent(Intent.ACTION_VIEW);
        File file = new File(mFilePath);
        // The viewer gets a file URI together with the metadata's MIME type, so the system can
        // pick an app for that type.
        Uri path = Uri.fromFile(file);
        viewDocument.setDataAndType(path, mFile.mMime);
        try {
          startActivity(viewDocument);

        } catch (ActivityNotFoundException e) {
          // There is no os app to handle the file type, do nothing

        }
      }
      if (mDialog != null) {
        mDialog.dismiss();
        // Allows state loss because the task may finish after the host activity has saved its
        // state.
        dismissAllowingStateLoss();
      }

    }

  }


}
