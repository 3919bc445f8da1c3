/*
 * Runs a server file search in the background behind a non-cancelable spinner and reports the
 * outcome to a listener. onCreate reads the query and two ints from the arguments and starts
 * ServerSearchTask once, since the instance is retained. The task stores its results in
 * mSearchResults and returns an error message. onPostExecute passes one of the two to the listener
 * set through setServerSearchListener and then dismisses the fragment. If no listener is set by
 * the time the task finishes, no callback is made.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

public class ServerSearchDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = ServerSearchDialogFragment.class
            .getSimpleName();

    private ServerSearchTask mSearchTask;
    private String mQueryString;
    private ServerSearchListener mServerSearchListener;
    private NewInfraLorladorDatabase mDB;
    private int mTop;
    private int mBottom;

    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute. It stays null when the search throws.
     */
    ArrayList<NewInfraFileMetaData> mSearchResults = null;

    public static ServerSearchDialogFragment newInstance(String query, int top,
            int bottom) {
        ServerSearchDialogFragment fragment = new ServerSearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("search_query", query);
        args.putInt("search_top", top);
        args.putInt("search_bottom", bottom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        mQueryString = args.getString("search_query");
        mTop = args.getInt("search_top");
        mBottom = args.getInt("search_bottom");
        mDB = NewInfraLorladorDatabase.getInstance(getActivity());
        mSearchTask = new ServerSearchTask();
        mSearchTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.search_dialog_message)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    private class ServerSearchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = null;
            try {
                // Each of the four caught exceptions leaves mSearchResults null and becomes the
                // returned message. The network case builds a localized message with the
                // application context.
                mSearchResults = NewInfraLorladorApi
                        .getInstance(getActivity()).searchFiles(mQueryString,
                                mBottom);
                LogUtil.d("Search", "There are " + mSearchResults + " results");
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (RequestErrorException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (NetworkUnavailableExeption e) {
                errorMessage = e
                        .getLocalizedErrorMessage(getActivity().getApplicationContext());
                e.printStackTrace();
            } catch (InterruptedException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Results take precedence over an error. If both are null, for example after an
            // exception with no message, neither callback runs and the dialog just closes.
            if (mServerSearchListener != null) {
                if (mSearchResults != null) {
                    mServerSearchListener.onSearchFinished(mSearchResults);
                } else if (errorMessage != null) {
                    mServerSearchListener.onError(errorMessage);
                }
            }

            // dismissAllowingStateLoss still works when the task finishes after the activity has
            // saved its state, where dismiss() would throw.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Both callbacks run on the main thread, from onPostExecute.
     */
    public interface ServerSearchListener {
        public void onSearchFinished(
                ArrayList<NewInfraFileMetaData> searchResults);
        public void onError(String message);
    }

    public void setServerSearchListener(ServerSearchListener serverSearchListener) {
        mServerSearchListener = serverSearchListener;
    }

    @Override
    public void onDestroy() {
        // With the listener cleared, a task that finishes after destruction makes no callback.
        mServerSearchListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Without a dismiss message, the dialog closing on rotation does not remove this retained
        // fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
