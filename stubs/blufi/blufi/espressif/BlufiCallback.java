/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif), which no registry here serves:
 * the callbacks of BlufiClient, each a no-op unless overridden.
 */
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import java.util.List;

public abstract class BlufiCallback {
    public static final int STATUS_SUCCESS = 0;
    /**
     * onError's code when the GATT does not take a request's write.
     */
    public static final int CODE_WRITE_FAILED = -1;

    /**
     * service, writeChar and notifyChar are null when the device does not have them.
     */
    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    /**
     * Called first for every notification; returning true means it was handled and is not decoded.
     */
    public boolean onGattNotification(BlufiClient client, int type, int status, byte[] data) {
        return false;
    }

    public void onError(BlufiClient client, int errCode) {
    }

    public void onNegotiateSecurityResult(BlufiClient client, int status) {
    }

    public void onDisableNegotiateSecurityResult(BlufiClient client, int status) {
    }

    public void onPostConfigureParams(BlufiClient client, int status) {
    }

    public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }
}
