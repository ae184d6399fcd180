/*
 * Adapts the platform scan callback. Single and batch results both go through onLeScan, which
 * stores the latest ScanResult under the device address and hands a Ble built from address, name,
 * RSSI and device to the subclass's findBle. The map is never cleared here.
 */
package com.elbetia.lib_easy_common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.elbetia.lib_easy_common.bean.Ble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ScanCallback extends android.bluetooth.le.ScanCallback {
    /**
     * Keyed by device address; a later result for the same address replaces the earlier one.
     */
    private final Map<String, ScanResult> mDeviceMap = new HashMap<>();


    public Map<String, ScanResult> getDeviceMap() {
        // Returns the live map, not a copy.
        return mDeviceMap;
    }


    public ScanResult getDeviceWithAddress(String address) {
        return mDeviceMap.get(address);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        onLeScan(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        for (ScanResult result : results) {
            onLeScan(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Failures are not forwarded to findBle; a subclass must override this method to see the
        // error code.
        super.onScanFailed(errorCode);

    }

    private void onLeScan(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        mDeviceMap.put(device.getAddress(), result);


        Ble ble = new Ble();
        ble.setAddress(device.getAddress());
        // getName can be null for a device that advertises no name.
        ble.setName(device.getName());
        ble.setRssi(result.getRssi());
        ble.setBluetoothDevice(device);
        findBle(ble);
    }

    public abstract void findBle(Ble ble);
}
