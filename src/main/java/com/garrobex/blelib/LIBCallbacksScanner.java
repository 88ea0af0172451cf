/*
 * Scan events for the client: a found device, in either of two forms, with the current scan list;
 * the scan's end; an error.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * What LIBHandler reports about BLE scans.
 */
public interface LIBCallbacksScanner {
    void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList list);

    void onFoundBLEDevice(ScanResult result, BLEDeviceList list);

    void onScanFinished();

    void onErrorScanner(String message);
}
