/*
 * End-to-end tests of the photo, music, video and document screens, run against the in-process
 * test server. Each test gets a fresh server with one signed-in account and seeds files in that
 * account's home with put. It then builds activities in Robolectric, clicks through lists and
 * menus, and checks the server's files, URLs fetched from it, or the intents the app started. The
 * helpers find a list by its sorted names, tap rows by name, follow started activities and wait on
 * the main looper. tearDown stops the server and drops the app's static singletons so the next
 * test starts clean.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.chooseRoot;
import static com.lorlador.android.TestSupport.context;
import static com.lorlador.android.TestSupport.put;
import static com.lorlador.android.TestSupport.runStartedServices;
import static com.lorlador.android.TestSupport.waitFor;
import static com.lorlador.android.TestSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.TestSupport;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.media.MusicPlayerActivity;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Created again for each test in setUp.
     */
    private LorladorServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // Signing in after the server started means the app already points at it.
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Runs after the server stopped; it lets the ended test's background work drain before the
        // singletons are cleared.
        TestSupport.resetSingletons();
    }

    /**
     * Reads the name column of each Cursor item, relying on the cursor adapter handing back its
     * cursor moved to row i. Other items are skipped, and a missing adapter gives an empty list.
     * Sorting lets callers ignore the list's own order.
     */
    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Cursor) {
                names.add(((Cursor) item).getString(((Cursor) item).getColumnIndex("name")));
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The list once it shows these names and its screen's opening refresh ended: spinner off, menu shown. */
    private static AdapterView<?> listed(Activity activity, int id, String... expected) throws Exception {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        // The first BaseListFragment in the activity is the screen whose refresh state is checked;
        // get throws if there is none.
        com.lorlador.android.fragments.BaseListFragment screen = (com.lorlador.android.fragments.BaseListFragment)
                ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()
                        .stream().filter(f -> f instanceof com.lorlador.android.fragments.BaseListFragment)
                        .findFirst().get();
        // The expected names are compared as given, so callers pass them already sorted, such as
        // Holiday then Other. Waiting for the spinner to stop and the menu to show keeps later
        // clicks from racing the refresh.
        waitFor(() -> names(view).equals(List.of(expected)) && !screen.getRefreshLayout().isRefreshing()
                && screen.isMenuVisible());
        return view;
    }

    /** The screen, left while its opening refresh runs and come back to once that refresh ended. */
    private static <T extends Activity> T leftWhileRefreshing(Class<T> type, Intent intent, String finish)
            throws Exception {
        // An array, so the receiver can set the flag that the waiting lambda reads.
        boolean[] ended = { false };
        // Registered before the activity is built, so the finish broadcast, named
        // com.lorlador.android.services. followed by finish, cannot pass unseen.
        android.support.v4.content.LocalBroadcastManager.getInstance(context()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        ended[0] = true;
                    }
                }, new android.content.IntentFilter("com.lorlador.android.services." + finish));
        // The screen is resumed and then paused at once, so its opening refresh runs while it is
        // in the background.
        org.robolectric.android.controller.ActivityController<T> screen =
                Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().pause();
        waitFor(() -> ended[0]);
        // Resumed only after the refresh ended, which covers coming back to a screen whose data
        // arrived in the meantime.
        return screen.resume().visible().get();
    }

    private static void click(AdapterView<?> view, String name) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Cursor
                    && name.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("name")))) {
                // The row view is built fresh from the adapter, and the position doubles as the
                // id; idling the looper runs whatever the click posted.
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row carries that name.
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Reads the whole response as UTF-8, which is how the seeded content is compared.
     */
    private static String fetch(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue, checks its target class and builds that activity with
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the albums screen, the Holiday album and its photo b.jpg on screen. */
    private ViewPhotoActivity openPhotoInAlbum() throws Exception {
        put(mServer, "Holiday/a.jpg", "photo a");
        put(mServer, "Holiday/b.jpg", "photo b");
        // A photo in another album checks that an album lists only its own photos.
        put(mServer, "Other/c.jpg", "photo c");
        Activity albums = leftWhileRefreshing(PhotoAlbumsBrowserActivity.class, null,
                "ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
        click(listed(albums, R.id.photo_albums_browser_grid, "Holiday", "Other"), "Holiday");
        // The album screen gets the intent the albums screen started on the tap.
        Activity album = leftWhileRefreshing(PhotoAlbumActivity.class, shadowOf(albums).getNextStartedActivity(),
                "ACTION_REFRESH_PHOTOS_FINISH");
        click(listed(album, R.id.photo_grid, "a.jpg", "b.jpg"), "b.jpg");
        return next(album, ViewPhotoActivity.class);
    }

    @Test
    public void anAlbumShowsItsOwnPhotosAndTheViewerSwipesThroughThem() throws Exception {
        ViewPhotoActivity viewer = openPhotoInAlbum();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_photo_pager);
        // Two pages, from Holiday's photos only; Other/c.jpg is not among them.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("b.jpg", viewer.getTitle().toString());
        // Moves to whichever page is not the current one, and the title follows to a.jpg.
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        assertEquals("a.jpg", viewer.getTitle().toString());

        // opened at a position with no photo named, the viewer starts there
        Intent at = new Intent(viewer.getIntent()).putExtra(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION, 1);
        // Without the metadata extra, the position extra alone decides where the viewer opens.
        at.removeExtra("file_metadata");
        ViewPhotoActivity second = Robolectric.buildActivity(ViewPhotoActivity.class, at).setup().get();
        assertEquals(1, ((ViewPager) second.findViewById(R.id.view_photo_pager)).getCurrentItem());
    }

    @Test
    public void thePhotoViewersMenuReachesShareFavoriteExportRenameAndDelete() throws Exception {
        ViewPhotoActivity viewer = openPhotoInAlbum();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        ShadowActivity.IntentForResult export = shadowOf(viewer).getNextStartedActivityForResult();
        // Export asks the file explorer for a result under this request code.
        assertEquals(10000, export.requestCode);
        assertEquals(FileExplorerActivity.class.getName(), export.intent.getComponent().getClassName());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rename));
        // The dialog fragment is added by a posted transaction, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag(RenameDialogFragment.FRAGMENT_TAG));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        waitFor(() -> shadowOf(viewer.getApplication()).peekNextStartedActivity() != null);
        // The share goes through a chooser, whose EXTRA_INTENT holds the send intent.
        Intent send = shadowOf(viewer.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a link, and the content fetched from it must name b.jpg.
        assertTrue(fetch(send.getStringExtra(Intent.EXTRA_TEXT)).contains("b.jpg"));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
        // Marking a favorite downloads the photo under Photos in the app's external files
        // directory.
        File offline = new File(viewer.getExternalFilesDir(null), "Photos/b.jpg");
        // Waits while running the services the app started, since Robolectric leaves them
        // unstarted.
        waitForServer(offline);

        // Delete asks first, and the positive button of the latest dialog confirms it.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        File onServer = new File(mServer.account(EMAIL).home, "Holiday/b.jpg");
        // Started services run on each pass, so the delete reaches the server.
        waitFor(() -> {
            runStartedServices();
            return !onServer.exists();
        });
    }

    @Test
    public void withNoPhotosTheEmptyViewsCameraUploadsAndTheBackupReminderLeadsToSettings() throws Exception {
        // Built with no seeded files, so the albums screen ends up empty.
        Activity albums = Robolectric.buildActivity(PhotoAlbumsBrowserActivity.class).setup().get();
        View empty = albums.findViewById(R.id.photos_grid_empty_view);
        TextView text = (TextView) albums.findViewById(R.id.photos_empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE && "This folder is empty.".equals(text.getText().toString()));
        // The empty text carries a bold span, checked through its first StyleSpan.
        assertEquals(android.graphics.Typeface.BOLD, ((android.text.Spanned) text.getText())
                .getSpans(0, text.length(), android.text.style.StyleSpan.class)[0].getStyle());
        View reminder = albums.findViewById(R.id.auto_camera_backup_reminder_title);
        reminder.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
        albums.findViewById(R.id.auto_camera_backup_reminder_close).performClick();
        // Closing the reminder records in the database that it was shown.
        assertTrue(NewInfraLorladorDatabase.getInstance(context()).hasCameraBackupReminderShown());

        Robolectric.setupContentProvider(TransfersTest.MediaStoreProvider.class,
                android.provider.MediaStore.AUTHORITY);
        albums.findViewById(R.id.empty_photos_take_a_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(albums).getNextStartedActivityForResult();
        // The shot's file path is the path query parameter of the output Uri.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))
                .getQueryParameter("path"));
        // Writing bytes there plays the camera's part, and the result then carries no data intent.
        Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
        shadowOf(albums).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Answers the destination picker with the root, so the shot lands directly in the
        // account's home under its own name.
        chooseRoot(albums);
        waitForServer(new File(mServer.account(EMAIL).home, shot.getName()));
    }

    @Test
    public void aTappedTrackStreamsFromTheServerAndNextPlaysTheOther() throws Exception {
        put(mServer, "Music/one.mp3", "first song");
        put(mServer, "Music/two.mp3", "second song");
        List<DataSource> played = new ArrayList<DataSource>();
        // Records every data source the media player is given and reports each one as 1000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Activity browser = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        click(listed(browser, R.id.music_browser_tracks_list, "one.mp3", "two.mp3"), "two.mp3");
        MusicPlayerActivity player = next(browser, MusicPlayerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) player.findViewById(R.id.music_player_title);
        // The title shows the track's name without its extension.
        assertEquals("two", title.getText().toString());
        // The play button reading pause shows that playback started.
        assertEquals(player.getString(R.string.music_player_pause),
                ((TextView) player.findViewById(R.id.music_player_play)).getText().toString());
        NewInfraFileMetaData track = player.getIntent().getParcelableExtra("extra_file");
        String url = NewInfraLorladorApi.getInstance(player).fileUrlBuilderUtil(track);
        // The first source played is the stream URL the API builds for the tapped track.
        assertEquals(DataSource.toDataSource(url), played.get(0));
        // Fetching that URL returns the seeded content, so the stream comes from the server's
        // file.
        assertEquals("second song", fetch(url));

        player.findViewById(R.id.music_player_next).performClick();
        // Next from two.mp3 plays one.mp3, the only other track.
        assertEquals("one", title.getText().toString());
    }

    @Test
    public void aTappedVideoOpensInThePlayerOnTheServersFile() throws Exception {
        put(mServer, "Videos/clip.mp4", "moving pictures");
        // Left during its refresh and resumed afterwards, as with the album screens.
        Activity browser = leftWhileRefreshing(VideosBrowserActivity.class, null, "ACTION_REFRESH_VIDEOS_FINISH");
        click(listed(browser, R.id.video_grid, "clip.mp4"), "clip.mp4");
        Activity player = next(browser, LorladorVideoPlayerActivity.class);
        // The player's VideoView is the first child of its content view.
        android.widget.VideoView video = (android.widget.VideoView) ((android.view.ViewGroup) player
                .findViewById(android.R.id.content)).getChildAt(0);
        // The URI given to the VideoView fetches the seeded content from the server.
        assertEquals("moving pictures", fetch(shadowOf(video).getVideoURIString()));
        assertFalse(video.isPlaying());
    }

    @Test
    public void aRecordedVideoIsUploadedWhereChosen() throws Exception {
        Activity browser = Robolectric.buildActivity(VideosBrowserActivity.class).setup().get();
        browser.findViewById(R.id.empty_videos_take_a_video).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(browser).getNextStartedActivityForResult();
        // Recording is started for a result under this request code.
        assertEquals(7000, camera.requestCode);
        File recorded = new File(context().getExternalFilesDir(null), "movie.mp4");
        Files.write(recorded.toPath(), new byte[] { 4, 5, 6 });
        // Unlike the photo case, the result carries the recorded file as its data Uri.
        shadowOf(browser).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(recorded)));
        chooseRoot(browser);
        waitForServer(new File(mServer.account(EMAIL).home, "movie.mp4"));
    }

    @Test
    public void aDocumentIsDownloadedIntoTheCacheAndViewedAndARefreshClearsTheCache() throws Exception {
        put(mServer, "Docs/report.pdf", "the report");
        Activity browser = Robolectric.buildActivity(DocumentBrowserActivity.class).setup().get();
        click(listed(browser, R.id.document_list, "report.pdf"), "report.pdf");
        // Opening the file waits for its download, and the viewer is started through the
        // application, so that queue is watched.
        waitFor(() -> shadowOf(browser.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(browser.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The intent's data points at the downloaded copy, whose bytes must match the seeded file.
        File cached = new File(view.getData().getPath());
        assertEquals("the report", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        ((com.lorlador.android.fragments.DocumentsFragment) ((android.support.v4.app.FragmentActivity) browser)
                .getSupportFragmentManager().findFragmentById(R.id.general_fragment_container)).onRefresh();
        // A refresh of the documents fragment deletes the cached copy.
        waitFor(() -> !cached.exists());
    }
}
