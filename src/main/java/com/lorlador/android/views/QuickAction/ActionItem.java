package com.lorlador.android.views.QuickAction;

import android.graphics.drawable.Drawable;

/**
 * One action of a QuickAction popup: its id, title and icon, and whether its icon shows as
 * checked.
 */
public class ActionItem {

    private final int mActionId;
    private final String mTitle;
    private final Drawable mIcon;
    private boolean mChecked;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /** A sticky item keeps the popup open when it is tapped; these never are. */
    public boolean isSticky() {
        return false;
    }
}
