/*
 * Shows an error message in a dialog with a single OK button that either dismisses the dialog or
 * finishes the host activity. The factory methods put the title, the message and the finish flag
 * into the arguments, and they are read back when the dialog is built. The message is rendered as
 * HTML in an inflated text view whose links can be tapped.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;

public class ErrorAlertDialogFragment extends DialogFragment {
  /**
   * Argument keys; they are public so that other code can read or build the same bundle.
   */
  public static final String ERROR_DIALOG_TITLE = "error_dialog_title";
  public static final String ERROR_DIALOG_MESSAGE = "error_dialog_message";
  public static final String ERROR_DIALOG_FINISH_ON_CLICK = "error_dialog_finish_on_click";
  public static final String ERROR_DIALOG_THEME = "error_dialog_theme";

  private static final String TAG = ErrorAlertDialogFragment.class.getSimpleName();

  public static ErrorAlertDialogFragment newInstance(String title,
      String message, boolean finishOnClick) {

    ErrorAlertDialogFragment f = new ErrorAlertDialogFragment();
    Bundle args = new Bundle();
    args.putString(ERROR_DIALOG_TITLE, title);
    args.putString(ERROR_DIALOG_MESSAGE, message);
    args.putBoolean(ERROR_DIALOG_FINISH_ON_CLICK, finishOnClick);
    f.setArguments(args);

    return f;
  }

  /**
   * Also stores a theme value under ERROR_DIALOG_THEME, alongside the same three arguments as the
   * other factory.
   */
  public static ErrorAlertDialogFragment newInstance(String title,
      String message, boolean finishOnClick, int theme) {

    ErrorAlertDialogFragment f = new ErrorAlertDialogFragment();
    Bundle args = new Bundle();
    args.putString(ERROR_DIALOG_TITLE, title);
    args.putString(ERROR_DIALOG_MESSAGE, message);
    args.putBoolean(ERROR_DIALOG_FINISH_ON_CLICK, finishOnClick);
    args.putInt(ERROR_DIALOG_THEME, theme);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained so that the dialog's arguments and instance survive rotation.
    setRetainInstance(true);

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String title = getArguments().getString(ERROR_DIALOG_TITLE);
    String message = getArguments().getString(ERROR_DIALOG_MESSAGE);
    final boolean finishOnClick =
        getArguments().getBoolean(ERROR_DIALOG_FINISH_ON_CLICK);

    // The root view of the error_dialog layout must be a TextView, or this cast fails.
    TextView tv =
        (TextView) getActivity().getLayoutInflater().inflate(
            R.layout.error_dialog, null);
    // A null message leaves the layout's default text; otherwise any HTML tags in the message are
    // rendered.
    if (message != null) {
      tv.setText(Html.fromHtml(message));
    }
    // Makes links inside the rendered HTML respond to taps.
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    // The second customView argument wraps the text in a scroll view, so long messages can scroll.
    MaterialDialog dialog =
        new MaterialDialog.Builder(getActivity())
            .customView(tv, true)
            .neutralText(R.string.general_error_dialog_response_ok)
            .callback(new MaterialDialog.ButtonCallback() {

              @Override
              public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);

                // When finishOnClick is set, finishing the activity closes the dialog along with
                // it; otherwise only the dialog is dismissed.
                if (finishOnClick) {
                  getActivity().finish();
                } else {
                  dialog.dismiss();
                }

              }
            })
            .build();
    // The title is applied after building, so a null title leaves the dialog without one.
    if (title != null) {
      dialog.setTitle(title);
    }

    return dialog;

  }

  @Override
  public void onDestroyView() {
    // Clears the dismiss message so that tearing down this retained fragment's view on rotation
    // does not dismiss the dialog.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }
}
