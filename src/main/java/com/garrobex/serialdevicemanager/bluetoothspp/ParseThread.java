/*
 * Runs a background loop that repeatedly asks a scanner to parse the bytes fed to it, and forwards
 * each non-empty parsed packet, with the scanner's device address, to a listener. Producers push
 * raw bytes through putData, optionally prefixed with a characteristic string, while run polls the
 * scanner about every 2 ms. cancel and run hand off through the shared volatile stop flag: cancel
 * sets it, then waits until run clears it on exit.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class ParseThread extends Thread {
    ScannerHandler mScanner;
    /**
     * Starts true so a cancel before run returns at once; run sets it false, and a true value
     * while running is the stop request.
     */
    private volatile boolean mStopped = true;

    public ParseThread(ScannerHandler scanner, IPacketListener listener) {
        mScanner = scanner;
        mPacketListener = listener;
        SdmHandler.gLogger.putt("create ParseThread\n");
    }

    public void cancel() {
        SdmHandler.gLogger.putt("ParseThread.cancel\n");
        // Only waits when the loop is running, since otherwise nothing would clear the flag and
        // the wait would not end.
        if (!mStopped) {
            mStopped = true;
            // wait until run() acknowledges the stop by resetting the flag
            while (mStopped == true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Restores the stopped state after run's reset, so a second cancel returns without
            // waiting.
            mStopped = true;
        }
        SdmHandler.gLogger.putt("parse thread stopped!\n");
    }

    /**
     * @param buffer packet
     */
    public void putData(ByteArrayBuffer buffer) {
        mScanner.attach(buffer);
    }

    public void run() {
        SdmHandler.gLogger.putt("parse thread run\n");
        mStopped = false;

        while (!mStopped) {

            if (mScanner.parse()) {
                ByteArrayBuffer dataFromScanner = mScanner.getDataArray();
                SdmHandler.gLogger.putt("packet parsed from scanner %s [L=%d]\n", mScanner.getDeviceAddr(), dataFromScanner.length());
                // Send packet data to clients
                if (dataFromScanner.length() > 0)
                    mPacketListener.sendDataToClients(dataFromScanner, mScanner.getDeviceAddr());
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag is the acknowledgement that cancel polls for.
        mStopped = false;
    }

    /**
     * @param characteristic - prefix placed before the data
     * @param buffer         - data to attach
     */
    public void putData(String characteristic, ByteArrayBuffer buffer) {
        // Null or empty input is ignored, so the scanner is not handed an empty buffer here.
        if (buffer == null || buffer.length() <= 0)
            return;

        if (characteristic != null && characteristic.length() > 0) {
            // add characteristic to the beginning of the data
            ByteArrayBuffer dataWithCharacteristic = new ByteArrayBuffer(0);
            // Uses the platform default charset; for example, prefix "AB" with 3 data bytes yields
            // a 5-byte combined buffer.
            byte[] ch = characteristic.getBytes();
            dataWithCharacteristic.append(ch, 0, ch.length);
            dataWithCharacteristic.append(buffer.toByteArray(), 0, buffer.length());

            // Send combined characteristic + data to scanner
            mScanner.attach_with_characteristic(dataWithCharacteristic);

        } else {
            // Send raw data to scanner
            mScanner.attach(buffer);
        }
    }

    public IPacketListener mPacketListener;

    public interface IPacketListener {
        void sendDataToClients(ByteArrayBuffer buf, String characteristic);
    }


}
