/*
 * Plain data holder for a Wi-Fi entry that converts to and from JSON with Gson, using the field
 * names as keys; toString returns that JSON.
 */
package com.elbetia.lib_easy_common.bean;

import com.google.gson.Gson;

public class Wifi {
    private String ssid;
    private String password;
    private int rssi;
    private String mode;
    /**
     * Gson uses the implicit no-arg constructor, so JSON without an ifConnect key leaves this at
     * 1.
     */
    private int ifConnect = 1;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getIfConnect() {
        return ifConnect;
    }

    public void setIfConnect(int ifConnect) {
        this.ifConnect = ifConnect;
    }

    public static Wifi fromJson(String json) {
        Gson gson = new Gson();
        // Gson returns null for null or empty input rather than an empty Wifi.
        return gson.fromJson(json, Wifi.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
