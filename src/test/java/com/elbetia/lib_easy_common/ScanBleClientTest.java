/*
 * Robolectric tests of the BLE scan client and the permission helper. Setup grants every
 * permission the client lists and enables the adapter and GPS; the tests then start scans and
 * inspect them through the shadow LE scanner. Results go straight into the callback the client
 * registered, and advancing the main looper fires the scan timeout. The refusal test breaks one
 * precondition at a time and restores it before the next.
 */
package com.elbetia.lib_easy_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.elbetia.lib_easy_common.bean.Ble;
import com.elbetia.lib_easy_common.utils.PermissionsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanBleClientTest {

    private static final String SERVICE = "0000ffff-0000-1000-8000-00805f9b34fb";

    private Activity activity;
    private BluetoothAdapter adapter;
    private final List<Ble> found = new ArrayList<>();
    /**
     * Collects each device the client reports, in order; the test also asks it for the raw
     * ScanResult by address.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void findBle(Ble ble) {
            found.add(ble);
        }
    };
    private ScanBleClient client;

    @Before
    public void bluetoothAndGpsOnWithPermissions() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new ScanBleClient(activity, callback);
        // Granting exactly the client's own list keeps setup in step with whatever permissions it
        // demands.
        shadowOf(activity.getApplication()).grantPermissions(client.needsPermissionList());
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    @Test
    public void scanFindsDevicesAndStopsAfterTheTimeout() {
        client.setFilterUuid(SERVICE);
        assertTrue(client.scan(5000));
        // The first active scan is the one just started; its settings and filter show what scan
        // built.
        ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(ParcelUuid.fromString(SERVICE), scan.scanFilters().get(0).getServiceUuid());

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("logger");
        // A result without a scan record, at -60 and timestamp 0, delivered as if the system had
        // matched it.
        ScanResult result = new ScanResult(device, null, -60, 0);
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertEquals(1, found.size());
        assertEquals("00:11:22:33:AA:BB", found.get(0).getAddress());
        assertEquals("logger", found.get(0).getName());
        assertEquals(-60, found.get(0).getRssi());
        // The callback keeps the very ScanResult object under its address, not a copy.
        assertSame(result, callback.getDeviceWithAddress("00:11:22:33:AA:BB"));

        // Idling exactly the 5000 ms given to scan is enough for the scheduled stop to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void stopScanStopsAnUnfilteredScan() {
        assertTrue(client.scan(60000));
        // Without setFilterUuid the scan carries no filter at all.
        assertTrue(scanner().getActiveScans().get(0).scanFilters().isEmpty());
        client.stopScan();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanIsRefusedWithoutAPermissionBluetoothOrGps() {
        // Denying only the second listed permission is enough for scan to refuse.
        shadowOf(activity.getApplication()).denyPermissions(client.needsPermissionList()[1]);
        assertFalse(client.scan(5000));
        shadowOf(activity.getApplication()).grantPermissions(client.needsPermissionList());

        shadowOf(adapter).setEnabled(false);
        assertFalse(client.scan(5000));
        shadowOf(adapter).setEnabled(true);

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(client.scan(5000));
        // None of the three refused calls left a scan running.
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void permissionsAreCheckedAndTheWholeListRequestedWhenOneIsDenied() {
        String[] permissions = client.needsPermissionList();
        assertTrue(PermissionsUtil.checkPermissions(activity, permissions));
        // With a request code the helper also asks for permissions, but only when one is missing;
        // here none is, so nothing is requested.
        assertTrue(PermissionsUtil.checkPermissions(activity, 7, permissions));
        ShadowActivity shadowActivity = shadowOf(activity);
        assertNull(shadowActivity.getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(permissions[0]);
        assertFalse(PermissionsUtil.checkPermissions(activity, permissions));
        // The overload without a request code just reports the denial without asking.
        assertNull(shadowActivity.getLastRequestedPermission());
        assertFalse(PermissionsUtil.checkPermissions(activity, 7, permissions));
        assertEquals(7, shadowActivity.getLastRequestedPermission().requestCode);
        // The whole list is requested again under code 7, not only the denied permission.
        assertEquals(List.of(permissions), List.of(shadowActivity.getLastRequestedPermission().requestedPermissions));
    }
}
