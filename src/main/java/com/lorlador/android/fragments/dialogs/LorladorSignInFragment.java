/*
 * Shows a non-cancelable progress dialog while a sign-in task runs, then reports the outcome to
 * the hosting SignInActivity. The task starts in onCreate with the credentials and the social flag
 * taken from the arguments, and it calls back loginSuccess or loginFailed on this fragment. The
 * fragment is retained, so a result can arrive while it is detached. Such a result is held in
 * flags and delivered in the next onAttach.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.SignInActivity;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.LorladorSignInTask;

public class LorladorSignInFragment extends DialogFragment {

  private static final String TAG = LorladorSignInFragment.class.getSimpleName();
  private LorladorSignInTask mSignInTask;
  private AuthenticationFields mAuth;
  private String mErrorMessage;
  /**
   * Pending-result flags; each is set only when its result arrives while the fragment is detached,
   * and it is cleared once onAttach delivers that result.
   */
  private boolean mSocialAuth = false;
  private boolean mLoginSuccess = false;
  private boolean mLoginFailed = false;

  public static LorladorSignInFragment newInstance(AuthenticationFields auth,
      boolean socialAuth) {
    Bundle args = new Bundle();
    args.putParcelable("auth_fields", auth);
    args.putBoolean("social_auth", socialAuth);
    LorladorSignInFragment f = new LorladorSignInFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
    Bundle args = getArguments();
    mAuth = args.getParcelable("auth_fields");
    mSocialAuth = args.getBoolean("social_auth");
    // The task keeps a reference to this fragment so it can call loginSuccess or loginFailed.
    mSignInTask = new LorladorSignInTask(this, mSocialAuth);
    mSignInTask.execute(mAuth);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    MaterialDialog dialog =
        new MaterialDialog.Builder(getActivity())
            .progress(true, 0)
            .content(R.string.sign_in_progress)
            .cancelable(false)
            .build();

    return dialog;
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }

    super.onDestroyView();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Deliver a result that arrived while the fragment was detached
    if(mLoginSuccess) {
      // A pending success is checked before a pending failure. The host activity must be a
      // SignInActivity, or the cast fails.
      dismissAllowingStateLoss();
      ((SignInActivity) getActivity()).loginSuccess(false);
      mLoginSuccess = false;
    }else if(mLoginFailed) {
      dismissAllowingStateLoss();
      ((SignInActivity) getActivity()).loginFailed(mErrorMessage);
      mLoginFailed = false;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public void loginSuccess() {

    // While attached, the result goes straight to the activity; otherwise it waits for onAttach.
    if (isAdded()) {
      dismissAllowingStateLoss();
      ((SignInActivity) getActivity()).loginSuccess(false);
    }else {
      mLoginSuccess = true;
    }
  }

  public void loginFailed(String errorMessage) {

    if (isAdded()) {
      dismissAllowingStateLoss();
      ((SignInActivity) getActivity()).loginFailed(errorMessage);
    }else {
      mLoginFailed = true;
      // The error message is kept so that onAttach can pass it on.
      mErrorMessage = errorMessage;
    }
  }

}
