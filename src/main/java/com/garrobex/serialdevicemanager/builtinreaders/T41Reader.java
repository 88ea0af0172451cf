/*
 * Drives the built-in RFID reader of devices whose model is exactly "Juno_T41" through the
 * RfidManager API and broadcast intents. init starts RfidManager with a readiness callback and
 * registers a receiver whose actions are handled by onScanComplete. A single trigger scan starts
 * the reader and arms a 1000 ms Handler timeout that stops it, and in single mode the first tag
 * cancels the timeout and stops the scan sooner. Continuous mode (cMode) starts scanning with no
 * timeout. Tags of two railcar equipment groups are posted as car numbers and all others as
 * formatted EPC data, both as type 2, and deinit shuts RfidManager down and unregisters the
 * receiver.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.trimble.mcs.rfid.v1.RfidException;
import com.trimble.mcs.rfid.v1.RfidInfo;
import com.trimble.mcs.rfid.v1.RfidManager;
import com.trimble.mcs.rfid.v1.RfidParameters;
import com.trimble.mcs.rfid.v1.RfidStatusCallback;
import com.trimble.mcs.rfid.v1.aei.AeiTag;
import com.trimble.mcs.rfid.v1.aei.Railcar;

public class T41Reader extends BuiltInReader {

    /**
     * Mirrors the reader's own start and stop notifications. Scans are stopped only while it is
     * true, so stopScan is skipped once the stop notification has already arrived.
     */
    boolean             bScanningProc;
    /**
     * True only while CModeCommand has enabled continuous mode. startTriggerScan and
     * stopTriggerScan reset it, and it decides whether a tag ends the scan.
     */
    private boolean     cMode;
    /**
     * The handler and timeoutRunnable are set together in StartTimeoutSingleScan and cleared
     * together. A non-null timeoutRunnable means a single scan is still waiting for its tag or its
     * timeout.
     */
    private Handler     mHandlerTimeout;
    private Runnable    timeoutRunnable;
    /**
     * Created and registered in init, and unregistered in deinit.
     */
    private BroadcastReceiver mRecvr;
    private IntentFilter mFilter;
//----------------------------------------------------
    private void onRfidReady() {
        // Called through the RfidStatusCallback given to RfidManager.init once the API is ready.
        // The power values are only logged, and bBuiltItReady becomes true only if reading both
        // parameters and info succeeds.
        SdmHandler.gLogger.putt("T41Reader.onRfidReady\n");

        try {
            RfidParameters param = RfidManager.getParameters();

            RfidInfo info = RfidManager.getInfo();
            SdmHandler.gLogger.putt("T41Reader.min power: %d, max power: %d, cur power: %d\n", info.getPowerMin(), info.getPowerMax(), param.getReadPower());

            bBuiltItReady = true;

        } catch (RfidException e) {
            SdmHandler.gLogger.putt("T41Reader.Error setting RFID param: %s\n", e.toString());
        }
    }
//----------------------------------------------------
    private void onScanComplete(Intent intent) {
        // Handles three actions: a scanned tag, the scan-stopped notification and the scan-started
        // notification. Any other action is ignored.
        String action = intent.getAction();
        SdmHandler.gLogger.putt("T41Reader.onScanComplete: %s\n", action);

        if(action.equals("com.sdgsystems.android.rfid.RFID_TAG_SCANNED")) {
                String rfidFieldId = intent.getStringExtra("com.sdgsystems.android.rfid.FIELD_ID");

            SdmHandler.gLogger.putt("T41Reader.onScanComplete.RFID_FIELD_ID [cMode=%B]: %s\n", cMode, rfidFieldId);

            // in single mode the first tag ends the pending timed scan
            if (!cMode) {
                // With no pending timeout, the single scan has already ended by timeout or by
                // stopTriggerScan, so the late tag is dropped without being posted.
                if (timeoutRunnable == null) {
                    SdmHandler.gLogger.putt("T41Reader.onScanComplete.return!!! \n");
                    return;
                }
                SdmHandler.gLogger.putt("T41Reader.onScanComplete.received scan in Single mode. Need to STOP \n");
                // The timeout is cancelled before stopping so its runnable cannot call stopScan a
                // second time.
                removeCallbacksFunc();

                if (bScanningProc)
                    stopScan();
            }
            AeiTag aeiTag = null;
            try {
                // If decoding throws, aeiTag stays null and the tag falls through to the EPC path
                // below.
                aeiTag = AeiTag.decodeTagData(rfidFieldId);
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("T41Reader.RfidException.%s!!! \n", ex.getMessage());
                ex.printStackTrace();
            }
            // Only equipment groups 19 and 14 are cast to Railcar and reported by car number. Any
            // other group, or a failed decode, is reported as formatted EPC data.
            if (aeiTag != null &&
                    (aeiTag.getEquipmentGroup() == 19
                            || aeiTag.getEquipmentGroup() == 14)) {
                Railcar railcar = (Railcar) aeiTag;

                SdmHandler.gLogger.putt("Railcar scanned: %s\n", railcar.getCarNumber());
                // Type 2 matches the type set in the constructor.
                postScanData(2, String.valueOf(railcar.getCarNumber()));
            } else {
                postScanData(2, formatEPCData(rfidFieldId));
            }
        } else

        if(action.equals("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION")) {
            SdmHandler.gLogger.putt("T41Reader.Scanning stopped\n");
            bScanningProc = false;
        } else if(action.equals("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION")) {
            SdmHandler.gLogger.putt("T41Reader.Scanning started\n");
            bScanningProc = true;
        }
    }

