/*
 * Subclasses set a content view that holds the drawer layout, then call createNavigationDrawer
 * with their section's index. That call fills the section list, marks the current entry, adds the
 * file activity panel and ties the drawer to the action bar toggle. Later lifecycle calls are
 * forwarded to that toggle, and Back closes an open drawer before leaving. A screen that never
 * calls createNavigationDrawer keeps mDrawerLayout and mDrawerToggle null, and each later use
 * checks for that.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.fragments.FileActivityFragment;

/**
 * Base of the app's main screens: the navigation drawer with its sections (My Drive 0, Photos 1,
 * Music 2, Videos 3, Documents 4, Settings 5) and, below them, the file activity panel (6) with
 * the transfers in progress.
 */
public abstract class NDSherlockFragmentActivity extends CheckPasscodeLockFragmentActivity {

    /**
     * Equal to the number of sections, so it never matches a list position. The file activity
     * screen marks only the panel below the list.
     */
    protected static final int FILE_ACTIVITY = 6;
    /**
     * Indexed by list position, so this order must match the entries of
     * R.array.navigation_drawer_items.
     */
    private static final Class<?>[] SECTIONS = { FileStructureActivity.class,
            PhotoAlbumsBrowserActivity.class, MusicBrowserActivity.class,
            VideosBrowserActivity.class, DocumentBrowserActivity.class, SettingsActivity.class };

    protected ApplicationPreferences mPrefs;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new ApplicationPreferences(this);
    }

    /** Sets up the drawer of the content view, with the section of this screen marked. */
    protected void createNavigationDrawer(final int selectedIndex) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView sections = (ListView) findViewById(R.id.drawer_list);
        sections.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.navigation_drawer_items)));
        // Skips FILE_ACTIVITY, which has no row in the list to check.
        if (selectedIndex < SECTIONS.length) {
            sections.setItemChecked(selectedIndex, true);
        }
        findViewById(R.id.drawer_file_activity).setActivated(selectedIndex == FILE_ACTIVITY);
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Choosing another section opens it. CLEAR_TOP together with SINGLE_TOP brings
                // back an instance already in the task and closes the screens above it, rather
                // than stacking a new one. Choosing the current section only keeps its row marked.
                if (position != selectedIndex) {
                    Intent section = new Intent(NDSherlockFragmentActivity.this, SECTIONS[position]);
                    section.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(section);
                } else {
                    sections.setItemChecked(selectedIndex, true);
                }
            }
        });
        // After recreation the fragment manager restores the panel, so it is added only when
        // absent.
        if (mFragmentManager.findFragmentById(R.id.drawer_file_activity) == null) {
            mFragmentManager.beginTransaction()
                    .add(R.id.drawer_file_activity, FileActivityFragment.newInstance()).commit();
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer's open or closed state once that state has
        // been restored.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle uses the home button to open or close the drawer. Any other item goes on to
        // the base class.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
