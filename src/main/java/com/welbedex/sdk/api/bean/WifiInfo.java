/*
 * Immutable name and password pair; both are set once by the constructor and the getters return
 * them unchanged.
 */
package com.welbedex.sdk.api.bean;

public final class WifiInfo {

    private final String wifiName;
    private final String wifiPassword;

    public WifiInfo(String wifiName, String wifiPassword) {
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassWord() {
        return wifiPassword;
    }
}
