package com.garrobex.blelib;

import java.io.Serializable;

/**
 * One characteristic of a connected device, with the service it belongs to (UUID strings).
 */
public class ServiceCharacteristic implements Serializable {

    private final String mService;
    private final String mCharacteristic;

    public ServiceCharacteristic(String service, String characteristic) {
        mService = service;
        mCharacteristic = characteristic;
    }

    public String getService() {
        return mService;
    }

    public String getCharacteristic() {
        return mCharacteristic;
    }
}
