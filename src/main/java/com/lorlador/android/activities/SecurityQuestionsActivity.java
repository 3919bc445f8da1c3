/*
 * Collects two different security questions and their answers for a sign-up that an earlier screen
 * started, then hands the completed record to a sign-up dialog. onCreate reads the
 * AuthenticationFields passed in the "auth_fields" extra and closes at once if it is missing.
 * setupQuestions fills both spinners from the same string array and keeps the first choice out of
 * the second list. On submit, signUp checks the choices and answers, turns each chosen question's
 * text into its numeric id through getPosition, adds device and app-version details to the shared
 * mAuth record, and shows SignUpFragment with it.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.SignUpFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;

public class SecurityQuestionsActivity extends AppCompatActivity {

	private static final String TAG = SecurityQuestionsActivity.class.getSimpleName();
	private FragmentManager mFragmentManager;

	private Spinner mQuestion1;
	private Spinner mQuestion2;
	private EditText mAnswer1;
	private EditText mAnswer2;
	private TextView mLegalLink;
	private Button mSubmit;

	/**
	 * Each spinner gets its own adapter, so the second list can be rebuilt without touching the
	 * first.
	 */
	private ArrayAdapter<String> mQuestions1Adapter;
	private ArrayAdapter<String> mQuestions2Adapter;

	/**
	 * Record received from the previous screen; signUp writes the answers and device details into
	 * it before passing it on.
	 */
	private AuthenticationFields mAuth;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Window features must be requested before any content is set, which is why this comes
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_security_questions_screen);

		mAuth = getIntent().getParcelableExtra("auth_fields");

		// Without the record there is nothing to complete, so the screen finishes and none of the
		// views below are set up.
		if (mAuth == null) {
			finish();
		} else {
			mFragmentManager = getSupportFragmentManager();

			// init screen
			mQuestion1 = (Spinner) findViewById(R.id.security_question_1);
			mQuestion2 = (Spinner) findViewById(R.id.security_question_2);
			mAnswer1 = (EditText) findViewById(R.id.security_question_answer_1);
			mAnswer2 = (EditText) findViewById(R.id.security_question_answer_2);
			mLegalLink = (TextView) findViewById(R.id.security_question_legal_link);

			// Show legal links
			final String legal = TurnkeyConfig.getTOSLink(this);
			// The anchor tag is passed as the format argument of the legal string, and
			// Html.fromHtml turns it into a link span; LinkMovementMethod is what makes that span
			// respond to taps.
			String legalwithLink = getString(
					R.string.security_questions_legal,
					"<a href=\"" + legal + "\" color=green>"
							+ getString(R.string.security_questions_terms)
							+ "</a>");
			mLegalLink.setText(Html.fromHtml(legalwithLink));
			mLegalLink.setMovementMethod(LinkMovementMethod.getInstance());
			mLegalLink.setLinkTextColor(getResources().getColor(R.color.lorlador_blue));

			mSubmit = (Button) findViewById(R.id.security_question_finished);
			setupQuestions();

			mSubmit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The analytics event is logged on every tap, including taps that signUp
					// rejects for missing input.
					signUp();
					FlurryAgent
					.logEvent("launchscreen_createfreeaccount_signup_v1");
				}
			});

			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}

		}
	}

	private void setupQuestions() {
		// Both lists start as the full question array; entry 0 is treated throughout as a
		// placeholder, not a real question.
		mQuestions1Adapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, getQuestions());
		mQuestion1.setAdapter(mQuestions1Adapter);

		mQuestions2Adapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, getQuestions());
		mQuestion2.setAdapter(mQuestions2Adapter);

		// Remove the question chosen in the first spinner for the second spinner
		mQuestion1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Position 0 is the placeholder, so choosing it leaves the second list as it is.
				// For example, picking entry 3 here removes that same text from the second list
				// and moves focus to the first answer.
				if (position > 0) {
					final String selection = (String) mQuestion1
							.getSelectedItem();

					LogUtil.d(TAG, "Remove: " + selection);

					removeSelection(mQuestion2, mQuestions2Adapter, selection);

					mAnswer1.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		mQuestion2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Only a real question, at a position above 0, moves focus to the second answer.
				if (position > 0) {
					mAnswer2.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void removeSelection(final Spinner spinner,
			final ArrayAdapter<String> adapter, final String selection) {
		// The adapter is refilled from the full array each time, so a question removed by an
		// earlier choice comes back when the first spinner changes.
		adapter.clear();

		// addAll is not available below Android 3.0, so add the items one by one there
		if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			adapter.addAll(getQuestions());
		} else {
			final int count = getQuestions().size();
			for (int i = 0; i < count; i++) {
				adapter.add(getQuestions().get(i));
			}
		}

		// Removal is by text, so if the array held the same text twice, only one copy would go.
		adapter.remove(selection);

		// Setting the adapter again makes the spinner redraw with the new list. On a Spinner this
		// also moves the selection back to the first entry, the placeholder, so the second
		// question must be chosen again after any change to the first.
		spinner.setAdapter(adapter);
	}

	/**
	 * Maps a question's text to its id from the parallel security_questions_id array, so the
	 * result does not depend on where the text sits in a spinner whose list has been shortened.
	 * For example, if the first spinner removed resource entry 2, position 2 in the second spinner
	 * shows resource entry 3, and this lookup still returns the id at index 3. Index 0 is skipped,
	 * text that is not found gives -1, and if a text appeared twice the later index would win.
	 */
	private int getPosition(final String question, final int questionPosition) {
		int questionIndex = -1;
		final int[] questionsId = getResources().getIntArray(R.array.security_questions_id);
		final String[] questions = getResources().getStringArray(R.array.security_questions);
		final int count = questions.length;
		for (int i = 1; i < count; i++) {
			final String q = questions[i];
			if (question.equals(q)) {
				questionIndex = questionsId[i];
			}
		}

		return questionIndex;
	}

	/**
	 * Returns a fresh, modifiable copy on each call. Arrays.asList alone is fixed-size, and the
	 * adapters clear and remove items from the list they hold, so each adapter needs its own
	 * separate list.
	 */
	private ArrayList<String> getQuestions() {
		return new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.security_questions)));
	}

	private void signUp() {
		// Hide keyboard
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is closed first, so the toasts or dialog that follow are not covered by it.
		imm.hideSoftInputFromWindow(mAnswer2.getWindowToken(), 0);

		final int question1Position = mQuestion1.getSelectedItemPosition();
		final int question2Position = mQuestion2.getSelectedItemPosition();

		// Position 0 in either spinner means no question was chosen.
		if (question1Position == 0 || question2Position == 0) {
			Toast.makeText(getApplicationContext(), R.string.security_questions_question_error_message, Toast.LENGTH_LONG).show();
			return;
		}

		final String q1 = (String) mQuestion1.getSelectedItem();
		final String q2 = (String) mQuestion2.getSelectedItem();
		// Answers are trimmed, so an answer of only spaces counts as empty and is stored without
		// surrounding spaces.
		final String a1 = mAnswer1.getText().toString().trim();
		final String a2 = mAnswer2.getText().toString().trim();

		if (a1.equals("") || a2.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.security_questions_answer_error_message, Toast.LENGTH_LONG).show();
			return;
		}

		// Ids are stored rather than spinner positions, because the second spinner's positions
		// shift with the first choice.
		mAuth.mSecurityQ1 = this.getPosition(q1, question1Position);
		mAuth.mSecurityQ2 = this.getPosition(q2, question2Position);
		mAuth.mSecurityA1 = a1;
		mAuth.mSecurityA2 = a2;

		mAuth.mCarrier = LorladorUtil.getDeviceCarrierName(getApplicationContext());
		mAuth.mManufacturer = LorladorUtil.getDeviceManufacturer();
		mAuth.mSDKVersion = Integer.toString(LorladorUtil.getSDKVersion());
		mAuth.mModelName = LorladorUtil.getDeviceModelName();
		// If the package lookup fails, the version stays an empty string rather than null.
		String app_version = "";
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			if (pInfo != null) {
				app_version = pInfo.versionName;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mAuth.mAppVersion = app_version;

		// The dialog receives the same mAuth record, which now holds every field gathered here.
		final SignUpFragment f = SignUpFragment.newInstance(mAuth);
		mFragmentManager.beginTransaction();

		f.show(mFragmentManager, null);

	}
}
