/*
 * Stand-in for Espressif's BluFi Android library (blufi.espressif), which no registry here serves.
 * It does the Android GATT work (connect, discover, find the service and characteristics, turn
 * notifications on) and speaks its own plain message layout; no BluFi security handshake.
 * A request is one write on the write characteristic: a type byte, then its body.
 * A notification is a type byte, a status byte (0 = success), then its body.
 * A request that waits for an answer and that the GATT does not take is reported to onError.
 */
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlufiClient {
    public static final int TYPE_NEGOTIATE_SECURITY = 1;
    public static final int TYPE_DISABLE_SECURITY = 2;
    public static final int TYPE_DEVICE_STATUS = 3;
    public static final int TYPE_WIFI_SCAN = 4;
    public static final int TYPE_CONFIGURE = 5;
    public static final int TYPE_CUSTOM_DATA = 6;
    public static final int TYPE_CLOSE_CONNECTION = 7;

    private static final String TAG = "BlufiClient";

    private final Context context;
    private final BluetoothDevice device;
    private UUID serviceUuid, writeUuid, notificationUuid, descriptorUuid;
    private BlufiCallback blufiCallback = new BlufiCallback() {
    };
    private BluetoothGattCallback userGattCallback = new BluetoothGattCallback() {
    };
    private boolean debug;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar, notifyChar;
    private boolean disconnected;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setUuid(String service, String writeCharacteristic, String notificationCharacteristic, String notificationDescriptor) {
        serviceUuid = UUID.fromString(service);
        writeUuid = UUID.fromString(writeCharacteristic);
        notificationUuid = UUID.fromString(notificationCharacteristic);
        descriptorUuid = UUID.fromString(notificationDescriptor);
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        userGattCallback = callback;
    }

    /**
     * Kept for the library's API: this stand-in waits on no write.
     */
    public void setGattWriteTimeout(long timeout) {
    }

    /**
     * Kept for the library's API: this stand-in writes each message whole.
     */
    public void setPostPackageLengthLimit(int lengthLimit) {
    }

    public void printDebugLog(boolean debug) {
        this.debug = debug;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void requestCloseConnection() {
        post(TYPE_CLOSE_CONNECTION, new byte[0]);
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * In the library this runs a Diffie-Hellman key exchange, after which frames are encrypted and
     * checksummed; here it writes one type byte, and the result is only the status byte of the
     * device's answering notification.
     */
    public void negotiateSecurity() {
        request(TYPE_NEGOTIATE_SECURITY, new byte[0]);
    }

    public void disableNegotiateSecurity() {
        request(TYPE_DISABLE_SECURITY, new byte[0]);
    }

    public void requestDeviceStatus() {
        request(TYPE_DEVICE_STATUS, new byte[0]);
    }

    public void requestDeviceWifiScan() {
        request(TYPE_WIFI_SCAN, new byte[0]);
    }

    /**
     * Body: op mode, SSID length, SSID, then the password in UTF-8.
     */
    public void configure(BlufiConfigureParams params) {
        // The library sends the op mode, SSID and password as separate protocol frames; this stub
        // packs them into one write, with the SSID length as a single byte.
        byte[] ssid = params.getStaSSIDBytes();
        byte[] password = params.getStaPassword() == null ? new byte[0] : params.getStaPassword().getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[2 + ssid.length + password.length];
        body[0] = (byte) params.getOpMode();
        body[1] = (byte) ssid.length;
        System.arraycopy(ssid, 0, body, 2, ssid.length);
        System.arraycopy(password, 0, body, 2 + ssid.length, password.length);
        request(TYPE_CONFIGURE, body);
    }

    public void postCustomData(byte[] data) {
        boolean written = request(TYPE_CUSTOM_DATA, data);
        blufiCallback.onPostCustomDataResult(this, written ? BlufiCallback.STATUS_SUCCESS : -1, data);
    }

    private boolean request(int type, byte[] body) {
        boolean written = post(type, body);
        if (!written) {
            blufiCallback.onError(this, BlufiCallback.CODE_WRITE_FAILED);
        }
        return written;
    }

    @SuppressWarnings("deprecation")
    private boolean post(int type, byte[] body) {
        if (gatt == null || writeChar == null) {
            return false;
        }
        byte[] message = new byte[body.length + 1];
        message[0] = (byte) type;
        System.arraycopy(body, 0, message, 1, body.length);
        if (debug) {
            Log.d(TAG, "post " + Arrays.toString(message));
        }
        writeChar.setValue(message);
        return gatt.writeCharacteristic(writeChar);
    }

    /**
     * The library checks each frame's sequence number and checksum and joins fragmented frames
     * before decoding; this stub decodes each notification on its own, and drops any shorter than
     * two bytes without a callback.
     */
    private void onNotification(byte[] message) {
        if (message == null || message.length < 2) {
            return;
        }
        int type = message[0];
        int status = message[1];
        byte[] body = Arrays.copyOfRange(message, 2, message.length);
        if (blufiCallback.onGattNotification(this, type, status, body)) {
            return;
        }
        switch (type) {
            case TYPE_NEGOTIATE_SECURITY:
                blufiCallback.onNegotiateSecurityResult(this, status);
                break;
            case TYPE_DISABLE_SECURITY:
                blufiCallback.onDisableNegotiateSecurityResult(this, status);
                break;
            case TYPE_CONFIGURE:
                blufiCallback.onPostConfigureParams(this, status);
                break;
            case TYPE_CUSTOM_DATA:
                blufiCallback.onReceiveCustomData(this, status, body);
                break;
            case TYPE_DEVICE_STATUS:
                // op mode, station connection status, SSID length, SSID, then the password
                BlufiStatusResponse response = null;
                int ssidEnd = body.length >= 3 ? 3 + (body[2] & 0xFF) : Integer.MAX_VALUE;
                if (ssidEnd <= body.length) {
                    String ssid = new String(body, 3, ssidEnd - 3, StandardCharsets.UTF_8);
                    String password = new String(body, ssidEnd, body.length - ssidEnd, StandardCharsets.UTF_8);
                    response = new BlufiStatusResponse(body[0], body[1], ssid, password);
                }
                blufiCallback.onDeviceStatusResponse(this, response == null ? -1 : status, response);
                break;
            case TYPE_WIFI_SCAN:
                // each network: rssi, SSID length, SSID
                List<BlufiScanResult> results = new ArrayList<>();
                for (int i = 0, end; i + 2 <= body.length && (end = i + 2 + (body[i + 1] & 0xFF)) <= body.length; i = end) {
                    results.add(new BlufiScanResult(new String(body, i + 2, end - i - 2, StandardCharsets.UTF_8), body[i]));
                }
                blufiCallback.onDeviceScanResult(this, status, results);
                break;
            default:
                break;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // a link is lost once: a disconnect() while disconnecting reports nothing more
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                if (disconnected) {
                    return;
                }
                disconnected = true;
            }
            userGattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            userGattCallback.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(serviceUuid);
            writeChar = service == null ? null : service.getCharacteristic(writeUuid);
            notifyChar = service == null ? null : service.getCharacteristic(notificationUuid);
            if (notifyChar != null) {
                gatt.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(descriptorUuid);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            blufiCallback.onGattPrepared(BlufiClient.this, gatt, service, writeChar, notifyChar);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            userGattCallback.onCharacteristicChanged(gatt, characteristic);
            if (characteristic.getUuid().equals(notificationUuid)) {
                onNotification(characteristic.getValue());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            userGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            userGattCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            userGattCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            userGattCallback.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            userGattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            userGattCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            userGattCallback.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            userGattCallback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            userGattCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            userGattCallback.onServiceChanged(gatt);
        }
    };
}
