/*
 * Robolectric tests of the database singleton on its own, with no server. They cover which rows
 * each listing query returns, the removal of stale rows by fetch time, the per-account upload
 * queue, and the pending state of a favorite download. setUp takes the instance from the
 * application, and tearDown resets the singletons so that no rows carry over between tests.
 */
package com.lorlador.android.data;

import static com.lorlador.android.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import com.lorlador.android.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private NewInfraLorladorDatabase mDb;

    @Before
    public void setUp() {
        mDb = NewInfraLorladorDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /**
     * Builds a row with a fixed type, mime and size. An empty meta tag marks a plain
     * folder-listing row, while "/documents/" or "/music/" marks a row stored from that category's
     * list.
     */
    private static NewInfraFileMetaData item(String id, String name, String parentPathId,
            String metaTag) {
        NewInfraFileMetaData meta = new NewInfraFileMetaData();
        meta.mId = id;
        meta.mName = name;
        meta.mType = "file";
        meta.mMime = "text/plain";
        meta.mSize = "10";
        meta.mAbsoluteParentPathId = parentPathId;
        meta.mMetaTag = metaTag;
        return meta;
    }

    @Test
    public void rowsComeBackFromTheirOwnListingAndStaleOnesAreDropped() {
        // The last argument is the fetch time, which deleteFileWithPathAfterTime compares against.
        // Every row here is written at 100.
        mDb.insertItem(item("a", "a.txt", "", ""), null, 0, 0, 100);
        mDb.insertItem(item("b", "b.txt", "/f1", ""), null, 0, 0, 100);
        // The same id stored again under the documents tag becomes a separate row. The root
        // listing still shows a.txt once, and the documents query shows it too.
        mDb.insertItem(item("a", "a.txt", "", "/documents/"), null, 0, 0, 100);
        mDb.insertItem(item("c", "c.mp3", "/f1", "/music/"), null, 0, 0, 100);

        assertEquals(List.of("a.txt"), names(mDb.getItemsInPathAsCursor(null, null, 0)));
        // A row stored with parent "/f1" is queried by "f1". The music-tagged c.mp3 under the same
        // parent is left out of the folder listing.
        assertEquals(List.of("b.txt"), names(mDb.getItemsInPathAsCursor("f1", null, 0)));
        assertEquals(List.of("a.txt"), names(mDb.getDocuments(null, 0)));
        assertEquals(List.of("c.mp3"), names(mDb.getMusic(null, 0)));

        // a later fetch of the root writes only a new item; the older row goes
        mDb.insertItem(item("d", "d.txt", "", ""), null, 0, 0, 200);
        // The root folder row written at 100 is dropped, and d.txt written at 200 stays. The
        // documents row for "a", also under the root, survives, as does the /f1 row.
        mDb.deleteFileWithPathAfterTime("", 200);
        assertEquals(List.of("d.txt"), names(mDb.getItemsInPathAsCursor(null, null, 0)));
        assertEquals(List.of("b.txt"), names(mDb.getItemsInPathAsCursor("f1", null, 0)));
        assertEquals(List.of("a.txt"), names(mDb.getDocuments(null, 0)));
    }

    @Test
    public void anUploadQueuedForAnAccountIsListedCountedAndRemoved() {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
        // Queues a file that is never created on disk. It shows up at once as a not-yet-uploaded
        // row in /f1, carrying its local path.
        mDb.queueForUpload("up.txt", source.getPath(), "/f1", "me@x.com", false, false);

        assertEquals(1, mDb.getCountUploadsLeft("me@x.com"));
        // Counts are kept per account, so another account sees no pending uploads.
        assertEquals(0, mDb.getCountUploadsLeft("other@x.com"));
        Cursor c = mDb.getItemsInPathAsCursor("f1", null, 0);
        assertTrue(c.moveToFirst());
        NewInfraFileMetaData pending = NewInfraFileMetaData.getMetaFromCursor(c);
        c.close();
        assertFalse(pending.mIsUploaded);
        assertEquals(source.getPath(), pending.mLocalPath);

        // the list's cancel builds the upload from the row, without a database id
        FileToUpload upload = new FileToUpload();
        upload.mName = pending.mName;
        upload.mSourcePath = pending.mLocalPath;
        upload.mDestinationPath = pending.mAbsoluteParentPathId;
        // Removal works from name, source and destination alone, and it drops this account's count
        // to zero.
        mDb.removeItemFromUpload(upload, "me@x.com");
        assertEquals(0, mDb.getCountUploadsLeft("me@x.com"));
    }

    @Test
    public void aFavoriteIsPendingUntilItsDownloadCompletes() {
        mDb.insertItem(item("p", "p.txt", "", ""), null, 0, 0, 100);
        // Marking a download as a favorite makes the listed row a favorite before any file exists
        // locally.
        mDb.downloadFile(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE, "p", "p.txt", "text/plain",
                null);

        assertEquals(1, mDb.getFileToDownloadCount(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE));
        Cursor c = mDb.getItemsInPathAsCursor(null, null, 0);
        assertTrue(c.moveToFirst());
        NewInfraFileMetaData listed = NewInfraFileMetaData.getMetaFromCursor(c);
        c.close();
        assertTrue(listed.mIsFavorite);
        assertFalse(listed.mDownloadComplete);

        mDb.downloadCompleted(1, "p", "/sdcard/p.txt");
        assertEquals(0, mDb.getFileToDownloadCount(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE));
        // After completion the favorite count returns to zero, and the downloads query returns the
        // row marked complete.
        c = mDb.getDownloads(1, -1, null, 0);
        assertTrue(c.moveToFirst());
        assertTrue(NewInfraFileMetaData.getMetaFromCursor(c).mDownloadComplete);
        c.close();
    }
}
