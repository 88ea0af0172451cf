/*
 * Groups the manager-wide switches and sound strings with their starting values; the fields are
 * public and assigned directly, with no checks or change notices.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The manager's common settings (sounds, alarms, reconnect); loaded from and saved to the
 * preferences by SdmHandler.
 */
public class SdmCommonParams {
    public boolean bAutoReconnect = false;
    public boolean bSowBatt = true;
    public boolean bVibrateOnScan = true;
    /**
     * Each sound flag pairs with a string field (scan, scan-present, out-of-range), and all three
     * pairs start switched off with an empty string.
     */
    public boolean bSound_on_scan = false;
    public String strSoundOnScan = "";
    public boolean bSound_on_scan_present = false;
    public String strSoundOnScanPresent = "";
    public boolean bOutOfRangeAlarm = false;
    public boolean bOutOfRangeAlarmVibrate = false;
    public boolean bSoundOnOutOfRange = false;
    public String strSoundOnOutOfRange = "";
    public boolean bLaunchAppWithScanData = true;
    public boolean bScanConnectLastDevice = false;
    public boolean bWaitForConnection = false;
    public boolean bEnableTriggersOption = true;
}
