/*
 * Manages the GATT link to one device as an int state. connect and reconnect open a GATT in state
 * 2 or 6, disconnect sets 5, and link events then move it to 3, 0, 1 or 4, each change going
 * through setState. Every GATT callback is posted to one main-looper Handler, so events are
 * handled one at a time in arrival order. A read, write or descriptor write marks one pending
 * operation and arms a single timeout Runnable; the matching callback or close cancels it,
 * otherwise onOperationTimeout clears the count. Events from a GATT other than the current mGatt
 * are dropped.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The GATT connection to one device. It runs one GATT operation at a time for the command queue
 * and reports states (ConstBleLib) and GATT events to an iBLEConnection, on the main thread. An
 * operation that gets no answer within OPERATION_TIMEOUT ms is given up and reported as timed
 * out, so the queue goes on.
 */
public class BLEConnection {

    /**
     * What a connection reports to its owner.
     */
    public interface iBLEConnection {
        /** The pending operation got no answer in time. */
        void OnBleOperationTimeout(String address);

        /**
         * state is the new mState value, one of 0 to 6 as set in this class. close resets to 0
         * without calling this.
         */
        void OnBleConnectionStatus(String address, String name, int state);

        /** A GATT event (action) with the device name or characteristic UUID (info). */
        void OnBLEData(String address, String action, String info, int status, byte[] data);
    }

    /**
     * In milliseconds: a started operation with no callback after 3000 ms is handed to
     * onOperationTimeout.
     */
    static final long OPERATION_TIMEOUT = 3000;

    /**
     * These strings are the action argument of OnBLEData; owners tell events apart by comparing
     * against them.
     */
    static final String ACTION_GATT_CONNECTING = "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING";
    static final String ACTION_GATT_CONNECTED = "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_FAIL = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";
    static final String ACTION_GATT_LOST = "com.garrobex.bluetooth.le.ACTION_GATT_LOST";
    static final String ACTION_GATT_ERROR = "com.garrobex.bluetooth.le.ACTION_GATT_ERROR";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE_READ = "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ";
    static final String ACTION_DATA_AVAILABLE_CHANGED = "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED";
    static final String ACTION_GATT_CHARACTERISTIC_WRITE = "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE";
    static final String ACTION_DATA_DESCRIPTION_WRITE = "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE";

    static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * The standard client characteristic configuration descriptor (0x2902), written to switch
     * notifications or indications on or off.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The GATT status Android reports for a failed link (GATT_ERROR). */
    static final int GATT_ERROR = 133;

    private final BluetoothDevice mDevice;
    private final Context mContext;
    private final iBLEConnection mCallback;
    /**
     * Main-looper handler: the GATT callbacks, the timeout and the no-descriptor completion all
     * run through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * When true, a link that drops from state 3 with a status other than GATT_ERROR is reopened
     * with reconnect.
     */
    private boolean mAutoReconnect;
    /**
     * Null before the first open and after close; onConnectionChange compares against it to drop
     * events from an earlier GATT.
     */
    private BluetoothGatt mGatt;
    private int mState;
    /**
     * Set to 1, never incremented, by startOperation. It goes back to 0 on the answer, on the
     * timeout or on close.
     */
    private int mPendingCount;
    /**
     * The first byte of the last read or notified TRU_MODE value, widened to int; it stays 0 until
     * such a value arrives.
     */
    private int mTruMode;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the timeout that
     * startOperation posted.
     */
    private final Runnable mOperationTimeout = this::onOperationTimeout;

