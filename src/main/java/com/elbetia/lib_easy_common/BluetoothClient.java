/*
 * Wraps a BluFi client that connects to one BLE device. Over that link it negotiates security,
 * reads or sets the device's Wi-Fi station settings, scans for Wi-Fi and exchanges custom data,
 * and it reports every outcome through an IBluetoothCallback. connect builds a fresh BlufiClient
 * wired to the UUIDs and to the two callback objects below; isConnected becomes true only in
 * onMtuChanged, and every request method checks it before sending. The commOutputData, si and
 * commInfo requests are JSON Topic objects, AES-encrypted with key and iv, hex-encoded and sent as
 * custom data; onReceiveCustomData decrypts replies and routes them by identifier unless the last
 * send was raw custom data. Disconnects and BluFi errors close the client and call retry, which
 * can reconnect on the main looper.
 */
package com.elbetia.lib_easy_common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.elbetia.lib_easy_common.bean.CurrentType;
import com.elbetia.lib_easy_common.bean.Topic;
import com.elbetia.lib_easy_common.bean.Wifi;
import com.elbetia.lib_easy_common.utils.AES;
import com.elbetia.lib_easy_common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothClient {

    private static final String TAG = "BluetoothClient";

    /**
     * Main-looper handler used only by retry to post delayed reconnects, so connect() runs on the
     * main thread.
     */
    private final Handler handler;

    // 默认MTU长度，可在调用connect()之前通过setDefaultMtuLength()修改
    public static int DEFAULT_MTU_LENGTH = 50;

    /**
     * Context from the constructor or the last connect call; connect() with no arguments reuses it
     * together with device.
     */
    private Context context;

    /**
     * Sets the flag that gates this class's own Log output and forwards it to the current client
     * if there is one; connect turns library logging off on each new client, so call this after
     * connect to keep library logs on.
     */
    public void setDebugLog(Boolean debugLog) {
        debug = debugLog;
        if (null != blufiClient) {

            blufiClient.printDebugLog(debugLog);
        }
    }

    /**
     * The current BluFi session; connect replaces it and close sets it to null, so null means no
     * session.
     */
    private BlufiClient blufiClient;

    /**
     * True only between a successful onMtuChanged and the next state change, error or close, each
     * of which resets it.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Clears the ready flag first so request methods refuse work, then asks the device to close,
     * closes the client and drops it; teardown exceptions are printed and swallowed so the
     * disconnect callbacks that call this keep running.
     */
    public synchronized void close() {
        try {
            isConnected = false;
            if (null != blufiClient) {
                blufiClient.requestCloseConnection();
                blufiClient.close();
                blufiClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The negotiation result arrives later through onNegotiateSecurityResult; with no ready link,
     * false is reported at once.
     */
    public synchronized void secret() {
        if (null != blufiClient && isConnected) {
            blufiClient.negotiateSecurity();
        } else {
            iBluetoothCallback.onNegotiateSecurityResult(false);
        }

    }

    /**
     * Same pattern as secret: the result comes from onDisableNegotiateSecurityResult, or false at
     * once when not ready.
     */
    public synchronized void disableSecret() {
        if (null != blufiClient && isConnected) {
            blufiClient.disableNegotiateSecurity();
        } else {
            iBluetoothCallback.onDisableNegotiateSecurityResult(false);
        }

    }

    /**
     * Off by default; while false, retry returns at once and disconnects or errors are only
     * reported.
     */
    private boolean canReconnect = false;

    public void setCanReconnect(boolean canReconnect) {
        this.canReconnect = canReconnect;
    }

    /**
     * Counts attempts in reconnectCount: values 0 to 4 post another connect, so five attempts are
     * made; on the sixth call the counter is 5, it resets to 0 and onRetryFailed fires. Reaching
     * STATE_CONNECTED also resets the counter to 0.
     */
    public synchronized void retry() {
        if (!canReconnect) {
            return;//如果不需要自动连接，直接返回
        }
        if (debug) {
            Log.w(TAG, "sdk retry == " + reconnectCount);
        }
        if (reconnectCount < 5) {
            reconnectCount += 1;
            // Waits one second before reconnecting with the stored context and device.
            handler.postDelayed(this::connect, 1000);
        } else {
            reconnectCount = 0;
            iBluetoothCallback.onRetryFailed();
        }
    }

    private int reconnectCount = 0;
    /**
     * Target of the last connect or of the constructor, reused by the no-argument connect.
     */
    private BluetoothDevice device;

    /**
     * Reconnects using the stored context and device; does nothing if either is null.
     */
    public synchronized void connect() {
        connect(context, device);
    }

    /**
     * Returns silently on a null device or context. Any existing client is closed first so only
     * one session exists. The UUIDs, both callbacks and an 8000 ms write timeout are set before
     * connect() so no early event is missed. The link is ready only after onGattPrepared requests
     * the MTU and onMtuChanged succeeds.
     */
    public synchronized void connect(Context context, BluetoothDevice device) {
        if (null == device) return;
        if (null == context) return;
        if (null != blufiClient) close();
        blufiClient = new BlufiClient(context, device);
        blufiClient.setUuid(uuidService, uuidWriteCharacteristic, uuidNotificationCharacteristic, uuidNotificationDescriptor);
        blufiClient.setBlufiCallback(blufiCallback);
        blufiClient.setGattCallback(gattCallback);
        blufiClient.setGattWriteTimeout(8 * 1000);
        // Overrides any earlier setDebugLog for the new client.
        blufiClient.printDebugLog(false);
        blufiClient.connect();
        // Stored so a later retry reconnects to the same target.
        this.context = context;
        this.device = device;
    }

    /**
     * Gates only this class's Log calls.
     */
    private boolean debug = false;
    private boolean isConnected = false; // 配制服务是否已配制
    /**
     * Called without null checks throughout, so it must not be null.
     */
    private final IBluetoothCallback iBluetoothCallback;

    /**
     * Only stores settings; nothing connects until connect is called. key and iv feed AES for
     * requests and replies, and company and companyKey go into every Topic request.
     */
    public BluetoothClient(Context context, BluetoothDevice device, IBluetoothCallback iBluetoothCallback, String uuidService, String uuidWriteCharacteristic,
                           String uuidNotificationCharacteristic, String uuidNotificationDescriptor, String company, String companyKey, String aes_key, String aes_iv) {
        handler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.device = device;
        this.iBluetoothCallback = iBluetoothCallback;
        this.uuidService = uuidService;
        this.uuidWriteCharacteristic = uuidWriteCharacteristic;
        this.uuidNotificationCharacteristic = uuidNotificationCharacteristic;
        this.uuidNotificationDescriptor = uuidNotificationDescriptor;
        this.company = company;
        this.companyKey = companyKey;
        this.key = aes_key;
        this.iv = aes_iv;

    }

    /**
     * Like the other constructor, but it also overwrites the static DEFAULT_MTU_LENGTH, which
     * every instance shares, so the last value set applies to all later MTU requests.
     */
    public BluetoothClient(Context context, BluetoothDevice device, IBluetoothCallback iBluetoothCallback, String uuidService, String uuidWriteCharacteristic,
                           String uuidNotificationCharacteristic, String uuidNotificationDescriptor, String company, String companyKey, String aes_key, String aes_iv, int mtuLength) {
        handler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.device = device;
        this.iBluetoothCallback = iBluetoothCallback;
        this.uuidService = uuidService;
        this.uuidWriteCharacteristic = uuidWriteCharacteristic;
        this.uuidNotificationCharacteristic = uuidNotificationCharacteristic;
        this.uuidNotificationDescriptor = uuidNotificationDescriptor;
        this.company = company;
        this.companyKey = companyKey;
        this.key = aes_key;
        this.iv = aes_iv;

        DEFAULT_MTU_LENGTH = mtuLength;

    }

    /**
     * Static: it changes the MTU that onGattPrepared requests for every instance from then on.
     */
    public static void setDefaultMtuLength(int mtuLength) {
        DEFAULT_MTU_LENGTH = mtuLength;
    }

    // GATT 回调
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

            super.onPhyUpdate(gatt, txPhy, rxPhy, status);

        }

        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

            super.onPhyRead(gatt, txPhy, rxPhy, status);

        }

        // Every state change clears isConnected, because only onMtuChanged grants readiness.
        // GATT_SUCCESS with STATE_CONNECTED reports true and resets the retry counter. Any other
        // combination disconnects and closes the GATT, closes the client, reports false and calls
        // retry.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (debug) {

                Log.w(TAG, "sdk onConnectionStateChange == " + status + " == " + newState);

            }

            isConnected = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 链接成功
                    iBluetoothCallback.onConnectStateChange(true, status, newState);
                    reconnectCount = 0;
                } else {
                    // 链接断开
                    gatt.disconnect();
                    gatt.close();
                    // Closing before the callback means the listener already sees isConnected
                    // false and no client.
                    close();
                    iBluetoothCallback.onConnectStateChange(false, status, newState);
                    retry();
                }

            } else {
                // 链接断开

                gatt.disconnect();
                gatt.close();
                close();

                iBluetoothCallback.onConnectStateChange(false, status, newState);
                retry();

            }

        }

        // A failed service discovery disconnects; success needs no action here.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            super.onServicesDiscovered(gatt, status);


            switch (status) {

                case BluetoothGatt.GATT_SUCCESS:


                    break;
                default:


                    gatt.disconnect();

                    break;

            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicRead(gatt, characteristic, status);

        }

        // Any write status other than GATT_SUCCESS disconnects the GATT.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicWrite(gatt, characteristic, status);

            switch (status) {

                case BluetoothGatt.GATT_SUCCESS:

                    break;
                default:

                    gatt.disconnect();

                    break;
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);

        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            super.onDescriptorRead(gatt, descriptor, status);

        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            super.onDescriptorWrite(gatt, descriptor, status);

        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            super.onReliableWriteCompleted(gatt, status);

        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            super.onReadRemoteRssi(gatt, rssi, status);

        }

        // A value above 250 is replaced by 50 before the super call and the log; for example, 517
        // becomes 50. mtu is not used again in this method.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            // MTU 过大时回退到 50
            if (mtu > 250) {

                mtu = 50;

            }

            super.onMtuChanged(gatt, mtu, status);

            if (debug) {

                Log.w(TAG, "sdk onMtuChanged == " + mtu + " == " + status);

            }

            isConnected = false;

            // Success reports onConnectResult(true) and marks the link ready. Failure limits BluFi
            // packets to 20 bytes and reports false, leaving isConnected false so request methods
            // refuse to send.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                iBluetoothCallback.onConnectResult(true);
                isConnected = true;

            } else {

                blufiClient.setPostPackageLengthLimit(20);

                iBluetoothCallback.onConnectResult(false);

            }
        }

        public void onServiceChanged(BluetoothGatt gatt) {

            super.onServiceChanged(gatt);
        }
    };

    /**
     * BluFi-level events; each result is forwarded to one IBluetoothCallback method, with the
     * status converted to a boolean by comparing it with STATUS_SUCCESS.
     */
    private final BlufiCallback blufiCallback = new BlufiCallback() {

        // A missing service, write characteristic or notify characteristic disconnects and reports
        // failure. Otherwise it requests DEFAULT_MTU_LENGTH; only a false return from requestMtu
        // is reported here, since the real outcome arrives in onMtuChanged.
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {

            super.onGattPrepared(client, gatt, service, writeChar, notifyChar);

            if (debug) {

                Log.w(TAG, "sdk onGattPrepared");

            }

            isConnected = false;


            if (service == null) {

                gatt.disconnect();
                iBluetoothCallback.onConnectResult(false);
            } else if (writeChar == null) {

                gatt.disconnect();
                iBluetoothCallback.onConnectResult(false);
            } else if (notifyChar == null) {

                gatt.disconnect();
                iBluetoothCallback.onConnectResult(false);
            } else {

                if (!gatt.requestMtu(DEFAULT_MTU_LENGTH)) {

                    iBluetoothCallback.onConnectResult(false);

                }
            }

        }

        public boolean onGattNotification(BlufiClient client, int type, int status, byte[] data) {

            return super.onGattNotification(client, type, status, data);

        }

        // Any BluFi error clears readiness, closes the client, reports the code and then lets
        // retry reconnect if enabled.
        public void onError(BlufiClient client, int errCode) {

            super.onError(client, errCode);

            if (debug) {

                Log.w(TAG, "sdk onError == " + errCode);

            }

            isConnected = false;

            close();
            iBluetoothCallback.onError(errCode);
            retry();

        }

        public void onNegotiateSecurityResult(BlufiClient client, int status) {

            super.onNegotiateSecurityResult(client, status);

            if (debug) {

                Log.w(TAG, "sdk onNegotiateSecurityResult == " + status);

            }

            iBluetoothCallback.onNegotiateSecurityResult(status == BlufiCallback.STATUS_SUCCESS);

        }

        public void onDisableNegotiateSecurityResult(BlufiClient client, int status) {

            super.onDisableNegotiateSecurityResult(client, status);

            if (debug) {

                Log.w(TAG, "sdk onDisableNegotiateSecurityResult == " + status);

            }

            iBluetoothCallback.onDisableNegotiateSecurityResult(status == BlufiCallback.STATUS_SUCCESS);

        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {

            super.onPostConfigureParams(client, status);

            if (debug) {

                Log.w(TAG, "sdk onPostConfigureParams == " + status);

            }

            iBluetoothCallback.onRequestConfigureWifi(status == BlufiCallback.STATUS_SUCCESS);

        }

        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {

            super.onDeviceVersionResponse(client, status, response);

        }

        // Only op mode 1 fills the Wifi; in any other mode the listener gets a Wifi on which
        // nothing was set here. The station status is always stored, but SSID and password are
        // copied only when that status is 0. A non-success status delivers null.
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {

            super.onDeviceStatusResponse(client, status, response);

            if (debug) {

                Log.w(TAG, "sdk onDeviceStatusResponse == " + status);

            }

            if (status == STATUS_SUCCESS) {

                Wifi w = new Wifi();

                // 1 = Station 模式
                if (response.getOpMode() == 1) {

                    w.setMode("Station");

                    int connection = response.getStaConnectionStatus();

                    w.setIfConnect(connection);

                    if (connection == 0) {

                        w.setPassword(response.getStaPassword());
                        w.setSsid(response.getStaSSID());

                    }

                }

                iBluetoothCallback.onRequestWifiInfo(w);

            } else {

                iBluetoothCallback.onRequestWifiInfo(null);
            }

        }

        // Builds one Wifi per result with only SSID and RSSI, keeping the result order; failure
        // delivers null rather than an empty list.
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {

            super.onDeviceScanResult(client, status, results);

            if (debug) {

                Log.w(TAG, "sdk onDeviceScanResult == " + status);

            }

            if (status == BlufiCallback.STATUS_SUCCESS) {

                List<Wifi> wifis = new ArrayList<>();

                for (BlufiScanResult result : results) {

                    Wifi w = new Wifi();

                    w.setSsid(result.getSsid());
                    w.setRssi(result.getRssi());

                    wifis.add(w);

                }

                iBluetoothCallback.onRequestDeviceWifiScan(wifis);

            } else {

                iBluetoothCallback.onRequestDeviceWifiScan(null);

            }

        }

        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {

            super.onPostCustomDataResult(client, status, data);

            iBluetoothCallback.onPostCustomDataResult((status == BlufiCallback.STATUS_SUCCESS), data);

        }

        // currentType, set by the last send, decides how a reply is read. After postCustomData the
        // raw bytes pass straight through. Otherwise the bytes are decrypted, trimmed and parsed
        // into a Topic, then routed by identifier. Unknown identifiers and any exception fall back
        // to onReceiveCustomData with the raw bytes. Before any send currentType is null, so
        // equals throws and the catch delivers raw bytes. The boolean always reflects the BluFi
        // status, not the topic code.
        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {


            super.onReceiveCustomData(client, status, data);

            try {
                if (debug) {
                    Log.w(TAG, "sdk onReceiveCustomData == " + status + " == " + Arrays.toString(data));
                }

                if (currentType.equals(CurrentType.custom)) {
                    iBluetoothCallback.onReceiveCustomData((status == BlufiCallback.STATUS_SUCCESS), data);
                    return;
                }

                // Uses the same key and iv that encrypt the requests.
                String decryptedData = AES.decrypt(data, key, iv);

                Topic topic = Topic.fromJson(decryptedData.trim());

                if ("commOutputData".equals(topic.getIdentifier())) {

                    if (topic.getCode() == 200) {
                        // Data fields are passed only when the topic code is 200, with nulls
                        // otherwise. Each value is cast to String, so a non-string value throws
                        // and ends in the raw-bytes fallback below.
                        iBluetoothCallback.onCommOutputData((status == BlufiCallback.STATUS_SUCCESS)
                                , topic.getDeviceId()
                                , (String) topic.getData().get("p1")
                                , (String) topic.getData().get("p2")
                                , (String) topic.getData().get("e1")
                                , (String) topic.getData().get("e2")
                                , (String) topic.getData().get("te1")
                                , (String) topic.getData().get("te2")
                                , (String) topic.getData().get("rtime")
                        );

                    } else {
                        iBluetoothCallback.onCommOutputData((status == BlufiCallback.STATUS_SUCCESS)
                                , topic.getDeviceId()
                                , null
                                , null
                                , null
                                , null
                                , null
                                , null
                                , null
                        );

                    }


                } else if ("si".equals(topic.getIdentifier())) {

                    if (topic.getCode() == 200) {

                        iBluetoothCallback.onGetSi((status == BlufiCallback.STATUS_SUCCESS)
                                ,topic.getDeviceId()
                                ,(String) topic.getData().get("og")
                                ,(String) topic.getData().get("isce1")
                                ,(String) topic.getData().get("isce2")
                                ,(String) topic.getData().get("oe")
                                ,(String) topic.getData().get("nc")
                        );

                    } else {
                        iBluetoothCallback.onGetSi((status == BlufiCallback.STATUS_SUCCESS)
                                ,topic.getDeviceId()
                                ,null
                                ,null
                                ,null
                                ,null
                                ,null
                        );
                    }

                } else if ("commInfo".equals(topic.getIdentifier())) {

                    if (topic.getCode() == 200) {
                        // customAppId is read from the topic itself, not from its data map.
                        iBluetoothCallback.onCommInfo((status==BlufiCallback.STATUS_SUCCESS)
                                ,topic.getDeviceId()
                                ,(String) topic.getData().get("devVer")
                                ,(String) topic.getData().get("isol")
                                ,topic.getCustomAppID()
                        );
                    } else {
                        iBluetoothCallback.onCommInfo((status==BlufiCallback.STATUS_SUCCESS)
                                ,topic.getDeviceId()
                                ,null
                                ,null
                                ,null
                        );
                    }
                }


                else {
                    iBluetoothCallback.onReceiveCustomData((status == BlufiCallback.STATUS_SUCCESS), data);
                }
            } catch (Exception ex) {
                if (debug) {
                    Log.e(TAG, "sdk onReceiveCustomData error", ex);
                }
                iBluetoothCallback.onReceiveCustomData((status == BlufiCallback.STATUS_SUCCESS), data);
            }

        }

    };

    /**
     * The answer arrives through onDeviceStatusResponse; with no ready link, null is delivered at
     * once.
     */
    public synchronized void requestWifiInfo() {

        if (null == blufiClient || !isConnected) {

            iBluetoothCallback.onRequestWifiInfo(null);

            return;

        }

        blufiClient.requestDeviceStatus();

    }

    /**
     * A non-empty SSID sends station mode 1 with the SSID bytes in the platform default charset
     * and the password; a null or empty SSID sends params with nothing set. The outcome arrives in
     * onPostConfigureParams, and an exception is reported as false.
     */
    public void requestConfigureWifi(String ssid, String password) {

        try {

            if (null == blufiClient || !isConnected) {

                iBluetoothCallback.onRequestConfigureWifi(false);

                return;

            }

            BlufiConfigureParams params = new BlufiConfigureParams();
            if (ssid != null && !"".equals(ssid)) {

                // 1 = Station 模式
                params.setOpMode(1);
                params.setStaSSIDBytes(ssid.getBytes());
                params.setStaPassword(password);
                blufiClient.configure(params);

            } else {

                blufiClient.configure(params);

            }
        } catch (Exception ex) {

            ex.printStackTrace();
            iBluetoothCallback.onRequestConfigureWifi(false);

        }
    }

    /**
     * Results arrive through onDeviceScanResult; with no ready link, null is delivered at once.
     */
    public synchronized void requestDeviceWifiScan() {

        if (null == blufiClient || !isConnected) {

            iBluetoothCallback.onRequestDeviceWifiScan(null);

            return;

        }

        blufiClient.requestDeviceWifiScan();

    }

    /**
     * AES key and IV strings, used both to encrypt Topic requests and to decrypt replies.
     */
    private String key, iv;

    /**
     * Passed to BlufiClient.setUuid on every connect.
     */
    private String uuidService;
    private String uuidWriteCharacteristic;
    private String uuidNotificationCharacteristic;
    private String uuidNotificationDescriptor;

    /**
     * Copied into every Topic request.
     */
    private String company, companyKey;

    /**
     * Shared send path for all custom payloads. When no link is ready it reports
     * onPostCustomDataResult(false) with the bytes it was given; for typed requests that is the
     * hex text, and the typed callback is not called.
     */
    private synchronized void postPrivacyData(byte[] mByteCustomData) {

        if (null == blufiClient || !isConnected) {

            iBluetoothCallback.onPostCustomDataResult(false, mByteCustomData);

            return;

        }

        blufiClient.postCustomData(mByteCustomData);

    }

    /**
     * currentType is reset to unknown first so a refused send does not keep the old mode. It is
     * set to custom only once the link is ready, so the reply then skips decryption.
     */
    public synchronized void postCustomData(byte[] mByteCustomData) {

        currentType = CurrentType.unknown;

        if (null == blufiClient || !isConnected) {

            iBluetoothCallback.onPostCustomDataResult(false, mByteCustomData);

            return;

        }

        currentType = CurrentType.custom;

        postPrivacyData(mByteCustomData);

    }

    //获取设备输出信息
    public synchronized void getCommOutputData(String deviceId) {
        // Requests commOutputData for deviceId. The Topic text is encrypted, and the ciphertext is
        // hex-encoded into text bytes before sending. If encryption returns null, currentType
        // stays unknown and onCommOutputData reports false with all nulls at once.
        Topic topic = new Topic(deviceId, "get", "commOutputData", company, companyKey);

        currentType = CurrentType.unknown;

        byte[] byteData = AES.encrypt(topic.toString(), key, iv);

        if(byteData != null) {

            currentType = CurrentType.getCommOutputData;

            byteData = StringUtil.hex(byteData).getBytes();
            postPrivacyData(byteData);

        } else {
            iBluetoothCallback.onCommOutputData(false,null,null, null,null,null,null,null,null);
        }

    }

    //获取设备信息
    public synchronized void getCommInfo() {

        // The commInfo request carries a null device id; otherwise it follows the same encrypt,
        // hex and send path, and reports false with nulls if encryption fails.
        Topic topic = new Topic(null, "get", "commInfo", company, companyKey);

        currentType = CurrentType.unknown;

        byte[] byteData = AES.encrypt(topic.toString(), key, iv);

        if(byteData != null) {

            currentType = CurrentType.getCommInfo;
            byteData = StringUtil.hex(byteData).getBytes();
            postPrivacyData(byteData);

        } else {
            iBluetoothCallback.onCommInfo(false, null, null , null, null);
        }

    }

    public synchronized void getSi(String deviceId) {

        // Same path for the si request; an encryption failure reports onGetSi(false) with nulls.
        Topic topic = new Topic(deviceId, "get", "si", company, companyKey);

        currentType = CurrentType.unknown;

        byte[] byteData = AES.encrypt(topic.toString(), key, iv);

        if(byteData != null) {

            currentType = CurrentType.getSi;

            byteData = StringUtil.hex(byteData).getBytes();
            postPrivacyData(byteData);

        } else {
            iBluetoothCallback.onGetSi(false, null,null, null,null,null,null);
        }


    }


    /**
     * Reply mode set by the last send and null until the first one; only custom changes decoding,
     * and every get type takes the decrypt path.
     */
    private CurrentType currentType;

}
