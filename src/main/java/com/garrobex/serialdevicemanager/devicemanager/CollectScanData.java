package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * Holder of the "collect scan data" option's context; SdmHandler creates it at init.
 */
public class CollectScanData {
    final Context context;

    public CollectScanData(Context context) {
        this.context = context;
    }
}
