/*
 * Drives the app's entry screens under Robolectric against a stub server: launch routing, sign-in,
 * sign-up, log-out, passcode lock, onboarding tours, the hidden admin menu and an incoming share.
 * Each test builds activities with Robolectric and acts on their views. It then checks the intents
 * started, result codes, dialogs, server sessions and the values ApplicationPreferences reads
 * back. setUp gives every test its own server, and tearDown stops it and resets singletons, so no
 * state carries from one test to the next. Work that finishes off the main thread is awaited
 * through TestSupport.waitFor conditions rather than assumed done.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.PASSWORD;
import static com.lorlador.android.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.TestSupport;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs on Robolectric, so activities, the main looper, toasts and dialogs are simulated on the JVM
 * with no device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * The stub server the app talks to; tests ask it for accounts and open sessions to check
     * effects the screens do not show.
     */
    private LorladorServer mServer;
    /**
     * Reads the same preferences the app writes, so assertions see the stored token, email, name,
     * passcode and flags.
     */
    private ApplicationPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped again in tearDown.
        mServer = TestSupport.startServer();
        mPrefs = new ApplicationPreferences(context());
    }

    @After
    public void tearDown() {
        // Both steps run after every test, passed or failed, since @After methods always run.
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /**
     * Waits until the activity has started another one, then takes that intent. The peek leaves it
     * queued, so the wait does not use it up. getNextStartedActivity removes it, so a later call
     * sees only the following start.
     */
    private static Intent nextStarted(Activity activity) throws Exception {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchGoesToTheIntroWithoutATokenAndToMyDriveWithOne() throws Exception {
        // The logout message given to the splash must reach the intro screen unchanged.
        Intent launch = new Intent().putExtra("logout_with_message", "bye");
        // With no token stored yet, the splash routes to the intro.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bye", next.getStringExtra("logout_with_message"));

        // Once signed in, a fresh splash goes to the drive screen and later stores the account's
        // name, which is awaited because it arrives after the start.
        TestSupport.signIn();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(FileStructureActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        TestSupport.waitFor(() -> "Test User".equals(mPrefs.getName()));
    }

    @Test
    public void signInStoresTheSessionAndAWrongPasswordShowsTheServersMessage() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Tapping login with empty fields is rejected at once with a toast whose text mentions the
        // password.
        signIn.findViewById(R.id.sign_in_login).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password"));

        ((EditText) signIn.findViewById(R.id.sign_in_user_id)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("wrong1");
        // the button takes one tap a second
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Without the two-second idle above, this tap would fall inside the lockout left by the
        // first tap and be ignored.
        signIn.findViewById(R.id.sign_in_login).performClick();
        // The server's error reaches the user as a dialog. Its text is gathered from all of the
        // dialog's views, so the check does not depend on which view holds the message.
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && dialogText().contains("incorrect"));
        // A failed sign-in stores no token.
        assertNull(mPrefs.getAccessToken());

        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(PASSWORD);
        // The same lockout applies again after the failed tap, so the looper is advanced once
        // more.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        signIn.findViewById(R.id.sign_in_login).performClick();
        // isFinishing is awaited because the sign-in request completes off the main thread; after
        // that, the token and email are in preferences.
        TestSupport.waitFor(signIn::isFinishing);
        assertEquals(2003, shadowOf(signIn).getResultCode());
        assertNotNull(mPrefs.getAccessToken());
        assertEquals(EMAIL, mPrefs.getEmail());
    }

    /**
     * Returns the text of every TextView in the latest dialog's window, one per line, found by
     * walking its decor view. If no dialog was ever shown, getLatestDialog gives null and this
     * throws NullPointerException.
     */
    private static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth-first and pre-order: a view's own text is appended before its children's. Buttons
     * count too, because Button extends TextView.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void signUpChecksItsFieldsThenCreatesTheAccountAndSignsIn() throws Exception {
        // The fields are filled badly first: a short password, a different confirmation, and no
        // first name.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.sign_up_create_password)).setText("short");
        ((EditText) signUp.findViewById(R.id.sign_up_verify_password)).setText("other");
        // Validation runs on the tap and shows three error labels; while any error shows, no next
        // screen is started.
        signUp.findViewById(R.id.sign_up_next).performClick();
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_first_name_error_message).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_password_error_message).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_password_verify_error_message).getVisibility());
        assertNull(shadowOf(signUp).getNextStartedActivity());

        ((EditText) signUp.findViewById(R.id.sign_up_first_name)).setText("New");
        ((EditText) signUp.findViewById(R.id.sign_up_last_name)).setText("Person");
        ((EditText) signUp.findViewById(R.id.sign_up_user_id)).setText("new@lorlador.test");
        ((EditText) signUp.findViewById(R.id.sign_up_create_password)).setText("secret9");
        ((EditText) signUp.findViewById(R.id.sign_up_verify_password)).setText("secret9");
        // Valid fields move on to the security questions. The started intent is passed unchanged
        // to that activity, so it receives whatever the sign-up screen put in it.
        signUp.findViewById(R.id.sign_up_next).performClick();
        Intent questions = shadowOf(signUp).getNextStartedActivity();

        // Two different spinner positions are chosen so the two questions differ.
        SecurityQuestionsActivity security = Robolectric.buildActivity(SecurityQuestionsActivity.class,
                questions).setup().get();
        ((android.widget.Spinner) security.findViewById(R.id.security_question_1)).setSelection(1);
        ((android.widget.Spinner) security.findViewById(R.id.security_question_2)).setSelection(2);
        ((EditText) security.findViewById(R.id.security_question_answer_1)).setText("Rex");
        ((EditText) security.findViewById(R.id.security_question_answer_2)).setText("Paris");
        security.findViewById(R.id.security_question_finished).performClick();
        // Finishing is awaited because account creation and the sign-in after it happen off the
        // main thread. The server then holds the account and exactly one session for it.
        TestSupport.waitFor(security::isFinishing);
        // Back does not close the sign-up's progress dialog
        assertFalse(shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(2001, shadowOf(security).getResultCode());
        assertNotNull(mServer.account("new@lorlador.test"));
        assertEquals(1, mServer.sessionCount("new@lorlador.test"));
        assertEquals("new@lorlador.test", mPrefs.getEmail());
    }

    @Test
    public void logOutEndsTheSessionClearsTheAccountAndShowsTheIntro() throws Exception {
        // Sign in first, so there is a server session for log-out to end.
        TestSupport.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_log_out).performClick();
        // The click posts the confirmation dialog; idling the looper shows it before its positive
        // button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // The intro is started through the application rather than the settings activity, so the
        // application's shadow is the one watched.
        TestSupport.waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null
                && IntroActivity.class.getName().equals(shadowOf(org.robolectric.RuntimeEnvironment
                        .getApplication()).peekNextStartedActivity().getComponent().getClassName()));
        // Log-out removes the server session as well as the stored token.
        assertEquals(0, mServer.sessionCount(EMAIL));
        assertNull(mPrefs.getAccessToken());
    }

    @Test
    public void anEndedSessionShowsItsMessageOnTheIntro() throws Exception {
        // The intro shows the message in a dialog by itself once the looper has idled.
        Intent intro = new Intent().putExtra("logout_with_message", "Your session has expired.");
        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("Your session has expired."));
    }

    /**
     * Taps number-pad buttons by looking up the resource id number_pad_ plus each character. A
     * character with no such id gives 0, findViewById returns null, and the click throws.
     */
    private static void press(Activity passcode, String digits) {
        for (char c : digits.toCharArray()) {
            int id = passcode.getResources().getIdentifier("number_pad_" + c, "id", passcode.getPackageName());
            passcode.findViewById(id).performClick();
        }
    }

    @Test
    public void aPasscodeIsSetTwiceAskedOnReturnAndDisabledWithTheRightCode() throws Exception {
        // Kept as a controller so the activity can later be taken through pause, stop and destroy.
        org.robolectric.android.controller.ActivityController<PasscodeLockActivity> controller = Robolectric
                .buildActivity(PasscodeLockActivity.class, new Intent("NEW_PASSCODE")).setup();
        Activity set = controller.get();
        // The code is entered twice, once to set it and once to confirm it; matching entries store
        // it and finish the screen.
        press(set, "1234");
        press(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", mPrefs.getPasscodeLock());
        // Destroying the lock screen leaves no visible activity, which the next activity's start
        // treats as the app returning to the front.
        controller.pause().stop().destroy();

        // the app comes back to the front: no activity of it was visible
        Activity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Exactly one passcode prompt is started; the second getNextStartedActivity confirms
        // nothing else was.
        Intent asked = shadowOf(web).getNextStartedActivity();
        assertEquals(PasscodeLockActivity.class.getName(), asked.getComponent().getClassName());
        assertNull(shadowOf(web).getNextStartedActivity());
        Activity lock = Robolectric.buildActivity(PasscodeLockActivity.class, asked).setup().get();
        // A wrong code keeps the screen open, shows the error and clears the first entry field.
        press(lock, "9999");
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.passcode_error_message).getVisibility());
        assertEquals("", ((EditText) lock.findViewById(R.id.passcode_field_1)).getText().toString());

        // Disabling also asks for the code and only accepts the stored one.
        Activity disable = Robolectric.buildActivity(PasscodeLockActivity.class,
                new Intent("DISABLE_PASSCODE")).setup().get();
        press(disable, "1234");
        assertTrue(disable.isFinishing());
        assertFalse(mPrefs.isUsingPasscodeLock());
    }

    @Test
    public void theToursSaveTheCameraSetupAndTheOneWithoutItCloses() throws Exception {
        TestSupport.signIn();
        // A controller again, so the tour can be destroyed after its button finishes it.
        org.robolectric.android.controller.ActivityController<NewVersionTourActivity> tour = Robolectric
                .buildActivity(NewVersionTourActivity.class, new Intent("show_camera_setup")).setup();
        ((android.widget.CompoundButton) tour.get().findViewById(R.id.tour_auto_camera_backup_switch)).setChecked(true);
        ((android.widget.CompoundButton) tour.get().findViewById(R.id.tour_existing_checkbox)).setChecked(true);
        // With the backup switch and the existing-photos box both on, the left button saves the
        // camera setup and finishes the tour.
        tour.get().findViewById(R.id.tour_left_button).performClick();
        assertTrue(tour.get().isFinishing());
        tour.pause().stop().destroy();
        assertTrue(mPrefs.isCameraConnected());
        // With the existing-photos box checked, the stored upload-since time is -1.
        assertEquals(-1L, mPrefs.getUploadSinceTime());
        com.lorlador.android.data.NewInfraLorladorDatabase db =
                com.lorlador.android.data.NewInfraLorladorDatabase.getInstance(context());
        // The tour also records in the database that onboarding was shown for this account.
        assertTrue(db.hasOnboardShownFor(EMAIL));

        // Started with the other action, the tour finishes during setup without any tap.
        Activity skip = Robolectric.buildActivity(NewVersionTourActivity.class,
                new Intent("skip_camera_setup")).setup().get();
        assertTrue(skip.isFinishing());
    }

    @Test
    public void theSecretKeysOpenTheAdminMenuWhoseServerUrlEveryRequestThenUses() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Volume up, up, down, down, sent straight to onKeyDown, opens the admin menu.
        for (int key : new int[] { android.view.KeyEvent.KEYCODE_VOLUME_UP, android.view.KeyEvent.KEYCODE_VOLUME_UP,
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN }) {
            signIn.onKeyDown(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
        }
        Intent admin = shadowOf(signIn).getNextStartedActivity();
        assertEquals(AdminSecretMenu.class.getName(), admin.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(AdminSecretMenu.class, admin).setup().get();
        // its look-up of the server's address ends before this test does
        TestSupport.waitFor(() -> ((TextView) menu.findViewById(R.id.secret_menu_server_ip)).length() > 0);
        // A second stub server shows that later requests go to the new URL: its session count
        // rises while the first server's stays at zero.
        LorladorServer other = TestSupport.startServer();
        ((EditText) menu.findViewById(R.id.secret_menu_server_url)).setText(other.baseUrl());
        menu.findViewById(R.id.secret_menu_server_url_apply).performClick();
        try {
            // try/finally stops the second server even when an assertion fails, so it cannot
            // outlive the test.
            TestSupport.signIn();
            assertEquals(1, other.sessionCount(EMAIL));
            assertEquals(0, mServer.sessionCount(EMAIL));
        } finally {
            other.stop();
        }
        ((android.widget.CompoundButton) menu.findViewById(R.id.secret_menu_analytics_switch)).setChecked(true);
        // The analytics switch writes its state to preferences as soon as it is toggled.
        assertTrue(mPrefs.isLorladorAnalyticsOn());

        // the logging switch is applied again at the next start, and HTTPS keeps its checks
        javax.net.ssl.HostnameVerifier verifier = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
        ((android.widget.CompoundButton) menu.findViewById(R.id.secret_menu_logging_switch)).setChecked(true);
        // Debug logging is switched off by hand, so only the application's onCreate, reading the
        // saved switch, can turn it back on before the log call.
        com.lorlador.android.utils.LogUtil.setDebuggingMode(false);
        ((android.app.Application) TestSupport.context()).onCreate();
        com.lorlador.android.utils.LogUtil.d("restart", "logged");
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("restart").size());
        // The same verifier object before and after the restart shows onCreate did not replace the
        // default hostname verifier.
        assertTrue(verifier == javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aSharedFileWaitsForSignInThenGoesToTheFolderChooser() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                android.net.Uri.parse("file:///sdcard/a.txt"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, share).setup().get();
        // Not signed in yet, the intro keeps the shared file and starts nothing.
        assertNull(shadowOf(intro).getNextStartedActivity());
        TestSupport.signIn();
        // The test calls the result callback itself with the request and result codes shown, after
        // a real sign-in has stored the session. The intro then forwards the share, with its
        // action, to the folder chooser.
        intro.onActivityResult(2001, 2003, null);
        Intent chooser = shadowOf(intro).getNextStartedActivity();
        assertEquals(FileChooseDestinationActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
    }
}
