package com.garrobex.blelib;

/**
 * Connection states of the BLE library: 0 disconnected, 1 failed, 2 connecting, 3 connected,
 * 4 lost, 5 disconnecting, 6 trying to reconnect.
 */
public class ConstBleLib {

    static final String[] STATE_NAMES = {"Disconnected", "Fail", "Connecting", "Connected", "Lost",
            "Disconnecting", "Trying"};

    public static String getStateString(int state) {
        if (state < 0 || state >= STATE_NAMES.length) {
            return "Unknown state " + state;
        }
        return STATE_NAMES[state];
    }
}
