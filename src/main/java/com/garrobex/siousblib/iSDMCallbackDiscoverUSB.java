package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * Reports of USB devices attached to or detached from the host port.
 */
public interface iSDMCallbackDiscoverUSB {
    void onFoundUSBDevice(UsbDevice device);

    void onLostUSBDevice(UsbDevice device);
}
