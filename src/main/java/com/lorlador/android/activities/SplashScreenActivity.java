/*
 * Shows a splash layout while a background task runs, then routes to the next screen and finishes
 * itself. onCreate starts crash reporting, reads the stored preferences and records the launching
 * intent's action, then starts SetupTask. If an access token is stored, the task requests the user
 * profile off the main thread. When the task completes, its main-thread callback calls start,
 * which opens the file-structure screen for a token holder and the intro screen otherwise, passing
 * the original action and extras on to the intro.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.utils.TurnkeyConfig;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

/**
 * To show splash screen when app is being launched.
 *
 */
public class SplashScreenActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Read by both the background task and start, so it must be set before the task is executed.
     */
    private ApplicationPreferences mPrefs;
    private SetupTask mSetupTask;
    /**
     * Captured in onCreate so it can be handed to the intro screen as the "original_action" extra.
     */
    private String mOriginalIntentAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);

        mPrefs = new ApplicationPreferences(getApplicationContext());
        mOriginalIntentAction = getIntent().getAction();

        mSetupTask = new SetupTask();
        mSetupTask.execute();
    }

    /**
     * Runs once per onCreate: onPreExecute and onPostExecute run on the main thread,
     * doInBackground on a worker thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
            progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.secondary),
                    PorterDuff.Mode.MULTIPLY);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no token the profile request is skipped and the task completes at once, going
            // straight to start.
            if (mPrefs.getAccessToken() != null) {
                VolleyRequestManager.getInstance(getApplicationContext()).getProfile();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            start();
        }
    }

    /**
     * Go to sign in or file manager screen.
     */
    private void start() {

        final String email = mPrefs.getEmail();
        Intent intent;
        if (mPrefs.getAccessToken() != null) {

            if (TurnkeyConfig.allowAnalytics(this)) {
                FlurryAgent.setUserId(email);
            }
            intent = new Intent(this, FileStructureActivity.class);
        } else {
            // not signed in yet
            intent = new Intent(this, IntroActivity.class);

            setupOriginalAction(intent);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    private void setupOriginalAction(Intent intent) {

        intent.putExtra("original_action", mOriginalIntentAction);
        // Copies every extra of the launching intent alongside the recorded action.
        intent.putExtras(getIntent());
    }

}
