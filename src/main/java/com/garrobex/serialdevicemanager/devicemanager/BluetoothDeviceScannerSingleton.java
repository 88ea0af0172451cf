/*
 * Wraps classic Bluetooth discovery behind one shared instance. init registers a receiver for
 * found-device and discovery-finished broadcasts, and startDiscovering records the wanted device
 * type and starts the adapter's discovery. The receiver checks each found device against that type
 * before passing it, with its signal strength, to the callback given to setCallback. A finished
 * broadcast reaches the callback only once, for the discovery this class started last. deinit
 * stops discovery and unregisters the receiver.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

/**
 * Classic Bluetooth discovery for startDiscoverBluetooth: reports each found device (of the asked
 * device type: 0 any, 1 or 2 as UtilsSDM.isBLEDevice, 3 every device that speaks BLE, LE only or
 * dual) and the end of the discovery to the caller's callback.
 */
public class BluetoothDeviceScannerSingleton {
    private static BluetoothDeviceScannerSingleton instance;
    private Context context;
    private iSdmCallbackDiscoverBluetooth callback;
    private int deviceType = 0;
    private boolean scanning = false;
    // finished broadcasts still to come from discoveries cancelled by startDiscovering
    private int cancelledFinishedPending = 0;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE is what the callback gets when the intent carries no RSSI.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // Type 0 accepts every device; otherwise UtilsSDM.isBLEDevice must equal the type.
                // For DEVICE_TYPE_DUAL (3), any device whose type has the LE bit (2) set also
                // passes, so both LE-only (2 & 2) and dual (3 & 2) devices match.
                if (device != null && callback != null && (deviceType == 0 || UtilsSDM.isBLEDevice(device) == deviceType
                        || (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL && (device.getType() & BluetoothDevice.DEVICE_TYPE_LE) != 0))) {
                    callback.onFoundBluetoothDevice(device, rssi);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && cancelledFinishedPending > 0) {
                cancelledFinishedPending--;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && scanning) {
                scanning = false;
                if (callback != null) {
                    callback.onScanBluetoothFinished();
                }
            }
        }
    };

    // bNew: start over (the manager's init)
    public static synchronized BluetoothDeviceScannerSingleton getInstance(boolean bNew) {
        if (instance == null || bNew) {
            instance = new BluetoothDeviceScannerSingleton();
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    public void deinit() {
        stopDiscovering();
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }

    public int setCallback(Context ctx, iSdmCallbackDiscoverBluetooth cb) {
        if (cb == null) {
            // Returns 31 for a null callback and keeps the previous one; 0 otherwise.
            return 31;
        }
        callback = cb;
        return 0;
    }

    public int startDiscovering(int type) {
        BluetoothAdapter adapter = (context != null) ? UtilsSDM.getBluetoothAdapter(context) : null;
        if (adapter == null || !adapter.isEnabled()) {
            // Returns 22 when there is no context (before init or after deinit) or Bluetooth is
            // off, and 1 when the adapter refuses to start.
            return 22;
        }
        deviceType = type;
        if (adapter.isDiscovering()) {
            if (adapter.cancelDiscovery()) {
                cancelledFinishedPending++;
            }
        }
        scanning = adapter.startDiscovery();
        return scanning ? 0 : 1;
    }

    public void stopDiscovering() {
        BluetoothAdapter adapter = (context != null) ? UtilsSDM.getBluetoothAdapter(context) : null;
        if (adapter != null && scanning) {
            adapter.cancelDiscovery();
        }
        // scanning is cleared even without an adapter, so a later finished broadcast does not
        // reach the callback.
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }
}
