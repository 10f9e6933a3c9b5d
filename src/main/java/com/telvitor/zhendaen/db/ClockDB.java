/*
 * Reads and writes the clock table, where a light's mac keys one row holding two on/off windows
 * with start and end hours and minutes. selectClockByMac turns that row into a ClockEntity and
 * updateClock writes one back, storing each on/off flag as 1 or 0. selectIfHasClockOpen builds on
 * the read. Each instance opens its own writable database through DBHelper, which close releases.
 */
package com.telvitor.zhendaen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.zhendaen.entity.ClockEntity;

/**
 * Stored clocks, one per mac.
 */
public class ClockDB {

    private final DBHelper mHelper;
    private final SQLiteDatabase mDb;

    public ClockDB(Context context) {
        mHelper = new DBHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * True when the stored clock for mac has either window switched on.
     */
    public boolean selectIfHasClockOpen(String mac) {
        ClockEntity clock = selectClockByMac(mac);
        // Example: a row with first_on_off 0 and second_on_off 1 gives true, and a mac with no row
        // gives false.
        return clock != null && (clock.isFirst_on_off() || clock.isSecond_on_off());
    }

    /**
     * Returns null when no clock is stored for mac.
     */
    public ClockEntity selectClockByMac(String mac) {
        ClockEntity clock = null;
        Cursor c = mDb.query("clock", null, "mac = ?", new String[]{mac}, null, null, null);
        // mac is the primary key, so at most one row matches. moveToFirst is false when none does,
        // and the method returns null.
        if (c.moveToFirst()) {
            clock = new ClockEntity(mac);
            // Any stored value other than 1 reads as off.
            clock.setFirst_on_off(c.getInt(c.getColumnIndexOrThrow("first_on_off")) == 1);
            clock.setFirst_start_hour(c.getInt(c.getColumnIndexOrThrow("first_start_hour")));
            clock.setFirst_start_minute(c.getInt(c.getColumnIndexOrThrow("first_start_minute")));
            clock.setFirst_end_hour(c.getInt(c.getColumnIndexOrThrow("first_end_hour")));
            clock.setFirst_end_minute(c.getInt(c.getColumnIndexOrThrow("first_end_minute")));
            clock.setSecond_on_off(c.getInt(c.getColumnIndexOrThrow("second_on_off")) == 1);
            clock.setSecond_start_hour(c.getInt(c.getColumnIndexOrThrow("second_start_hour")));
            clock.setSecond_start_minute(c.getInt(c.getColumnIndexOrThrow("second_start_minute")));
            clock.setSecond_end_hour(c.getInt(c.getColumnIndexOrThrow("second_end_hour")));
            clock.setSecond_end_minute(c.getInt(c.getColumnIndexOrThrow("second_end_minute")));
        }
        // The cursor is closed whether or not a row was found.
        c.close();
        return clock;
    }

    /**
     * Inserts the clock, or replaces the one stored for its mac.
     */
    public void updateClock(ClockEntity clockEntity) {
        ContentValues values = new ContentValues();
        values.put("mac", clockEntity.getMac());
        values.put("first_on_off", clockEntity.isFirst_on_off() ? 1 : 0);
        values.put("first_start_hour", clockEntity.getFirst_start_hour());
        values.put("first_start_minute", clockEntity.getFirst_start_minute());
        values.put("first_end_hour", clockEntity.getFirst_end_hour());
        values.put("first_end_minute", clockEntity.getFirst_end_minute());
        values.put("second_on_off", clockEntity.isSecond_on_off() ? 1 : 0);
        values.put("second_start_hour", clockEntity.getSecond_start_hour());
        values.put("second_start_minute", clockEntity.getSecond_start_minute());
        values.put("second_end_hour", clockEntity.getSecond_end_hour());
        values.put("second_end_minute", clockEntity.getSecond_end_minute());
        // replace deletes any row with the same mac primary key and inserts this one, so every
        // column is rewritten from the entity.
        mDb.replace("clock", null, values);
    }

    public void close() {
        mHelper.close();
    }
}
