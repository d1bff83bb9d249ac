/*
 * Backs content URIs with an in-memory SQLite database so tests can write and read calendar and
 * media rows through a ContentResolver. Tables and columns exist only once an insert has made
 * them. Query turns a trailing id into a row filter and falls back to an empty cursor when the
 * table or column is missing. Update, delete and getType do nothing.
 */
package com.tencent.lolm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The device's own providers that the host (Robolectric) lacks: the calendar and the media store.
 * Each path is a table of an in-memory database (content://media/external/images/media is the
 * table external_images_media; a numeric last segment picks one row); an insert adds the columns
 * it needs (numeric where the value is a number) and notifies the new row's URI, as the
 * system's providers do.
 */
public class DeviceProvider extends ContentProvider {

    /**
     * Set in onCreate; SQLiteDatabase.create always opens an in-memory database, so the rows last
     * only as long as this provider instance.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /**
     * Joins the non-numeric path segments with underscores and drops every id, so
     * external/images/media/5 maps to external_images_media, the same table as the URI without the
     * id. The segments go into SQL unquoted.
     */
    private static String table(Uri uri) {
        StringBuilder table = new StringBuilder();
        for (String segment : uri.getPathSegments()) {
            if (!TextUtils.isDigitsOnly(segment)) {
                table.append(table.length() == 0 ? "" : "_").append(segment);
            }
        }
        return table.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // A table starts with only an autoincrement _id, and IF NOT EXISTS lets later inserts
        // reuse it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
        }
        for (String column : values.keySet()) {
            if (!columns.contains(column)) {
                // NUMERIC affinity stores number-like values as numbers and other values as text,
                // so one column type fits both the long timestamps and the strings the tests
                // insert.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " NUMERIC");
            }
        }
        // The query part is cleared before the new row id is appended, so a URI with parameters
        // still yields a plain table/id URI.
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table, null, values));
        // Observers of the table URI receive this row-level notification only if they registered
        // for descendants.
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String last = uri.getLastPathSegment();
        // A numeric last segment adds an _id=? condition ANDed with any caller selection. For
        // example, events/7 with title=? becomes (title=?) AND (_id=?) with the arguments [title,
        // "7"].
        if (last != null && TextUtils.isDigitsOnly(last)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{last});
        }
        try {
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            // a table or column nothing was written to yet holds no rows
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
