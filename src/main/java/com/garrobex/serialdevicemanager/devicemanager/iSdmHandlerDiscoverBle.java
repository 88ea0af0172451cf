package com.garrobex.serialdevicemanager.devicemanager;



/**
 * BLE discovery without the device list screen; results go to iSdmCallbacksDiscoverBle.
 */
public interface iSdmHandlerDiscoverBle {
    boolean startDiscoverBLE();
    boolean startDiscoverBLE(long lScanPeriod);
    boolean startDiscoverBLE(boolean limitScanResult, long lScanPeriod);
    void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle callbacksfn);
    boolean stopDiscoverBLE();
    boolean isScanningBLE();
}
