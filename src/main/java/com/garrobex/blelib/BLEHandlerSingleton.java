package com.garrobex.blelib;

/**
 * The one LIBHandler of the application (with its own scan list).
 */
public class BLEHandlerSingleton extends LIBHandler {

    private static BLEHandlerSingleton sInstance;

    private BLEHandlerSingleton() {
        super(new BLEDeviceList(new SearchableList<iBLEConnectionMsg>()));
    }

    public static synchronized BLEHandlerSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new BLEHandlerSingleton();
        }
        return sInstance;
    }
}
