package com.garrobex.scanners;

/**
 * Setting values shared by the drivers and the device manager's settings. Entry 0 of both posting
 * lists is "OFF" (no posting); the drivers match the other entries by index.
 */
public class Constants {
    public static final String[] DATA_POSTING_FORMAT_LIST =
            {"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "GEN-PROB1", "RFID Journal 2013"};

    public static final String[] USER_DATA_POSTING_FORMAT_LIST =
            {"OFF", "HEX", "ASCII", "DEC", "NDEF", "GEN-PROB1", "RFID Journal 2013"};

    /** Big endian first, little endian second. */
    public static final String[] DATA_POSTING_BYTE_ORDER = {"BIG ENDIAN", "LITTLE ENDIAN"};

    /** RFID part delimiters; the last one is used as the delimiter text itself. */
    public static final String[] DATA_DELIMITER_NEWPOST = {"space", "comma", "dot", "off", "\n"};
}
