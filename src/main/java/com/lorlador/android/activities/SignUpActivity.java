/*
 * Account-creation form that checks a first and last name, an email-style user id, a password and
 * its confirmation, and a device name. When all checks pass, it builds an AuthenticationFields
 * record and starts SecurityQuestionsActivity with it under request code 2000. Each verify method
 * both returns a result and shows or hides that field's error label, and verifyAll runs all of
 * them. A 2001 result from the next screen is passed up to this screen's caller before it closes,
 * while 2002 puts focus back on the user id field.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.views.MaterialEditText.MaterialEditText;

public class SignUpActivity extends AppCompatActivity {

	private static final String TAG = SignUpActivity.class.getSimpleName();

	private MaterialEditText mFirstName;
	private MaterialEditText mLastName;
	private MaterialEditText mUserId;
	private MaterialEditText mPassword;
	private MaterialEditText mPasswordVerify;
	private MaterialEditText mDeviceName;

	/**
	 * Error labels switch between VISIBLE and INVISIBLE, so the form's layout does not shift as
	 * errors appear and disappear.
	 */
	private TextView mUserIdErrorMessage;
	private TextView mPasswordErrorMessage;
	private TextView mPasswordVerifyErrorMessage;
	private TextView mDeviceNameErroMessage;
	private TextView mFirstNameErrorMessage;
	private TextView mLastNameErrorMessage;

	private Button mNext;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Requested before any content is set, as window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_up_screen);
		final Intent intent = getIntent();
		intent.getAction();

		mFirstName = (MaterialEditText) findViewById(R.id.sign_up_first_name);
		mLastName = (MaterialEditText) findViewById(R.id.sign_up_last_name);
		mUserId = (MaterialEditText) findViewById(R.id.sign_up_user_id);
		mPassword = (MaterialEditText) findViewById(R.id.sign_up_create_password);
		mPasswordVerify = (MaterialEditText) findViewById(R.id.sign_up_verify_password);
		mDeviceName = (MaterialEditText) findViewById(R.id.sign_up_device_name);
		mUserIdErrorMessage = (TextView) findViewById(R.id.sign_up_user_id_error_message);
		mPasswordErrorMessage = (TextView) findViewById(R.id.sign_up_password_error_message);
		mPasswordVerifyErrorMessage = (TextView) findViewById(R.id.sign_up_password_verify_error_message);
		mDeviceNameErroMessage = (TextView) findViewById(R.id.sign_up_devicename_verify_error_message);
		mFirstNameErrorMessage = (TextView) findViewById(R.id.sign_up_first_name_error_message);
		mLastNameErrorMessage = (TextView) findViewById(R.id.sign_up_last_name_error_message);

		mNext = (Button) findViewById(R.id.sign_up_next);

		mNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Fields are read only after every check has passed; the names, user id and device
				// name are trimmed, but the password is not.
				if (verifyAll()) {
					final AuthenticationFields auth = new AuthenticationFields();
					auth.mFirstName = mFirstName.getText().toString().trim();
					auth.mLastName = mLastName.getText().toString().trim();
					auth.mEmail = mUserId.getText().toString().trim();
					auth.mPassword = mPassword.getText().toString();
					auth.mDeviceName = mDeviceName.getText().toString().trim();
					// The promo id comes from the intent that opened this screen and is copied
					// only when present.
					final Bundle extras = intent.getExtras();
					if ((extras != null)
							&& extras.containsKey("intro_promo_aid")) {
						auth.mAid = extras.getString("intro_promo_aid");
					}

					final Intent security = new Intent(SignUpActivity.this, SecurityQuestionsActivity.class);
					// The record goes out as a parcelable extra under "auth_fields", the key
					// SecurityQuestionsActivity reads.
					security.putExtra("auth_fields", auth);

					startActivityForResult(security, 2000);
				}
			}
		});

		// The field is prefilled with the device name, so the device-name check passes unless the
		// user clears it.
		mDeviceName.setText(LorladorUtil.getDeviceName());
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2000:
			// 2001 is forwarded unchanged to this screen's caller; 2002 only refocuses the user
			// id, and as the last case it needs no break.
			switch (resultCode) {
			case 2001:
				setResult(2001);
				finish();
				break;
			case 2002:
				mUserId.requestFocus();
			}
			break;
		}
	}

	private boolean verifyFirstName() {
		if (mFirstName.getText().toString().trim().equals("")) {
			mFirstNameErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mFirstNameErrorMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyLastName() {
		if (mLastName.getText().toString().trim().equals("")) {
			mLastNameErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mLastNameErrorMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyEmail() {
		// Validity is decided by LorladorUtil.validEmail on the trimmed text.
		if (!LorladorUtil.validEmail(mUserId.getText().toString().trim())) {
			mUserIdErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mUserIdErrorMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyPasswordLength() {
		final String password = mPassword.getText().toString();
		// The minimum is six characters, counted without trimming: "abc12" (5) fails, "abc123" (6)
		// passes, and six spaces would also pass.
		if (password.length() < 6) {
			mPasswordErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mPasswordErrorMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyConfirmPassword() {
		final String password = mPassword.getText().toString();
		final String verify = mPasswordVerify.getText().toString();
		// Exact comparison with no trimming, so a trailing space in only one of the two fields
		// fails the match.
		if (!password.equals(verify)) {
			mPasswordVerifyErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mPasswordVerifyErrorMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyDeviceName() {
		if (mDeviceName.getText().toString().trim().equals("")) {
			mDeviceNameErroMessage.setVisibility(View.VISIBLE);
			return false;
		} else {
			mDeviceNameErroMessage.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	private boolean verifyAll() {
		// Every check runs before the results are combined, so one tap shows the label for each
		// invalid field. Joining the calls directly with && would stop at the first failure and
		// leave the later labels out of date.
		final boolean firstname = verifyFirstName();
		final boolean lastname = verifyLastName();
		final boolean email = verifyEmail();
		final boolean password = verifyPasswordLength();
		final boolean confirm = verifyConfirmPassword();
		final boolean deviceName = verifyDeviceName();
		return firstname && lastname && email && password && confirm
				&& deviceName;
	}
}
