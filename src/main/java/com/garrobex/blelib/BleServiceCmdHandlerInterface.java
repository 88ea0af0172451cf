package com.garrobex.blelib;

import android.os.Message;

/**
 * Receives every message BLEService sends to its client (LIBHandler).
 */
public interface BleServiceCmdHandlerInterface {
    void BleCmdProcData(Message msg);
}
