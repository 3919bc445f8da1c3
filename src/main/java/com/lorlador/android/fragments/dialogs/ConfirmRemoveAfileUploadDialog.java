/*
 * Asks the user to confirm removing one file from the upload queue and, on confirmation, cancels
 * its transfer and deletes its queue record. The file travels in the fragment arguments and is
 * read back when the dialog is built; its camera-upload flag decides which uploader receives the
 * cancel. Outcomes go to an optional target fragment through onActivityResult: RESULT_OK with the
 * file name on confirmation, and RESULT_CANCELED on refusal and again whenever the view is torn
 * down.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

public class ConfirmRemoveAfileUploadDialog extends DialogFragment {

  private static final String TAG = ConfirmRemoveAfileUploadDialog.class.getSimpleName();

  /**
   * The file is parcelled into the arguments so it survives fragment recreation; onCreateDialog
   * reads it back under the same key.
   */
  public static ConfirmRemoveAfileUploadDialog newInstance(FileToUpload f) {
    Bundle args = new Bundle();
    args.putParcelable("remove_upload_a_file", f);

    ConfirmRemoveAfileUploadDialog dlg = new ConfirmRemoveAfileUploadDialog();
    dlg.setArguments(args);
    return dlg;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained across configuration changes, so the same instance and its arguments outlive an
    // activity rotation.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final FileToUpload file =
        getArguments().getParcelable("remove_upload_a_file");
    // The message template takes the file's name as its single format argument.
    String msg =
        getString(R.string.confirm_remove_a_file_upload, file.mName);

    // The dialog is not cancelable, so only the two buttons close it, and back presses or outside
    // taps send no result.
    MaterialDialog dialog =
        new MaterialDialog.Builder(getActivity())
            .title(R.string.remove_a_file_upload_title)
            .content(msg)
            .cancelable(false)
            .positiveText(R.string.confirm_yes)
            .negativeText(R.string.confirm_no)
            .callback(new MaterialDialog.ButtonCallback() {

              @Override
              public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                final NewInfraLorladorDatabase db;

                db = NewInfraLorladorDatabase.getInstance(getActivity());
                final ApplicationPreferences prefs =
                    new ApplicationPreferences(getActivity());

                // camera uploads are cancelled through the camera upload service
                if (file.mbCameraUpload) {
                  // When the camera upload service is not running its singleton is null, so the
                  // service is started and the singleton is fetched a second time. The second
                  // lookup can still return null, which is why the cancel is guarded.
                  LorladorCameraUploader cameraUploader =
                      LorladorCameraUploader.getInstance();
                  if (cameraUploader == null) {
                    LorladorCameraUploader.startUploadService(
                        getActivity().getApplicationContext(), false);

                    cameraUploader = LorladorCameraUploader.getInstance();
                  }
                  if (cameraUploader != null) {
                    cameraUploader.cancelUploadFile(file);
                  }
                } else {
                  final UploadManager uploader = UploadManager.getInstance();

                  if (uploader != null) {
                    uploader.cancelUploadFile(file);
                  }
                }

                // The queue record is removed under the email stored in preferences. This happens
                // after the cancel request, whether or not an uploader was found.
                db.removeItemFromUpload(file, prefs.getEmail());
                LogUtil.d(TAG, "Cancel upload notified-----------");
                // With no target fragment, neither the result nor the notification dismissal takes
                // place.
                if(getTargetFragment() != null){
                  Intent data = new Intent();
                  data.putExtra("file_name", file.mName);
                  getTargetFragment().onActivityResult(getTargetRequestCode(),
                      Activity.RESULT_OK, data);
                  // Camera uploads and other uploads use separate notification ids, 1003 and 1002,
                  // so only the one matching the file's kind is cleared.
                  if (file.mbCameraUpload) {
                    NotificationUtil.dismissNotification(getActivity(), 1003);
                  } else {
                    NotificationUtil.dismissNotification(getActivity(), 1002);
                  }
                }
                super.onPositive(dialog);
              }

              @Override
              public void onNegative(MaterialDialog dialog) {
                if(getTargetFragment()!= null) {
                  // The refusal carries the host activity's own intent as its data, not a new
                  // intent.
                  getTargetFragment().onActivityResult(getTargetRequestCode(),
                      Activity.RESULT_CANCELED, getActivity().getIntent());
                }
                dialog.dismiss();
                super.onNegative(dialog);
              }

            })
            .build();

    return dialog;
  }

  @Override
  public void onDestroyView() {
    // Clears the dismiss message so that destroying the view of this retained fragment, as on
    // rotation, does not dismiss the dialog and remove the fragment.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    // Any target fragment receives RESULT_CANCELED here each time the view is torn down, in
    // addition to any result a button already sent.
    if(getTargetFragment() != null) {
      getTargetFragment().onActivityResult(getTargetRequestCode(),
          Activity.RESULT_CANCELED, getActivity().getIntent());
    }

    super.onDestroyView();
  }

}
