package com.garrobex.blelib;

/**
 * The devices seen by the current scan, one entry per address.
 */
public class BLEDeviceList {

    private final SearchableList<iBLEConnectionMsg> mList;

    public BLEDeviceList(SearchableList<iBLEConnectionMsg> list) {
        mList = list;
    }

    /**
     * Lists the device unless its address is listed already; returns true when it was new.
     */
    synchronized boolean add(String address, String name) {
        if (mList.get(address) != null) {
            return false;
        }
        return mList.add(new BLEDevice(address, name));
    }

    synchronized void clear() {
        mList.clear();
    }
}
