/*
 * Mutable holder for one scanned device, filled through setters; it keeps the platform device
 * handle next to the address, name and signal strength copied out of the scan result.
 */
package com.elbetia.lib_easy_common.bean;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE device seen by a scan.
 */
public class Ble {
    private String address;
    private String name;
    /**
     * Scan signal strength, a negative number such as -60 in the scan test.
     */
    private int rssi;
    private BluetoothDevice bluetoothDevice;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
