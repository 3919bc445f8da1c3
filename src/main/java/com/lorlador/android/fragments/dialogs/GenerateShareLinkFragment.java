/*
 * Shows a blocking progress dialog while share links are generated for one or more files. The
 * files arrive as a parcelable array in the arguments. onCreate hands them to a separate task
 * together with the activity and this fragment. The dialog names the file when there is one and
 * otherwise shows a pluralised count.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.GenerateShareLinkTask;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class GenerateShareLinkFragment extends DialogFragment {

  public static final String FRAGMENT_TAG =
      GenerateShareLinkFragment.class.getSimpleName();
  private GenerateShareLinkTask mShareLinkTask;
  private NewInfraFileMetaData[] mFiles;
  private static final String TAG = GenerateShareLinkFragment.class.getSimpleName();

  public static GenerateShareLinkFragment newInstance(NewInfraFileMetaData... files) {
    // Records an analytics event named shareFile each time a dialog is created through this
    // factory.
    FlurryAgent.logEvent("shareFile");
    Bundle args = new Bundle();
    args.putParcelableArray("file_metadatas", files);

    GenerateShareLinkFragment f = new GenerateShareLinkFragment();
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    mFiles = (NewInfraFileMetaData[]) getArguments().getParcelableArray(
        "file_metadatas");

    // The task receives this fragment as well as the activity. It runs only once, because a
    // retained fragment's onCreate is not repeated on rotation.
    mShareLinkTask = new GenerateShareLinkTask(getActivity(), this);

    LogUtil.d(TAG, "The meta: " + mFiles);
    mShareLinkTask.execute(mFiles);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String size;
    if (mFiles.length == 1) {
      size = mFiles[0].mName;
    } else {
      // For example, three files give quantity 3; the plural form for 3 is taken from
      // R.plurals.items, and both values are formatted into the message template.
      int quantity = mFiles.length;
      String object =
          getActivity().getResources()
              .getQuantityString(R.plurals.items, quantity);
      size =
          getActivity()
              .getString(R.string.dialog_generate_share_link_message,
                  quantity, object);
    }

    // Cancelable is switched off on both the fragment and the dialog, so back presses and outside
    // taps cannot close it while the task runs.
    setCancelable(false);
    // The progress is indeterminate because no percentage is shown for this work.
    MaterialDialog dialog =
        new MaterialDialog.Builder(getActivity())
            .title(R.string.dialog_generate_share_link)
            .content(size)
            .progress(true, 0)
            .cancelable(false)
            .build();

    return dialog;
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }

}
