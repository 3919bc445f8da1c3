/*
 * Adds to FavoritesFragment a download type kept in the fragment arguments, and a loader that
 * reads the matching downloads from the database off the main thread. While resumed, it listens
 * for the local refresh broadcast and requeries. requery and sortListBy pass the type, as text, on
 * to the parent's versions. onCreateLoader combines that type with the parent's current filter and
 * the sort given in the loader args.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.AsyncLoader;

/**
 * The favorites list of FavoritesFragment for one kind of download: the favorites (type 1) or
 * the exports (type 2). It reads the list again when a download is queued, done or removed.
 */
public class DownloadsFragment extends FavoritesFragment {

    private static final String DOWNLOAD_TYPE = "download_type";

    /**
     * Registered only between onResume and onPause, so refresh broadcasts sent while the fragment
     * is paused never reach it.
     */
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requery();
        }
    };

    /**
     * The type is stored in the arguments so that it survives the system recreating the fragment.
     */
    public static DownloadsFragment newInstance(int downloadType) {
        DownloadsFragment f = new DownloadsFragment();
        Bundle args = new Bundle();
        args.putInt(DOWNLOAD_TYPE, downloadType);
        f.setArguments(args);
        return f;
    }

    /**
     * Turns the stored type into text, so type 2 becomes "2"; that text is the key passed to the
     * parent's requery and sort methods.
     */
    private String title() {
        return String.valueOf(getArguments().getInt(DOWNLOAD_TYPE));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver,
                new IntentFilter("com.lorlador.android.ACTION_REFRESH_FAVORITES"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is not left registered after the
        // fragment leaves the screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
    }

    public void requery() {
        requery(title());
    }

    public void sortListBy(int sort) {
        sortListBy(sort, title());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A load started without args uses sort 0.
        int sort = args == null ? 0 : args.getInt("sort_by");
        return new DownloadsLoader(getActivity(), getArguments().getInt(DOWNLOAD_TYPE),
                mCurrentFilter, sort);
    }

    /**
     * Static, so it holds no reference to the fragment. Filter and sort are captured when it is
     * built, so a new filter needs a new loader.
     */
    private static class DownloadsLoader extends AsyncLoader<Cursor> {
        private final NewInfraLorladorDatabase mDb;
        private final int mType;
        private final String mFilter;
        private final int mSort;

        DownloadsLoader(Context context, int type, String filter, int sort) {
            super(context);
            mDb = NewInfraLorladorDatabase.getInstance(context);
            mType = type;
            mFilter = filter;
            mSort = sort;
        }

        @Override
        public Cursor loadInBackground() {
            return mDb.getDownloads(mType, -1, mFilter, mSort);
        }
    }
}
