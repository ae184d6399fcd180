package com.elbetia.lib_easy_common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import blufi.espressif.BlufiCallback;

import com.elbetia.lib_easy_common.bean.Topic;
import com.elbetia.lib_easy_common.bean.Wifi;
import com.elbetia.lib_easy_common.utils.AES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device is played through Robolectric's GATT shadow: it sees the bytes last written and
 * answers through the GATT callback with notifications in the BluFi stand-in's layout.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {

    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    private final List<String> events = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothClient client;
    private BluetoothGatt gatt;

    private final IBluetoothCallback callback = new IBluetoothCallback() {
        public void onConnectResult(boolean connect) {
            events.add("connectResult " + connect);
        }

        public void onConnectStateChange(boolean connect, int status, int newState) {
            events.add("state " + connect);
        }

        public void onRetryFailed() {
            events.add("retryFailed");
        }

        public void onNegotiateSecurityResult(boolean result) {
            events.add("secret " + result);
        }

        public void onDisableNegotiateSecurityResult(boolean result) {
            events.add("disableSecret " + result);
        }

        public void onRequestWifiInfo(Wifi wifi) {
            events.add("wifiInfo " + wifi);
        }

        public void onRequestDeviceWifiScan(List<Wifi> wifis) {
            events.add("scan " + wifis);
        }

        public void onRequestConfigureWifi(boolean result) {
            events.add("configure " + result);
        }

        public void onPostCustomDataResult(boolean isSuccess, byte[] data) {
            events.add("posted " + isSuccess);
        }

        public void onReceiveCustomData(boolean isSuccess, byte[] data) {
            events.add("received " + isSuccess + " " + new String(data));
        }

        public void onCommOutputData(boolean isSuccess, String deviceId, String p1, String p2, String e1, String e2,
                                     String te1, String te2, String rtime) {
            events.add(String.join(" ", "output", "" + isSuccess, deviceId, p1, p2, e1, e2, te1, te2, rtime));
        }

        public void onCommInfo(boolean isSuccess, String deviceId, String devVer, String isol, String customAppId) {
            events.add(String.join(" ", "info", "" + isSuccess, deviceId, devVer, isol, customAppId));
        }

        public void onError(int errCode) {
            events.add("error " + errCode);
        }

        public void onGetSi(boolean isSuccess, String deviceId, String og, String isce1, String isce2, String oe, String nc) {
            events.add(String.join(" ", "si", "" + isSuccess, deviceId, og, isce1, isce2, oe, nc));
        }
    };

    @Before
    public void aDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        client = new BluetoothClient(app, device, callback, SERVICE.toString(), WRITE.toString(), NOTIFY.toString(),
                DESCRIPTOR.toString(), "company", "companyKey", KEY, IV);
    }

    private static BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    private void connect(UUID serviceUuid) {
        client.connect();
        deviceAccepts(serviceUuid);
    }

    /**
     * The device, offering the given service, accepts the newest link.
     */
    private void deviceAccepts(UUID serviceUuid) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service(serviceUuid));
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @SuppressWarnings("deprecation")
    private void deviceSends(byte... message) {
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        notify.setValue(message);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void connectPreparesTheLinkAndClose() {
        connect(SERVICE);
        assertEquals(List.of("state true", "connectResult true"), events);
        assertTrue(client.isConnected());
        client.close();
        assertArrayEquals(new byte[]{7}, written());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(client.isConnected());

        events.clear();
        connect(UUID.fromString("0000eeee-0000-1000-8000-00805f9b34fb"));
        assertEquals(List.of("state true", "state false", "connectResult false"), events);
        assertFalse(client.isConnected());
    }

    @Test
    public void aDroppedLinkReconnectsFiveTimesThenFails() {
        client.setCanReconnect(true);
        connect(SERVICE);
        // the link drops, and each of the reconnects fails
        for (int attempt = 0; attempt <= 5; attempt++) {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            assertTrue(shadowOf(gatt).isClosed());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals(6, shadowOf(device).getBluetoothGatts().size());
        assertEquals("retryFailed", last());
    }

    @Test
    public void aRefusedRequestReachesOnErrorClosesAndReconnects() {
        client.setCanReconnect(true);
        connect(SERVICE);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        client.requestWifiInfo();
        assertEquals("error " + BlufiCallback.CODE_WRITE_FAILED, last());
        assertFalse(client.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void requestsBeforeConnectingFailAtOnce() {
        client.secret();
        client.disableSecret();
        client.requestWifiInfo();
        client.requestConfigureWifi("home", "pw");
        client.requestDeviceWifiScan();
        client.postCustomData("hello".getBytes());
        client.getCommInfo();
        assertEquals(List.of("secret false", "disableSecret false", "wifiInfo null", "configure false", "scan null",
                "posted false", "posted false"), events);
    }

    @Test
    public void negotiateAndDisableSecurity() {
        connect(SERVICE);
        client.secret();
        assertArrayEquals(new byte[]{1}, written());
        deviceSends((byte) 1, (byte) 0);
        assertEquals("secret true", last());
        client.disableSecret();
        assertArrayEquals(new byte[]{2}, written());
        deviceSends((byte) 2, (byte) 1);
        assertEquals("disableSecret false", last());
    }

    @Test
    public void readTheDevicesWifiInfo() {
        connect(SERVICE);
        client.requestWifiInfo();
        assertArrayEquals(new byte[]{3}, written());
        deviceSends((byte) 3, (byte) 0, (byte) 1, (byte) 0, (byte) 4, (byte) 'h', (byte) 'o', (byte) 'm', (byte) 'e', (byte) 'p', (byte) 'w');
        Wifi wifi = Wifi.fromJson(last().substring("wifiInfo ".length()));
        assertEquals("Station", wifi.getMode());
        assertEquals("home", wifi.getSsid());
        assertEquals("pw", wifi.getPassword());
        assertEquals(0, wifi.getIfConnect());
    }

    @Test
    public void configureTheDevicesWifi() {
        connect(SERVICE);
        client.requestConfigureWifi("home", "pw");
        assertArrayEquals(new byte[]{5, 1, 4, 'h', 'o', 'm', 'e', 'p', 'w'}, written());
        deviceSends((byte) 5, (byte) 0);
        assertEquals("configure true", last());
    }

    @Test
    public void scanTheDevicesWifi() {
        connect(SERVICE);
        client.requestDeviceWifiScan();
        assertArrayEquals(new byte[]{4}, written());
        deviceSends((byte) 4, (byte) 0, (byte) -50, (byte) 4, (byte) 'h', (byte) 'o', (byte) 'm', (byte) 'e',
                (byte) -70, (byte) 3, (byte) 'l', (byte) 'a', (byte) 'b');
        assertEquals("scan [{\"ssid\":\"home\",\"rssi\":-50,\"ifConnect\":1}, {\"ssid\":\"lab\",\"rssi\":-70,\"ifConnect\":1}]", last());
        deviceSends((byte) 4, (byte) 0);
        assertEquals("scan []", last());
    }

    @Test
    public void postCustomDataAndReceiveTheReplyUntouched() {
        connect(SERVICE);
        client.postCustomData("hello".getBytes());
        assertArrayEquals("\u0006hello".getBytes(), written());
        assertEquals("posted true", last());
        deviceSends((byte) 6, (byte) 0, (byte) 'o', (byte) 'k');
        assertEquals("received true ok", last());
    }

    private Topic sentTopic() {
        String hex = new String(written(), 1, written().length - 1);
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Topic.fromJson(AES.decrypt(encrypted, KEY, IV).trim());
    }

    private void deviceAnswers(String topicJson) {
        byte[] encrypted = AES.encrypt(topicJson, KEY, IV);
        byte[] message = new byte[encrypted.length + 2];
        message[0] = 6;
        System.arraycopy(encrypted, 0, message, 2, encrypted.length);
        deviceSends(message);
    }

    @Test
    public void deviceInfoSiAndOutputDataTravelAsEncryptedTopics() {
        connect(SERVICE);
        client.getCommInfo();
        assertEquals("commInfo", sentTopic().getIdentifier());
        assertTrue(sentTopic().toString().contains("\"company\":\"company\",\"companyKey\":\"companyKey\""));
        deviceAnswers("{\"deviceId\":\"d1\",\"identifier\":\"commInfo\",\"code\":200,\"data\":{\"devVer\":\"1.2\",\"isol\":\"0\"},\"customAppID\":\"app\"}");
        assertEquals("info true d1 1.2 0 app", last());

        client.getSi("d1");
        assertEquals("si", sentTopic().getIdentifier());
        assertEquals("d1", sentTopic().getDeviceId());
        deviceAnswers("{\"deviceId\":\"d1\",\"identifier\":\"si\",\"code\":500}");
        assertEquals("si true d1 null null null null null", last());

        client.getCommOutputData("d1");
        assertEquals("commOutputData", sentTopic().getIdentifier());
        deviceAnswers("{\"deviceId\":\"d1\",\"identifier\":\"commOutputData\",\"code\":200,\"data\":{\"p1\":\"1\",\"p2\":\"2\","
                + "\"e1\":\"3\",\"e2\":\"4\",\"te1\":\"5\",\"te2\":\"6\",\"rtime\":\"7\"}}");
        assertEquals("output true d1 1 2 3 4 5 6 7", last());

        client.getCommInfo();
        deviceAnswers("{\"identifier\":\"other\",\"code\":200}");
        assertTrue(last().startsWith("received true"));
    }
}
