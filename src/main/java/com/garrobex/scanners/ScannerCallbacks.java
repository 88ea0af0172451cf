package com.garrobex.scanners;

/**
 * What a scanner driver reports to its host (the Serial Device Manager). SendMessage carries the
 * device address, a message code and its arguments; MgapPushVariable hands on a named value.
 */
public interface ScannerCallbacks {
    void SendMessage(String strAddress, int what, int arg1, int arg2, Object obj);

    void MgapPushVariable(String strAddress, String strMgapName, String strMgapValue);
}
