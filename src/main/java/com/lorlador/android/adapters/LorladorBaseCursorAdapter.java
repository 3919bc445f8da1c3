package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;

/**
 * A cursor adapter of a list that has a contextual action mode: while the mode is on, the rows
 * hide their quick actions.
 */
public abstract class LorladorBaseCursorAdapter extends CursorAdapter {

    protected ActionMode mActionMode;

    public LorladorBaseCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
        notifyDataSetChanged();
    }
}
