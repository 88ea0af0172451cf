package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Installed by SdmHandler.init: writes an uncaught exception to the device manager's log, then
 * hands it to the handler that was in place before (SdmHandler.androidDefaultUEH).
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Context context;

    public GlobalExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (SdmHandler.gLogger != null) {
            SdmHandler.gLogger.putt("SDM uncaught exception in thread %s:\n%s\n", thread.getName(), Log.getStackTraceString(ex));
        }
        if (SdmHandler.androidDefaultUEH != null) {
            SdmHandler.androidDefaultUEH.uncaughtException(thread, ex);
        }
    }
}
