// Stand-in for the devices behind the Nomad 5 EM connector: a run attaches one (a USB device),
// and what it sends is read from its opened UartDevice (stubs/sdk/com/trimble/empower/uart).
package com.trimble.empower.uart;

import android.hardware.usb.UsbDevice;

public class EmConnectorStandIn {
    public static UartDeviceInfo attach(UsbDevice usbDevice) {
        UartDeviceInfo info = new UartDeviceInfo(usbDevice);
        synchronized (UartManager.devices) {
            UartManager.devices.add(info);
        }
        return info;
    }

    /** The device sends bytes; false while the app has not opened it. */
    public static boolean send(UartDeviceInfo info, byte[] bytes) {
        UartDevice device;
        synchronized (UartManager.opened) {
            device = UartManager.opened.get(info);
        }
        if (device == null || !device.open) return false;
        device.receive(bytes);
        return true;
    }
}
