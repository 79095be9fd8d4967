/*
 * Serves the channel and status tables of one SQLite database through content URIs. Each call maps
 * its URI to a table and, for a single-channel URI, adds the row id as an extra condition. It then
 * runs the query or change and notifies observers of the URI, so cursors registered by query can
 * reload. The status table is created already holding its one row, so callers update that row
 * rather than insert it.
 */
package com.ralsalia.fmradio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stored channels (CONTENT_URI, CONTENT_URI/#) and the single status row _id 1 (STATUS_URI) that
 * outside readers use to see the frequency and whether FM is playing.
 */
public class FMProvider extends ContentProvider {

    private static final String DATABASE_NAME = "fmradio.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CHANNELS = "channels";
    private static final String TABLE_STATUS = "status";

    /**
     * Match codes returned by sMatcher. CHANNEL_ID is the only one that narrows a statement to one
     * row.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int STATUS = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(FMContentUri.AUTHORITY, "channels", CHANNELS);
        sMatcher.addURI(FMContentUri.AUTHORITY, "channels/#", CHANNEL_ID);
        sMatcher.addURI(FMContentUri.AUTHORITY, "status", STATUS);
    }

    private DatabaseHelper mHelper;

    /**
     * Creates both tables the first time the database is opened, and seeds the status row with
     * frequence 0 and fm_status 0.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CHANNELS + " (_id INTEGER PRIMARY KEY,"
                    + " frequence REAL, channelName TEXT, channelImage INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_STATUS + " (_id INTEGER PRIMARY KEY,"
                    + " frequence INTEGER, fm_status INTEGER)");
            ContentValues status = new ContentValues();
            status.put("_id", 1);
            status.put("frequence", 0);
            status.put("fm_status", 0);
            db.insert(TABLE_STATUS, null, status);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the helper opens or creates it on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
        case CHANNELS:
        case CHANNEL_ID:
            return TABLE_CHANNELS;
        case STATUS:
            return TABLE_STATUS;
        default:
            // An unknown URI makes every query, insert, update and delete throw before any
            // statement runs.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** For CONTENT_URI/# the row id is added to the caller's selection as a parameter. */
    private static String where(Uri uri, String selection) {
        // For example, an update on CONTENT_URI/5 with selection frequence=? and args [88.1]
        // becomes (frequence=?) AND (_id=?) with args [88.1, 5]. With no selection it is just
        // _id=?.
        return sMatcher.match(uri) == CHANNEL_ID
                ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return sMatcher.match(uri) == CHANNEL_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                }) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor for this URI, so the notifyChange calls in insert, update and
        // delete let its readers requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        // SQLite returns -1 on failure; the caller then gets null and no observer is notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
