// Stand-in for the vendor serial-port helper of the LFR1115 handheld (not available here); only the member the project calls.
package com.garrobex.serialdevicemanager.pda.serialport;

import java.nio.charset.StandardCharsets;

public class Tools {
    /** The first length bytes as text. */
    public static String a(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.ISO_8859_1);
    }
}
