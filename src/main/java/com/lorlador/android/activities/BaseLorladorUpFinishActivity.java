/*
 * Makes the action bar's home/up button finish the current activity, handing every other menu item
 * to the superclass.
 */
package com.lorlador.android.activities;

import android.view.MenuItem;

public abstract class BaseLorladorUpFinishActivity extends CheckPasscodeLockFragmentActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasPresed = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			wasPresed = true;
			finish();
			break;
		default:
			wasPresed = super.onOptionsItemSelected(item);
			break;
		}

		return wasPresed;
	}
}
