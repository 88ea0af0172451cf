// Stand-in for the Trimble MCS RFID v1 SDK of the Juno T41 handheld (not available here); only the members the project calls.
package com.trimble.mcs.rfid.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The reader service: init() connects and reports onAPIReady; startScan()/stopScan() switch the
 * radio and announce it with the RFID_START/STOP_SCAN_NOTIFICATION broadcasts; tags come as
 * RFID_TAG_SCANNED broadcasts with the EPC in FIELD_ID.
 */
public class RfidManager {
    static Context context;
    static RfidParameters parameters = new RfidParameters();

    public static void init(Context ctx, int mode, RfidStatusCallback callback) {
        context = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(callback::onAPIReady);
    }

    public static void deinit() {
        ready();
        context = null;
    }

    public static RfidParameters getParameters() {
        ready();
        RfidParameters copy = new RfidParameters();
        copy.readPower = parameters.readPower;
        return copy;
    }

    public static void setParameters(RfidParameters p) {
        ready();
        if (p.readPower < 0 || p.readPower > 30) throw new RfidException("power out of range");
        parameters.readPower = p.readPower;
    }

    public static RfidInfo getInfo() {
        ready();
        return new RfidInfo();
    }

    public static void startScan() {
        ready();
        context.sendBroadcast(new Intent("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION"));
    }

    public static void stopScan() {
        ready();
        context.sendBroadcast(new Intent("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION"));
    }

    static void ready() {
        if (context == null) throw new RfidException("RfidManager not initialised");
    }
}
