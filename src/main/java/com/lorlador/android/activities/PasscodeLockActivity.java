/*
 * Reads a four-digit passcode from an on-screen number pad that fills four masked fields, then
 * either checks it against the stored passcode or sets a new one with confirmation. A pad press
 * writes one digit into the focused field. The text watcher on every field then calls
 * focusOnNextField, which moves focus to an empty field or, once all four are filled, acts on the
 * code. With a stored passcode, a match closes the screen and, for the disable action, clears the
 * stored code; a mismatch clears the fields and shows an error. Without one, the first entry is
 * kept in mPasscode, and a second matching entry is saved.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.utils.TurnkeyConfig;

public class PasscodeLockActivity extends CheckPasscodeLockFragmentActivity {

   private static final String TAG = PasscodeLockActivity.class.getSimpleName();
   public static final String INTENT_ACTION_NEW_PASSCODE = "NEW_PASSCODE";
   public static final String INTENT_ACTION_DISABLE_PASSCODE = "DISABLE_PASSCODE";

   public static final String INTENT_ACTION_CONFIRM_PASSCODE = "CONFIRM_PASSCODE";

   /**
    * Set only when a passcode is stored and the launch action is DISABLE_PASSCODE. A correct entry
    * then also removes the stored passcode, and back is allowed.
    */
   private boolean mDisablePasscode = false;

   private ImageView mLogo;
   private TextView mTitle;
   private TextView mErrorMessage;

   private EditText mPasscode1;
   private EditText mPasscode2;
   private EditText mPasscode3;
   private EditText mPasscode4;
   /**
    * The four fields in digit order. The array index is the digit position used by the focus
    * helpers and by getPasscode.
    */
   private EditText[] mPasscodeArray;
   private Button mNumberPad0;
   private Button mNumberPad1;
   private Button mNumberPad2;
   private Button mNumberPad3;
   private Button mNumberPad4;
   private Button mNumberPad5;
   private Button mNumberPad6;
   private Button mNumberPad7;
   private Button mNumberPad8;
   private Button mNumberPad9;

   private ImageButton mBackSpace;

   private ApplicationPreferences mPrefs;

   /**
    * The field the next pad digit is written into. The focus listener and explicit moves keep it
    * in step with focus, and it starts at the first field.
    */
   private EditText mCurrentFocusedField;
   /**
    * The first entry while a new passcode is being set. Null means the next complete entry is the
    * first one; any mismatch sets it back to null.
    */
   private String mPasscode;

   @Override
   protected void setupTheme() {
      setTheme(TurnkeyConfig.getNoActionBarTheme(this));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_passcode_screen);

      mPrefs = new ApplicationPreferences(this);

      mTitle = (TextView) findViewById(R.id.passcode_title);
      mErrorMessage = (TextView) findViewById(R.id.passcode_error_message);
      // A null stored passcode means setup mode. Otherwise the screen verifies, and both verify
      // variants use the disable title.
      if (mPrefs.getPasscodeLock() == null) {
         setPasscodeTitle(getString(R.string.passcode_new_title));
      } else {
         String action = getIntent().getAction();
         if (action != null && action.equals(INTENT_ACTION_DISABLE_PASSCODE)) {
            mDisablePasscode = true;
         }
         setupLogo();
         setPasscodeTitle(getString(R.string.passcode_disable_title));
      }

      setupPasscodeFields();

      setupNumberPad();

   }

   private void setupLogo() {
      mLogo = (ImageView) findViewById(R.id.passcode_logo);
   }

   private void setPasscodeTitle(String title) {
      mTitle.setText(title);
   }

   private void setErrorMessage(String message) {
      mErrorMessage.setText(message);
      mErrorMessage.setVisibility(View.VISIBLE);
   }

   private void hideErrorMessage() {
      mErrorMessage.setVisibility(View.INVISIBLE);
   }

   private void setupNumberPad() {
      mNumberPad0 = (Button) findViewById(R.id.number_pad_0);
      mNumberPad1 = (Button) findViewById(R.id.number_pad_1);
      mNumberPad2 = (Button) findViewById(R.id.number_pad_2);
      mNumberPad3 = (Button) findViewById(R.id.number_pad_3);
      mNumberPad4 = (Button) findViewById(R.id.number_pad_4);
      mNumberPad5 = (Button) findViewById(R.id.number_pad_5);
      mNumberPad6 = (Button) findViewById(R.id.number_pad_6);
      mNumberPad7 = (Button) findViewById(R.id.number_pad_7);
      mNumberPad8 = (Button) findViewById(R.id.number_pad_8);
      mNumberPad9 = (Button) findViewById(R.id.number_pad_9);

      mBackSpace = (ImageButton) findViewById(R.id.number_pad_backspace);

      mNumberPad0.setOnClickListener(mNumberPadListener);
      mNumberPad1.setOnClickListener(mNumberPadListener);
      mNumberPad2.setOnClickListener(mNumberPadListener);
      mNumberPad3.setOnClickListener(mNumberPadListener);
      mNumberPad4.setOnClickListener(mNumberPadListener);
      mNumberPad5.setOnClickListener(mNumberPadListener);
      mNumberPad6.setOnClickListener(mNumberPadListener);
      mNumberPad7.setOnClickListener(mNumberPadListener);
      mNumberPad8.setOnClickListener(mNumberPadListener);
      mNumberPad9.setOnClickListener(mNumberPadListener);
      mBackSpace.setOnClickListener(mNumberPadListener);
   }

   private void setupPasscodeFields() {
      mPasscode1 = (EditText) findViewById(R.id.passcode_field_1);
      mPasscode2 = (EditText) findViewById(R.id.passcode_field_2);
      mPasscode3 = (EditText) findViewById(R.id.passcode_field_3);
      mPasscode4 = (EditText) findViewById(R.id.passcode_field_4);

      mPasscode1.setOnFocusChangeListener(mFieldFocusedListener);
      mPasscode2.setOnFocusChangeListener(mFieldFocusedListener);
      mPasscode3.setOnFocusChangeListener(mFieldFocusedListener);
      mPasscode4.setOnFocusChangeListener(mFieldFocusedListener);

      // TYPE_NULL keeps the soft keyboard from opening, so digits come only from the on-screen
      // pad.
      mPasscode1.setInputType(InputType.TYPE_NULL);
      mPasscode2.setInputType(InputType.TYPE_NULL);
      mPasscode3.setInputType(InputType.TYPE_NULL);
      mPasscode4.setInputType(InputType.TYPE_NULL);

      mPasscode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
      mPasscode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
      mPasscode3.setTransformationMethod(PasswordTransformationMethod.getInstance());
      mPasscode4.setTransformationMethod(PasswordTransformationMethod.getInstance());

      mPasscode1.addTextChangedListener(mPasscodeTextWatcher);
      mPasscode2.addTextChangedListener(mPasscodeTextWatcher);
      mPasscode3.addTextChangedListener(mPasscodeTextWatcher);
      mPasscode4.addTextChangedListener(mPasscodeTextWatcher);

      mPasscodeArray = new EditText[]{mPasscode1, mPasscode2, mPasscode3, mPasscode4};

      mCurrentFocusedField = mPasscode1;
   }

   /**
    * Joins the fields in order, so digits 1, 2, 3, 4 give "1234"; trim drops only surrounding
    * whitespace.
    */
   private String getPasscode() {
      StringBuilder tmp = new StringBuilder();

      for (int i = 0; i < 4; i++) {
         EditText et = mPasscodeArray[i];
         tmp.append(et.getText());
      }
      return tmp.toString().trim();
   }

   /**
    * Each setText here fires the text watcher. A field is empty by then, so focusOnNextField only
    * moves focus and never checks the code; the final requestFocus puts entry back on the first
    * field.
    */
   private void resetPasscodeFields() {
      for (int i = 0; i < 4; i++) {
         mPasscodeArray[i].setText("");
      }
      mCurrentFocusedField = mPasscodeArray[0];
      mCurrentFocusedField.requestFocus();
   }

   /**
    * Clears the focused field and steps focus back one, or only clears on the first field.
    * Example: after two digits, focus is on the third field; backspace empties it and moves to the
    * second field. The second digit stays until the next pad press overwrites it.
    */
   private void backSpacePressed() {
      int currentIndex = getCurrentFocusedFieldIndex();
      mPasscodeArray[currentIndex].setText("");
      if (currentIndex != 0) {
         mCurrentFocusedField = mPasscodeArray[currentIndex - 1];
         mCurrentFocusedField.requestFocus();
      }
   }

   /**
    * Compares by identity and returns 0 when the focused field is none of the four.
    */
   private int getCurrentFocusedFieldIndex() {
      int currentIndex = 0;
      for (int i = 0; i < 4; i++) {
         if (mCurrentFocusedField == mPasscodeArray[i]) {
            currentIndex = i;
            break;
         }
      }
      return currentIndex;
   }

   // Moves focus to the next empty field; once all four are filled, checks or stores the passcode.
   @SuppressWarnings("ConstantConditions")
   private void focusOnNextField() {
      // The first loop looks forward from the focused field. Example: a digit typed into the
      // second field with the third field empty moves focus to the third. The second loop wraps
      // round to earlier gaps, such as one left by backspace.
      EditText nextFocusField = null;
      int currentFocusedIndex = getCurrentFocusedFieldIndex();
      for (int i = currentFocusedIndex; i < 4; i++) {
         nextFocusField = mPasscodeArray[i];
         if (mPasscodeArray[i].getText().toString().trim().equals("")) {
            mCurrentFocusedField = mPasscodeArray[i];
            mCurrentFocusedField.requestFocus();
            return;
         }
      }
      for (int i = 0; i < 4; i++) {
         if (mPasscodeArray[i].getText().toString().trim().equals("")) {
            mCurrentFocusedField = mPasscodeArray[i];
            mCurrentFocusedField.requestFocus();
            return;
         }
      }

      // Reached only when all four fields hold a digit, so the code is complete.
      String storedPasscode = mPrefs.getPasscodeLock();
      if (storedPasscode != null) {

         String enteredPasscode = getPasscode();
         if (storedPasscode.equals(enteredPasscode)) {
            if (mDisablePasscode) {
               mPrefs.resetPasscodeLock();
            }
            finish();
         } else {
            mPasscode = null;
            // Clearing the fields restarts entry; the stored passcode is left as it was.
            resetPasscodeFields();
            setErrorMessage(getString(R.string.passcode_incorret_error_message));
         }
         return;
      }

      // First entry in setup mode: keep it, clear the fields and ask for confirmation. Clearing
      // cannot re-enter this path, because the fields are then empty.
      if (mPasscode == null) {
         mPasscode = getPasscode();
         resetPasscodeFields();
         setPasscodeTitle(getString(R.string.passcode_confirm_title));
         hideErrorMessage();
         return;
      } else {
         String confirmPasscode = getPasscode();
         // A matching confirmation saves and closes. A mismatch drops the first entry and restarts
         // from the new-passcode title.
         if (mPasscode.equals(confirmPasscode)) {
            mPrefs.setPasscodeLock(mPasscode);
            finish();
         } else {
            mPasscode = null;
            resetPasscodeFields();
            setPasscodeTitle(getString(R.string.passcode_new_title));
            setErrorMessage(getString(R.string.passcode_incorret_error_message));
         }
         return;
      }

   }

   /**
    * Leaving with back depends on isUsingPasscodeLock, a preference read separately from the
    * stored code checked in onCreate. In disable mode back is always allowed.
    */
   @Override
   public void onBackPressed() {
      if (!mPrefs.isUsingPasscodeLock() || mDisablePasscode) {
         super.onBackPressed();
      } else {
         // user have to finish the passcode verification
      }
   }

   /**
    * Writes the pressed digit into the focused field, replacing any digit already there. That
    * write fires the text watcher, which advances focus or completes the entry. Backspace returns
    * early and writes nothing.
    */
   private View.OnClickListener mNumberPadListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         String passcode;
         int id = v.getId();
         switch (id) {
            case R.id.number_pad_0:
               passcode = "0";
               break;
            case R.id.number_pad_1:
               passcode = "1";
               break;
            case R.id.number_pad_2:
               passcode = "2";
               break;
            case R.id.number_pad_3:
               passcode = "3";
               break;
            case R.id.number_pad_4:
               passcode = "4";
               break;
            case R.id.number_pad_5:
               passcode = "5";
               break;
            case R.id.number_pad_6:
               passcode = "6";
               break;
            case R.id.number_pad_7:
               passcode = "7";
               break;
            case R.id.number_pad_8:
               passcode = "8";
               break;
            case R.id.number_pad_9:
               passcode = "9";
               break;
            case R.id.number_pad_backspace:
               backSpacePressed();
               return;
            default:
               passcode = "0";
         }
         mCurrentFocusedField.setText(passcode);
      }
   };

   /**
    * Keeps the target field in step when the user taps a field directly, so the next digit lands
    * where the focus is.
    */
   private View.OnFocusChangeListener mFieldFocusedListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
         if (hasFocus) {
            mCurrentFocusedField = (EditText) v;
         }
      }
   };

   /**
    * Any change to any field, including clearing one, runs focusOnNextField; only afterTextChanged
    * does work.
    */
   private TextWatcher mPasscodeTextWatcher = new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
         focusOnNextField();
      }
   };


}
