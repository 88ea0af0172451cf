/*
 * Events a BLEDevicesScanner raises: a found device, in either of two forms, the scan's end, and
 * errors with a code.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Events of a BLEDevicesScanner.
 */
public interface iBLEScanner {
    void onSFoundBLEDevice(BluetoothDevice device, int rssi);

    void onSFoundBLEDevice(ScanResult result);

    void onSFinishedScann();

    void onSError(int code, String message);
}
