/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif): the device's Wi-Fi status.
 */
package blufi.espressif.response;

/**
 * Carries only the op mode, station status, SSID and password, not the library's soft-AP fields.
 */
public class BlufiStatusResponse {
    private final int opMode;
    private final int staConnectionStatus;
    private final String staSSID;
    private final String staPassword;

    public BlufiStatusResponse(int opMode, int staConnectionStatus, String staSSID, String staPassword) {
        this.opMode = opMode;
        this.staConnectionStatus = staConnectionStatus;
        this.staSSID = staSSID;
        this.staPassword = staPassword;
    }

    public int getOpMode() {
        return opMode;
    }

    public int getStaConnectionStatus() {
        return staConnectionStatus;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public String getStaPassword() {
        return staPassword;
    }
}
