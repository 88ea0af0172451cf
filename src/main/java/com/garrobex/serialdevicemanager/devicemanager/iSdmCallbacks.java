package com.garrobex.serialdevicemanager.devicemanager;

/**
 * What the device manager reports to an app: scans (dataType 1 text, 2/3 bytes, 4 NDEF object),
 * connection states (0 disconnected .. 6 trying) and DEX download results.
 */
public interface iSdmCallbacks {
    void onReceiveData(String address, int dataType, int builtInType, int antenna, int rssi, Object data);

    void onConnectionStatus(String address, int state);

    void onDexDataResult(String address, DexStatus status, String message, byte[] data);
}
