package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The common settings an app reads and sets through get/setScannerCommonSettings.
 */
public class ScannerCommonParams {
    public boolean bVibrateOnScan;
    public boolean bSowBatt;
    public boolean bAutoReconnect;
    public boolean bSound_on_scan;
    public String strSoundOnScan;
    public boolean bScanConnectLastDevice;
}
