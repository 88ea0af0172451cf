package com.garrobex.blelib;

/**
 * An entry of a BLEDeviceList (a device seen by a scan), found by its address (toString()).
 */
public interface iBLEConnectionMsg {
}
