/*
 * Answers by scanner name whether the driver supports each tag memory operation, combining the
 * ScannerHandler family tests. One private helper groups the four families that support every
 * operation except EPC writing, where only some of them qualify. All methods are static and pure.
 */
package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import com.garrobex.scanners.ScannerHandler;

/**
 * Tells from a scanner's name whether its driver can write or read tag memory.
 */
public class DeviceAbilityChecker {
    /**
     * Scanfob UHF, SUH, Scanfob HF and SNF form the group shared by the user data, AFI and NDEF
     * checks.
     */
    static boolean isScanfobRfid(String name) {
        return ScannerHandler.isDeviceScanfobUHF(name) || ScannerHandler.isDeviceSUH(name)
                || ScannerHandler.isDeviceScanfobHF(name) || ScannerHandler.isDeviceSNF(name);
    }

    public static boolean isWriteEpcSupported(String name) {
        // EPC writing covers only Scanfob UHF, SUH and EUA, so Scanfob HF and SNF are excluded.
        return ScannerHandler.isDeviceScanfobUHF(name) || ScannerHandler.isDeviceSUH(name) || ScannerHandler.isDeviceEUA(name);
    }

    public static boolean isWriteUserDataSupported(String name) {
        return isScanfobRfid(name) || ScannerHandler.isDeviceVWand(name);
    }

    public static boolean isReadUserDataSupported(String name) {
        // Reading user data is allowed for exactly the same devices as writing it.
        return isWriteUserDataSupported(name);
    }

    public static boolean isWriteAfiSupported(String name) {
        return isScanfobRfid(name);
    }

    public static boolean isWriteNdefSupported(String name) {
        // NDEF writing adds VWand and EUA to the shared group.
        return isScanfobRfid(name) || ScannerHandler.isDeviceVWand(name) || ScannerHandler.isDeviceEUA(name);
    }
}
