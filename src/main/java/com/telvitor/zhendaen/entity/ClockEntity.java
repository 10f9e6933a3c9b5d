/*
 * Holds the alarm settings of one device, keyed by its MAC string. There are two independent time
 * windows, and each has an on/off flag plus a start and end time stored as separate hour and
 * minute ints. A new instance has both windows off and every hour and minute set to 10, so each
 * window starts as 10:10 to 10:10. The accessors read and write the fields directly with no range
 * check, so any int passed to a setter is stored as given.
 */
package com.telvitor.zhendaen.entity;

public class ClockEntity {
    private String mac;
    //时间段一是否打开
    private boolean first_on_off;
    //第一个时间段的开始时间
    private int first_start_hour;
    private int first_start_minute;
    //第一个时间段的结束时间
    private int first_end_hour;
    private int first_end_minute;
    //时间段二是否打开
    private boolean second_on_off;
    //第二个时间段的开始时间
    private int second_start_hour;
    private int second_start_minute;
    //第二个时间段的结束时间
    private int second_end_hour;
    private int second_end_minute;

    /**
     * The MAC is stored as given, null included. Every other field gets the fixed defaults below,
     * whatever the MAC is.
     */
    public ClockEntity(String mac) {
        this.mac = mac;

        //初始化数据
        first_on_off = false;
        // Start and end are equal here, so a freshly built entity describes zero-length windows
        // until the setters change them.
        first_start_hour = 10;
        first_start_minute = 10;
        first_end_hour = 10;
        first_end_minute = 10;
        second_on_off = false;
        second_start_hour = 10;
        second_start_minute = 10;
        second_end_hour = 10;
        second_end_minute = 10;
    }

    /**
     * Prints every field in declaration order, so two entities can be compared field by field from
     * their printed form.
     */
    @Override
    public String toString() {
        return "ClockEntity [mac=" + mac + ", first_on_off=" + first_on_off
                + ", first_start_hour=" + first_start_hour
                + ", first_start_minute=" + first_start_minute
                + ", first_end_hour=" + first_end_hour + ", first_end_minute="
                + first_end_minute + ", second_on_off=" + second_on_off
                + ", second_start_hour=" + second_start_hour
                + ", second_start_minute=" + second_start_minute
                + ", second_end_hour=" + second_end_hour
                + ", second_end_minute=" + second_end_minute + "]";
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isFirst_on_off() {
        return first_on_off;
    }

    public void setFirst_on_off(boolean first_on_off) {
        this.first_on_off = first_on_off;
    }

    public int getFirst_start_hour() {
        return first_start_hour;
    }

    /**
     * Hours and minutes are independent fields; a value such as 25 here, or 70 for a minute, is
     * accepted unchanged.
     */
    public void setFirst_start_hour(int first_start_hour) {
        this.first_start_hour = first_start_hour;
    }

    public int getFirst_start_minute() {
        return first_start_minute;
    }

    public void setFirst_start_minute(int first_start_minute) {
        this.first_start_minute = first_start_minute;
    }

    public int getFirst_end_hour() {
        return first_end_hour;
    }

    public void setFirst_end_hour(int first_end_hour) {
        this.first_end_hour = first_end_hour;
    }

    public int getFirst_end_minute() {
        return first_end_minute;
    }

    public void setFirst_end_minute(int first_end_minute) {
        this.first_end_minute = first_end_minute;
    }

    /**
     * The second window's flag is read and written separately from the first, so either window can
     * be on alone.
     */
    public boolean isSecond_on_off() {
        return second_on_off;
    }

    public void setSecond_on_off(boolean second_on_off) {
        this.second_on_off = second_on_off;
    }

    public int getSecond_start_hour() {
        return second_start_hour;
    }

    public void setSecond_start_hour(int second_start_hour) {
        this.second_start_hour = second_start_hour;
    }

    public int getSecond_start_minute() {
        return second_start_minute;
    }

    public void setSecond_start_minute(int second_start_minute) {
        this.second_start_minute = second_start_minute;
    }

    public int getSecond_end_hour() {
        return second_end_hour;
    }

    public void setSecond_end_hour(int second_end_hour) {
        this.second_end_hour = second_end_hour;
    }

    public int getSecond_end_minute() {
        return second_end_minute;
    }

    public void setSecond_end_minute(int second_end_minute) {
        this.second_end_minute = second_end_minute;
    }
}
