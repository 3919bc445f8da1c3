package com.lorlador.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.TouchDelegate;
import android.view.View;

import com.lorlador.android.activities.FileExplorerActivity;

/**
 * Helpers for views shared by the lists.
 */
public class ViewUtils {

    /** A task that widens child's touch area within parent by the given pixels on each side. */
    public static Runnable increaseHitRegion(final View parent, final View child, final int left,
            final int top, final int right, final int bottom) {
        return new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                child.getHitRect(area);
                area.left -= left;
                area.top -= top;
                area.right += right;
                area.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(area, child));
            }
        };
    }

    /** Whether the fragment shows its views now. */
    public static boolean isFragmentUIActive(Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()
                && fragment.getView() != null;
    }

    /** Opens the fragment's context menu for the view. */
    public static void openContextMenuForView(Fragment fragment, View view) {
        fragment.registerForContextMenu(view);
        fragment.getActivity().openContextMenu(view);
        fragment.unregisterForContextMenu(view);
    }

    /** Lets the user pick files of the device to upload; they come back with request 9000. */
    public static void chooseFromExisting(Activity activity) {
        Intent fileExplorer = new Intent(activity, FileExplorerActivity.class);
        fileExplorer.setAction("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION");
        activity.startActivityForResult(fileExplorer, 9000);
    }
}
