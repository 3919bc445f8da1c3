package com.lorlador.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The local copy of the drive and the transfer queues.
 * <ul>
 * <li>files: the items of each folder listing (meta_tag "") and of each meta folder (meta_tag
 * "/documents/", "/music/", "/photos/", "/videos/"), stamped with the time of the fetch that
 * wrote them;</li>
 * <li>albums: the photo albums;</li>
 * <li>downloads: favorites (download_type 1) and exports (2) with their local copies;</li>
 * <li>uploads: local files waiting to be uploaded, per account;</li>
 * <li>messages: in-app messages; flags: tours and reminders already shown.</li>
 * </ul>
 */
public class NewInfraLorladorDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lorlador.db";
    private static final int DATABASE_VERSION = 1;

    public static final int DOWNLOAD_TYPE_FAVORITE = 1;
    public static final int DOWNLOAD_TYPE_EXPORT = 2;

    private static final String ROOT = "";

    private static NewInfraLorladorDatabase sInstance;

    public static synchronized NewInfraLorladorDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NewInfraLorladorDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    private NewInfraLorladorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL,"
                + " name TEXT, item_type TEXT, mime TEXT, size TEXT, modified INTEGER DEFAULT 0,"
                + " parent_path_id TEXT, parent_path TEXT, parent TEXT, is_mirrored INTEGER DEFAULT 0,"
                + " meta_tag TEXT NOT NULL DEFAULT '', meta_folder TEXT NOT NULL DEFAULT '',"
                + " album_id TEXT, original_date INTEGER DEFAULT 0, timestamp INTEGER,"
                + " UNIQUE (id, meta_tag))");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE NOT NULL,"
                + " name TEXT, parent_path_id TEXT, cover_path TEXT, count INTEGER DEFAULT 0,"
                + " meta_tag TEXT, is_favorited INTEGER DEFAULT 0, modified INTEGER DEFAULT 0,"
                + " timestamp INTEGER)");
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL,"
                + " name TEXT, mime TEXT, size TEXT, local_path TEXT, download_type INTEGER,"
                + " downloaded INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0,"
                + " removed INTEGER DEFAULT 0, album_id TEXT, queued INTEGER,"
                + " UNIQUE (id, download_type))");
        db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " local_path TEXT, parent_path_id TEXT, parent TEXT, email TEXT, mime TEXT,"
                + " size TEXT, camera_upload INTEGER DEFAULT 0, not_enough_space INTEGER DEFAULT 0,"
                + " queued INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " instance_id TEXT UNIQUE, title TEXT, message TEXT, button_text TEXT, url TEXT,"
                + " priority INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, timestamp INTEGER)");
        db.execSQL("CREATE TABLE flags (name TEXT NOT NULL, email TEXT NOT NULL,"
                + " PRIMARY KEY (name, email))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- helpers

    private static String normalizePath(String pathId) {
        if (pathId == null || pathId.equals("/")) {
            return ROOT;
        }
        return pathId;
    }

    /** The id of the folder a path of ids ends in, "" for the root. */
    private static String lastSegment(String pathId) {
        String path = normalizePath(pathId);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** ORDER BY for an index of R.array.sort_by: name A-Z, name Z-A, newest, largest. */
    private static String orderBy(int sort, String dateColumn) {
        switch (sort) {
            case 1:
                return "name COLLATE NOCASE DESC";
            case 2:
                return dateColumn + " DESC, name COLLATE NOCASE";
            case 3:
                return "CAST(size AS INTEGER) DESC, name COLLATE NOCASE";
            default:
                return "name COLLATE NOCASE";
        }
    }

    private static String[] args(List<String> args) {
        return args.toArray(new String[args.size()]);
    }

    private static void addFilter(StringBuilder where, List<String> args, String column,
            String filter) {
        if (filter != null && !filter.isEmpty()) {
            where.append(" AND ").append(column).append(" LIKE ?");
            args.add("%" + filter + "%");
        }
    }

    private int count(String sql, String... args) {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, args);
    }

    // ---------------------------------------------------------------- files written by the parser

    /**
     * Writes an item of a folder listing (meta.mMetaTag empty) or of a meta folder, stamped
     * with timestamp; an item already listed there is updated in place.
     */
    public void insertItem(NewInfraFileMetaData meta, String albumId, long modified,
            long originalDate, long timestamp) {
        String metaTag = meta.mMetaTag == null ? "" : meta.mMetaTag;
        String parentPathId = normalizePath(meta.mAbsoluteParentPathId);
        ContentValues values = new ContentValues();
        values.put("id", meta.mId);
        values.put("name", meta.mName);
        values.put("item_type", meta.mType);
        values.put("mime", meta.mMime);
        values.put("size", meta.mSize);
        values.put("modified", modified);
        values.put("parent_path_id", parentPathId);
        values.put("parent_path", meta.mAbsoluteParentPath);
        values.put("parent", lastSegment(parentPathId));
        values.put("is_mirrored", meta.mIsMirrored ? 1 : 0);
        values.put("meta_tag", metaTag);
        values.put("meta_folder", metaFolderOf(metaTag));
        values.put("album_id", albumId);
        values.put("original_date", originalDate);
        values.put("timestamp", timestamp);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("files", values, "id = ? AND meta_tag = ?",
                new String[] { meta.mId, metaTag }) == 0) {
            db.insert("files", null, values);
        }
    }

    /** "/photos/" gives "photo", "/documents/" "document"; a folder listing gives "". */
    private static String metaFolderOf(String metaTag) {
        String folder = metaTag.replace("/", "");
        if (folder.endsWith("s")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder;
    }

    /** Writes an album, stamped with timestamp; its favorite mark is kept. */
    public void insertAlbum(Album album, long modified, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("id", album.mId);
        values.put("name", album.mName);
        values.put("parent_path_id", normalizePath(album.mAbsoluteParentPathId));
        values.put("cover_path", album.mAlbumCoverPath);
        values.put("count", album.mCount);
        values.put("meta_tag", album.mMetaTag);
        values.put("modified", modified);
        values.put("timestamp", timestamp);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("albums", values, "id = ?", new String[] { album.mId }) == 0) {
            db.insert("albums", null, values);
        }
    }

    // ---------------------------------------------------------------- listings

    private static final String FILE_COLUMNS = "f._id AS _id, f.id AS id, f.name AS name,"
            + " f.item_type AS item_type, f.mime AS mime, f.size AS size, f.modified AS modified,"
            + " f.parent_path_id AS parent_path_id, f.parent_path AS parent_path, f.parent AS parent,"
            + " f.is_mirrored AS is_mirrored, f.meta_tag AS meta_tag, f.original_date AS original_date,"
            + " 1 AS is_uploaded, d.download_type AS download_type, d.downloaded AS downloaded,"
            + " d.local_path AS local_path, 0 AS camera_upload, 0 AS not_enough_space";

    private static final String FILES_WITH_FAVORITES = " FROM files f LEFT JOIN downloads d"
            + " ON d.id = f.id AND d.download_type = 1 AND d.removed = 0";

    /**
     * The items of the folder with that id (null for the root), folders first, followed by
     * the files still waiting to be uploaded into it.
     */
    public Cursor getItemsInPathAsCursor(String parentId, String filter, int sort) {
        String parent = parentId == null ? ROOT : parentId;
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT ").append(FILE_COLUMNS)
                .append(", f.item_type IN ('folder', 'mirror_folder') AS is_folder")
                .append(FILES_WITH_FAVORITES).append(" WHERE f.meta_tag = '' AND f.parent = ?");
        args.add(parent);
        addFilter(sql, args, "f.name", filter);
        sql.append(" UNION ALL SELECT -u._id AS _id, NULL AS id, u.name AS name,"
                + " 'file' AS item_type, u.mime AS mime, u.size AS size, u.queued AS modified,"
                + " u.parent_path_id AS parent_path_id, NULL AS parent_path, u.parent AS parent,"
                + " 0 AS is_mirrored, '' AS meta_tag, 0 AS original_date, 0 AS is_uploaded,"
                + " NULL AS download_type, 0 AS downloaded, u.local_path AS local_path,"
                + " u.camera_upload AS camera_upload, u.not_enough_space AS not_enough_space,"
                + " 0 AS is_folder FROM uploads u WHERE u.parent = ?");
        args.add(parent);
        addFilter(sql, args, "u.name", filter);
        sql.append(") ORDER BY is_folder DESC, is_uploaded DESC, ").append(orderBy(sort, "modified"));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    private Cursor getMetaFolder(String metaFolder, String albumId, String filter, int sort,
            String dateColumn) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ").append(FILE_COLUMNS)
                .append(FILES_WITH_FAVORITES).append(" WHERE f.meta_folder = ?");
        args.add(metaFolder);
        if (albumId != null) {
            sql.append(" AND f.album_id = ?");
            args.add(albumId);
        }
        addFilter(sql, args, "f.name", filter);
        sql.append(" ORDER BY ").append(orderBy(sort, dateColumn));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    public Cursor getDocuments(String filter, int sort) {
        return getMetaFolder("document", null, filter, sort, "modified");
    }

    public Cursor getMusic(String filter, int sort) {
        return getMetaFolder("music", null, filter, sort, "modified");
    }

    public Cursor getVideos(String filter, int sort) {
        return getMetaFolder("video", null, filter, sort, "modified");
    }

    /** The photos of the album with that id, or of all albums when it is null. */
    public Cursor getPhotos(String albumId, String filter, int sort) {
        return getMetaFolder("photo", albumId, filter, sort, "original_date");
    }

    public Cursor getPhotoAlbums(String filter, int sort) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT _id, id, name, parent_path_id, cover_path,"
                + " count, meta_tag, is_favorited, modified FROM albums WHERE 1");
        addFilter(sql, args, "name", filter);
        sql.append(" ORDER BY ").append(orderBy(sort, "modified"));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    /** The item with that id as the lists show it, or null. */
    public NewInfraFileMetaData getItem(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT " + FILE_COLUMNS + FILES_WITH_FAVORITES
                + " WHERE f.id = ? ORDER BY f.meta_tag LIMIT 1", new String[] { id });
        try {
            return c.moveToFirst() ? NewInfraFileMetaData.getMetaFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /** Search suggestions: up to limit listed items whose name holds the query. */
    public Cursor getSuggestions(String query, int limit) {
        return getReadableDatabase().rawQuery("SELECT MIN(_id) AS _id, id, name, parent_path"
                + " FROM files WHERE name LIKE ? GROUP BY id ORDER BY name COLLATE NOCASE LIMIT ?",
                new String[] { "%" + query + "%", String.valueOf(limit) });
    }

    // ---------------------------------------------------------------- stale rows

    /** Drops the items of that folder listing that the fetch stamped timestamp did not write. */
    public void deleteFileWithPathAfterTime(String absoluteParentPathId, long timestamp) {
        getWritableDatabase().delete("files",
                "meta_tag = '' AND parent_path_id = ? AND timestamp < ?",
                new String[] { normalizePath(absoluteParentPathId), String.valueOf(timestamp) });
    }

    /** Drops the items of that meta folder ("document", "photo"...) not written at timestamp. */
    public void deleteFileWithMetaFolderAfterTime(String metaFolder, long timestamp) {
        getWritableDatabase().delete("files", "meta_folder = ? AND timestamp < ?",
                new String[] { metaFolder, String.valueOf(timestamp) });
    }

    /** Drops the items of that meta tag ("/photos/"...) not written at timestamp. */
    public void deleteFileWithMetaTagAfterTime(String metaTag, long timestamp) {
        getWritableDatabase().delete("files", "meta_tag = ? AND timestamp < ?",
                new String[] { metaTag, String.valueOf(timestamp) });
    }

    public void deletePhotoAlbumsAfterTime(long timestamp) {
        getWritableDatabase().delete("albums", "timestamp < ?",
                new String[] { String.valueOf(timestamp) });
    }

    // ---------------------------------------------------------------- changes to items

    /** Gives every copy of the item its new name. */
    public void renameItem(NewInfraFileMetaData meta) {
        ContentValues values = new ContentValues();
        values.put("name", meta.mName);
        SQLiteDatabase db = getWritableDatabase();
        db.update("files", values, "id = ?", new String[] { meta.mId });
        db.update("downloads", values, "id = ?", new String[] { meta.mId });
        db.update("albums", values, "id = ?", new String[] { meta.mId });
    }

    /**
     * Renames the local copy of a favorite that the server renamed from oldName to meta.mName,
     * and points meta.mLocalPath at it.
     */
    public void renameFavoriteLocalfile(String oldName, NewInfraFileMetaData meta) {
        if (meta.mLocalPath == null) {
            return;
        }
        File oldFile = new File(meta.mLocalPath);
        if (!oldFile.getName().equals(oldName)) {
            return;
        }
        File newFile = new File(oldFile.getParentFile(), meta.mName);
        if (oldFile.renameTo(newFile)) {
            ContentValues values = new ContentValues();
            values.put("local_path", newFile.getAbsolutePath());
            getWritableDatabase().update("downloads", values, "local_path = ?",
                    new String[] { meta.mLocalPath });
            meta.mLocalPath = newFile.getAbsolutePath();
        }
    }

    /**
     * Forgets the item and, for a folder, everything in it; their favorites are marked removed
     * so that their local copies go too.
     */
    public void deleteItem(NewInfraFileMetaData meta) {
        String path = meta.getPath();
        String inside = "id = ? OR parent_path_id = ? OR parent_path_id LIKE ?";
        String[] args = { meta.mId, path, path + "/%" };
        SQLiteDatabase db = getWritableDatabase();
        ContentValues removed = new ContentValues();
        removed.put("removed", 1);
        db.update("downloads", removed, "id IN (SELECT id FROM files WHERE " + inside + ")", args);
        db.delete("files", inside, args);
        db.delete("albums", "id = ?", new String[] { meta.mId });
    }

    /** The item moved into the folder moved.mAbsoluteParentPathId, with what it held. */
    public void moveItem(NewInfraFileMetaData old, NewInfraFileMetaData moved) {
        String oldPath = old.getPath();
        String newParent = normalizePath(moved.mAbsoluteParentPathId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("parent_path_id", newParent);
        values.put("parent", lastSegment(newParent));
        values.put("parent_path", moved.mAbsoluteParentPath);
        db.update("files", values, "id = ?", new String[] { old.mId });
        db.execSQL("UPDATE files SET parent_path_id = ? || substr(parent_path_id, ?)"
                + " WHERE parent_path_id = ? OR parent_path_id LIKE ?", new Object[] {
                moved.getPath(), oldPath.length() + 1, oldPath, oldPath + "/%" });
    }

    // ---------------------------------------------------------------- downloads

    /**
     * Queues an item for download: type 1 keeps it as a favorite in the app's folders, type 2
     * exports it into the folder localPath. Its size is taken from the listings.
     */
    public void downloadFile(int type, String id, String name, String mime, String localPath) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("mime", mime);
        values.put("size", DatabaseUtils.stringForQuery(db,
                "SELECT IFNULL(MAX(size), '0') FROM files WHERE id = ?", new String[] { id }));
        values.put("local_path", localPath);
        values.put("download_type", type);
        values.put("downloaded", 0);
        values.put("removed", 0);
        values.put("album_id", DatabaseUtils.stringForQuery(db,
                "SELECT MAX(album_id) FROM files WHERE id = ?", new String[] { id }));
        values.put("queued", System.currentTimeMillis());
        db.insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Queues every photo of the album for download, as downloadFile does for one item. */
    public void downloadPhotoAlbumFiles(String albumId, String localPath, String mime, int type) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id, name, mime FROM files"
                + " WHERE meta_folder = 'photo' AND album_id = ?", new String[] { albumId });
        try {
            while (c.moveToNext()) {
                String photoMime = c.isNull(2) ? mime : c.getString(2);
                if (!isQueued(type, c.getString(0))) {
                    downloadFile(type, c.getString(0), c.getString(1), photoMime, localPath);
                }
            }
        } finally {
            c.close();
        }
    }

    public boolean isQueued(int type, String id) {
        return count("SELECT COUNT(*) FROM downloads WHERE download_type = ? AND id = ?"
                + " AND removed = 0", String.valueOf(type), id) > 0;
    }

    /** The downloads not yet complete, oldest first; all types when type is 0. */
    public Cursor getFilesToDownload(int type) {
        return getReadableDatabase().rawQuery("SELECT * FROM downloads WHERE downloaded = 0"
                + " AND removed = 0" + (type == 0 ? "" : " AND download_type = ?")
                + " ORDER BY queued, _id", type == 0 ? null : new String[] { String.valueOf(type) });
    }

    /** Marks a download complete, with the path of its local copy. */
    public void downloadCompleted(int type, String id, String localPath) {
        ContentValues values = new ContentValues();
        values.put("downloaded", 1);
        values.put("local_path", localPath);
        getWritableDatabase().update("downloads", values, "download_type = ? AND id = ?",
                new String[] { String.valueOf(type), id });
    }

    /** Favorites (type 1) or exports (type 2); isHidden -1 takes hidden and shown alike. */
    public Cursor getDownloads(int type, int isHidden, String filter, int sort) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT _id, id, name, mime, size, local_path,"
                + " download_type, downloaded, queued FROM downloads WHERE removed = 0"
                + " AND download_type = ?");
        args.add(String.valueOf(type));
        if (isHidden >= 0) {
            sql.append(" AND is_hidden = ?");
            args.add(String.valueOf(isHidden));
        }
        addFilter(sql, args, "name", filter);
        sql.append(" ORDER BY ").append(orderBy(sort, "queued"));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    /** Favorites whose mime matches the LIKE pattern, such as "%image%". */
    public Cursor getFileFromFavorites(String mimeLike, String filter, int sort) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT _id, id, name, mime, size, local_path,"
                + " download_type, downloaded, queued FROM downloads WHERE removed = 0"
                + " AND download_type = 1 AND mime LIKE ?");
        args.add(mimeLike);
        addFilter(sql, args, "name", filter);
        sql.append(" ORDER BY ").append(orderBy(sort, "queued"));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    /** Number of downloads not yet complete; all types when type is 0. */
    public int getFileToDownloadCount(int type) {
        return type == 0
                ? count("SELECT COUNT(*) FROM downloads WHERE downloaded = 0 AND removed = 0")
                : count("SELECT COUNT(*) FROM downloads WHERE downloaded = 0 AND removed = 0"
                        + " AND download_type = ?", String.valueOf(type));
    }

    /** Pending downloads of the item, or of anything inside it when it is a folder. */
    public int getCountDownloadPendingOnPath(NewInfraFileMetaData meta) {
        String path = meta.getPath();
        return count("SELECT COUNT(*) FROM downloads WHERE downloaded = 0 AND removed = 0"
                + " AND (id = ? OR id IN (SELECT id FROM files WHERE parent_path_id = ?"
                + " OR parent_path_id LIKE ?))", String.valueOf(meta.mId), String.valueOf(path),
                path + "/%");
    }

    /** Local copies of the favorites that finished downloading: column 0 path, 1 mime. */
    public Cursor getDownloadedLocalPath() {
        return getReadableDatabase().rawQuery("SELECT local_path, mime FROM downloads"
                + " WHERE download_type = 1 AND downloaded = 1 AND removed = 0"
                + " AND local_path IS NOT NULL", null);
    }

    /** The item is no longer a favorite (type 1) or export (type 2); see getRemovedDownloads. */
    public void unfavoriteFile(int type, String id) {
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        getWritableDatabase().update("downloads", values, "download_type = ? AND id = ?",
                new String[] { String.valueOf(type), id });
    }

    /** The favorite whose local copy is at localPath is no longer a favorite. */
    public void unfavoriteFile(String localPath) {
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        getWritableDatabase().update("downloads", values, "download_type = 1 AND local_path = ?",
                new String[] { localPath });
    }

    /** The local copy at localPath was changed or deleted by the user: it is no longer ours. */
    public void favoriteFileDeleted(String localPath) {
        ContentValues values = new ContentValues();
        values.putNull("local_path");
        values.put("downloaded", 0);
        getWritableDatabase().update("downloads", values, "local_path = ?",
                new String[] { localPath });
    }

    /** Downloads that are no longer wanted, with the local copies still to delete. */
    public Cursor getRemovedDownloads() {
        return getReadableDatabase().rawQuery("SELECT _id, id, local_path, downloaded, name,"
                + " mime, download_type FROM downloads WHERE removed = 1", null);
    }

    public void deleteDownloadRecord(long rowId) {
        getWritableDatabase().delete("downloads", "_id = ?", new String[] { String.valueOf(rowId) });
    }

    public void deleteExportedRecord(NewInfraFileMetaData meta) {
        getWritableDatabase().delete("downloads", "download_type = 2 AND id = ?",
                new String[] { meta.mId });
    }

    public void favoritePhotoAlbum(Album album) {
        ContentValues values = new ContentValues();
        values.put("is_favorited", 1);
        getWritableDatabase().update("albums", values, "id = ?", new String[] { album.mId });
        downloadPhotoAlbumFiles(album.mId, null, "image/*", DOWNLOAD_TYPE_FAVORITE);
    }

    public void unfavoritePhotoAlbum(Album album) {
        ContentValues values = new ContentValues();
        values.put("is_favorited", 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update("albums", values, "id = ?", new String[] { album.mId });
        values = new ContentValues();
        values.put("removed", 1);
        db.update("downloads", values, "download_type = 1 AND album_id = ?",
                new String[] { album.mId });
    }

    // ---------------------------------------------------------------- uploads

    /** Queues the local file sourcePath for upload into the folder destPathId ("" the root). */
    public void queueForUpload(String name, String sourcePath, String destPathId, String email,
            boolean cameraUpload, boolean notEnoughSpace) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("local_path", sourcePath);
        values.put("parent_path_id", normalizePath(destPathId));
        values.put("parent", lastSegment(destPathId));
        values.put("email", email);
        values.put("mime", URLConnection.guessContentTypeFromName(name));
        values.put("size", String.valueOf(new File(sourcePath).length()));
        values.put("camera_upload", cameraUpload ? 1 : 0);
        values.put("not_enough_space", notEnoughSpace ? 1 : 0);
        values.put("queued", System.currentTimeMillis());
        getWritableDatabase().insert("uploads", null, values);
    }

    private static final String UPLOAD_COLUMNS = "_id, name, local_path, parent_path_id, parent,"
            + " email, mime, size, camera_upload, not_enough_space, queued, 0 AS is_uploaded";

    /**
     * The account's uploads, oldest first unless sorted; only those into the folder with id
     * folderId or below it when it is given, only camera (1) or manual (0) ones when cameraUpload
     * is not -1, and only those queued at or after queuedSince when it is not -1.
     */
    public Cursor getPendingUploadForAccount(String email, String folderId, int cameraUpload,
            long queuedSince, int sort) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ").append(UPLOAD_COLUMNS)
                .append(" FROM uploads WHERE email = ?");
        args.add(String.valueOf(email));
        if (folderId != null) {
            sql.append(" AND (parent_path_id LIKE ? OR parent_path_id LIKE ?)");
            args.add("%/" + folderId);
            args.add("%/" + folderId + "/%");
        }
        if (cameraUpload != -1) {
            sql.append(" AND camera_upload = ?");
            args.add(String.valueOf(cameraUpload));
        }
        if (queuedSince != -1) {
            sql.append(" AND queued >= ?");
            args.add(String.valueOf(queuedSince));
        }
        sql.append(" ORDER BY ").append(sort < 0 ? "queued, _id" : orderBy(sort, "queued"));
        return getReadableDatabase().rawQuery(sql.toString(), args(args));
    }

    /** The account's uploads into the folder (or below it); all of them when file is null. */
    public int getUploadCountInFolderForAccount(String email, NewInfraFileMetaData file) {
        if (file == null) {
            return getCountUploadsLeft(email);
        }
        String path = file.getPath();
        return count("SELECT COUNT(*) FROM uploads WHERE email = ? AND (parent_path_id = ?"
                + " OR parent_path_id LIKE ?)", String.valueOf(email), String.valueOf(path),
                path + "/%");
    }

    public int getCountUploadsLeft(String email) {
        return count("SELECT COUNT(*) FROM uploads WHERE email = ?", String.valueOf(email));
    }

    /** The account's queued upload that has the same name, source, folder and queue. */
    private static final String UPLOAD_ROW = "email = ? AND name = ? AND local_path = ?"
            + " AND parent_path_id = ? AND camera_upload = ?";

    private static String[] uploadRowArgs(FileToUpload file, String email) {
        return new String[] { String.valueOf(email), file.mName, file.mSourcePath,
                normalizePath(file.mDestinationPath), file.mbCameraUpload ? "1" : "0" };
    }

    public void removeItemFromUpload(FileToUpload file, String email) {
        getWritableDatabase().delete("uploads", UPLOAD_ROW, uploadRowArgs(file, email));
    }

    /** The file did not fit the account's quota; it waits for a retry. */
    public void markUploadNotEnoughSpace(FileToUpload file, String email) {
        ContentValues values = new ContentValues();
        values.put("not_enough_space", 1);
        getWritableDatabase().update("uploads", values, UPLOAD_ROW, uploadRowArgs(file, email));
    }

    /** Drops the camera backup's upload of the local file, if it is queued. */
    public void removeCameraUpload(String sourcePath) {
        getWritableDatabase().delete("uploads", "camera_upload = 1 AND local_path = ?",
                new String[] { sourcePath });
    }

    /** Whether the local file is queued for the camera backup. */
    public boolean isQueuedForCameraUpload(String sourcePath) {
        return count("SELECT COUNT(*) FROM uploads WHERE camera_upload = 1 AND local_path = ?",
                sourcePath) > 0;
    }

    // ---------------------------------------------------------------- in-app messages

    /** Stores the fetched messages stamped timestamp, keeping whether each was answered. */
    public void insertMessages(ArrayList<InAppMessage> messages, long timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        for (InAppMessage msg : messages) {
            ContentValues values = new ContentValues();
            values.put("instance_id", msg.getmInstanceId());
            values.put("title", msg.getmTitle());
            values.put("message", msg.getmMessage());
            values.put("button_text", msg.getmButtonText());
            values.put("url", msg.getmUrl());
            values.put("priority", msg.getmPriority());
            values.put("timestamp", timestamp);
            if (db.update("messages", values, "instance_id = ?",
                    new String[] { msg.getmInstanceId() }) == 0) {
                db.insert("messages", null, values);
            }
        }
    }

    /** Drops the messages the fetch stamped timestamp no longer listed. */
    public void deleteMessagesAfter(long timestamp) {
        getWritableDatabase().delete("messages", "timestamp < ?",
                new String[] { String.valueOf(timestamp) });
    }

    /** The unanswered message with the highest priority, or null. */
    public InAppMessage getTopPriorityMessage() {
        Cursor c = getReadableDatabase().rawQuery("SELECT instance_id, title, message,"
                + " button_text, url, priority FROM messages WHERE answered = 0"
                + " ORDER BY priority DESC, _id LIMIT 1", null);
        try {
            if (c.moveToFirst()) {
                return new InAppMessage(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getInt(5));
            }
            return null;
        } finally {
            c.close();
        }
    }

    public void updateMessageWithUserInput(String instanceId, boolean answered) {
        ContentValues values = new ContentValues();
        values.put("answered", answered ? 1 : 0);
        getWritableDatabase().update("messages", values, "instance_id = ?",
                new String[] { instanceId });
    }

    // ---------------------------------------------------------------- tours and reminders

    private void setFlag(String name, String email, boolean shown) {
        String account = String.valueOf(email);
        if (shown) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("email", account);
            getWritableDatabase().insertWithOnConflict("flags", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            getWritableDatabase().delete("flags", "name = ? AND email = ?",
                    new String[] { name, account });
        }
    }

    private boolean hasFlag(String name, String email) {
        return count("SELECT COUNT(*) FROM flags WHERE name = ? AND email = ?", name,
                String.valueOf(email)) > 0;
    }

    public void onBoardShownFor(String email, boolean shown) {
        setFlag("onboard", email, shown);
    }

    public boolean hasOnboardShownFor(String email) {
        return hasFlag("onboard", email);
    }

    public void v2TourShownFor(String email, boolean shown) {
        setFlag("v2tour", email, shown);
    }

    public boolean hasV2TourShownFor(String email) {
        return hasFlag("v2tour", email);
    }

    /** The camera-backup reminder was closed on this device. */
    public void cameraBackupReminderShownFor(boolean shown) {
        setFlag("camera_backup_reminder", "", shown);
    }

    public boolean hasCameraBackupReminderShown() {
        return hasFlag("camera_backup_reminder", "");
    }

    // ---------------------------------------------------------------- sign-out

    /** Forgets the account's transfers and messages. */
    public void signOutClearTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("downloads", null, null);
        db.delete("uploads", null, null);
        db.delete("messages", null, null);
    }

    /** Forgets the listed drive. */
    public void deleteFileStructureTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("files", null, null);
        db.delete("albums", null, null);
    }
}
