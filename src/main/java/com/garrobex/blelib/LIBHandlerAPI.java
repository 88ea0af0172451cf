package com.garrobex.blelib;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;

/**
 * Connections, reads, writes and notifications of the BLE library. The int results are 0 when
 * the request was passed on, 1 for a bad argument, 4 when the device is not connected and 6 when
 * it is already connected. Addresses are "XX:XX:XX:XX:XX:XX", UUIDs full lower-case strings; an
 * empty service UUID means the characteristic is looked up in any service.
 */
public interface LIBHandlerAPI {
    int init(Context context);

    void deinit();

    void SetCallbacks(LIBCallbacks callbacks);

    void UnregisterCallbacks(LIBCallbacks callbacks);

    void setLogger(Logger logger);

    void setLoggingMode(int mode);

    int connect(String addr, boolean autoReconnect);

    int disconnect(String addr, boolean notifyDisconnected);

    /** "all" sets every connection. */
    void setAutoConnect(String addr, boolean autoReconnect);

    /** Delay in ms between queued writes to addr ("all" for every address without its own). */
    int setWriteTimeout(String addr, long timeout);

    int readData(String addr, String charUUID);

    int readData(String addr, String serviceUUID, String charUUID);

    int writeData(String addr, String charUUID, ByteBuffer data);

    int writeData(String addr, String serviceUUID, String charUUID, ByteBuffer data);

    int writeData(String addr, String charUUID, String data);

    int writeData(String addr, String serviceUUID, String charUUID, String data);

    int setNotify(String addr, String charUUID, boolean enable);

    int setNotify(String addr, String serviceUUID, String charUUID, boolean enable);

    void setGenuine(String mac, boolean isGenuine);
}
