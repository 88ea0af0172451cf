/*
 * Runs one LE scan at a time. Starting clears the shared scan list, starts the platform scanner
 * and posts a timed stop. Stopping, from the timer or a caller, stops the scanner and reports
 * onSFinishedScann. Each result is added to the scan list, and with the filter on only an
 * address's first sighting reaches the owner, through both onSFoundBLEDevice overloads. mScanning
 * is the one flag shared by start, stop and scan failure.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for BLE devices for a period and reports each advertisement to an iBLEScanner, then the
 * end of the scan. With the filter on, each address is reported once per scan.
 */
public class BLEDevicesScanner {

    /** Scan period in ms when none is given. */
    public static final long SCAN_PERIOD = 10000;

    private final BluetoothAdapter mAdapter;
    private final BLEDeviceList mScanList;
    private final iBLEScanner mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mLeScanner;
    private boolean mScanning;
    private boolean mFilter;
    private boolean mLogScanRecord;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending timed stop.
     */
    private final Runnable mStopScan = () -> scanLeDevice(false);

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            BLEService.gLogger.putt("BLEDevicesScanner:onScanFailed %d\n", errorCode);
            mHandler.removeCallbacks(mStopScan);
            // A failed scan ends here with onSError only; onSFinishedScann is not reported.
            mScanning = false;
            mCallback.onSError(errorCode, "BLE scan failed: " + errorCode);
        }
    };

    public BLEDevicesScanner(BluetoothAdapter adapter, BLEDeviceList scanList, iBLEScanner callback) {
        mAdapter = adapter;
        mScanList = scanList;
        mCallback = callback;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void seScanFilter(boolean filter) {
        mFilter = filter;
    }

    public void seScanRecordLogging(boolean log) {
        mLogScanRecord = log;
    }

    public boolean scanLeDevice(boolean enable) {
        return scanLeDevice(enable, SCAN_PERIOD);
    }

    /**
     * Starts a scan of period ms (0: until stopped) or stops the running one. Returns false when
     * a scan can't start (Bluetooth off) or there is none to stop.
     */
    public boolean scanLeDevice(boolean enable, long period) {
        BLEService.gLogger.putt("BLEDevicesScanner:scanLeDevice %B period=%d scanning=%B\n", enable, period, mScanning);
        // Any pending timed stop is removed before both starting and stopping.
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            if (mScanning) {
                return false;
            }
            // The LE scanner is requested only while the adapter is enabled; when it is off, error
            // code 1 goes to onSError.
            mLeScanner = mAdapter.isEnabled() ? mAdapter.getBluetoothLeScanner() : null;
            if (mLeScanner == null) {
                mCallback.onSError(1, "Bluetooth is off");
                return false;
            }
            // Clearing the list makes every address count as new in this scan for the filter.
            mScanList.clear();
            mScanning = true;
            // A period of 0 or less posts no timer, so the scan runs until scanLeDevice(false).
            if (period > 0) {
                mHandler.postDelayed(mStopScan, period);
            }
            mLeScanner.startScan(mScanCallback);
            return true;
        }
        if (!mScanning) {
            return false;
        }
        mScanning = false;
        // With the adapter off, stopScan is skipped, but the end of the scan is still reported.
        if (mAdapter.isEnabled()) {
            mLeScanner.stopScan(mScanCallback);
        }
        mCallback.onSFinishedScann();
        return true;
    }

    private void onFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        if (mLogScanRecord && record != null) {
            BLEService.gLogger.putt("BLEDevicesScanner:[%s] rssi=%d record:\n", device.getAddress(), result.getRssi());
            BLEService.gLogger.putHex(record.getBytes());
        }
        // The add always runs, so the list collects every address even with the filter off. The
        // name comes from the scan record, or is null when the result has none.
        boolean isNew = mScanList.add(device.getAddress(), record == null ? null : record.getDeviceName());
        // With the filter on, a second result for the same address is dropped; with it off, every
        // advertisement is passed on.
        if (mFilter && !isNew) {
            return;
        }
        // Both overloads are called for every result that is passed on.
        mCallback.onSFoundBLEDevice(device, result.getRssi());
        mCallback.onSFoundBLEDevice(result);
    }
}
