/*
 * Holds the connections in a SearchableList, looked up by a BLEConnection's address or by index.
 * Every method is synchronized on this object, so each add, lookup or removal runs whole before
 * another starts.
 */
package com.garrobex.blelib;

/**
 * The service's open connections, one per address.
 */
public class BLEConnectionList {

    private final SearchableList<BLEConnection> mList;

    public BLEConnectionList(SearchableList<BLEConnection> list) {
        mList = list;
    }

    public synchronized boolean add(BLEConnection connection) {
        return mList.add(connection);
    }

    public synchronized BLEConnection get(String addr) {
        return mList.get(addr);
    }

    public synchronized BLEConnection get(int index) {
        return mList.get(index);
    }

    /**
     * An address that isn't listed leaves the list unchanged.
     */
    public synchronized void remove(String addr) {
        int ind = mList.indexOfKey(addr);
        if (ind >= 0) {
            mList.remove(ind);
        }
    }

    public synchronized void clear() {
        mList.clear();
    }

    public synchronized int size() {
        return mList.size();
    }
}
