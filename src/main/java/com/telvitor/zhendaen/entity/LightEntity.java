/*
 * Plain holder for one light: its MAC plus two free strings, a nickname and a device name. All
 * three start null and the setters store values unchanged.
 */
package com.telvitor.zhendaen.entity;

public class LightEntity {
    private String mac;
    private String nick_name;
    private String device_name;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }
}
