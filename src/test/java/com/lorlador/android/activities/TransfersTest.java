/*
 * Checks uploads, downloads, exports and backups end to end under Robolectric. Each test queues or
 * picks files and lets the app's services run, then checks the stub server's account folder, the
 * app database and the screens that list transfers. setUp starts the server and signs in, so every
 * test runs with a live session; tearDown stops the server and resets singletons. Local files are
 * written under the emulated external storage, and server files under the account's home folder.
 * Services are run through runStartedServices, and results made on other threads are awaited with
 * waitFor or waitForServer.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.answer;
import static com.lorlador.android.TestSupport.chooseRoot;
import static com.lorlador.android.TestSupport.runStartedServices;
import static com.lorlador.android.TestSupport.waitForServer;
import static com.lorlador.android.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.TestSupport;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs on Robolectric; three nested content providers are registered under system or other-app
 * authorities to feed the code being tested.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    /**
     * Stub server whose account folder shows what was uploaded.
     */
    private LorladorServer mServer;
    /**
     * The app's database, used both to queue transfers directly and to read their state.
     */
    private NewInfraLorladorDatabase mDb;
    /**
     * Preferences read back by assertions and written to set Wi-Fi-only uploads.
     */
    private ApplicationPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.signIn();
        mDb = NewInfraLorladorDatabase.getInstance(context());
        mPrefs = new ApplicationPreferences(context());
    }

    @After
    public void tearDown() {
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /**
     * The account's folder on the stub server; an upload counts as done when its file appears
     * here.
     */
    private File home() {
        return mServer.account(EMAIL).home;
    }

    /**
     * Writes UTF-8 text to a path under external storage, creating missing parent folders, and
     * returns the file. An existing file is overwritten.
     */
    private static File local(String path, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Clicks the first explorer row whose text equals the name, or the name with a trailing slash,
     * so a folder listed as Download/ matches Download. A name not listed fails the test with an
     * AssertionError.
     */
    private static void clickEntry(Activity explorer, String name) {
        ListView list = (ListView) explorer.findViewById(R.id.file_explorer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String entry = (String) list.getAdapter().getItem(i);
            if (entry.equals(name) || entry.equals(name + "/")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void filesPickedOnTheDeviceAreUploadedIntoTheFolderChosen() throws Exception {
        local("Download/report.txt", "report");
        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        android.support.v4.app.Fragment fragment = uploads.getSupportFragmentManager()
                .findFragmentById(R.id.general_fragment_container);
        // The menu item id is passed straight to the fragment's context-menu handler, with no menu
        // opened.
        fragment.onContextItemSelected(new RoboMenuItem(1007));
        ShadowActivity.IntentForResult pick = shadowOf(uploads).getNextStartedActivityForResult();
        assertEquals(9000, pick.requestCode);

        // The explorer is built from the very intent the uploads screen started, so it runs in the
        // mode that screen asked for.
        Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick.intent).setup().get();
        clickEntry(explorer, "Download");
        clickEntry(explorer, "report.txt");
        explorer.findViewById(R.id.file_explorer_action).performClick();
        answer(uploads, explorer, pick);
        chooseRoot(uploads);

        // Done only when both hold: the file is on the server and the account's queue count has
        // dropped to zero.
        waitForServer(new File(home(), "report.txt"));
        TestSupport.waitFor(() -> mDb.getCountUploadsLeft(EMAIL) == 0);
    }

    @Test
    public void uploadHereFromMyDrivePutsThePickedFileInTheFolderOnScreen() throws Exception {
        local("Download/here.txt", "here");
        // Marking onboarding and the tour as shown means neither is pending when the drive screen
        // starts.
        mDb.onBoardShownFor(EMAIL, true);
        mDb.v2TourShownFor(EMAIL, true);
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        ListView list = (ListView) drive.findViewById(R.id.file_list);
        // The adapter is set once the folder listing loads; only then is the upload button used.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        drive.findViewById(R.id.upload_here_fab).performClick();
        Intent pick = shadowOf(drive).getNextStartedActivityForResult().intent;
        Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick).setup().get();
        clickEntry(explorer, "Download");
        clickEntry(explorer, "here.txt");
        explorer.findViewById(R.id.file_explorer_action).performClick();
        // No destination is chosen here: the file goes to the folder the drive screen shows.
        waitForServer(new File(home(), "here.txt"));
    }

    /**
     * The device's media store, which hands the camera a content Uri for the file the app names;
     * the Uri keeps the file's path.
     */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Answers any method with a content Uri whose path query parameter carries the argument,
         * so the caller can read the file path back out of the Uri.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/file")
                    .buildUpon().appendQueryParameter("path", arg).build());
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider finish registering.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            // The remaining operations return nothing here; the camera test uses only call.
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
        // Registered under the media store's authority, so the app's call to it reaches this
        // class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        android.support.v4.app.Fragment fragment = uploads.getSupportFragmentManager()
                .findFragmentById(R.id.general_fragment_container);
        // The DCIM folder is created first so the test can write the photo at the path the app
        // builds there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        fragment.onContextItemSelected(new RoboMenuItem(1005));
        ShadowActivity.IntentForResult camera = shadowOf(uploads).getNextStartedActivityForResult();
        assertEquals(6000, camera.requestCode);
        // The test plays the camera: it reads the output path from the Uri the app passed and
        // writes the bytes there itself.
        File photo = new File(((android.net.Uri) camera.intent.getParcelableExtra(
                android.provider.MediaStore.EXTRA_OUTPUT)).getQueryParameter("path"));
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // RESULT_OK with the original intent is what starts the upload of that file once a
        // destination is chosen.
        shadowOf(uploads).receiveResult(camera.intent, Activity.RESULT_OK, null);
        chooseRoot(uploads);
        waitForServer(new File(home(), photo.getName()));
    }

    /** Another app's FileProvider: it gives a file's display name and bytes, not its path. */
    public static class SharingAppProvider extends MediaStoreProvider {
        /**
         * Returns a single display-name row, given.txt, for any Uri except one ending in gone.bin.
         * That Uri gets an empty cursor, so the app finds no name for it.
         */
        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[] { android.provider.OpenableColumns.DISPLAY_NAME });
            if (!u.getPath().endsWith("gone.bin")) {
                cursor.addRow(new Object[] { "given.txt" });
            }
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri u, String mode)
                throws java.io.FileNotFoundException {
            // Serves, read-only, the external-storage file named by the Uri's last segment. So
            // private.bin's bytes are read through the provider while query supplies the name
            // given.txt.
            return android.os.ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(),
                    u.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void filesSharedFromAnotherAppAreUploadedWithTheUploadButton() throws Exception {
        File shared = local("shared.txt", "from another app");
        local("private.bin", "through a provider");
        Robolectric.setupContentProvider(SharingAppProvider.class, "other.app.files");
        // Four Uris: a plain file, a provider file with a name, a web page, and a provider file
        // with no row.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new java.util.ArrayList<android.net.Uri>(java.util.List.of(android.net.Uri.fromFile(shared),
                        android.net.Uri.parse("content://other.app.files/root/private.bin"),
                        android.net.Uri.parse("https://other.app/page"),
                        android.net.Uri.parse("content://other.app.files/root/gone.bin"))));
        Activity picker = Robolectric.buildActivity(FileChooseDestinationActivity.class, send).setup().get();
        // Idling lets the picker process the shared list before the upload button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.file_upload_upload_button).performClick();
        assertTrue(picker.isFinishing());
        // a web page and a file its provider no longer has queue nothing
        assertEquals(2, mDb.getCountUploadsLeft(EMAIL));
        waitForServer(new File(home(), "shared.txt"));
        waitForServer(new File(home(), "given.txt"));
        // The content matches private.bin, which shows that the bytes came from openFile and the
        // name from query.
        assertEquals("through a provider", new String(Files.readAllBytes(new File(home(), "given.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Reads the name column from each adapter item, in adapter order. Each item is cast to a
     * Cursor, and the name is read before the next getItem call.
     */
    private static java.util.List<String> uploadRows(Activity uploads) {
        ListView list = (ListView) uploads.findViewById(R.id.uploads_list);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void theUploadQueueIsSortedCancelsOneAndResumesTheStalledOnes() throws Exception {
        // With Wi-Fi-only on, the three queued files do not upload. They stay listed with the
        // resume button visible.
        mPrefs.setOnlyUploadOnWifi(true);
        mDb.queueForUpload("a.txt", local("a.txt", "a").getPath(), "", EMAIL, false, false);
        mDb.queueForUpload("b.txt", local("b.txt", "b").getPath(), "", EMAIL, false, false);
        mDb.queueForUpload("c.txt", local("c.txt", "c").getPath(), "", EMAIL, false, false);
        com.lorlador.android.services.UploadManager.startUploadService(context(), false);
        runStartedServices();
        // The queue is only inspected after the upload threads count has fallen to zero, so no
        // file is still in flight.
        TestSupport.waitFor(() -> com.lorlador.android.services.UploadManager.getInstance()
                .getUploadThreadsCount() == 0);

        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        TestSupport.waitFor(() -> uploadRows(uploads).equals(java.util.List.of("a.txt", "b.txt", "c.txt")));
        View resume = uploads.findViewById(R.id.uploads_resume);
        TestSupport.waitFor(() -> resume.getVisibility() == View.VISIBLE);

        com.lorlador.android.fragments.UploadsFragment fragment = (com.lorlador.android.fragments.UploadsFragment)
                uploads.getSupportFragmentManager().findFragmentById(R.id.general_fragment_container);
        // sortListBy(1) reverses the order here: a, b, c becomes c, b, a.
        fragment.sortListBy(1);
        TestSupport.waitFor(() -> uploadRows(uploads).equals(java.util.List.of("c.txt", "b.txt", "a.txt")));

        ListView list = (ListView) uploads.findViewById(R.id.uploads_list);
        // Measuring and laying out the list at 480 by 800 makes it create row views. Without this,
        // getChildCount is 0 and no cancel button could be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("c.txt".equals(((android.widget.TextView) row.findViewById(R.id.list_upload_item_title)).getText().toString())) {
                row.findViewById(R.id.list_upload_cancel).performClick();
            }
        }
        // The cancel tap shows a confirmation dialog; idling shows it before the positive button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> uploadRows(uploads).equals(java.util.List.of("b.txt", "a.txt")));

        // Wi-Fi-only is turned off before resuming, so the two remaining files upload; the
        // cancelled one never reaches the server.
        mPrefs.setOnlyUploadOnWifi(false);
        resume.performClick();
        waitForServer(new File(home(), "b.txt"));
        waitForServer(new File(home(), "a.txt"));
        assertFalse(new File(home(), "c.txt").exists());
    }

    @Test
    public void theUploaderTellsHowFarTheFileIsAndAFullAccountMarksItsFile() throws Exception {
        java.util.List<Integer> progress = new java.util.ArrayList<Integer>();
        android.support.v4.content.LocalBroadcastManager.getInstance(context()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent intent) {
                        // -1 is the fallback when a broadcast has no percentage extra.
                        progress.add(intent.getIntExtra("upload_percentage_done", -1));
                    }
                }, new android.content.IntentFilter("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS"));
        mDb.queueForUpload("big.bin", local("big.bin", "x".repeat(50000)).getPath(), "", EMAIL, false, false);
        com.lorlador.android.services.UploadManager.startUploadService(context(), false);
        waitForServer(new File(home(), "big.bin"));
        TestSupport.waitFor(() -> progress.contains(100));
        // The first report must be 0 and a later one 100, so progress is reported from start to
        // end.
        assertEquals(Integer.valueOf(0), progress.get(0));

        // Shrinking the account quota to 10 makes the next upload fail for lack of space. The app
        // records this both in preferences and on the queued row.
        mServer.account(EMAIL).quota = 10;
        mDb.queueForUpload("more.txt", local("more.txt", "more").getPath(), "", EMAIL, false, false);
        com.lorlador.android.services.UploadManager.startUploadService(context(), false);
        // runStartedServices is repeated on each check, so services started while waiting also
        // run.
        TestSupport.waitFor(() -> {
            runStartedServices();
            return mPrefs.getAccountOTL();
        });
        TestSupport.waitFor(() -> com.lorlador.android.services.UploadManager.getInstance()
                .getUploadThreadsCount() == 0);
        // The file is still queued, and its row, mapped into a FileToUpload, carries the
        // not-enough-space flag.
        android.database.Cursor c = mDb.getPendingUploadForAccount(EMAIL, null, -1, -1, -1);
        assertTrue(c.moveToFirst());
        com.lorlador.android.datamodels.FileToUpload left = new com.lorlador.android.datamodels.FileToUpload();
        com.lorlador.android.datamodels.FileToUpload.mapUploadFileFromCursor(c, left);
        c.close();
        assertTrue(left.mIsNotEnoughSpaceToUpload);
    }

    /**
     * Asks the server for the root listing, which fills the local database, then returns the
     * stored metadata of the named item.
     */
    private com.lorlador.android.api.datamodels.NewInfraFileMetaData listedAtRoot(String name) throws Exception {
        com.lorlador.android.api.NewInfraLorladorApi.getInstance(context()).getDirectory("",
                System.currentTimeMillis(), null);
        return mDb.getItem(idOf(name));
    }

    /**
     * Scans the local items cursor for the first item with this name and returns its id. The
     * cursor is closed on every path, and a name not found fails the test.
     */
    private String idOf(String name) {
        android.database.Cursor c = mDb.getItemsInPathAsCursor(null, null, 0);
        try {
            while (c.moveToNext()) {
                com.lorlador.android.api.datamodels.NewInfraFileMetaData meta =
                        com.lorlador.android.api.datamodels.NewInfraFileMetaData.getMetaFromCursor(c);
                if (name.equals(meta.mName)) {
                    return meta.mId;
                }
            }
        } finally {
            c.close();
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void aFavoriteIsDownloadedWithResumeListedAndDeletedWhenUnfavorited() throws Exception {
        String song = "la la la la la la la la la la";
        Files.write(new File(home(), "song.mp3").toPath(), song.getBytes(StandardCharsets.UTF_8));
        com.lorlador.android.api.datamodels.NewInfraFileMetaData meta = listedAtRoot("song.mp3");
        // half of it came before the app stopped
        File copy = new File(context().getExternalFilesDir(null), "Music/song.mp3");
        copy.getParentFile().mkdirs();
        // The partial file sits beside the final path with a .tmp suffix and holds the first 12
        // characters; the download must carry on from it.
        Files.write(new File(copy.getPath() + ".tmp").toPath(), song.substring(0, 12).getBytes(StandardCharsets.UTF_8));
        // The local file observer is started before favoriting.
        com.lorlador.android.services.LorladorLocalFileObserverService.startObserving(context());

        com.lorlador.android.services.LorladorFavoriteService.favoriteService(context(), meta);
        TestSupport.waitFor(() -> {
            runStartedServices();
            return copy.isFile();
        });
        // The final file holds the whole text, not only the part fetched after the 12 characters
        // already on disk.
        assertEquals(song, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        TestSupport.waitFor(() -> mDb.getFileToDownloadCount(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE) == 0);

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = (ListView) downloads.findViewById(R.id.favorites_list);
        // The favorite then shows in the downloads list with its local path.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(0);
        assertEquals(copy.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow("local_path")));

        // Unfavoriting is given the item as re-read from the database, and it deletes the local
        // copy.
        com.lorlador.android.services.LorladorFavoriteService.unfavoriteService(context(), mDb.getItem(meta.mId));
        TestSupport.waitFor(() -> {
            runStartedServices();
            return !copy.exists();
        });
    }

    @Test
    public void theResumeButtonOfTheFavoritesStartsTheWaitingDownloads() throws Exception {
        Files.write(new File(home(), "doc.txt").toPath(), "text".getBytes(StandardCharsets.UTF_8));
        com.lorlador.android.api.datamodels.NewInfraFileMetaData meta = listedAtRoot("doc.txt");
        // A favorite download queued straight into the database, with no service started, waits
        // until resume is tapped.
        mDb.downloadFile(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE, meta.mId, meta.mName, meta.mMime, null);
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        View resume = downloads.findViewById(R.id.favorites_resume);
        TestSupport.waitFor(() -> resume.getVisibility() == View.VISIBLE);
        resume.performClick();
        // doc.txt lands under Documents, as song.mp3 landed under Music.
        File copy = new File(context().getExternalFilesDir(null), "Documents/doc.txt");
        TestSupport.waitFor(() -> {
            runStartedServices();
            return copy.isFile();
        });
    }

    @Test
    public void anExportLandsInTheFolderChosenAndIsListedAndRemoved() throws Exception {
        Files.write(new File(home(), "plan.txt").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        com.lorlador.android.api.datamodels.NewInfraFileMetaData meta = listedAtRoot("plan.txt");
        new File(Environment.getExternalStorageDirectory(), "Exports").mkdirs();
        Intent choose = new Intent(context(), FileExplorerActivity.class)
                .setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")
                .putExtra("file_metadata", meta);
        Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, choose).setup().get();
        clickEntry(explorer, "Exports");
        explorer.findViewById(R.id.file_explorer_action).performClick();
        assertEquals(3006, shadowOf(explorer).getResultCode());

        // Built without setup: only onActivityResult is called, with the explorer's own result
        // intent.
        FileStructureActivity home = Robolectric.buildActivity(FileStructureActivity.class).get();
        home.onActivityResult(10000, 3006, shadowOf(explorer).getResultIntent());
        File exported = new File(Environment.getExternalStorageDirectory(), "Exports/plan.txt");
        // The export is done when the file appears in the folder chosen in the explorer.
        TestSupport.waitFor(() -> {
            runStartedServices();
            return exported.isFile();
        });

        ExportsActivity exports = Robolectric.buildActivity(ExportsActivity.class).setup().get();
        ListView list = (ListView) exports.findViewById(R.id.favorites_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Cancelling the single row, once confirmed in the dialog, removes the export from the
        // list.
        list.getChildAt(0).findViewById(R.id.list_favorite_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> {
            runStartedServices();
            return list.getAdapter().getCount() == 0;
        });
    }

    @Test
    public void pendingTransfersAtStartAreOfferedAndResumed() throws Exception {
        // One queued upload at start makes the drive screen offer to resume it. The message is
        // compared with the string resource formatted with the count 1.
        mDb.queueForUpload("a.txt", local("a.txt", "a").getPath(), "", EMAIL, false, false);
        NewInfraLorladorDatabase db = mDb;
        db.onBoardShownFor(EMAIL, true);
        db.v2TourShownFor(EMAIL, true);
        FileStructureActivity home = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_resume_to_upload, 1),
                shadowOf(prompt).getMessage().toString());
        // The neutral button opens the uploads screen.
        prompt.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UploadsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent()
                .getClassName());
    }

    @Test
    public void withTheCameraConnectedItsPhotosAreQueuedAndUploadedToTheBackupFolder() throws Exception {
        // The camera feature is declared so the app offers to connect the camera.
        shadowOf(context().getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_CAMERA, true);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] { 9, 9, 9 });
        org.robolectric.android.controller.ActivityController<UploadsActivity> screen =
                Robolectric.buildActivity(UploadsActivity.class).setup();
        UploadsActivity uploads = screen.get();
        ((android.widget.CompoundButton) uploads.findViewById(R.id.fileactivity_connect_camera)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.setPromptCheckBoxChecked(true);
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPrefs.isCameraConnected());

        // The photo reaches Camera Backup on the server, and the switch stays on.
        waitForServer(new File(home(), "Camera Backup/IMG_1.jpg"));
        assertTrue(((android.widget.CompoundButton) uploads.findViewById(R.id.fileactivity_connect_camera))
                .isChecked());

        // in the drawer, the camera kept connected with No shows on its switch again
        screen.pause().resume();
        android.widget.CompoundButton drawerCamera = (android.widget.CompoundButton) uploads
                .findViewById(R.id.drawer_file_activity).findViewById(R.id.fileactivity_connect_camera);
        drawerCamera.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawerCamera.isChecked());

        // a second photo of the same second is uploaded too, and the first not again
        TestSupport.waitFor(() -> mDb.getCountUploadsLeft(EMAIL) == 0);
        // The second photo gets the first photo's modified time, so the two share a timestamp. The
        // server copy of the first is deleted, so a fresh upload of it would show.
        File second = new File(photo.getParentFile(), "IMG_2.jpg");
        Files.write(second.toPath(), new byte[] { 8 });
        second.setLastModified(photo.lastModified());
        new File(home(), "Camera Backup/IMG_1.jpg").delete();
        // The auto-upload observer is started again so it picks up the new photo.
        com.lorlador.android.services.LorladorAutoUploadObserverService.startObserving(context());
        waitForServer(new File(home(), "Camera Backup/IMG_2.jpg"));
        TestSupport.waitFor(() -> mDb.getCountUploadsLeft(EMAIL) == 0);
        assertFalse(new File(home(), "Camera Backup/IMG_1.jpg").exists());
    }

    @Test
    public void aFavoritesLocalCopyDeletedByTheUserIsNoLongerAFavorite() throws Exception {
        File copy = new File(context().getExternalFilesDir(null), "Documents/kept.txt");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // A favorite is registered as already downloaded to this path, with no server file
        // involved.
        mDb.downloadFile(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE, "id1", "kept.txt", "text/plain", null);
        mDb.downloadCompleted(1, "id1", copy.getAbsolutePath());
        com.lorlador.android.services.LorladorLocalFileObserverService.startObserving(context());
        // Running started services lets the observer begin watching before the file is deleted.
        runStartedServices();

        // Deleting the file is the change the observer must react to.
        copy.delete();
        // the observer marks the favorite removed, then forgets its local copy
        TestSupport.waitFor(() -> {
            android.database.Cursor removed = mDb.getRemovedDownloads();
            boolean forgotten = removed.moveToFirst()
                    && removed.isNull(removed.getColumnIndexOrThrow("local_path"));
            removed.close();
            return forgotten;
        });
        // After the observer acts, the completed-downloads query returns no row.
        android.database.Cursor c = mDb.getDownloads(1, -1, null, 0);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** The system's contacts: one visible contact with a name and a phone number. */
    public static class ContactsProvider extends MediaStoreProvider {
        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            // A Uri with one path segment gets one id, 7, in the requested columns. Any deeper Uri
            // gets the contact's data rows, one name and one phone number.
            if (u.getPathSegments().size() == 1) {
                android.database.MatrixCursor ids = new android.database.MatrixCursor(p);
                ids.addRow(new Object[] { 7L });
                return ids;
            }
            android.database.MatrixCursor data = new android.database.MatrixCursor(
                    new String[] { "mimetype", "data1" });
            data.addRow(new Object[] { "vnd.android.cursor.item/name", "Ann Lee" });
            data.addRow(new Object[] { "vnd.android.cursor.item/phone_v2", "555-0100" });
            return data;
        }
    }

    @Test
    public void theContactsBackupReadsEachVisibleContactsFields() {
        Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        // Debug logging is on so the service's lines can be read back from ShadowLog.
        com.lorlador.android.utils.LogUtil.setDebuggingMode(true);
        Intent intent = new Intent(context(), com.lorlador.android.services.ContactsBackupService.class);
        // The service must be declared in the manifest to resolve.
        assertNotNull(context().getPackageManager().resolveService(intent, 0));
        // The intent is handled at once on the test thread, so the logs are complete when read.
        Robolectric.buildIntentService(com.lorlador.android.services.ContactsBackupService.class, intent)
                .create().handleIntent();
        StringBuilder logged = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item
                : org.robolectric.shadows.ShadowLog.getLogsForTag("ContactsBackup")) {
            logged.append(item.msg).append('\n');
        }
        // Passes when the log reports one visible contact and lists both its name and phone
        // values.
        assertTrue(logged.toString(), logged.indexOf("There are 1 visible contacts") >= 0
                && logged.indexOf("[data1: Ann Lee]") >= 0 && logged.indexOf("[data1: 555-0100]") >= 0);
    }
}
