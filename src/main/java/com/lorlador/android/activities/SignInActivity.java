/*
 * Sign-in screen: takes a user id and password, packs them with device and app-version details
 * into AuthenticationFields, and opens LorladorSignInFragment to carry out the sign-in. It can
 * also send the user to SignUpActivity, show partner sign-up and forgot-password links, and
 * display a message passed in the "logout_with_message" extra. onResume moves on to
 * FileStructureActivity whenever an access token is already stored. loginSuccess reports to
 * whoever started this screen, setting result 2001 for a new account or 2003 otherwise, and
 * loginFailed shows an error dialog. A 2001 returned from SignUpActivity on request 2000 is passed
 * on as a new-account success.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.views.RateLimitButton;
import com.lorlador.android.views.SocialLoginButton;
import com.flurry.android.FlurryAgent;

public class SignInActivity extends SecretMenuListenerActivity {

	private EditText mUsername;
	private EditText mPassword;
	private TextView mForgotPassword;
	private RateLimitButton mLogin;
	private TextView mSignUp;
	private TextView mPartnerSignup;

	private SocialLoginButton mFacebookLogin;
	private SocialLoginButton mTwitterLogin;

	private ApplicationPreferences mPrefs;

	private String mOriginalIntentAction;
	/**
	 * True only when the starting intent carries a "logout_with_message" extra, whose text goes
	 * into mLoginMessage.
	 */
	private boolean mShowMessage = false;
	private String mLoginMessage;

	/**
	 * Empty override, so whatever the base class would do in this hook does nothing for this
	 * screen.
	 */
	@Override
	protected void setupTheme() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Must come before any content is set, so it runs ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_in_screen);
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if ((extras != null) && extras.containsKey("original_action")) {
			mOriginalIntentAction = extras.getString("original_action");
		}

		if (extras != null) {
			mShowMessage = extras.containsKey("logout_with_message");
			if (mShowMessage) {
				mLoginMessage = extras.getString("logout_with_message");
			}
		}

		mPrefs = new ApplicationPreferences(getApplicationContext());

		mUsername = (EditText) findViewById(R.id.sign_in_user_id);
		mPassword = (EditText) findViewById(R.id.sign_in_password);
		mForgotPassword = (TextView) findViewById(R.id.sign_in_forgot_password);

		String forgotPassword;

		// When the configured link is empty, the plain string is used with no format argument.
		// Otherwise the link is inserted into the forgot-password string, which is then parsed as
		// HTML.
		if (TurnkeyConfig.getForgotPasswordLink(this).isEmpty()) {
			forgotPassword = getString(R.string.sign_in_forgot_password);
		} else {
			forgotPassword = getString(R.string.sign_in_forgot_password,TurnkeyConfig.getForgotPasswordLink(this));
		}
		mForgotPassword.setText(Html.fromHtml(forgotPassword));
		mForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		mForgotPassword.setLinkTextColor(getResources().getColor(R.color.primary));

		mLogin = (RateLimitButton) findViewById(R.id.sign_in_login);

		mLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The user id is trimmed, but the password is taken exactly as typed, so leading
				// or trailing spaces stay part of it.
				final String username = mUsername.getText().toString().trim();
				final String password = mPassword.getText().toString();
				// checkFields fails on an empty value; a password of only spaces passes because it
				// is not trimmed.
				if (checkFields(username, password)) {
					final AuthenticationFields auth = new AuthenticationFields();
					auth.mEmail = username;
					auth.mPassword = password;
					auth.mCarrier = LorladorUtil.getDeviceCarrierName(SignInActivity.this);
					auth.mManufacturer = LorladorUtil.getDeviceManufacturer();
					auth.mSDKVersion = Integer.toString(LorladorUtil.getSDKVersion());
					auth.mModelName = LorladorUtil.getDeviceModelName();
					// Stays empty if the package manager cannot find this package.
					String app_version = "";
					try {
						final PackageInfo pInfo = getPackageManager()
								.getPackageInfo(getPackageName(), 0);
						if (pInfo != null) {
							app_version = pInfo.versionName;
						}
					} catch (final PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					auth.mAppVersion = app_version;
					final LorladorSignInFragment f = LorladorSignInFragment
							.newInstance(auth, false);
					getSupportFragmentManager().beginTransaction();

					f.show(getSupportFragmentManager(), null);
				} else {
					// The blank-field message takes the user id hint text as its argument, and the
					// toast is centred on screen.
					final Toast toast = Toast
							.makeText(getApplicationContext(),
									getString(
											R.string.sign_in_user_id_password_blank,
											getString(R.string.sign_in_user_id_hint)),
											Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		// Hide the social login buttons
		findViewById(R.id.sign_in_social_layout).setVisibility(View.INVISIBLE);
		// Account creation can be turned off by configuration; in that case the sign-up text is
		// hidden but keeps its space in the layout.
		if (TurnkeyConfig.allowAccountCreation(this)) {
			// A gray prompt and a primary-coloured action are styled separately and joined with
			// TextUtils.concat, which keeps each part's colour span.
			final Spannable part1 = new SpannableString(getString(R.string.sign_in_need_an_account));
			part1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, part1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			final Spannable part2 = new SpannableString(getString(R.string.sign_in_sign_up));
			part2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), 0, part2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			mSignUp = (TextView) findViewById(R.id.sign_in_need_account);
			mSignUp.setVisibility(View.VISIBLE);
			mSignUp.setText(TextUtils.concat(part1, part2));

			mSignUp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					FlurryAgent.logEvent("Login_Createafreeaccount_v1");
					final Intent signUp = new Intent(SignInActivity.this, SignUpActivity.class);
					// Request code 2000 is what onActivityResult checks to recognise the result of
					// the sign-up flow.
					startActivityForResult(signUp, 2000);
				}
			});
		} else {
			findViewById(R.id.sign_in_need_account).setVisibility(View.INVISIBLE);
		}

		// The partner link appears only when the string resource is non-empty.
		final String partnerSignupLink = getString(R.string.partner_signup_link);
		if ((partnerSignupLink != null) && !partnerSignupLink.isEmpty()) {
			mPartnerSignup = (TextView) findViewById(R.id.sign_in_partner_signup_link);
			mPartnerSignup.setVisibility(View.VISIBLE);
			mPartnerSignup.setText(Html.fromHtml(getString(
					R.string.partner_sign_up_link, partnerSignupLink)));
			mPartnerSignup.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// After a recreation the fragment manager brings the dialog back itself.
		if (mShowMessage && savedInstanceState == null) {
			// The message dialog is added with commitAllowingStateLoss, so the commit does not
			// throw if state has already been saved.
			final ErrorAlertDialogFragment error = ErrorAlertDialogFragment.newInstance(null, mLoginMessage, false);
			getSupportFragmentManager().beginTransaction().add(error, null).commitAllowingStateLoss();
		}
	}

	/**
	 * Save instance state.
	 * 
	 * @param outState
	 *            Bundle
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Defers to the base class only; no extra state is saved here.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		final String email = mPrefs.getEmail();

		// A stored access token means a session already exists, so the screen is skipped:
		// analytics gets the stored email as user id when allowed, FileStructureActivity opens,
		// and this activity finishes. Because this runs on every resume, it also takes effect when
		// a token was stored while the screen was in the background.
		if (mPrefs.getAccessToken() != null) {
			if (TurnkeyConfig.allowAnalytics(this)) {
				FlurryAgent.setUserId(email);
			}
			final Intent next = new Intent(this, FileStructureActivity.class);
			startActivity(next);
			finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handle onActivityResult.
	 * 
	 * @param requestCode
	 *            int
	 * @param resultCode
	 *            int
	 * @param data
	 *            Intent
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 2001 for request 2000 is handled; any other result, such as backing out of
		// sign-up, leaves this screen open.
		switch (requestCode) {
		case 2000:
			switch (resultCode) {
			case 2001:
				this.loginSuccess(true);
				break;
			}
			break;
		}
	}

	private void linkifyForgotPassword() {
		// Opens the forgot_password_link resource in an external viewer when it is not blank; a
		// blank link makes the tap do nothing.
		mForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {

				final String forgotPasswordLink = getString(R.string.forgot_password_link);
				if (!forgotPasswordLink.trim().isEmpty()) {
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordLink));
					startActivity(i);
				}
			}
		});
	}

	private boolean checkFields(final String username, final String password) {
		// True only when both values are non-null and non-empty.
		return !((username == null) || username.equals("") || (password == null) || password.equals(""));
	}

	/**
	 * Passes the outcome to the activity that started this one, 2001 for a newly created account
	 * and 2003 for an existing one, then closes.
	 */
	public void loginSuccess(final boolean newUser) {
		int resultCode = 2003;
		if (newUser) {
			resultCode = 2001;
		}
		setResult(resultCode);
		finish();
	}

	/**
	 * Shows the message in an error dialog with no title. commitAllowingStateLoss lets the dialog
	 * be added even after the activity's state was saved, in which case it may not survive a
	 * recreation.
	 */
	public void loginFailed(final String errorMessage) {
		final ErrorAlertDialogFragment errorDialog = ErrorAlertDialogFragment.newInstance(null, errorMessage, false);
		getSupportFragmentManager().beginTransaction().add(errorDialog, null).commitAllowingStateLoss();
	}
}
