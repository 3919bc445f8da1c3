/*
 * Shows an indeterminate progress dialog while onResume looks the suggestion up in the local
 * database. It then dismisses itself and starts the chosen activity, if any. The lookup runs on
 * the main thread each time the fragment resumes.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.SearchResultsActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Opens the item of a picked search suggestion (its Uri ends in the item's id): a file in its
 * viewer, a folder as search results of its name.
 */
public class LorladorSearchFragment extends DialogFragment {

    public static LorladorSearchFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("suggestion", uri);
        LorladorSearchFragment f = new LorladorSearchFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // progress(true, 0) makes the spinner indeterminate; the dialog has no buttons.
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.search_dialog_message)
                .progress(true, 0)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        Uri uri = getArguments().getParcelable("suggestion");
        NewInfraFileMetaData item = NewInfraLorladorDatabase.getInstance(getActivity())
                .getItem(uri.getLastPathSegment());
        Intent open = null;
        // Both folder types open search results for the folder's name rather than the folder
        // itself.
        if (item != null && ("folder".equals(item.mType) || "mirror_folder".equals(item.mType))) {
            open = new Intent(getActivity(), SearchResultsActivity.class);
            open.putExtra("search_query", item.mName);
        } else if (item != null) {
            // Any other item type goes through its MIME type; this may still give no intent.
            open = LorladorUtil.getIntentForMime(getActivity(), item, null);
        }
        // Allowing state loss avoids the exception that a plain dismiss throws once the state has
        // been saved.
        dismissAllowingStateLoss();
        // open stays null when the item is missing or has no matching intent; the dialog is gone
        // either way.
        if (open != null) {
            startActivity(open);
        }
    }
}
