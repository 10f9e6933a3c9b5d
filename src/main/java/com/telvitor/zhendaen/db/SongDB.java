/*
 * Keeps the song list in the song table. insert adds one Song, queryAll reads every row back as a
 * new Song and delete removes rows by title. Each instance opens its own writable database through
 * DBHelper until close.
 */
package com.telvitor.zhendaen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.zhendaen.entity.Song;

import java.util.ArrayList;

/**
 * The saved song list.
 */
public class SongDB {

    private final DBHelper mHelper;
    private final SQLiteDatabase mDb;

    public SongDB(Context context) {
        mHelper = new DBHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * A song whose path is already saved is skipped.
     */
    public void insert(Song song) {
        ContentValues values = new ContentValues();
        values.put("song", song.getSong());
        values.put("singer", song.getSinger());
        values.put("path", song.getPath());
        values.put("duration", song.getDuration());
        values.put("size", song.getSize());
        values.put("album", song.getAlbum());
        // The UNIQUE path column turns a second insert of the same path into a no-op under
        // CONFLICT_IGNORE. Rows with a null path never clash, since SQLite lets NULLs repeat in a
        // UNIQUE column.
        mDb.insertWithOnConflict("song", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * All saved songs in insertion order, none marked added or playing.
     */
    public ArrayList<Song> queryAll() {
        ArrayList<Song> list = new ArrayList<>();
        // Ordering by _id gives insertion order, since AUTOINCREMENT ids only grow.
        Cursor cursor = mDb.query("song", null, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.setSong(cursor.getString(cursor.getColumnIndexOrThrow("song")));
            song.setSinger(cursor.getString(cursor.getColumnIndexOrThrow("singer")));
            song.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
            song.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
            song.setSize(cursor.getLong(cursor.getColumnIndexOrThrow("size")));
            song.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow("album")));
            list.add(song);
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes every saved song with this name.
     */
    public void delete(String song) {
        // Matches on the song column, not on path. Example: two paths saved under the same title
        // are both removed.
        mDb.delete("song", "song = ?", new String[]{song});
    }

    public void close() {
        mHelper.close();
    }
}
