/*
 * Hosts a single uploads fragment inside the shared drawer layout and forwards list actions to it.
 * The fragment is added only on first creation and is looked up by its container id afterwards.
 * Each resume asks it to requery, the sort menu item passes the chosen index to its sortListBy,
 * and activity results are handed straight to it.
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

import com.lorlador.android.R;
import com.lorlador.android.fragments.UploadsFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadsActivity extends NDSherlockFragmentActivity {

    @SuppressWarnings("unused")
    private static final String TAG = UploadsActivity.class.getSimpleName();

    @Override
    protected void setupTheme() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer(FILE_ACTIVITY);

        // A non-null saved state means the fragment manager restores the existing fragment, so
        // adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            final UploadsFragment uploads = UploadsFragment.newInstance();

            final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, uploads, UploadsFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

        mActionBar.setTitle(R.string.action_bar_title_uploads);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-queried on every resume, so the list picks up changes made while another screen was
        // in front.
        final UploadsFragment fragment = (UploadsFragment) mFragmentManager
                .findFragmentById(R.id.general_fragment_container);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_activity_sort_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sort item is added here only when the inflated menu did not already supply it, so
        // repeated prepare passes do not add duplicates.
        if (menu.findItem(R.id.menu_sort_list) == null) {
            menu.add(Menu.NONE, R.id.menu_sort_list, 0, R.string.menu_sort_list);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the sort item, which consumes the selection; every other id goes to the
        // superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_sort_list:
                showSortListDialog();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showSortListDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The index clicked in the sort_by array, for example 0 for its first entry, is passed
        // unchanged to the fragment as the sort key.
        builder.setTitle(R.string.dialog_sort_by_title).setItems(R.array.sort_by,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looked up at click time rather than captured, so the call reaches
                        // whichever fragment is in the container at that moment.
                        final UploadsFragment fragment = (UploadsFragment) mFragmentManager
                                .findFragmentById(R.id.general_fragment_container);
                        fragment.sortListBy(which);
                    }
                });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Does not call super; every result, whatever its request code, is routed to the fragment.
        final UploadsFragment fragment = (UploadsFragment) mFragmentManager
                .findFragmentById(R.id.general_fragment_container);
        fragment.onActivityResult(requestCode, resultCode, intent);
    }

}
