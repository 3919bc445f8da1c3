/*
 * Shows the export list: a DownloadsFragment of export-type rows inside the drawer layout, with
 * the file activity panel marked as the current section.
 */
package com.lorlador.android.activities;

import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.DownloadsFragment;
import com.lorlador.android.utils.TurnkeyConfig;

/**
 * The files exported, or being exported, into folders of the device.
 */
public class ExportsActivity extends NDSherlockFragmentActivity {

    private static final String TAG = ExportsActivity.class.getSimpleName();

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer(FILE_ACTIVITY);
        // Only on a fresh start. After recreation the fragment manager restores the fragment under
        // TAG, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().add(R.id.general_fragment_container,
                    DownloadsFragment.newInstance(NewInfraLorladorDatabase.DOWNLOAD_TYPE_EXPORT), TAG).commit();
        }
        mActionBar.setTitle(R.string.action_bar_title_exports);
    }

    /**
     * Requeries on every return, so exports that finished while the screen was away show up. The
     * fragment is found by the TAG it was added under.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DownloadsFragment) mFragmentManager.findFragmentByTag(TAG)).requery();
    }
}
