/*
 * Adapts a barcode engine driven through the device SDK's ScanManager to the BuiltInReader
 * contract, and only on devices whose Build.MODEL contains "XG200". initReader creates the manager
 * and a broadcast receiver, registers the receiver, keeps the trigger disabled, and then forces
 * decode, symbology, beep, LED, vibration, aim and illumination settings, saving the previous
 * result type first. Each scan command sets a trigger mode, enables the trigger and switches it on
 * or off. Each decode arrives as a broadcast, which the inner receiver reads into a shared
 * DecodeResult and passes to postScanData unless it reads "read_fail". releaseReaderResource
 * unregisters the receiver and writes the saved result type back.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import device.common.DecodeResult;
import device.common.ScanConst;
import device.sdk.ScanManager;

import java.lang.reflect.Field;

public class JanamXG200Reader extends BuiltInReader {
    protected ScanManager scanManager = null;
    ScanResultReceiver scanResultReceiver = null;
    boolean scanningEnabled = false;
    /**
     * Static, so every instance shares one result buffer; initReader creates it before the
     * receiver is registered, and each broadcast refills it.
     */
    private static DecodeResult mDecodeResult;
    /**
     * Holds 2 until initializeScannerSettings overwrites it with the manager's own result type;
     * releaseReaderResource writes this value back.
     */
    private int mBackupResultType = 2;

    JanamXG200Reader(Context context) {
        super(context);
        type = 13;
    }

    private IntentFilter createIntentFilter() {
        IntentFilter scanResultIntentFilter = new IntentFilter();

        scanResultIntentFilter.addAction("device.scanner.USERMSG");
        return scanResultIntentFilter;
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
        SdmHandler.gLogger.putt("JanamXG200Reader.initReader\n");
        // On other models the method returns before scanManager is created and leaves both ready
        // flags unset, so the scan commands, which call scanManager directly, need a successful
        // initReader first.
        if (!Build.MODEL.contains("XG200")) {
            return;
        }
        scanManager = new ScanManager() ;
        scanResultReceiver = new ScanResultReceiver();
        mDecodeResult =  new DecodeResult();
        if (scanManager != null) {
            // The three-argument registerReceiver with RECEIVER_EXPORTED only exists from API
            // 33.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(scanResultReceiver, new IntentFilter("device.common.USERMSG"), Context.RECEIVER_EXPORTED);
            }else{
                context.registerReceiver(scanResultReceiver, new IntentFilter("device.common.USERMSG"));
            }
            enableScanning(false);      // Trigger stays disabled until a scan is requested
            initializeScannerSettings();
            // The reader is reported present and ready only after the receiver is registered and
            // every setting has been applied.
            bReaderPresent = true;
            bBuiltItReady = true;
        }
    }
    @Override
    protected void CModeCommand(boolean on) {
        SdmHandler.gLogger.putt("JanamXG200Reader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady, on);
        if (on) {
            startConstantTriggerScan();
        }else{
            stopTriggerScan();
        }
    }
    @Override
    protected void releaseReaderResource() {
        SdmHandler.gLogger.putt("JanamXG200Reader.releaseReaderResource\n");
        try {
            // An unregistered receiver makes unregisterReceiver throw IllegalArgumentException; it
            // is ignored so release still clears the fields.
            context.unregisterReceiver(scanResultReceiver);
        }catch (IllegalArgumentException iae) {}
        scanResultReceiver = null;
        if (scanManager != null) {
            // Restores the result type that initializeScannerSettings replaced with 0, so the
            // device keeps its own setting once this reader lets go.
            scanManager.aDecodeSetResultType(mBackupResultType);
        }
        scanManager = null;
    }
    @Override
    protected void checkBatteryLevel() {
        SdmHandler.gLogger.putt("JanamXG200Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }
    @Override
    protected String getFirmwareVersion() { return null; }
    @Override
    protected String getTemperature() { return null; }
    @Override
    protected int getPower() { return 0; }
    @Override
    public void setPower(int pwr) {}
    @Override
    protected boolean setRegion(String region) { return false; }
    @Override
    protected String getRegion() { return null; }
    @Override
    protected int getTriggerScanKeyCode() {
        return 0;
    }
    @Override
    protected void setTriggerScanKeyCode(int keyCode) {

    }
    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG200Reader.startTriggerScan\n");
        // Mode 0 is the mode initializeScannerSettings sets, and per the existing comments it
        // reads one barcode, unlike mode 2 in startConstantTriggerScan.
        scanManager.aDecodeSetTriggerMode(0);
        enableScanning(true);       // Start: Reading barcode only once
        triggerScanning(true);      // Activate trigger

    }
    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG200Reader.startConstantTriggerScan\n");
        scanManager.aDecodeSetTriggerMode(2);
        enableScanning(true);       // Start: Reading barcodes continuously
        triggerScanning(true);      // Activate trigger

    }
    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt("JanamXG200Reader.stopTriggerScan\n");
        scanManager.aDecodeSetTriggerMode(0);
        enableScanning(false);      // Stop reading barcodes
        triggerScanning(false);     // Deactivate trigger
    }
    @Override
    protected void setConstantRead(boolean enable) {}
    @Override
    protected void writeEPCTagData(byte[] epc, byte[] accessPass) {}
    @Override
    protected void setWakeUp(boolean enable) {}
    /**
     * Records the requested state, then reads the manager's trigger-enable value and writes only
     * on a mismatch. For example, with enable=true and a reported 0 it writes 1, and with a
     * reported 1 it makes no call.
     */
    protected void enableScanning(boolean enable) {
        scanningEnabled = enable;
        boolean scanningIsEnabled= scanManager.aDecodeGetTriggerEnable() == 1;  // 1=enabled
        if (scanningIsEnabled != scanningEnabled) {
            int enableValue = enable ? 1 : 0 ;                                  // 1=enabled
            scanManager.aDecodeSetTriggerEnable(enableValue);
        }
    }
    protected void triggerScanning(boolean enable) {
        int enableValue = enable ? 1 : 0 ;      // 1=enabled
        scanManager.aDecodeSetTriggerOn(enableValue);
    }
    /**
     * Every setting follows the same read-compare-write pattern, so a value the device already
     * holds is never written again. The result type is read and saved before it is forced to 0.
     */
    protected void initializeScannerSettings() {
        mBackupResultType = scanManager.aDecodeGetResultType(); // Save setting

        // Override scanner settings
        if (scanManager.aDecodeGetTriggerMode() != 0) {
            scanManager.aDecodeSetTriggerMode(0);
        }
        if (scanManager.aDecodeGetResultType() != 0) {
            scanManager.aDecodeSetResultType(0);
        }
        // 0=Disable, 1=Enable
        if (scanManager.aDecodeGetDecodeEnable() != 1) {
            scanManager.aDecodeSetDecodeEnable(1);
        }
        ScanConst.SymbologyID.class.getFields();
        // Walks the public fields of ScanConst.SymbologyID by reflection and reads each as an int
        // symbology ID. Passing the Field itself as the object is harmless when the field is
        // static, since reflection ignores that argument then.
        for (Field field: ScanConst.SymbologyID.class.getFields()) {
            try {
                int symID = field.getInt(field);
                int enable;
                // IDs 0 and 69 map to -1 and are left as the device has them, the six listed IDs
                // are enabled, and every other ID is disabled. For example, ID 13 gives enable=1,
                // so a reported 0 leads to aDecodeSymSetEnable(13, 1), while any unlisted ID is
                // set to 0 if it is on.
                switch (symID) {
                    // Symbologies that remain unchanged
                    case 0:
                    case 69:
                        enable = -1;
                        break;
                    case 13:
                    case 33:
                    case 49:
                    case 56:
                    case 57:
                    case 58:
                        enable = 1;
                        break;
                    default:
                        enable = 0;
                        break;
                }
                if (enable != -1) {
                    int actualEnable = scanManager.aDecodeSymGetEnable(symID);
                    if (actualEnable != enable) {
                        scanManager.aDecodeSymSetEnable(symID, enable);     // 0=Disable 1=Enable
                    }
                }
            } catch (IllegalAccessException iae) {}
        }
        if (scanManager.aDecodeGetBeepEnable() != 1) {
            scanManager.aDecodeSetBeepEnable(1);
        }
        if (scanManager.aDecodeGetLedEnable() != 1) {
            scanManager.aDecodeSetLedEnable(1);
        }
        if (scanManager.aDecodeGetVibratorEnable() != 1) {
            scanManager.aDecodeSetVibratorEnable(1);
        }
        if (scanManager.aDecodeGetVibratorSuccessInterval() != 250) {
            scanManager.aDecodeSetVibratorSuccessInterval(250);
        }
        if (scanManager.aDecodeGetVibratorFailInterval() != 0) {
            scanManager.aDecodeSetVibratorFailInterval(0);
        }
        if (scanManager.aDecodeGetAimOn() != 1) {
            scanManager.aDecodeSetAimOn(1);
        }
        if (scanManager.aDecodeGetIllumOn() != 0) {
            scanManager.aDecodeSetIllumOn(0);
        }
    }
    /**
     * Receives each decode broadcast; once releaseReaderResource has cleared scanManager,
     * broadcasts are ignored. Results equal to "read_fail" in any letter case are logged but not
     * posted. Data is posted under type 13, the type set in the constructor, and any exception is
     * printed so one bad read does not end the callback abnormally.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (scanManager != null) {
                try {
                    scanManager.aDecodeGetResult(mDecodeResult);
                    String decodeData = mDecodeResult.toString();
                    SdmHandler.gLogger.putt("JanamXG200Reader ScanResultReceiver.onReceive[BarType: %s]: %s \n", mDecodeResult.symName, decodeData);
                    if (!decodeData.equalsIgnoreCase("read_fail")) {
                        JanamXG200Reader.this.postScanData(13, decodeData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
