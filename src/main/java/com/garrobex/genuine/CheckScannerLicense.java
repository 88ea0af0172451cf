package com.garrobex.genuine;

/**
 * Licence checks of the scanner models SioGenuine.isLicensedScanner names. The algorithms that
 * derive a model's licence from its hardware and serial numbers are not part of this source, so
 * every check refuses: no scanner counts as licensed through them.
 */
public class CheckScannerLicense {
    public static boolean checkModelLicense(int model, String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkLi3678(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkEmdk(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkBc24(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkQrdc(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkWa7060(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkCs3678(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkCs30Cs40(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkDs457Serial(String hardwareNumber, String serialNumber) { return false; }
    public static boolean checkPartNumber(String hardwareNumber, String partNumber) { return false; }
}
