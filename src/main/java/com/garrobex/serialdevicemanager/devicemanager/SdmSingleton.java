package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The one SdmHandler of the process; deinit() clears it so that the next getInstance() starts anew.
 */
public class SdmSingleton extends SdmHandler {
    private static SdmSingleton instance;

    public static synchronized SdmSingleton getInstance() {
        if (instance == null) {
            instance = new SdmSingleton();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }
}
