/*
 * Exercises search, search suggestions, settings, the upgrade page and analytics, in-app messages,
 * the storage-quota bar and the rate prompt against a stub LorladorServer seeded with two root
 * files and a Work folder. setUp seeds the server, signs in and marks both tours seen before any
 * screen is built, and each test builds the activities it needs itself, mostly through myDrive(),
 * which waits for the three root entries. Started activities and services are read back from
 * Robolectric's shadows. Where the work runs in services, runStartedServices is called inside each
 * polling loop so that work gets done.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.context;
import static com.lorlador.android.TestSupport.put;
import static com.lorlador.android.TestSupport.runStartedServices;
import static com.lorlador.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.TestSupport;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsAndMessagesTest {

    /** The id DropdownAlertBaseFragment gives its over-the-limit bar. */
    private static final int OTL_BAR = 2001;

    private LorladorServer mServer;
    private ApplicationPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // The names are chosen so "report" matches two entries, report.jpg and Work/report-2.txt,
        // while "note" matches only notes.jpg.
        put(mServer, "report.jpg", "report");
        put(mServer, "Work/report-2.txt", "second report");
        put(mServer, "notes.jpg", "notes");
        TestSupport.signIn();
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context());
        db.onBoardShownFor(EMAIL, true);
        db.v2TourShownFor(EMAIL, true);
        // A separate preferences object over the same context; tests set values through it that
        // the screens then act on.
        mPrefs = new ApplicationPreferences(context());
    }

    @After
    public void tearDown() {
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /**
     * Builds My Drive and waits until the root lists its three entries, report.jpg, Work and
     * notes.jpg, then returns the controller so tests can send it new intents.
     */
    private static ActivityController<FileStructureActivity> myDrive() throws Exception {
        ActivityController<FileStructureActivity> controller =
                Robolectric.buildActivity(FileStructureActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.file_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return controller;
    }

    /**
     * Takes and removes the next activity start recorded on the application; a call with the
     * result unused just drops one start.
     */
    private static Intent nextStarted() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<SearchResultsActivity> search(ActivityController<FileStructureActivity> from,
            String query) {
        // ACTION_SEARCH is delivered to My Drive as a new intent; My Drive is expected to forward
        // the query under "search_query", and the results screen is built from that forwarded
        // intent.
        from.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Intent results = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(query, results.getStringExtra("search_query"));
        return Robolectric.buildActivity(SearchResultsActivity.class, results).setup();
    }

    @Test
    public void aSearchListsTheServersHitsOpensOneAndSaysWhenNothingMatches() throws Exception {
        ActivityController<FileStructureActivity> drive = myDrive();
        // Drops the start recorded while My Drive was launching, so later reads see only the
        // starts under test.
        nextStarted();
        SearchResultsActivity results = search(drive, "report").get();
        ListView list = (ListView) results.findViewById(R.id.search_results_list);
        // Two hits, as the seeded names make "report" match two entries.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The order of the hits is not fixed, so the index of report.jpg is looked up; items here
        // are metadata objects, not cursors.
        int hit = "report.jpg".equals(((NewInfraFileMetaData) list.getAdapter().getItem(0)).mName) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(hit, null, list), hit, hit);
        Intent viewer = nextStarted();
        assertEquals(ViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the hit's metadata under "file_metadata".
        assertEquals("report.jpg", ((NewInfraFileMetaData) viewer.getParcelableExtra("file_metadata")).mName);

        ActivityController<SearchResultsActivity> none = search(drive, "nothing-like-this");
        TextView empty = (TextView) none.get().findViewById(R.id.search_results_list_empty_view);
        String noResults = none.get().getString(R.string.search_no_results_fonud);
        // Passes once the empty view shows the no-results string, named by its resource as
        // spelled.
        waitFor(() -> noResults.equals(empty.getText().toString()));
        // turned, the screen still says so
        none.recreate();
        assertEquals(noResults, ((TextView) none.get().findViewById(R.id.search_results_list_empty_view))
                .getText().toString());
    }

    @Test
    public void aPickedSuggestionOpensItsItem() throws Exception {
        ActivityController<FileStructureActivity> drive = myDrive();
        nextStarted();
        // Queries the suggestion provider at the standard suggest path with "note" as the typed
        // text.
        Cursor suggestions = context().getContentResolver().query(Uri.parse("content://com.lorlador.android.search/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/note"), null, null, null, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("notes.jpg", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent-data column holds the Uri to hand back when the suggestion is picked.
        Uri picked = Uri.parse(suggestions.getString(
                suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        // Sent with the app's suggestion-clicked action, as the search UI would send a pick.
        drive.newIntent(new Intent(context().getString(R.string.intent_action_search_suggestion_clicked))
                .setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = nextStarted();
        assertEquals("notes.jpg", ((NewInfraFileMetaData) viewer.getParcelableExtra("file_metadata")).mName);
    }

    @Test
    public void settingsRefreshTheAccountAndEachSettingDoesItsJob() throws Exception {
        // A local name set first, so the wait below sees it replaced by the server's account name.
        mPrefs.setName("Old Name");
        File cached = new File(context().getExternalCacheDir(), "thumb.jpg");
        // Five bytes in the external cache, so the cache size shown starts with "5".
        Files.write(cached.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // A notification posted beforehand, so turning transfer notifications off must cancel it,
        // leaving none.
        notifications.notify(1002, new android.app.Notification.Builder(context())
                .setSmallIcon(R.drawable.ic_logo).build());

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        TextView name = (TextView) settings.findViewById(R.id.settings_user_name);
        waitFor(() -> "Test User".equals(name.getText().toString()));
        TextView cacheSize = (TextView) settings.findViewById(R.id.settings_cache_size);
        waitFor(() -> cacheSize.getText().toString().startsWith("5"));

        // The preference is set true and the switch turned on and then off, so a change fires that
        // ends at false and starts UploadManager.
        mPrefs.setOnlyUploadOnWifi(true);
        ((android.widget.CompoundButton) settings.findViewById(R.id.settings_upload_on_wifi)).setChecked(true);
        ((android.widget.CompoundButton) settings.findViewById(R.id.settings_upload_on_wifi)).setChecked(false);
        assertFalse(mPrefs.onlyUploadOnWifi());
        assertEquals(com.lorlador.android.services.UploadManager.class.getName(),
                shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());

        ((android.widget.CompoundButton) settings.findViewById(R.id.settings_file_transfer_notifications))
                .setChecked(false);
        assertEquals(0, shadowOf(notifications).size());

        settings.findViewById(R.id.settings_cache_clear_button).performClick();
        waitFor(() -> !cached.exists());

        settings.findViewById(R.id.settings_terms_and_conditions).performClick();
        // The terms entry opens an intent whose data is the terms link.
        assertEquals(settings.getString(R.string.tos_link), nextStarted().getDataString());

        // the camera kept connected with No: its switch shows it again, and the cache size stays
        shadowOf(context().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        mPrefs.connectCamera(true);
        screen.pause().resume();
        android.widget.CompoundButton camera = (android.widget.CompoundButton) settings.findViewById(R.id.settings_connect_camera);
        camera.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isChecked());
        assertTrue(cacheSize.getText().length() > 0);
    }

    @Test
    public void theUpgradePageOpensAndAnalyticsEventsReachTheServerOnlyWhenOn() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View manage = settings.findViewById(R.id.settings_account_management);
        // The manage entry shows once the account has loaded.
        waitFor(() -> manage.getVisibility() == View.VISIBLE);
        mPrefs.setLorladorAnalyticsOn(false);
        manage.performClick();
        Intent upgrade = nextStarted();
        assertEquals(WebViewActivity.class.getName(), upgrade.getComponent().getClassName());
        // With analytics off, the click opens the web view on the server's account page and sends
        // no event.
        assertEquals(mServer.baseUrl() + "/account", upgrade.getStringExtra("webview_url"));

        mPrefs.setLorladorAnalyticsOn(true);
        manage.performClick();
        waitFor(() -> !mServer.analyticsEvents().isEmpty());
        // After the first event arrives, a short sleep gives any duplicate time to arrive, so the
        // count of one means only the click with analytics on sent an event.
        Thread.sleep(300);
        assertEquals(1, mServer.analyticsEvents().size());
        assertTrue(mServer.analyticsEvents().get(0).contains("user.account.manage"));
    }

    @Test
    public void anInAppMessageIsShownAnsweredAndItsReceiptSentAndTheAlarmFetchesTheNext() throws Exception {
        mServer.addMessage(EMAIL, "m1", "Welcome", "Hello there", "Thanks", "", 1);
        Robolectric.buildActivity(FileStructureActivity.class).setup();
        // Messages are fetched in started services, so each poll runs them until the message
        // dialog shows.
        waitFor(() -> {
            runStartedServices();
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering the message leaves no top-priority message in the database.
        waitFor(() -> NewInfraLorladorDatabase.getInstance(context()).getTopPriorityMessage() == null);

        mServer.addMessage(EMAIL, "m2", "News", "Something new", "OK", "", 1);
        AlarmManager alarms = context().getSystemService(AlarmManager.class);
        // The next scheduled alarm's PendingIntent is fired by hand to trigger the next fetch.
        android.app.PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertNotNull(alarm);
        alarm.send();
        waitFor(() -> {
            runStartedServices();
            AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
            // A different dialog, titled with the second message, must now be showing.
            return next != dialog && next.isShowing() && "News".equals(shadowOf(next).getTitle().toString());
        });
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void pastTheQuotaTheBarAndTheServersMessageShowAndBackWithinItTheBarHides() throws Exception {
        // With the quota set to 4 the account is over its limit once listed, so the bar shows.
        mServer.account(EMAIL).quota = 4;
        ActivityController<FileStructureActivity> drive = myDrive();
        View bar = drive.get().findViewById(OTL_BAR);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // its text is as large as its dimension says, at this density too
        assertEquals(drive.get().getResources().getDimensionPixelSize(R.dimen.dropdown_alert_text_size),
                ((TextView) bar.findViewById(2003)).getTextSize(), 0.5f);

        File big = new File(context().getExternalFilesDir(null), "big.bin");
        // A 64-byte file uploaded to the root while over the quota brings back a dialog from the
        // server saying storage is full.
        Files.write(big.toPath(), new byte[64]);
        com.lorlador.android.utils.UploadUtility upload = new com.lorlador.android.utils.UploadUtility();
        upload.addFileToUpload(big.getPath());
        upload.setUploadPath("");
        upload.upload(drive.get(), false);
        waitFor(() -> {
            runStartedServices();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        android.app.Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertTrue(((TextView) message.findViewById(R.id.md_content)).getText().toString().contains("storage is full"));

        // Raising the quota to 1L << 30, that is 1,073,741,824, and refreshing brings the account
        // back within it, so the bar hides.
        mServer.account(EMAIL).quota = 1L << 30;
        ((com.lorlador.android.fragments.FileStructureFragment) drive.get().getSupportFragmentManager()
                .findFragmentById(R.id.general_fragment_container)).onRefresh();
        waitFor(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void theRatePromptShowsOnTheFifthLaunch() throws Exception {
        for (int launch = 1; launch <= 5; launch++) {
            FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Each launch builds a fresh activity; the "app_rater" fragment must be absent on
            // launches 1 to 4 and present on the fifth.
            assertEquals(launch == 5, drive.getSupportFragmentManager().findFragmentByTag("app_rater") != null);
        }
    }
}
