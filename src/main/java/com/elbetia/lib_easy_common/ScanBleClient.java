/*
 * Runs a timed Bluetooth LE scan from an Activity and sends results to the supplied callback. The
 * constructor gets the adapter from the system BluetoothManager. scan first checks the runtime
 * permissions, that Bluetooth is enabled and that the GPS provider is on; it then starts a
 * low-latency scan, filtered by one service UUID when filterUuid is set. A main-looper Handler
 * calls stopScan after the timeout, and stopScan repeats the same three checks. Both scan and
 * stopScan are synchronized on the instance, and filterUuid must be set before scan for it to
 * apply.
 */
package com.elbetia.lib_easy_common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.elbetia.lib_easy_common.utils.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanBleClient {
    private final Activity activity;
    /**
     * Callback for scan operations
     */
    private final ScanCallback scanCallback;
    /**
     * Null or empty means no filter. Any other value must parse with UUID.fromString, or scan
     * throws IllegalArgumentException after the scanner has been fetched.
     */
    private String filterUuid;

    public void setFilterUuid(String filterUuid) {
        this.filterUuid = filterUuid;
    }

    /**
     * Bluetooth adapter
     */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Bound to the main looper, so the delayed stop runs on the UI thread whichever thread called
     * scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ScanBleClient(Activity activity,
                         ScanCallback callback) {
        this.activity = activity;
        this.scanCallback = callback;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on devices without Bluetooth, and isBluetoothOpened checks for that
        // before anything uses it.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public static final int PERMISSION_REQUEST_CODE = 1001;

    @SuppressLint("MissingPermission")
    private boolean checkBlePermissions() {
        // Uses the overload that only checks and never requests, so it is true only when every
        // permission in needsPermissionList is already granted.
        return PermissionsUtil.checkPermissions(activity, needsPermissionList());
    }

    /**
     * Permissions needed for BLE scanning; Android 12 and later also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    public String[] needsPermissionList() {
        // On API 31 and above the list has three entries; below that it holds only fine location.
        List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permList.add(Manifest.permission.BLUETOOTH_SCAN);
            permList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return permList.toArray(new String[0]);
    }

    private boolean checkGPSIsOpened() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with network location enabled but GPS off
        // fails this check.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isBluetoothOpened() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean scan(long timeoutMillis) {
        boolean basePermission = checkBlePermissions();
        if (!basePermission) {
            return false;
        }
        if (!isBluetoothOpened()) {
            return false;
        }
        if (!checkGPSIsOpened()) {
            return false;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        List<ScanFilter> scanFilters = new ArrayList<>();
        // An empty filter list makes the scan report every advertiser it sees.
        if (filterUuid != null && !"".equals(filterUuid)) {
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(filterUuid))).build();
            scanFilters.add(scanFilter);
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        // The stop is posted rather than run now, and when it runs it passes through the same
        // three checks as a manual stopScan. An earlier scan's pending stop is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopScan, timeoutMillis);
        return true;
    }


    /**
     * Scanning stops
     */
    @SuppressLint("MissingPermission")
    public synchronized void stopScan() {
        // If a permission was revoked or Bluetooth was turned off since the scan started, this
        // returns without calling the platform stopScan.
        boolean basePermission = checkBlePermissions();
        if (!basePermission) {
            return;
        }
        if (!isBluetoothOpened()) {
            return;
        }
        if (!checkGPSIsOpened()) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Must be the same callback instance that was passed to startScan, which the final field
        // guarantees.
        bluetoothLeScanner.stopScan(scanCallback);
    }
}
