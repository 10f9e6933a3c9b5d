/*
 * A plain bean with a getter and a setter per field. The six stored fields map one to one onto the
 * song table columns that SongDB reads and writes, and the two flags start false on every new
 * instance.
 */
package com.telvitor.zhendaen.entity;

/**
 * A song from the media store or SongDB. The add and playing flags are screen state only and are
 * not stored.
 */
public class Song {
    /**
     * The title. SongDB.delete matches rows on this value.
     */
    private String song;
    private String singer;
    /**
     * The song table holds one row per path, and SongDB relies on this to skip repeats.
     */
    private String path;
    private int duration;
    private long size;
    private String album;
    //是否被勾选
    private boolean isAdd;
    //是否正在播放
    private boolean isPlaying;

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setAdd(boolean add) {
        isAdd = add;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }
}
