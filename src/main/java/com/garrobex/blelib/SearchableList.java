package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * A list whose elements are also found by key: an element's key is its toString() (an address,
 * for example).
 */
public class SearchableList<T> extends ArrayList<T> {

    /**
     * Returns the first element whose key equals key, or null.
     */
    public T get(String key) {
        int ind = indexOfKey(key);
        return ind < 0 ? null : get(ind);
    }

    /**
     * Replaces the first element whose key equals key and returns its index, or returns -1 and
     * leaves the list unchanged when there is none.
     */
    public int set(String key, T element) {
        int ind = indexOfKey(key);
        if (ind >= 0) {
            set(ind, element);
        }
        return ind;
    }

    int indexOfKey(String key) {
        for (int i = 0; i < size(); i++) {
            T element = get(i);
            if (element != null && element.toString().equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