//--------------------------------------------------------------------
    T41Reader(Context Ctx) {
        super(Ctx);
        type = 2;

        // contentEquals requires the whole model string to equal "Juno_T41", unlike a substring
        // test.
        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                SdmHandler.gLogger.putt("T41Reader. 1\n" );
                // Loads the RFID library class up front. If it is missing the error is only logged
                // and construction still completes.
                Class.forName("com.trimble.mcs.rfid.v1.RfidManager");

            } catch (ClassNotFoundException e) {
                SdmHandler.gLogger.putt("Error T41Reader ClassNotFoundException %s\n", e.toString());
            }
        }
    }
//--------------------------------------------------------------------
//      stops a single scan after a 1000 ms time out
//--------------------------------------------------------------------
    void StartTimeoutSingleScan() {
        SdmHandler.gLogger.putt("T41Reader.StartTimeoutScan\n");
        // Clearing any earlier timeout first keeps at most one timeout pending.
        removeCallbacksFunc();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, and the timeout later runs on that same thread.
        mHandlerTimeout = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The fields are cleared before stopping, so a tag arriving after the timeout
                // finds no pending scan and is dropped in onScanComplete.
                timeoutRunnable = null;
                mHandlerTimeout = null;
                SdmHandler.gLogger.putt("T41Reader.timeoutRunnable.run()\n");

                if (bScanningProc)
                    stopScan();
            }
        };
        mHandlerTimeout.postDelayed(timeoutRunnable, 1000);
    }
//--------------------------------------------------------------------
    @Override
    protected void CModeCommand(boolean bEnable) {

        SdmHandler.gLogger.putt("T41Reader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady, bEnable);

        // Switching mode cancels a pending single-scan timeout, so a scan that turns continuous is
        // not cut off at 1000 ms.
        removeCallbacksFunc();

        this.cMode = bEnable;
        if (bEnable)
            startScan();
        else stopScan();

    }

    @Override
    protected void checkBatteryLevel() {
        SdmHandler.gLogger.putt("T41Reader. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    //--------------------------------------------------------------------
    public boolean deinit() {

        if (Build.MODEL.contentEquals("Juno_T41")) {
            // The timeout is cancelled before shutdown so it cannot call stopScan on a released
            // RfidManager.
            removeCallbacksFunc();
            try {
                SdmHandler.gLogger.putt("T41Reader.deinit\n");
                RfidManager.deinit();
                // The null check and reset let a repeated deinit skip unregistering the receiver
                // again.
                if (mRecvr != null) {
                    context.unregisterReceiver(mRecvr);
                    mRecvr = null;
                }
                return true;
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.RfidManager.deinit failed: %s\n", e.toString());
                // On a shutdown failure the receiver is still unregistered, and the method falls
                // through to return false.
                context.unregisterReceiver(mRecvr);
            }
        }

        return false;
    }

    @Override
    protected String getName() { return builtInTypeToName(context, type); }

//--------------------------------------------------------------------
    @Override
    public void setPower(int power) {

        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                // Read-modify-write: the current parameters are fetched so that only the read
                // power changes.
                RfidParameters param = RfidManager.getParameters();
                SdmHandler.gLogger.putt("T41Reader.set RFID power param: %d\n", power);
                // The cached power is updated before setParameters, so it holds the requested
                // value even when setting the parameters throws.
                this.power = power;

                param.setReadPower(power);
                RfidManager.setParameters(param);
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.Error setting RFID power param: %s\n", e.toString());
            }
        }
    }

//--------------------------------------------------------------------
    @Override
    protected int getPower() {

        // The cached value is returned on other models or when reading the parameters fails.
        int newPower = power;

        if (Build.MODEL.contentEquals("Juno_T41")) {

            try {
                RfidParameters param = RfidManager.getParameters();
                RfidManager.setParameters(param);
                RfidInfo info = RfidManager.getInfo();
                SdmHandler.gLogger.putt("T41Reader.min power: %d, max power: %d, cur power: %d\n", info.getPowerMin(), info.getPowerMax(), param.getReadPower());

                newPower = param.getReadPower();

            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.Error setting RFID param: %s\n", e.toString());
            }
        }

        return newPower;
    }
//--------------------------------------------------------------------
    @Override
    protected int getTriggerScanKeyCode() {
        return triggerScanKeyCode;
    }
//--------------------------------------------------------------------
    @Override
    protected int getType() { return type; }
//--------------------------------------------------------------------
    @Override
    protected void initReader() {init(context);}

//--------------------------------------------------------------------
    public boolean init(Context context) {
        SdmHandler.gLogger.putt("T41Reader.init()\n" );

        // Mode and scanning state are reset on every init, so a re-initialised reader starts idle
        // in single mode.
        cMode = false;
        bScanningProc = false;

        if (Build.MODEL.contentEquals("Juno_T41")) {
            RfidStatusCallback rfidCallback;
            try {
                rfidCallback = new RfidStatusCallback() {
                    public void onAPIReady() {
                        onRfidReady();
                    }
                };
            } catch (Exception e) {
                SdmHandler.gLogger.putt("Error initializing RFID Manager: %s\n", e.toString());
                bReaderPresent = false;
                return false;
            }

            try {
                RfidManager.init(context, 1, rfidCallback);
                // Presence means init returned without error. Readiness is signalled later through
                // onAPIReady.
                bReaderPresent = true;
                SdmHandler.gLogger.putt("===== T41Reader.Init: Ok!!! =====\n");

            } catch (RfidException e) {
                SdmHandler.gLogger.putt("Error initializing RFID Manager: %s\n", e.toString());
                bReaderPresent = false;
                return false;
            }

            //Create the receiver and filters
            mRecvr = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onScanComplete(intent);
                }
            };

            mFilter = new IntentFilter();
            mFilter.addAction("com.sdgsystems.android.rfid.RFID_TAG_SCANNED");
            mFilter.addAction("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION");
            mFilter.addAction("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION");

            // The flag-taking overload exists from API 33, and RECEIVER_EXPORTED lets broadcasts
            // sent by other apps reach the receiver.
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(mRecvr, mFilter, Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(mRecvr, mFilter);

            return true;

        } else {
            return false;
        }
    }
