/*
 * Presents a server-sent in-app message and records the user's answer. Both buttons mark the
 * message as answered in the local database, report it as received, schedule the next message
 * fetch a day later and store the sync time. The positive button also opens the message's URL when
 * one is given. The dialog swallows every key and is not cancelable, so its buttons are the only
 * way out. When the view is torn down, any target fragment is sent RESULT_CANCELED.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.ContentRequestUtil;

public class InAppMessageDialog extends DialogFragment {

  private static final String TAG = InAppMessageDialog.class.getSimpleName();

  /**
   * The message is parcelled into the arguments and read back in onCreateDialog.
   */
  public static InAppMessageDialog newInstance(InAppMessage msg) {
    Bundle args = new Bundle();
    args.putParcelable("inapp_message", msg);

    InAppMessageDialog dlg = new InAppMessageDialog();
    dlg.setArguments(args);
    return dlg;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained so that the message and the dialog survive rotation.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {


    AlertDialog.Builder alertDialogBuilder =
        new AlertDialog.Builder(getActivity());

    final InAppMessage msg =
        getArguments().getParcelable("inapp_message");

    // The title, the body and the positive label all come from the message itself; only the close
    // label is a local string.
    alertDialogBuilder.setTitle(msg.getmTitle());

    // set dialog message
    alertDialogBuilder
        .setMessage(msg.getmMessage())
        .setCancelable(false)
        .setPositiveButton(msg.getmButtonText(),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
                ApplicationPreferences prefs =
                    new ApplicationPreferences(getActivity());
                NewInfraLorladorDatabase db =
                    NewInfraLorladorDatabase.getInstance(getActivity());
                // Marks the message, by its instance id, as having received user input.
                db.updateMessageWithUserInput(msg.getmInstanceId(), true);

                ContentRequestUtil request =
                    ContentRequestUtil.getInstance(getActivity());

                request.sendMessagesReceived(msg);
                // The product is 86,400,000 ms. It is computed in int arithmetic and still fits,
                // since it is below Integer.MAX_VALUE.
                long nextAlarm = 1000 * 60 * 60 * 24; // repeat the request once
                // a full day
                ServiceRetryReceiver
                .setGetInAppMessageAlarm(getActivity(), nextAlarm);
                // The last sync time is stored as the current wall-clock time in milliseconds.
                prefs.setInAppMessageLastSyncTime(System.currentTimeMillis());
                // A null or empty URL means the message has no link to open.
                if (msg.getmUrl() != null && msg.getmUrl().length() > 0) {
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setData(Uri.parse(msg.getmUrl()));
                  try {
                    startActivity(i);
                  } catch (ActivityNotFoundException e) {
                    // no app opens this link: the message is answered all the same
                  }
                }
              }
            })
            .setNegativeButton(getString(R.string.InAppMessage_Dialog_close),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {

                    // The close button repeats the positive button's bookkeeping without opening a
                    // link, so the message counts as answered either way.
                    dialog.dismiss();
                    ApplicationPreferences prefs =
                        new ApplicationPreferences(getActivity());
                    NewInfraLorladorDatabase db =
                        NewInfraLorladorDatabase.getInstance(getActivity());
                    db.updateMessageWithUserInput(msg.getmInstanceId(), true);

                    ContentRequestUtil request =
                        ContentRequestUtil.getInstance(getActivity());

                    request.sendMessagesReceived(msg);
                    long nextAlarm = 1000 * 60 * 60 * 24; // repeat
                    // the
                    // request
                    // once a
                    // full day
                    ServiceRetryReceiver.setGetInAppMessageAlarm(
                        getActivity(), nextAlarm);
                    prefs
                        .setInAppMessageLastSyncTime(System.currentTimeMillis());
                  }
                });
    alertDialogBuilder.setOnKeyListener(new Dialog.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        // Consume every key so the dialog can only be closed by its buttons
        return true;
      }
    });

    AlertDialog inappMessageDialog = alertDialogBuilder.create();
    return inappMessageDialog;
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      // Clears the dismiss message so that destroying this retained fragment's view on rotation
      // does not dismiss the dialog.
      getDialog().setDismissMessage(null);
    }

    // Any target fragment receives RESULT_CANCELED, with the activity's intent, whenever the view
    // is destroyed.
    if (getTargetFragment() != null) {
      getTargetFragment().onActivityResult(getTargetRequestCode(),
          Activity.RESULT_CANCELED, getActivity().getIntent());
    }

    super.onDestroyView();
  }

}
