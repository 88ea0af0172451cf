package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * Keeps only the last maxSize items added; the oldest ones are dropped.
 */
public class LimitedSizeQueue<T> extends ArrayList<T> {
    private final int maxSize;

    public LimitedSizeQueue(int size) {
        this.maxSize = size;
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        while (size() > maxSize) {
            remove(0);
        }
        return added;
    }
}
