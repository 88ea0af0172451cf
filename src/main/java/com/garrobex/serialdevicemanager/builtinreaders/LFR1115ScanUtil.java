package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.Intent;

/**
 * Talks to the LFR1115's scan service by broadcast: init opens the barcode engine, setScanMode
 * chooses how it reports, scan triggers one read, close shuts the engine. Decoded barcodes come
 * back as "com.rfid.SCAN" broadcasts with the bytes in "data".
 */
public class LFR1115ScanUtil {
    final Context context;

    public LFR1115ScanUtil(Context context) {
        this.context = context;
    }

    void send(String action, int mode) {
        Intent intent = new Intent(action);
        if (mode >= 0) intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    public void init() { send("com.rfid.SCAN_INIT", -1); }

    public void setScanMode(int mode) { send("com.rfid.SET_SCAN_MODE", mode); }

    public void scan() { send("com.rfid.SCAN_CMD", -1); }

    public void close() { send("com.rfid.CLOSE_SCAN", -1); }
}
