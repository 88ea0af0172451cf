package com.garrobex.serialdevicemanager.llrp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/** Hands an LLRP reader's state changes to the DeviceHandler, on the main thread. */
public class LLRPhelper {
    /**
     * state is a connection state (0 disconnected, 1 failed, 2 connecting, 3 connected, 4 lost,
     * 6 configured, 7 disconnecting). Connected goes as message 11113 (the handler lists the
     * reader), disconnected/failed/lost as the plain connection status 113, and the others as
     * 11113 progress (5) with the text.
     */
    public static void SendMessLLRPstr(String address, int state, int arg2, String message) {
        Message msg;
        if (state == 3) msg = Message.obtain(null, 11113, 3, arg2);
        else if (state == 0 || state == 1 || state == 4) msg = Message.obtain(null, 113, state, arg2);
        else msg = Message.obtain(null, 11113, 5, arg2);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("message", message);
        msg.setData(b);
        toDeviceHandler(msg);
    }

    static void toDeviceHandler(Message msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DeviceHandler dh = SdmSingleton.getInstance().getDeviceHandler();
            if (dh != null) dh.mDHInterface.BtCmdProcData(msg);
        });
    }
}