    public BLEConnection(BluetoothDevice device, Context context, iBLEConnection callback, boolean autoReconnect) {
        mDevice = device;
        mContext = context;
        mCallback = callback;
        mAutoReconnect = autoReconnect;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    /** The address: the key of a connection in a BLEConnectionList. */
    @Override
    public String toString() {
        return getAddress();
    }

    public int getState() {
        return mState;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public boolean isAutoReconnect() {
        return mAutoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        mAutoReconnect = autoReconnect;
    }

    /** Operations sent and not answered yet (0 or 1). */
    public int getPendingCount() {
        return mPendingCount;
    }

    /** Connecting, disconnecting or waiting for an answer. */
    public boolean isBusy() {
        // States 3, 4, 1 and 0 with nothing pending count as not busy.
        return mState == 2 || mState == 5 || mState == 6 || mPendingCount > 0;
    }

    /** The device last reported TruConnect mode 3 (remote command). */
    public boolean isRemoteCommandMode() {
        return mTruMode == 3;
    }

    public boolean connect() {
        // Returns false when connectGatt gives null. By then state 2 and the CONNECTING event have
        // already been reported.
        return open(2);
    }

    /** Drops the link, if any, and connects again. */
    public void reconnect() {
        // close frees the old GATT first so its late events fail the gatt != mGatt check. It
        // resets the state to 0 silently, and open then reports 6.
        close();
        open(6);
    }

    private boolean open(int state) {
        // The state change and the CONNECTING event are both reported before connectGatt.
        // autoConnect false asks for a direct connection attempt.
        setState(state);
        mCallback.OnBLEData(getAddress(), ACTION_GATT_CONNECTING, getName(), 0, null);
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        return mGatt != null;
    }

    public boolean disconnect() {
        if (mGatt == null) {
            return false;
        }
        // State 5 makes the following STATE_DISCONNECTED event report DISCONNECTED instead of lost
        // or failed. Without a GATT, nothing changes and false is returned.
        setState(5);
        mGatt.disconnect();
        return true;
    }

    /** Frees the GATT without reporting. */
    public void close() {
        // Cancels any pending operation and its timeout, so no timeout is reported for a closed
        // link.
        endOperation();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        // Assigned directly rather than through setState, so no status is reported.
        mState = 0;
    }

    /** Bluetooth went off: the link is gone. */
    public void onBluetoothOff() {
        // Any state but 0 counts as open, including 1 and 4. From those states, 0 and DISCONNECTED
        // are reported after close; from state 0 nothing is reported.
        boolean wasOpen = mState != 0;
        close();
        if (wasOpen) {
            setState(0);
            mCallback.OnBLEData(getAddress(), ACTION_GATT_DISCONNECTED, getName(), 0, null);
        }
    }

    /**
     * The service's reference to a GATT taken by getGatt ends here; the connection keeps and
     * closes its GATT itself.
     */
    public static void release(BluetoothGatt gatt) {
    }

    /**
     * Reads the GATT passed in, not mGatt; null gives null. There is one entry per characteristic
     * per service, so a UUID present in two services appears twice.
     */
    public ArrayList<ServiceCharacteristic> getServiceCharacteristics(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        ArrayList<ServiceCharacteristic> list = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                list.add(new ServiceCharacteristic(service.getUuid().toString(), ch.getUuid().toString()));
            }
        }
        return list;
    }

