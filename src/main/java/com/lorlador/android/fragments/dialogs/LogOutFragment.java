/*
 * Confirms with a yes/no dialog, then runs LogOutTask with the application context so the work
 * outlives the dialog and its activity. The background step logs the analytics event, tries the
 * server logout, clears the local session and dismisses notifications. The main-thread step then
 * opens IntroActivity on a cleared task. The local session is cleared even when the server call
 * fails.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.NotificationUtil;

/**
 * Asks before signing out; yes ends the session on the server, forgets the account on the device
 * and goes back to the intro.
 */
public class LogOutFragment extends DialogFragment {

    public static LogOutFragment newInstance() {
        return new LogOutFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.log_out_title)
                .content(R.string.log_out_message)
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        new LogOutTask(getActivity().getApplicationContext()).execute();
                    }
                })
                .build();
    }

    private static class LogOutTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        LogOutTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The event is logged first, while the session still exists.
            AnalyticsManager.getInstance(mContext).logEvent(AnalyticsManager.ANALYTICS_ACTION_LOGOUT, null);
            // A server failure is only logged, so signing out on the device goes on without the
            // network.
            try {
                NewInfraLorladorApi.getInstance(mContext).logout();
            } catch (Exception e) {
                LogUtil.w(LogOutFragment.class.getSimpleName(), "The server session stays: " + e);
            }
            // Runs whether or not the server logout succeeded.
            LorladorUtil.clearSession(mContext);
            // Dismisses the notifications with ids 1001 to 1004 inclusive, four in all.
            for (int id = 1001; id <= 1004; id++) {
                NotificationUtil.dismissNotification(mContext, id);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intro = new Intent(mContext, IntroActivity.class);
            // NEW_TASK is required to start an activity from an application context, and
            // CLEAR_TASK removes the existing back stack, so back cannot return to the signed-in
            // screens.
            intro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intro);
        }
    }
}
