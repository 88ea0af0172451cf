/*
 * Declares helper calls only: each sioConn request names one device by MAC address and returns an
 * int code, the hexTo calls turn a hex string into text, and the two Bluetooth calls take a
 * Context.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Helpers an app may use: Bluetooth adapter and state, tag-data converters and the command-mode requests of BLE scanners.
 */
public interface iSioUtils {
    /**
     * getBluetoothAdapter returns the platform BluetoothAdapter type; getBluetoothState gives the
     * adapter state as an int.
     */
    BluetoothAdapter getBluetoothAdapter(Context context);
    int getBluetoothState(Context context);
    String hexToRFIDJournal2013(String strIn);
    String hexToGenProb1(String hex);
    int sioConnSetBtPin(String deviceMac, String pin);
    int sioConnGetBtPin(String deviceMac);
    int sioConnGetSystemActiveTime(String deviceMac);
    int sioConnSetSystemActiveTime(String deviceMac, int value);
    int sioConnGetSystemDiscoveryName(String deviceMac);
    int sioConnGetUserStorageValue(String deviceMac);
    int sioConnGetSystemVersion(String deviceMac);
    int sioConnSendSessionKey(String deviceMac, String sessionKey);
    int sioConnStartCommandMode(String deviceMac);
    int sioConnEndCommandMode(String deviceMac);
    boolean isRooted();
}
