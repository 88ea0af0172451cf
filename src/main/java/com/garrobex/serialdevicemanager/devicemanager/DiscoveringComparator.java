package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Orders devices as discovery finds them: the most recently seen first.
 */
public class DiscoveringComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice a, SioDevice b) {
        return Long.compare(b.getDiscoverTime(), a.getDiscoverTime());
    }
}
