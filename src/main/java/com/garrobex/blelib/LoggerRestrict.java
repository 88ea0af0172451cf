package com.garrobex.blelib;

/**
 * Whether the device with this address is genuine; found by address in a SearchableList.
 */
public class LoggerRestrict {

    final String mMac;
    public boolean isGenuine;

    public LoggerRestrict(String mac, boolean isGenuine) {
        mMac = mac;
        this.isGenuine = isGenuine;
    }

    @Override
    public String toString() {
        return mMac;
    }
}
