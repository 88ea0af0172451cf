/*
 * Drives a barcode engine through a ScanThread that reports results to this reader's Handler as
 * messages with what 1001 and the text under the key "data". iMode decides what those results
 * mean: 1 for a single scan, 2 for continuous scanning, and 0 when stopped, in which case results
 * are logged and dropped. A single scan posts one scan() call to the main looper. Continuous mode
 * runs a Timer that calls scan() every 200 ms after a 100 ms delay until stopTriggerScan cancels
 * it. Release cancels the timer, then interrupts and stops the thread.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.pda.scan.ScanThread;

import java.util.Timer;
import java.util.TimerTask;

public class LFR1102BarcodeReader extends BuiltInReader{
    private Timer scanTimer = null;
    private ScanThread scanThread = null ;
    int iMode = 0;
    LFR1102BarcodeReader(Context context) {
        super(context);
        type = 10;
        SdmHandler.gLogger.putt("LFR1102BarcodeReader.TYPE: %s\n", type);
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
        SdmHandler.gLogger.putt("LFR1102BarcodeReader.initReader\n");
        try {
            // Any exception while building the ScanThread ends init with scanThread null and both
            // ready flags unset, and the scan commands then do nothing because they check
            // scanThread for null.
            scanThread = new ScanThread(mHandler);
        }catch(Exception e) {
            SdmHandler.gLogger.putt("LFR1102BarcodeReader.initReader.error: %s\n", e.getMessage());
            return;
        }
        scanThread.start();
        bReaderPresent = true;
        bBuiltItReady = true;
    }
    @Override
    protected void CModeCommand(boolean on) {
        SdmHandler.gLogger.putt("LFR1102BarcodeReader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady, on);
        if (on) {
            startConstantTriggerScan();
        }else{
            stopTriggerScan();
        }
    }
    @Override
    protected void releaseReaderResource() {
        SdmHandler.gLogger.putt("LFR1102BarcodeReader.releaseReaderResource\n");
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread.stopScan();
        }
    }
    @Override
    protected void checkBatteryLevel() {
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
        if (scanThread != null) {
            iMode = 1;
            SdmHandler.gLogger.putt("LFR1102BarcodeReader.startTriggerScan [Mode=%d]\n", iMode);
            // scan() is posted to the main looper rather than called here, so a single scan runs
            // on the main thread, while continuous mode calls it from the Timer thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    scanThread.scan();
                }
            });
        }
    }
    @Override
    protected void startConstantTriggerScan() {
        // The null check keeps a second call from starting another timer while one is running;
        // stopTriggerScan sets the field back to null so continuous mode can start again.
        if (scanTimer == null) {
            iMode = 2;
            SdmHandler.gLogger.putt("LFR1102BarcodeReader.startConstantTriggerScan [Mode=%d]\n", iMode);
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       if (scanThread != null) {
                                           SdmHandler.gLogger.putt("LFR1102BarcodeReader.startConstantTriggerScan.scanThread.scan()\n");
                                           scanThread.scan();
                                       }
                                   }
                               },  // delay and period
                    100, // wait 100ms (.1 second) before first execution (delay)
                    200); // schedule every 200ms (.2 second) between executions (period)
        }
    }
    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt("LFR1102BarcodeReader.stopTriggerScan()\n");
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (scanThread != null) {
            scanThread.stopScan();
        }
        // With iMode at 0, results still in flight after the stop are logged by the handler but
        // not posted.
        iMode = 0;
    }
    @Override
    protected void setConstantRead(boolean enable) {}
    @Override
    protected void writeEPCTagData(byte[] epc, byte[] accessPass) {

    }
    @Override
    protected void setWakeUp(boolean enable) {

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the reader,
     * because field initializers run during construction; messages other than 1001 are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    Bundle bundle = msg.getData();
                    String str = bundle.getString("data");
                    SdmHandler.gLogger.putt("LFR1102BarcodeReader mHandler:[iMode:%d]:%s\n", iMode, str);
                    // In a single scan (iMode 1) the first result is posted and iMode drops to 0,
                    // so a second result before the next trigger is dropped; in mode 2 every
                    // result is posted and the mode stays.
                    if (iMode > 0) {
                        LFR1102BarcodeReader.this.postScanData(10, str);
                    }
                    // A single trigger scan ends after the first result
                    if (iMode == 1) {
                        iMode = 0;
                    }
                    break;
            }
        }
    };
}
