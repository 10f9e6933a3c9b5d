/*
 * Reads the device's music library from MediaStore into Song objects, looking up each song's album
 * art with a second query keyed by its album key. formatTime turns a millisecond duration into
 * minutes and seconds.
 */
package com.telvitor.zhendaen.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.telvitor.zhendaen.entity.Song;

import java.util.ArrayList;

public class MusicUtil {

    /**
     * function:获取媒体信息
     */
    public static ArrayList<Song> getMusicData(Context context) {
        // Returns an empty list when the resolver gives no cursor; every row marked as music
        // becomes one Song.
        ArrayList<Song> songList = new ArrayList<>();

        // A null projection returns every column, and the selection keeps only rows flagged as
        // music.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.setSong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));     // 歌曲名
                song.setSinger(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));   // 歌手名
                song.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));       // 歌曲路径
                song.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));  // 歌曲总时长
                song.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));         // 歌曲文件大小

                // 专辑处理
                String album_key = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
                // One album query runs per song and is closed inside the loop, so no album cursor
                // stays open across iterations.
                Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Audio.AlbumColumns.ALBUM_KEY + " = ?",
                        new String[]{album_key},
                        null);
                // With no matching album row, the song's album stays unset.
                if (albumCursor != null && albumCursor.getCount() > 0) {
                    albumCursor.moveToFirst();
                    song.setAlbum(albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));
                }
                if (albumCursor != null) {
                    albumCursor.close();
                }

                songList.add(song);
            }
            // 释放资源
            cursor.close();
        }
        return songList;
    }

    /**
     * 将毫秒换算成分钟和秒
     */
    public static String formatTime(int time) {
        // Integer division drops leftover milliseconds. Example: 125000 gives minute 2 and second
        // 5, returned as "02:05". Minutes of 10 or more are not padded, so 600000 gives "10:00".
        int minute = (time / 1000) / 60;
        int second = (time / 1000) % 60;
        if (second < 10) {
            if (minute < 10) {
                return "0" + minute + ":0" + second;
            }
            return minute + ":0" + second;
        } else {
            if (minute < 10) {
                return "0" + minute + ":" + second;
            }
            return minute + ":" + second;
        }
    }
}
