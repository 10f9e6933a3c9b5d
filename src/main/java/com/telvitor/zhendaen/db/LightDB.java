/*
 * Reads and writes the light table. selectAllLights maps every row to a LightEntity, and
 * updateLight sets one light's nickname, inserting the row when the mac is new. Each instance
 * opens its own writable database through DBHelper until close.
 */
package com.telvitor.zhendaen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.zhendaen.entity.LightEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored lights with their nicknames, keyed by mac.
 */
public class LightDB {

    private final DBHelper mHelper;
    private final SQLiteDatabase mDb;

    public LightDB(Context context) {
        mHelper = new DBHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    public List<LightEntity> selectAllLights() {
        List<LightEntity> list = new ArrayList<>();
        // No ordering is asked for, so the rows come back in whatever order SQLite gives.
        Cursor cursor = mDb.query("light", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            LightEntity light = new LightEntity();
            light.setMac(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
            light.setNick_name(cursor.getString(cursor.getColumnIndexOrThrow("nick_name")));
            light.setDevice_name(cursor.getString(cursor.getColumnIndexOrThrow("device_name")));
            list.add(light);
        }
        cursor.close();
        return list;
    }

    /**
     * Sets the nickname of the light with this mac, adding the light when it is not stored yet.
     */
    public void updateLight(String mac, String name) {
        ContentValues values = new ContentValues();
        values.put("nick_name", name);
        // update returns the number of rows changed, and 0 means no row has this mac yet. An
        // existing row keeps its device_name. A new row gets none, since only nick_name and mac
        // are written.
        if (mDb.update("light", values, "mac = ?", new String[]{mac}) == 0) {
            values.put("mac", mac);
            mDb.insert("light", null, values);
        }
    }

    public void close() {
        mHelper.close();
    }
}
