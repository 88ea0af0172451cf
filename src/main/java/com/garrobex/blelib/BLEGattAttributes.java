package com.garrobex.blelib;

import java.util.HashMap;

/**
 * Readable names of the GATT UUIDs this library uses, for the logs.
 */
public class BLEGattAttributes {

    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        attributes.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        attributes.put("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");
        attributes.put("20b9794f-da1a-4d14-8014-a0fb9cefb2f7", "TruConnect Mode");
        attributes.put("1cce1ea8-bd34-4813-a00a-c76e028fadcb", "TruConnect Command TX");
        attributes.put("cacc07ff-ffff-4c48-8fae-a9ef71b75e26", "TruConnect Command RX");
    }

    /**
     * Returns the name of uuid, or defaultName when it has none.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = uuid == null ? null : attributes.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
