/*
 * Shows a non-cancelable progress dialog while a SignUpTask runs with the authentication fields
 * from the arguments and the access token stored in ApplicationPreferences. The instance is
 * retained, so onCreate, and with it the task, runs only once across rotations.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.SignUpTask;

public class SignUpFragment extends DialogFragment {

    private static final String TAG = SignUpFragment.class.getSimpleName();
    private SignUpTask mSignUpTask;
    private AuthenticationFields mAuth;

    /**
     * The fields go in as a Parcelable argument, which the framework keeps when it recreates the
     * fragment.
     */
    public static SignUpFragment newInstance(AuthenticationFields auth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mAuth = getArguments().getParcelable("auth_fields");
        ApplicationPreferences pref = new ApplicationPreferences(getActivity());

        // The task also gets the current activity and this fragment. The token is read only once,
        // here at creation.
        mSignUpTask = new SignUpTask(getActivity(), mAuth, pref.getAccessToken(), this);
        mSignUpTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment's own flag, which DialogFragment applies to the dialog over the builder's.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.sign_up_dialog_title)
                .content(R.string.sign_up_dialog_message)
                .progress(true, 0)
                .cancelable(false)
                .build();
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