    /** The characteristic with this UUID in any service, or null. */
    BluetoothGattCharacteristic findCharacteristic(String charUUID) {
        if (mGatt == null) {
            return null;
        }
        for (BluetoothGattService service : mGatt.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                // The comparison ignores case, so an upper-case UUID string also matches. The
                // first match in the GATT's service order wins.
                if (ch.getUuid().toString().equalsIgnoreCase(charUUID)) {
                    return ch;
                }
            }
        }
        return null;
    }

    /** The characteristic with this UUID in this service, or null. */
    BluetoothGattCharacteristic findCharacteristic(String serviceUUID, String charUUID) {
        if (mGatt == null) {
            return null;
        }
        for (BluetoothGattService service : mGatt.getServices()) {
            // The service UUID match also ignores case. If several services share the UUID, each
            // one is searched in turn.
            if (service.getUuid().toString().equalsIgnoreCase(serviceUUID)) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    if (ch.getUuid().toString().equalsIgnoreCase(charUUID)) {
                        return ch;
                    }
                }
            }
        }
        return null;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        // The && skips the call when there is no GATT. The timeout is armed only when the platform
        // accepted the read.
        return mGatt != null && startOperation(mGatt.readCharacteristic(ch));
    }

    /** Writes the value already set in ch. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        return mGatt != null && startOperation(mGatt.writeCharacteristic(ch));
    }

    public void readBattery() {
        // Without the battery characteristic, nothing is read and nothing is reported.
        BluetoothGattCharacteristic ch = findCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL);
        if (ch != null) {
            readCharacteristic(ch);
        }
    }

    /**
     * Turns notifications (or indications) of ch on or off, locally and in the device's client
     * configuration descriptor. Without that descriptor, completion is reported at once.
     */
    public boolean setNotification(BluetoothGattCharacteristic ch, boolean enable) {
        // Fails without a GATT or when the platform refuses, before any descriptor is touched or
        // any operation is started.
        if (mGatt == null || !mGatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Posted rather than called, so the owner gets the completion after this method
            // returns, as it would for a real descriptor write. No pending operation is started.
            mHandler.post(() -> mCallback.OnBLEData(getAddress(), ACTION_DATA_DESCRIPTION_WRITE,
                    ch.getUuid().toString(), 0, null));
            return true;
        }
        // Indication is chosen whenever PROPERTY_INDICATE is set, even if notify is also
        // supported. For example, a characteristic with both properties gets
        // ENABLE_INDICATION_VALUE.
        boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return startOperation(mGatt.writeDescriptor(descriptor));
    }

    private boolean startOperation(boolean started) {
        if (started) {
            mPendingCount = 1;
            // A timer already armed is removed before a new one is posted, so the full 3000 ms
            // counts from the latest operation.
            mHandler.removeCallbacks(mOperationTimeout);
            mHandler.postDelayed(mOperationTimeout, OPERATION_TIMEOUT);
        }
        return started;
    }

    private void endOperation() {
        mPendingCount = 0;
        mHandler.removeCallbacks(mOperationTimeout);
    }

    private void onOperationTimeout() {
        BLEService.gLogger.putt("BLEConnection:operation timeout [%s]\n", getAddress());
        // Only the count is cleared; the GATT stays open. An answer that arrives later still runs
        // endOperation, which finds nothing left to cancel.
        mPendingCount = 0;
        mCallback.OnBleOperationTimeout(getAddress());
    }

    private void setState(int state) {
        mState = state;
        mCallback.OnBleConnectionStatus(getAddress(), getName(), state);
    }

    private void onConnectionChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mGatt) {
            return; // a GATT closed before: its events are stale
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            setState(3);
            mCallback.OnBLEData(getAddress(), ACTION_GATT_CONNECTED, getName(), status, null);
            // The result comes back through onServicesDiscovered as SERVICES_DISCOVERED.
            mGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Saved before close, because close resets mState to 0.
            int oldState = mState;
            close();
            // Traced cases: disconnect() sets 5, then DISCONNECTED with state 0. From 3 with
            // status 8, the result is 4 and LOST, followed by reconnect when auto-reconnect is on.
            // Status 133 from 2, 3 or 6 gives 1 and ERROR with no reconnect. From 2 or 6 with any
            // other status, the result is 1 and FAIL.
            if (oldState == 5 || oldState == 0) {
                setState(0);
                mCallback.OnBLEData(getAddress(), ACTION_GATT_DISCONNECTED, getName(), status, null);
            } else if (status == GATT_ERROR) {
                setState(1);
                mCallback.OnBLEData(getAddress(), ACTION_GATT_ERROR, "GATT error " + status, status, null);
            } else if (oldState == 3) {
                setState(4);
                mCallback.OnBLEData(getAddress(), ACTION_GATT_LOST, getName(), status, null);
                if (mAutoReconnect) {
                    // After state 4, reconnect reports state 6 and a new CONNECTING event.
                    reconnect();
                }
            } else {
                setState(1);
                mCallback.OnBLEData(getAddress(), ACTION_GATT_FAIL, getName(), status, null);
            }
        }
    }

    private void onData(String action, BluetoothGattCharacteristic ch, byte[] value, int status) {
        String uuid = ch.getUuid().toString();
        // The UUID string from toString is lower case, which matches TRU_MODE. For example, a
        // value starting with 0x03 sets 3, and isRemoteCommandMode becomes true.
        if (BLEDevice.TRU_MODE.equals(uuid) && value != null && value.length > 0) {
            mTruMode = value[0];
        }
        // A null value becomes an empty array, so owners always receive an array for read, changed
        // and write events.
        mCallback.OnBLEData(getAddress(), action, uuid, status, value == null ? new byte[0] : value);
    }

    // GATT calls back on a binder thread; everything is handled on the main thread, in order.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The GATT is captured with the event so onConnectionChange can detect events from a
            // closed GATT.
            mHandler.post(() -> onConnectionChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Service discovery is not counted as a pending operation, so it neither ends nor arms
            // a timeout.
            mHandler.post(() -> mCallback.OnBLEData(getAddress(), ACTION_GATT_SERVICES_DISCOVERED, getName(), status, null));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            mHandler.post(() -> {
                endOperation();
                onData(ACTION_DATA_AVAILABLE_READ, ch, value, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // This platform callback has no value argument. The value is taken from ch on the
            // callback thread and passed to the overload that posts.
            onCharacteristicRead(gatt, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            // Notifications are not answers to an operation: the pending count is left as is, and
            // the status is always 0.
            mHandler.post(() -> onData(ACTION_DATA_AVAILABLE_CHANGED, ch, value, 0));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(gatt, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The value is taken before posting, so the report uses the value as of the callback
            // rather than as of the handler run.
            byte[] value = ch.getValue();
            mHandler.post(() -> {
                endOperation();
                onData(ACTION_GATT_CHARACTERISTIC_WRITE, ch, value, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                // The report carries the owning characteristic's UUID, the same info that
                // setNotification reports when there is no descriptor.
                endOperation();
                mCallback.OnBLEData(getAddress(), ACTION_DATA_DESCRIPTION_WRITE,
                        descriptor.getCharacteristic().getUuid().toString(), status, null);
            });
        }
    };
}
