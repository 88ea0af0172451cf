/*
 * Adapts the scanner reached through the system service named "ScannerService" to the
 * BuiltInReader contract, on devices whose model contains "XG3". initReader calls initScanner,
 * which registers the broadcast receiver, looks up the service, initializes its decode API, waits
 * 500 ms, then sets decode enable, result type, trigger mode and five symbologies. Trigger
 * commands change the trigger mode and trigger state over the binder. Each decode broadcast makes
 * the inner receiver fetch the result into a shared static DecodeResult and post it as type 8
 * unless it is "read_fail". Release unregisters the receiver, deinitializes the API and clears the
 * service reference.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import device.scanner.DecodeResult;
import device.scanner.IScannerService;

public class JanamXG3Reader extends BuiltInReader {
    /**
     * Static and shared by all instances: set by initScanner, cleared by releaseReaderResource,
     * and null-checked by the receiver before each fetch.
     */
    private static IScannerService iScanner;
    private static DecodeResult mDecodeResult = new DecodeResult();
    ScanResultReceiver m_bcastReceiver = new ScanResultReceiver();
    JanamXG3Reader(Context context) {
        super(context);
        type = 8;
    }

    private IntentFilter createIntentFilter() {
        IntentFilter scanResultIntentFilter = new IntentFilter();

        scanResultIntentFilter.addAction("device.scanner.USERMSG");
        return scanResultIntentFilter;
    }

    public class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (iScanner != null) {
                try {
                    mDecodeResult.recycle();
                    iScanner.aDecodeGetResult(mDecodeResult);
                    String decodeData = mDecodeResult.toString();

                    SdmHandler.gLogger.putt("ScanResultReceiver.onReceive: %s\n", decodeData);
                    // "read_fail" is matched in any letter case; such results are logged but not
                    // posted.
                    if (!decodeData.equalsIgnoreCase("read_fail")) {
                        JanamXG3Reader.this.postScanData(8, decodeData);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initScanner() throws RemoteException {
        SdmHandler.gLogger.putt("JanamXG3Reader.initScanner\n");
        if (Build.VERSION.SDK_INT >= 33) {
            // The receiver is registered before the service lookup, so it stays registered even
            // when the lookup below finds no service.
            context.registerReceiver(m_bcastReceiver, createIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(m_bcastReceiver, createIntentFilter());
        }
        // The generated AIDL asInterface returns null for a null binder, so when no such service
        // exists iScanner stays null and neither ready flag is set.
        iScanner = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));
        if (iScanner != null) {
            iScanner.aDecodeAPIInit();
            try {
                // The decode API gets a 500 ms pause after init before any setting is written; an
                // interrupt only cuts the pause short.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            iScanner.aDecodeSetDecodeEnable(1);
            iScanner.aDecodeSetResultType(0);
            iScanner.aDecodeSetTriggerMode(0);
            // Only these five symbology IDs are switched on; all others keep whatever state the
            // service already holds.
            iScanner.aDecodeSymSetEnable(56, 1);
            iScanner.aDecodeSymSetEnable(57, 1);
            iScanner.aDecodeSymSetEnable(49, 1);
            iScanner.aDecodeSymSetEnable(24, 1);
            iScanner.aDecodeSymSetEnable(13, 1);
            bReaderPresent = true;
            bBuiltItReady = true;
        }
    }

    @Override
    protected int getType() {
        return type;
    }

    @Override
    protected String getName() {
        return BuiltInReader.builtInTypeToName(context, type);
    }

    @Override
    protected boolean isReaderPresent() {
        return bReaderPresent;
    }

    @Override
    protected void initReader() {
        SdmHandler.gLogger.putt("JanamXG3Reader.initReader\n");
        if (!android.os.Build.MODEL.contains("XG3")) {
            return;
        }

        try {
            initScanner();
            // If a RemoteException stops initScanner partway, it is printed and this assignment is
            // skipped.
            bReaderPresent = iScanner != null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void CModeCommand(boolean on) {
        SdmHandler.gLogger.putt("JanamXG3Reader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady, on);
        if (on) {
            startConstantTriggerScan();
        }else{
            stopTriggerScan();
        }
    }

    @Override
    protected void releaseReaderResource() {
        SdmHandler.gLogger.putt("JanamXG3Reader.releaseReaderResource\n");
        // Assumes initScanner registered the receiver; Context.unregisterReceiver throws
        // IllegalArgumentException for one that is not registered, and nothing here catches it.
        context.unregisterReceiver(m_bcastReceiver);
        if (iScanner != null) {
            try {
                iScanner.aDecodeAPIDeinit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        iScanner = null;
    }

    @Override
    protected void checkBatteryLevel() {
        SdmHandler.gLogger.putt("JanamXG3Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected String getFirmwareVersion() {
        return null;
    }

    @Override
    protected String getTemperature() { return null; }

    @Override
    protected int getPower() { return  0;}

    @Override
    public void setPower(int pwr) {

    }

    @Override
    protected boolean setRegion(String region) {
        return false;
    }

    @Override
    protected String getRegion() {
        return null;
    }

    @Override
    protected int getTriggerScanKeyCode() {
        return 0;
    }

    @Override
    protected void setTriggerScanKeyCode(int keyCode) {

    }

    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG3Reader.startTriggerScan\n");
        try {
            // A single scan sets mode 1 and turns the trigger on. iScanner is used without a null
            // check, so this needs a successful initReader, and only RemoteException is caught.
            iScanner.aDecodeSetTriggerMode(1);
            iScanner.aDecodeSetTriggerOn(1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG3Reader.startConstantTriggerScan\n");
        try {
            // Continuous mode only switches the trigger mode to 2 and does not turn the trigger on
            // itself.
            iScanner.aDecodeSetTriggerMode(2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG3Reader.stopTriggerScan\n");
        try {
            // Stopping only turns the trigger off and leaves the trigger mode as the last start
            // call set it.
            iScanner.aDecodeSetTriggerOn(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setConstantRead(boolean enable) {

    }

    @Override
    protected void writeEPCTagData(byte[] epc, byte[] accessPass) {

    }

    @Override
    protected void setWakeUp(boolean enable) {

    }
}
