/*
 * Robolectric tests that run the app's API client, request helpers and local database against a
 * stub server that is started fresh for each test. Each test puts files on the server and signs
 * in. It then triggers listings, edits, a download or a profile call, and checks the rows stored
 * in the database, the finish broadcasts, or the activity that is started. Asynchronous steps are
 * awaited by polling with TestSupport.waitFor. tearDown stops the server and calls
 * TestSupport.resetSingletons after every test.
 */
package com.lorlador.android.api;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.context;
import static com.lorlador.android.TestSupport.names;
import static com.lorlador.android.TestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.TestSupport;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private LorladorServer mServer;
    private NewInfraLorladorApi mApi;
    private NewInfraLorladorDatabase mDb;
    /**
     * Collects each refresh-finish intent the receiver gets. Tests clear it before an asynchronous
     * step so that the next waitFor waits for that step's own broadcast.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mApi = NewInfraLorladorApi.getInstance(context());
        mDb = NewInfraLorladorDatabase.getInstance(context());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
        filter.addAction("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
        // Only the two finish actions in the filter reach this receiver, so any entry in
        // mBroadcasts means a structure or documents refresh has ended.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        mServer.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void listingsLandInTheDatabaseAndFireTheirFinishBroadcast() throws Exception {
        put(mServer, "notes.txt", "hello");
        put(mServer, "Music/song.mp3", "la");
        TestSupport.signIn();

        // The request runs asynchronously, so the listing is only checked once a broadcast
        // arrives. The wait does not check which action fired.
        VolleyRequestManager.getInstance(context()).getDirectory(true, "", System.currentTimeMillis());
        TestSupport.waitFor(() -> !mBroadcasts.isEmpty());
        // The root listing holds the folder implied by the "Music/song.mp3" path together with the
        // top-level file, in the order the cursor returns them.
        assertEquals(Arrays.asList("Music", "notes.txt"), names(mDb.getItemsInPathAsCursor(null, null, 0)));

        // Without this clear, the earlier broadcast would satisfy the next wait at once, and the
        // documents assertions could run before the list arrives.
        mBroadcasts.clear();
        ContentRequestUtil.getInstance(context()).getList(true, ContentRequestUtil.REQUEST_DOCUMENTS, null);
        TestSupport.waitFor(() -> !mBroadcasts.isEmpty());
        assertEquals("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH",
                mBroadcasts.get(0).getAction());
        assertEquals(Arrays.asList("notes.txt"), names(mDb.getDocuments(null, 0)));
        // song.mp3 exists on the server, yet the music query stays empty, because only a documents
        // list was requested here.
        assertEquals(Arrays.asList(), names(mDb.getMusic(null, 0)));

        // a listing that failed is fetched again; one fetched for an album is then cached
        ContentRequestUtil util = ContentRequestUtil.getInstance(context());
        mBroadcasts.clear();
        // A listing for a path that does not exist on the server. The finish broadcast still marks
        // the end of the attempt.
        util.getDirectory(false, "/gone");
        TestSupport.waitFor(() -> !mBroadcasts.isEmpty());
        // Asking for the same path again returns a new-request status rather than a cached one, so
        // a failed listing is not kept as cached.
        assertEquals(ContentRequestUtil.REQUEST_STATUS_NEW_REQUEST, util.getDirectory(false, "/gone"));
        util.getListSynchronously(false, ContentRequestUtil.REQUEST_PHOTOS, "/Music", "Music");
        // The first synchronous fetch for this path and album succeeds, so the identical second
        // call reports the cached status.
        assertEquals(ContentRequestUtil.REQUEST_STATUS_CACHED,
                util.getListSynchronously(false, ContentRequestUtil.REQUEST_PHOTOS, "/Music", "Music"));
    }

    @Test
    public void aDownloadResumesFromAByteOffset() throws Exception {
        put(mServer, "big.txt", "0123456789");
        TestSupport.signIn();
        // This call runs synchronously with no callback. big.txt is the only item, so it is the
        // first row of the root cursor.
        mApi.getDirectory("", System.currentTimeMillis(), null);
        Cursor c = mDb.getItemsInPathAsCursor(null, null, 0);
        c.moveToFirst();
        NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(c);
        c.close();

        // An offset of 4 asks for a partial response. The server answers 206 with the bytes from
        // index 4 of "0123456789", which is "456789".
        HttpURLConnection connection = mApi.getDownloadConnection(meta, 4);
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void changesMadeThroughTheApiShowInWhatTheServerLists() throws Exception {
        put(mServer, "a.txt", "a");
        TestSupport.signIn();
        NewInfraFileMetaData folder = mApi.createFolder("", "Docs");
        mApi.getDirectory("", System.currentTimeMillis(), null);
        Cursor c = mDb.getItemsInPathAsCursor(null, null, 0);
        // Position 1 is used because the folder created above also lists at the root. The name
        // assertion below confirms that this row is a.txt.
        c.moveToPosition(1);
        NewInfraFileMetaData file = NewInfraFileMetaData.getMetaFromCursor(c);
        c.close();
        assertEquals("a.txt", file.mName);

        NewInfraFileMetaData renamed = mApi.renameFile(file, "b.txt");
        // The move takes the metadata returned by the rename, so it acts on the file under its new
        // name.
        NewInfraFileMetaData moved = mApi.moveFile(renamed, folder.getPath());
        long now = System.currentTimeMillis();
        mApi.getDirectory(folder.getPath(), now, null);
        // The folder's listing is queried by its id and now holds only the renamed, moved file.
        assertEquals(Arrays.asList("b.txt"), names(mDb.getItemsInPathAsCursor(folder.mId, null, 0)));

        String link = mApi.createShare(Arrays.asList(moved));
        HttpURLConnection shared = (HttpURLConnection) new java.net.URL(link).openConnection();
        // Fetching the returned link without any session shows the shared file's name in quotes in
        // the response body.
        assertTrue(new String(shared.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("\"b.txt\""));

        mApi.deleteFile(folder);
        mApi.getDirectory("", now + 1, new NewInfraLorladorApi.ParsingResponseStatus() {
            @Override
            public void shouldUpdate() {
            }

            @Override
            public void parsingComplete() {
                // Removes root rows older than the given time, so the stale Docs row written
                // earlier disappears.
                mDb.deleteFileWithPathAfterTime("", now + 1);
            }
        });
        assertEquals(Arrays.asList(), names(mDb.getItemsInPathAsCursor(null, null, 0)));
    }

    @Test
    public void aRequestWithAnExpiredTokenEndsTheSession() throws Exception {
        TestSupport.signIn();
        ApplicationPreferences prefs = new ApplicationPreferences(context());
        // Replaces the stored token with one the server rejects, so the next authenticated request
        // fails.
        prefs.setAccessToken("expired");

        VolleyRequestManager.getInstance(context()).getProfile();
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null);

        // After the rejected profile call the token is cleared, and a launcher-category activity
        // is started with the session-expired message in its extra.
        assertNull(prefs.getAccessToken());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(context().getString(com.lorlador.android.R.string.session_expired_message),
                started.getStringExtra("logout_with_message"));
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
