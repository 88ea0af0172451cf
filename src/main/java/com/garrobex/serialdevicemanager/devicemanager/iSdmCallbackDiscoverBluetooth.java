/*
 * Classic discovery reports each found device with its RSSI, the end of the scan, and errors as
 * text.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Results of startDiscoverBluetooth (classic discovery).
 */
public interface iSdmCallbackDiscoverBluetooth {
    void onFoundBluetoothDevice(BluetoothDevice device, int rssi);

    void onScanBluetoothFinished();

    void onErrorBluetoothDiscover(String error);
}
