/*
 * A BLE scan reports each found device with its RSSI, the end of the scan, and errors as text.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Results of startDiscoverBLE.
 */
public interface iSdmCallbacksDiscoverBle {
    void onFoundDeviceBLE(BluetoothDevice device, int rssi);

    void onScanFinishedBLE();

    void onErrorDiscoverBLE(String error);
}
