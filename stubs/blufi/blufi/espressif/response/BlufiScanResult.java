/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif): one network of the device's
 * Wi-Fi scan.
 */
package blufi.espressif.response;

public class BlufiScanResult {
    private final String ssid;
    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
