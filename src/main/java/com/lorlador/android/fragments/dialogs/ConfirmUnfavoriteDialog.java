/*
 * One dialog for two removals, chosen by a flag in its arguments: with is_favorite true it stops
 * favoriting the file, otherwise it removes the export. Yes starts the matching service and then
 * reports to the target fragment; no only reports. The dialog cannot be cancelled, so it always
 * closes through one of the two buttons.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.services.LorladorFavoriteService;

/**
 * Asks before a favorite stops being one, or an export is removed; the target fragment gets
 * RESULT_OK with "file_name" on yes, RESULT_CANCELED on no.
 */
public class ConfirmUnfavoriteDialog extends DialogFragment {

    /**
     * File and flag are kept in the arguments so they survive the system recreating the dialog.
     */
    public static ConfirmUnfavoriteDialog newInstance(NewInfraFileMetaData file, boolean isFavorite) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);
        args.putBoolean("is_favorite", isFavorite);
        ConfirmUnfavoriteDialog dialog = new ConfirmUnfavoriteDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NewInfraFileMetaData file = getArguments().getParcelable("file_metadata");
        final boolean favorite = getArguments().getBoolean("is_favorite");
        // The same flag picks the title, the message and, on yes, the service; the message is
        // formatted with the file's name.
        return new MaterialDialog.Builder(getActivity())
                .title(favorite ? R.string.context_menu_remove_from_favorite : R.string.remove_export_title)
                .content(getString(favorite ? R.string.confirm_unfavorite : R.string.confirm_remove_export,
                        file.mName))
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The service is started before the answer is sent, so the target hears of
                        // the result only after the removal has been requested.
                        if (favorite) {
                            LorladorFavoriteService.unfavoriteService(getActivity(), file);
                        } else {
                            LorladorExportService.removeExportfileService(getActivity(), file);
                        }
                        Intent data = new Intent();
                        // The target receives the removed file's name in the result.
                        data.putExtra("file_name", file.mName);
                        answer(Activity.RESULT_OK, data);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        answer(Activity.RESULT_CANCELED, null);
                    }
                })
                .build();
    }

    /**
     * Calls the target's onActivityResult directly with its stored request code. Without a target
     * fragment the answer is dropped, though on yes the service has already been started.
     */
    private void answer(int result, Intent data) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), result, data);
        }
    }
}
