package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * How the device manager names USB devices: the address is "PID:0x6FA0\nVID:0x403" (stays the
 * same when the device is plugged in again), the name is the system's device path.
 */
public class SioUSBUtils {
    public static String getUSBDeviceAddress(UsbDevice device) {
        return (device == null) ? "" : String.format("PID:0x%X\nVID:0x%X", device.getProductId(), device.getVendorId());
    }

    public static String getUSBDeviceName(UsbDevice device) {
        return (device == null) ? "" : device.getDeviceName();
    }
}
