package com.garrobex.serialdevicemanager.utilssio;

/**
 * Conversions between text and bytes.
 */
public class DataConverter {
    // "0A1b" -> {0x0A, 0x1B}; an odd last digit is ignored
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
