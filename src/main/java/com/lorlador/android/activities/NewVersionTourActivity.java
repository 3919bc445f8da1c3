/*
 * Shows a tour screen. On first creation it adds the camera setup fragment if the launch action is
 * show_camera_setup, and otherwise closes at once. On every creation it either schedules an alarm
 * for the rest of the one-day in-app message interval or asks the message service right away.
 * While resumed, it listens for a local broadcast that in-app messages were refreshed, and then
 * shows the highest-priority stored message as a dialog. When destroyed, it marks onboarding and
 * the tour as shown for the stored email, and starts the auto-upload observer if a camera is
 * connected.
 */
package com.lorlador.android.activities;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.TourCameraSetupFragment;
import com.lorlador.android.fragments.dialogs.InAppMessageDialog;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorInAppMessageService;
import com.lorlador.android.utils.LogUtil;

public class NewVersionTourActivity extends AppCompatActivity {

   public static final String ACTION_SHOW_CAMERA_SETUP = "show_camera_setup";
   public static final String EXTRA_CAN_GO_TO_CAMERA_SETTING = "can_go_to_camera_setting";

   public static final String ACTION_SHOW_SKIP_CAMERA = "skip_camera_setup";

   private static final String TAG = NewVersionTourActivity.class.getSimpleName();
   private FragmentManager mFragmentManager;
   private ApplicationPreferences mPrefs;
   /**
    * The receiver is registered with this filter in onResume and unregistered in onPause, so a
    * refresh broadcast sent while the screen is paused is never seen here.
    */
   private IntentFilter mFilterInApp = new IntentFilter("com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH");
   private InAppMessageReceiver mInAppMessageReceiver = new InAppMessageReceiver();


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_tour_screen);
      setTitle(R.string.camera_backup);
      mFragmentManager = getSupportFragmentManager();
      mPrefs = new ApplicationPreferences(this);

      // in-app messages are synced at most once a day
      long lastInAppMsgSyncTime = mPrefs.getInAppMessageLastSyncTime();
      // Milliseconds left until a day has passed since the last sync. Example: last
      // sync 20 hours ago gives 14400000 ms, which is 4 hours. A last-sync time of 0 makes this
      // negative.
      long timeToRequestInAppMessage = AlarmManager.INTERVAL_DAY - (System.currentTimeMillis() - lastInAppMsgSyncTime);
      LogUtil.d(TAG, "lastInAppMsgSyncTime" + lastInAppMsgSyncTime + "timeToRequestInAppMessage: " + timeToRequestInAppMessage / 1000 / 60 + " minutes");
      // The upper bound rejects a last-sync time later than now, which would make the remaining
      // time exceed a day. That case, and zero or negative remaining time, falls through to an
      // immediate request. Example: a sync 30 hours ago gives minus 6 hours, so the service is
      // called now. A sync 20 hours ago gives 4 hours, so the alarm is set for 4 hours.
      if (timeToRequestInAppMessage > 0 && timeToRequestInAppMessage <= AlarmManager.INTERVAL_DAY) {
         ServiceRetryReceiver.setGetInAppMessageAlarm(this, timeToRequestInAppMessage);
      } else {
         LorladorInAppMessageService.getInAppMessageService(this);
      }

      // Only on first creation; after recreation the fragment manager restores the fragment it
      // already holds, and adding another would stack a second copy in the container.
      if (savedInstanceState == null) {
         String action = getIntent().getAction();
         if (action != null && action.equals(ACTION_SHOW_CAMERA_SETUP)) {
            Fragment fragment = null;
            String tag = null;
            if (action.equals(ACTION_SHOW_CAMERA_SETUP)) {
               fragment = TourCameraSetupFragment.newInstance();
               tag = TourCameraSetupFragment.FRAGMENT_TAG;
            }
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.add(R.id.tour_fragment_container,
                  fragment,
                  tag);
            // Unlike commit, this does not throw if the activity state was already saved; the
            // transaction may then be lost when the state is restored.
            transaction.commitAllowingStateLoss();

         } else {
            // With no action, or one that has no screen here (skip_camera_setup), there is
            // nothing to show, so the screen closes.
            finish();
         }
      }
   }

   /**
    * Runs on every destruction, including configuration changes, so both flags and the observer
    * start are repeated each time; writing true again leaves the flags unchanged.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();

      NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
      ApplicationPreferences prefs = new ApplicationPreferences(this);
      String email = prefs.getEmail();
      db.onBoardShownFor(email, true);
      db.v2TourShownFor(email, true);
      // The observer is started only when the preferences report a connected camera.
      if (prefs.isCameraConnected()) {
         LorladorAutoUploadObserverService.startObserving(this);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      LocalBroadcastManager.getInstance(this).registerReceiver(mInAppMessageReceiver, mFilterInApp);
   }

   @Override
   public void onPause() {
      super.onPause();
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mInAppMessageReceiver);
   }

   /**
    * Just closes the screen; the shown-flags are written by onDestroy, not here.
    */
   public void goHome() {

      finish();
   }

   /**
    * Uses replace rather than add, so any fragment already in the container is removed. The same
    * tag as in onCreate lets findFragmentByTag return the newest camera setup fragment.
    */
   public void showCameraSetting() {
      TourCameraSetupFragment f = TourCameraSetupFragment.newInstance();
      FragmentTransaction transaction = mFragmentManager.beginTransaction();
      transaction.replace(R.id.tour_fragment_container,
            f,
            TourCameraSetupFragment.FRAGMENT_TAG);
      transaction.commitAllowingStateLoss();
   }

   /**
    * Non-static inner class, so it can reach the activity's fragment manager. It shows a dialog
    * only when the database holds a top-priority message.
    */
   private class InAppMessageReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // The application context is passed to the database singleton, so the instance does not
         // hold onto this activity.
         NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getApplicationContext());
         InAppMessage topPriorityMsg = db.getTopPriorityMessage();
         if (topPriorityMsg != null) {
            InAppMessageDialog dlgFragment = InAppMessageDialog.newInstance(topPriorityMsg);
            FragmentManager fm = getSupportFragmentManager();
            // Each broadcast that finds a message shows a new dialog instance under this tag; a
            // dialog already showing is not checked for.
            dlgFragment.show(fm, "confirm_received_message");
            LogUtil.d(TAG, "--receive inappmessage broadcast");
         }
      }
   }
}
