/*
 * Base activity that asks for the passcode when the app comes back to the foreground. It counts
 * visible activities through LorladorApplication, starts a Flurry session when analytics are
 * allowed and ends it on stop. While resumed, it listens for two local broadcasts and shows
 * dialogs for them. The in-app one shows the top-priority message from the database. The
 * over-the-limit one shows the text carried in the intent.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.InAppMessageDialog;
import com.lorlador.android.fragments.dialogs.OTLMessageDialog;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

public abstract class CheckPasscodeLockFragmentActivity extends LorladorAppCompatActivity {

	/**
	 * The action string must match exactly what the sender broadcasts, or the receiver never
	 * fires.
	 */
	private IntentFilter		mFilterInApp			= new IntentFilter(
																"com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH");
	private InAppMessageReceiver	mInAppMessageReceiver	= new InAppMessageReceiver();

	private IntentFilter		mFilterOTL				= new IntentFilter(
																"com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");
	private OverTheLimitMessageReceiver	mOTLMessageReceiver	= new OverTheLimitMessageReceiver();
	private OTLMessageDialog				mOTLMessageDialog	= null;
	/**
	 * Text of the over-the-limit dialog now shown, used to skip repeats of the same message.
	 */
	private String						mLastOTLmsg			= null;
	/** Set when onCreate asked for the passcode, so that the onStart after it does not ask again. */
	private boolean						mPasscodeAsked		= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh launch rather than a recreation, and no visible activity
		// means the app was in the background, so only then is the lock shown.
		if (savedInstanceState == null && LorladorApplication.noActivityVisible()) {
			launchPasscodeScreen();
			mPasscodeAsked = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Covers a return from the background; the flag stops a second prompt right after onCreate
		// has already asked.
		if (LorladorApplication.noActivityVisible() && !mPasscodeAsked) {
			launchPasscodeScreen();
		}
		// Reset on every start, so a later onStart after the activity was stopped can prompt
		// again.
		mPasscodeAsked = false;

		// Called only after the visibility check above, so that check runs before this activity
		// registers itself as started.
		LorladorApplication.activityStarted();

		if (TurnkeyConfig.allowAnalytics(this)) {
			FlurryAgent.onStartSession(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		LorladorApplication.activityStopped();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so dialogs are only shown while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mInAppMessageReceiver, mFilterInApp);

		LocalBroadcastManager.getInstance(this).registerReceiver(mOTLMessageReceiver, mFilterOTL);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInAppMessageReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mOTLMessageReceiver);
	}

	/*
	 * passcode lock
	 */

	private void launchPasscodeScreen() {

		ApplicationPreferences prefs = new ApplicationPreferences(this);

		// Nothing happens unless the user turned the passcode lock on in preferences.
		if (prefs.isUsingPasscodeLock()) {

			// launch passcode screen
			Intent passcode = new Intent(this, PasscodeLockActivity.class);
			// NO_HISTORY removes the passcode screen from the back stack once it is left;
			// EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
			passcode.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			passcode.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(passcode);
		}
	}

	private class InAppMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getApplicationContext());

			// Only the single top-priority message is shown; null means none is waiting and no
			// dialog appears.
			InAppMessage topPriorityMsg = db.getTopPriorityMessage();

			if (topPriorityMsg != null) {
				InAppMessageDialog dlgFragment = InAppMessageDialog.newInstance(topPriorityMsg);
				FragmentManager fm = getSupportFragmentManager();
				dlgFragment.show(fm, "confirm_received_message");
			}
		}
	}

	private class OverTheLimitMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("over_the_limit_message");
			if (mOTLMessageDialog != null) {
				// Same text while a dialog is open is ignored; new text replaces the old dialog.
				// For example, "A" shows a dialog, a second "A" is dropped, then "B" dismisses it
				// and shows "B".
				if (msg.equals(mLastOTLmsg)) {
					return;
				}
				mOTLMessageDialog.dismiss();
				mOTLMessageDialog = null;
			}

			mLastOTLmsg = msg;
			mOTLMessageDialog = OTLMessageDialog.newInstance(msg);
			FragmentManager fm = getSupportFragmentManager();
			mOTLMessageDialog.show(fm, "show_otl_message");
		}
	}
}
