package com.garrobex.serialdevicemanager.ble;

/**
 * Results of readHidMode / writeHidMode of a BLE scanner.
 */
public interface iHidModeCallback {
    void onReadHidModeResult(String address, int hidMode);

    void onWriteHidModeResult(String address, int result);
}
