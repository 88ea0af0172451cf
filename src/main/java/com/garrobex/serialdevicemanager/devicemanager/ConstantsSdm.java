package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Paths, names and tables shared by the device manager. The paths are set by SdmHandler.init/setLogging.
 */
public class ConstantsSdm {
    public static String PACKAGE_NAME = "";
    public static String VER_INFO = "";
    public static boolean bLogging = false;

    public static String INTERNAL_FILES_PATH = "";
    public static String FOLDER_PATH = "";
    public static String LOG_FULLPATH = "";
    public static String DEVICE_DB_NAME = "sdm_devices.db";
    public static String DEVICE_DB_PATH = "";
    public static String PERSISTENT_FILTER_DB = "";
    public static String TABLES_WITH_TAGS_DB = "";
    public static String NF4_PACS_FORMAT_PROFILE_PATH = "";
    public static String NF4_CREDENTIALS_TYPE_PROFILE_PATH = "";
    public static String NF4_FAC_FORMAT_PROFILE_PATH = "";
    public static String NDEF_DATA_DB = "";
    public static String USER_DATA_DB = "";

    // BLE device types: the display name and the advertised-name prefix of each type, same index
    public static final String[] BlE_DEVICE_NAME = {
            "Scanfob\u00AE NFC-BB2-LE", "Scanfob\u00AE Ultra-BB2-LE", "idChamp\u00AE RS3-BLE", "BlueSnap CaBLE DB9",
            "Scanfob\u00AE 2006-LE", "idChamp-EUA", "idChamp\u00AE RS4-LE", "idChamp\u00AE 1862", "Leica DISTO",
            "idChamp\u00AE NF2 BLE", "idChamp\u00AE DX1", "idChamp\u00AE NF4", "CF-RU5103 on BlueSnap", "BlueSnap RTS",
            "iTag beacon", "idChamp-EUB4", "Digiweigh", "Prime Scales", "BlueSnap GPS", "PosiTector", "EziWeight Scales"};
    public static final String[] BlE_DEVICE_NAME_READ = {
            "BBN", "BUL", "RS3", "DB9", "OPN2006", "EUA", "RS4", "1862ULE", "DISTO", "NF2", "DX1", "NF4", "CFRU", "RTS",
            "iTAG", "EUB4", "DWP", "PS-IN", "GPS", "PosiTector", "EziWeigh"};
    // Devices a BlueSnap cable can carry; entry 0 is replaced by the device's own name
    public static final String[] BlE_ATTACHED_DEVICE = {"BlueSnap", "BlueSnap", "CF-RU5103", "BlueSnap RTS"};
}
