package com.telvitor.zhendaen.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's media store, which these machines lack; a run registers it under the
 * authority "media" (Robolectric.setupContentProvider(StandInMediaStore.class, "media")). It keeps
 * the rows a run inserts into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (songs: title, artist,
 * _data, duration, _size, album_key, is_music) and MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
 * (album_key, album_art) in an in-memory SQLite database, and answers queries on them with the
 * caller's projection, selection and sort order. It is not the platform's MediaProvider: it scans
 * no files, and other tables, updates and deletes are not kept.
 */
public class StandInMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, _data TEXT,"
                + " duration INTEGER, _size INTEGER, album_key TEXT, is_music INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_key TEXT, album_art TEXT)");
        return true;
    }

    /** The table is the URI's last segment: .../audio/media or .../audio/albums. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
