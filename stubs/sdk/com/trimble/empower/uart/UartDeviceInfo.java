// Stand-in for the Trimble Empower UART API of the Nomad 5 "EM connector" (not available here); only the members the project calls.
package com.trimble.empower.uart;

import android.hardware.usb.UsbDevice;

/** A UART behind the EM connector, known by its USB device. */
public class UartDeviceInfo {
    final UsbDevice usbDevice;

    public UartDeviceInfo(UsbDevice usbDevice) { this.usbDevice = usbDevice; }

    public UsbDevice getUsbDevice() { return usbDevice; }
}
