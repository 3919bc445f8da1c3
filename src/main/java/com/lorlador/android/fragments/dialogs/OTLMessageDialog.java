/*
 * Displays a server-supplied text passed through the fragment arguments, with an upgrade button
 * that opens WebViewActivity. The upgrade address is not kept in the fragment; it is read from
 * ApplicationPreferences when the button is pressed.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.WebViewActivity;

/**
 * The server's message that the account is past its storage limit, with a way to upgrade.
 */
public class OTLMessageDialog extends DialogFragment {

    public static OTLMessageDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString("over_the_limit_message", message);
        OTLMessageDialog dialog = new OTLMessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The text comes from "over_the_limit_message", set in newInstance.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.otl_dialog_title)
                .content(getArguments().getString("over_the_limit_message"))
                .positiveText(R.string.otl_dialog_upgrade)
                .negativeText(R.string.general_error_dialog_response_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent upgrade = new Intent(getActivity(), WebViewActivity.class);
                        // getCTAValue is read at click time, so the value current then is used.
                        upgrade.putExtra("webview_url", new ApplicationPreferences(getActivity()).getCTAValue());
                        startActivity(upgrade);
                    }
                })
                .build();
    }
}
