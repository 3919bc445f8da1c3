/*
 * Shows a yes/no dialog whose text and action depend on whether ApplicationPreferences says the
 * camera backup is connected, and reports each closing to a Handler. The prefs object made in
 * onCreateDialog is captured by the yes callbacks. Each callback writes the new state to prefs and
 * then starts or stops LorladorAutoUploadObserverService. onDismiss sends the handler message
 * however the dialog closed, so the caller hears back for yes, no and back alike.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.services.LorladorAutoUploadObserverService;

/**
 * Turns the camera backup on (optionally with the photos already taken) or off, as the user
 * confirms; then tells the caller's handler with its message code, whatever the answer.
 */
public class ConnectCameraDialogFragment extends DialogFragment {

    /**
     * Set only through getInstance and not kept in the fragment arguments; while it is null, no
     * message is sent on dismiss.
     */
    private Handler mHandler;
    /**
     * Message code passed to sendEmptyMessage, so the caller can tell this dialog's closing from
     * its other messages.
     */
    private int mWhat;

    public static ConnectCameraDialogFragment getInstance(Handler handler, int what) {
        ConnectCameraDialogFragment f = new ConnectCameraDialogFragment();
        f.mHandler = handler;
        f.mWhat = what;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.camera_backup)
                .negativeText(R.string.confirm_no);
        // The current state picks the dialog: a connected camera is offered disconnection, an
        // unconnected one is offered connection with the extra checkbox.
        if (prefs.isCameraConnected()) {
            builder.content(R.string.camera_disconnect_message)
                    .positiveText(R.string.confirm_yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The preference is switched off before the observer is stopped.
                            prefs.connectCamera(false);
                            LorladorAutoUploadObserverService.stopObserving(getActivity());
                        }
                    });
        } else {
            builder.content(R.string.camera_connect_message)
                    .checkBoxPromptRes(R.string.camera_upload_existing, false, null)
                    .positiveText(R.string.confirm_yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The checkbox is read at click time, not when the dialog is built, so
                            // it reflects the user's last choice.
                            boolean existing = dialog.isPromptCheckBoxChecked();
                            prefs.setUploadExisting(existing);
                            // A checked box stores -1 as the since-time; an unchecked box stores
                            // the current time in whole seconds, e.g. 1700000123456 ms becomes
                            // 1700000123.
                            prefs.setUploadSinceTime(existing ? -1 : System.currentTimeMillis() / 1000);
                            // All three preferences are written before the observer is started.
                            prefs.connectCamera(true);
                            LorladorAutoUploadObserverService.startObserving(getActivity());
                        }
                    });
        }
        return builder.build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The guard keeps a fragment made without a handler from crashing on dismiss.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(mWhat);
        }
    }
}
