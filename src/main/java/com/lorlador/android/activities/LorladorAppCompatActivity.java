/*
 * Base for the app's activities: applies the subclass theme before the window is built, caches the
 * support action bar and fragment manager in protected fields for subclasses, and sets the action
 * bar to show the up arrow without the app icon.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public abstract class LorladorAppCompatActivity extends AppCompatActivity {

	protected ActionBar			mActionBar;
	protected FragmentManager	mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme comes before the window and action bar are built from it.
		setupTheme();
		super.onCreate(savedInstanceState);

		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();

		// getSupportActionBar returns null when the theme has no action bar, so configuration is
		// skipped then.
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Hides the app icon while the up arrow enabled above stays visible.
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	protected abstract void setupTheme();

}
