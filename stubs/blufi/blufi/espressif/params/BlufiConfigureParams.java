/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif): the Wi-Fi settings that
 * BlufiClient.configure sends.
 */
package blufi.espressif.params;

/**
 * Holds only the op mode and station SSID and password, not the library's soft-AP settings.
 */
public class BlufiConfigureParams {
    private int opMode;
    private byte[] staSSIDBytes = new byte[0];
    private String staPassword = "";

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        this.staSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }
}
