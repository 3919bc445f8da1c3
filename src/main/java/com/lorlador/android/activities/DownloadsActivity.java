/*
 * Hosts a DownloadsFragment for the favorite download type in the drawer layout, adding it only on
 * first creation and requerying its data on each resume. The options menu offers sorting. If the
 * list is empty, a toast appears; otherwise a dialog from R.array.sort_by passes the chosen index
 * to the fragment. The fragment is found by TAG or by container id, both giving the instance added
 * in onCreate.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.DownloadsFragment;
import com.lorlador.android.utils.TurnkeyConfig;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DownloadsActivity extends NDSherlockFragmentActivity {

	private static final String TAG = DownloadsActivity.class.getSimpleName();

	@Override
	protected void setupTheme() {
		setTheme(TurnkeyConfig.getTitleTheme(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_general_layout_with_drawer);
		createNavigationDrawer(FILE_ACTIVITY);

		if (savedInstanceState == null) {
			// This must be running at the first time.
			DownloadsFragment downloads = DownloadsFragment.newInstance(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			// The fragment is tagged with TAG so showSortListDialog can find it by tag.
			fragmentTransaction.add(R.id.general_fragment_container, downloads, TAG);
			fragmentTransaction.commit();
		}
		mActionBar.setTitle(R.string.action_bar_title_downloads);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment committed in onCreate is attached by the time onResume runs, so the lookup
		// by container id finds it.
		DownloadsFragment fragment = (DownloadsFragment) mFragmentManager
				.findFragmentById(R.id.general_fragment_container);
		// Requeried on every resume so changes made on other screens show up when returning.
		fragment.requery();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleIntent(Intent intent) {

	}

	/*
	 * Menu Sort Options
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.album_activity_sort_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sort item is added only if the inflated menu lacks it, so repeated prepare calls do
		// not add duplicates.
		if (menu.findItem(R.id.menu_sort_list) == null)
			menu.add(Menu.NONE, R.id.menu_sort_list, 0, R.string.menu_sort_list);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasPressed = false;
		switch (item.getItemId()) {
		case R.id.menu_sort_list:
			wasPressed = true;
			showSortListDialog();
			break;

		default:
			wasPressed = super.onOptionsItemSelected(item);
			break;
		}

		return wasPressed;
	}

	private void showSortListDialog() {
		DownloadsFragment fragment = (DownloadsFragment) mFragmentManager.findFragmentByTag(TAG);
		// With zero items there is nothing to sort, so a toast appears instead of the dialog.
		if (fragment.getListItemCount() <= 0) {
			Toast.makeText(DownloadsActivity.this, getString(R.string.no_data_to_sort), Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this);
			builder.setTitle(R.string.dialog_sort_by_title);
			builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadsFragment fragment = (DownloadsFragment) mFragmentManager
							.findFragmentById(R.id.general_fragment_container);

					// which is the position in R.array.sort_by, passed as is; tapping the first
					// entry passes 0.
					fragment.sortListBy(which);

				}
			});

			builder.show();

		}

	}
}
