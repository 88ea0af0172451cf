/*
 * Schedules a single delayed call on the main thread that asks SdmSingleton to reconnect the last
 * connected devices and logs the result as text. Starting again replaces the pending call, and
 * stopping cancels it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * "Scan and connect last device": after a delay, connects the devices that were connected last.
 */
public class AutoReconnectLastDevices {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            int result = SdmSingleton.getInstance().reconnectLastConnected(false, context);
            SdmHandler.gLogger.putt("AutoReconnectLastDevices: %s\n", SdmError.getErrorString(result));
        }
    };

    public AutoReconnectLastDevices(Context context) {
        this.context = context;
    }

    public void startSearchingLastDevices(int delayMs) {
        // Removing the old call first keeps at most one reconnect pending, so repeated starts push
        // the attempt back rather than queue several.
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, delayMs);
    }

    public void stopSearchingLastDevices() {
        handler.removeCallbacks(reconnect);
    }
}
