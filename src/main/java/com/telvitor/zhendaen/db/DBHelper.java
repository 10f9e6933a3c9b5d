/*
 * Creates the song, light and clock tables when the database file is first made. It also hands
 * SQLiteOpenHelper the file name and the schema version.
 */
package com.telvitor.zhendaen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database shared by SongDB, LightDB and ClockDB.
 */
class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "zhenda.db";
    /**
     * onCreate runs only for a new file. onUpgrade runs when this number rises above the stored
     * version, and its body is empty.
     */
    private static final int DB_VERSION = 1;

    DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A path is saved once; _id keeps the insertion order
        db.execSQL("CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, song TEXT, singer TEXT,"
                + " path TEXT UNIQUE, duration INTEGER, size INTEGER, album TEXT)");
        // mac as the primary key is what LightDB's update-then-insert relies on to keep one row
        // per light.
        db.execSQL("CREATE TABLE light (mac TEXT PRIMARY KEY, nick_name TEXT, device_name TEXT)");
        // mac as the primary key lets ClockDB.updateClock replace a light's row instead of adding
        // a second one.
        db.execSQL("CREATE TABLE clock (mac TEXT PRIMARY KEY, first_on_off INTEGER,"
                + " first_start_hour INTEGER, first_start_minute INTEGER, first_end_hour INTEGER, first_end_minute INTEGER,"
                + " second_on_off INTEGER, second_start_hour INTEGER, second_start_minute INTEGER,"
                + " second_end_hour INTEGER, second_end_minute INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
