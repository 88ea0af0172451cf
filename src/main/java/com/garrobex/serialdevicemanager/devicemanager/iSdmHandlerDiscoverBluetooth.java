package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * Classic Bluetooth discovery without the device list screen; results go to iSdmCallbackDiscoverBluetooth.
 */
public interface iSdmHandlerDiscoverBluetooth {
    boolean isScanningBluetooth();
    int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callbacksfn);
    int startDiscoverBluetooth(Context context, int type, iSdmCallbackDiscoverBluetooth callbacksfn);
    void stopDiscoverBluetooth();
}
