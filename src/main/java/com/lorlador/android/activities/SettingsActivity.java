/*
 * Shows the settings screen: a drawer layout whose container gets a SettingsFragment, with the
 * title theme and the settings title on the action bar.
 */
package com.lorlador.android.activities;

import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.fragments.SettingsFragment;
import com.lorlador.android.utils.TurnkeyConfig;

/**
 * The settings screen.
 */
public class SettingsActivity extends NDSherlockFragmentActivity {

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer(5);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one already there, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction()
                    .add(R.id.general_fragment_container, SettingsFragment.newInstance()).commit();
        }
        mActionBar.setTitle(R.string.action_bar_title_settings);
    }
}
