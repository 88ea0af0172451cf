package com.garrobex.blelib;

/**
 * Kinds of commands in the BLE command queue. The ordinal travels in the service's result
 * messages ("cmd_type").
 */
public enum BLEcmdType {
    CONNECT,
    DISCONNECT,
    NOTIFY,
    READ,
    WRITE_STRING,
    WRITE_BYTES
}