//--------------------------------------------------------------------
    @Override
    protected boolean isReaderPresent() {
        return bReaderPresent;
    }
    //--------------------------------------------------------------------
    @Override
    protected void releaseReaderResource() {
        deinit();
    }

//--------------------------------------------------------------------
    @Override
    protected void setTriggerScanKeyCode(int keyCode) { triggerScanKeyCode = keyCode;}

//--------------------------------------------------------------------
    @Override
    protected void setWakeUp(boolean bEnable) {
        SdmHandler.gLogger.putt("T41Reader. setWakeUp not implemented\n");
    }

//--------------------------------------------------------------------
    public boolean startScan(){
        boolean ret = false;

        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                SdmHandler.gLogger.putt("T41Reader.FRfidManager.startScan\n");

                RfidManager.startScan();
                ret = true;
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.Failed to start scan: %s\n", e.toString());
                // After a failed start, stopScan is tried to leave the reader idle. The false
                // result keeps startTriggerScan from arming a timeout.
                stopScan();
            }
        }
        return ret;
    }

    /**
     * Does nothing; continuous scanning goes through CModeCommand.
     */
    @Override
    protected void startConstantTriggerScan() {}

//--------------------------------------------------------------------
    @Override
    protected void startTriggerScan() {

        SdmHandler.gLogger.putt("T41Reader.startTriggerScan\n");

        // Single mode makes the first tag end the scan. The timeout is armed only if the scan
        // actually started.
        cMode = false;
        if (startScan())
            StartTimeoutSingleScan();
    }

//--------------------------------------------------------------------
    void removeCallbacksFunc(){

        if (mHandlerTimeout != null) {
            SdmHandler.gLogger.putt("T41Reader.removeCallbacksFuncremoveCallbacksFunc.true\n" );
            if (timeoutRunnable != null) {
                // Removing the runnable from its handler keeps a cancelled timeout from firing
                // later.
                mHandlerTimeout.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            mHandlerTimeout = null;
        } else {
            SdmHandler.gLogger.putt("T41Reader.removeCallbacksFuncremoveCallbacksFunc.false\n" );
        }
    }
//--------------------------------------------------------------------
    public boolean stopScan() {

        if (Build.MODEL.contentEquals("Juno_T41")) {
            try {
                SdmHandler.gLogger.putt("T41Reader.FRfidManager.stopScan\n");

                RfidManager.stopScan();
                // True only means the stop request was sent. bScanningProc changes when the stop
                // notification arrives.
                return true;
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.Failed to stop scan: %s\n", e.toString());
            }
        }

        return false;
    }
//--------------------------------------------------------------------
    @Override
    protected void stopTriggerScan() {
        // The mode is cleared and the timeout cancelled before stopping, so a late tag is neither
        // posted in continuous mode nor allowed to trigger a second stop.
        cMode = false;
        removeCallbacksFunc();
        stopScan();
    }
//--------------------------------------------------------------------
    @Override
    protected void writeEPCTagData(byte[] epc, byte[] data) {
        SdmHandler.gLogger.putt("T41Reader. writeEPCTagData not implemented\n");
    }
    @Override
    protected String getFirmwareVersion() {return null;}
    @Override
    protected String getTemperature() {return null;}
    @Override
    protected String getRegion() {return null;}
    @Override
    protected boolean setRegion(String region) {return false;}
    /**
     * Does nothing; continuous mode is driven through CModeCommand.
     */
    @Override
    protected void setConstantRead(boolean bEnable) { }
}
