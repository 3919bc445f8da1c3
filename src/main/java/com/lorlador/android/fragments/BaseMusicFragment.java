package com.lorlador.android.fragments;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;

public abstract class BaseMusicFragment extends ChromecastListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id for the tracks query. It must differ from the ids of other loaders that share the
     * same LoaderManager.
     */
    protected static final int LOADER_TRACKS = 0x4;

    /**
     * Creates the music fragment for the given position.
     * 
     * @param pos position of the fragment
     * @return the fragment, or null for an unknown position
     */
    public static BaseMusicFragment newInstance(int pos) {
        BaseMusicFragment newFragment = null;

        // Only position 0 maps to a fragment.
        switch (pos) {
            case 0:
                newFragment = new MusicTracksFragment();
                break;
        }

        return newFragment;
    }

    /**
     * Action caused when pressing back.
     * 
     * @return true if taken care of localized onBackPressed.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, after the superclass has registered its cast consumer.
        reload();
    }
}
