/*
 * Serves search-box suggestions as a read-only content provider. query takes the typed text, asks
 * the database for at most ten matching items, and copies each row into an in-memory cursor with
 * the columns the search manager reads. Every write operation is refused.
 */
package com.lorlador.android.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Suggests listed items whose name holds what the user types in the search box; picking one
 * opens it (its intent data ends in the item's id).
 */
public class SearchSuggestionsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lorlador.android.search";

    /**
     * The order matters because addRow fills values by position: the array built in query must
     * list id, first text, second text and intent data in this same order.
     */
    private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The typed text is the first selection argument when one is given, otherwise the last
        // segment of the uri path.
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
                : uri.getLastPathSegment();
        MatrixCursor suggestions = new MatrixCursor(COLUMNS);
        // A missing or empty text, or a last segment that is the suggest path itself (nothing
        // typed after it), gives an empty cursor without touching the database.
        if (query == null || query.isEmpty() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return suggestions;
        }
        Cursor items = NewInfraLorladorDatabase.getInstance(getContext()).getSuggestions(query, 10);
        try {
            while (items.moveToNext()) {
                suggestions.addRow(new Object[] { items.getLong(0), items.getString(2),
                        items.getString(3), "content://" + AUTHORITY + "/item/" + items.getString(1) });
            }
        } finally {
            // Closing in finally releases the database cursor even when reading a row throws.
            items.close();
        }
        return suggestions;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    /**
     * Insert, delete and update all throw, so the provider can only be queried.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
