// Stand-in for the Trimble Empower UART API of the Nomad 5 "EM connector" (not available here); only the members the project calls.
package com.trimble.empower.uart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The UART service: acquireInstance connects to it and reports onUartApiConnected; it lists the
 * UARTs behind the EM connector and opens them.
 */
public class UartManager {
    static final List<UartDeviceInfo> devices = new ArrayList<>();
    static final java.util.Map<UartDeviceInfo, UartDevice> opened = new java.util.HashMap<>();
    static UartManager instance;

    public static void acquireInstance(Context context, UartApiStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance == null) instance = new UartManager();
            callback.onUartApiConnected(instance);
        });
    }

    public static void releaseInstance(UartApiStatusCallback callback) {
        callback.onUartApiDisconnected();
    }

    public UartDeviceInfo[] getDeviceInfoList() {
        synchronized (devices) {
            return devices.toArray(new UartDeviceInfo[0]);
        }
    }

    public boolean isDeviceAvailable(UartDeviceInfo info) {
        synchronized (devices) {
            return devices.contains(info);
        }
    }

    public UartDevice openDevice(UartDeviceInfo info, int baudRate, UartDevice.DataBits dataBits, UartDevice.Parity parity,
                                 UartDevice.StopBits stopBits, UartDevice.FlowControl flowControl, int xon, int xoff) {
        if (!isDeviceAvailable(info)) throw new UartException("device not available");
        UartDevice device = new UartDevice(info, baudRate);
        synchronized (opened) {
            opened.put(info, device);
        }
        return device;
    }

    public void registerAvailabilityCallback(AvailabilityCallback callback, Handler handler) { }

    public void unregisterAvailabilityCallback(AvailabilityCallback callback) { }

    public interface AvailabilityCallback {
        void onUartDeviceAvailable(UartDeviceInfo info);
        void onUartDeviceUnavailable(UartDeviceInfo info);
        void onUartDeviceRemoved(UartDeviceInfo info);
    }
}
