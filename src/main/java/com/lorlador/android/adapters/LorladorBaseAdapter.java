package com.lorlador.android.adapters;

import android.view.ActionMode;
import android.widget.BaseAdapter;

/**
 * An adapter of a list that has a contextual action mode: while the mode is on, the rows hide
 * their quick actions.
 */
public abstract class LorladorBaseAdapter extends BaseAdapter {

    protected ActionMode mActionMode;

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
        notifyDataSetChanged();
    }
}
