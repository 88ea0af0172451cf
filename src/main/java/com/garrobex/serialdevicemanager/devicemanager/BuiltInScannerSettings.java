package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Settings of one built-in reader of the handheld, as getBuiltInSettings reports them.
 */
public class BuiltInScannerSettings {
    public int builtin_type;
    public boolean constant_read_mode;
    public int reader_power;
    public int triggerScanKeyCode;
    public String region;
    public String temperature;
    public String firmware;

    public BuiltInScannerSettings(Context context) {
    }

    // Key name of the trigger-key list ("VOLUME_UP", "F1", "KEYCODE_BUTTON_L1" ...) -> key code; 0 when unknown
    public static int StringKeyToIntKey(Context context, String key) {
        String name = key.trim().toUpperCase().replace(' ', '_');
        return KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
    }
}
