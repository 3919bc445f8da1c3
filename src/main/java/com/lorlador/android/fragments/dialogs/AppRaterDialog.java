/*
 * Counts launches in a private preferences file and shows the rating dialog once the count reaches
 * the threshold. appLaunched must be called on each launch and does nothing once the never flag is
 * set. The dialog buttons write back to the same file: the rate and never buttons set the flag,
 * and later resets the count.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.utils.TurnkeyConfig;

/**
 * Asks the user to rate the app once it was launched five times:
 * rate opens the store page, later asks again after five more launches, no never asks again.
 */
public class AppRaterDialog extends DialogFragment {

    private static final String PREFS = "app_rater";
    private static final String LAUNCHES = "launches";
    private static final String NEVER = "never";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    /**
     * Calls one to four store 1 to 4 and show nothing; the fifth stores 5 and shows the dialog. If
     * the dialog is closed without a button, the count stays at 5 or more, so the next launch
     * shows it again.
     */
    public static void appLaunched(FragmentActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        // commit writes synchronously, so the new count is saved before the dialog can appear.
        prefs.edit().putInt(LAUNCHES, launches).commit();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            new AppRaterDialog().show(activity.getSupportFragmentManager(), PREFS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String app = TurnkeyConfig.getAppName(getActivity());
        return new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.app_rater_title, app))
                .content(getString(R.string.app_rater_message, app))
                .positiveText(R.string.app_rater_rate)
                .neutralText(R.string.app_rater_later)
                .negativeText(R.string.app_rater_never)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The flag is set before leaving the app, so the user is not prompted
                        // again after rating.
                        prefs.edit().putBoolean(NEVER, true).commit();
                        String pkg = getActivity().getPackageName();
                        try {
                            // The market scheme opens the store app. When nothing handles it,
                            // ActivityNotFoundException triggers the web store page instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Resetting to 0 makes the fifth launch from now reach the threshold
                        // again.
                        prefs.edit().putInt(LAUNCHES, 0).commit();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only the flag is set; the count stays, but appLaunched returns before
                        // reading it.
                        prefs.edit().putBoolean(NEVER, true).commit();
                    }
                })
                .build();
    }
}
