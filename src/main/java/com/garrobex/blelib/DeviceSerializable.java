package com.garrobex.blelib;

import java.io.Serializable;

/**
 * A connected device as listed in the service's connection notice.
 */
public class DeviceSerializable implements Serializable {

    final String mAddress;
    final String mName;

    public DeviceSerializable(String address, String name) {
        mAddress = address;
        mName = name;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
