package com.garrobex.serialdevicemanager.bluetoothspp;

import android.os.Message;

/**
 * How BluetoothService hands its messages (data, states, results) and object results (NDEF) to the
 * DeviceHandler.
 */
public interface BtServiceCmdHandlerInterface {
    void BtCmdProcData(Message msg);

    void BtCmdProcDataObj(String address, int what, Object obj);
}
