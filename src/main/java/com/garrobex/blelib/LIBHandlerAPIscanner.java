package com.garrobex.blelib;

/**
 * BLE scans. Found devices and the end of a scan go to LIBCallbacksScanner.
 */
public interface LIBHandlerAPIscanner {
    void SetCallbacksScanner(LIBCallbacksScanner callbacks);

    void UnregisterCallbacksScanner(LIBCallbacksScanner callbacks);

    /** Scans for BLEDevicesScanner.SCAN_PERIOD ms. */
    boolean startBLEScan();

    /** Scans for timeout ms (0: until stopBLEScan). */
    boolean startBLEScan(long timeout);

    boolean stopBLEScan();

    boolean isScanning();

    /** true: each device is reported once per scan. */
    void seScanFilter(boolean filter);

    /** true: each advertisement's bytes are logged. */
    void seScanRecordLogging(boolean log);
}
