package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * A list whose items can also be found by key. The key of an item is its toString()
 * (a device's address, a tag's EPC, ...).
 */
public class SearchableList<T> extends ArrayList<T> {

    public int indexOf(String key) {
        for (int i = 0; i < size(); i++) {
            T item = get(i);
            if (item != null && item.toString().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public T get(String key) {
        int i = indexOf(key);
        return (i < 0) ? null : get(i);
    }

    public T remove(String key) {
        int i = indexOf(key);
        return (i < 0) ? null : remove(i);
    }

    // Replaces the item stored under key; returns its index, or -1 when no item has that key
    public int set(String key, T item) {
        int i = indexOf(key);
        if (i >= 0) {
            set(i, item);
        }
        return i;
    }
}
