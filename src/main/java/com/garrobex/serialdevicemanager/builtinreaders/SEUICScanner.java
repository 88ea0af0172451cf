/*
 * Drives a built-in barcode scanner on devices whose model string contains "PDT-90P" by starting
 * and binding SeuicKeyService and listening for local broadcasts. initReader starts the service,
 * binds to it and registers a local receiver for scanned-code and key-down actions. Scan commands
 * go through the bound service once the connection arrives. Scanned codes are posted as reader
 * type 5. Continuous mode is emulated by a Timer that requests a scan every 3500 ms and is
 * restarted by each received code, and releaseReaderResource undoes the setup: timer, receiver,
 * binding, then service.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Timer;
import java.util.TimerTask;

public class SEUICScanner extends BuiltInReader {

    /**
     * Set only in onServiceConnected and cleared in releaseReaderResource; startTriggerScan checks
     * it for null, so a scan requested before binding completes is only logged.
     */
    SeuicKeyService mSeuicKeyServiceBinder;
    private Intent serviceIntent;

    /**
     * Set by setWakeUp; while true, a key-down with code 250 makes the receiver send a wake-up
     * local broadcast.
     */
    boolean isWakeUpEnable;
    /**
     * A non-null taskCMode marks continuous mode as running; both timer fields are assigned
     * together in startCModeTimer and cleared together in stopCModeTimer, and the receiver tests
     * taskCMode to decide whether to restart the timer.
     */
    TimerTask taskCMode = null;
    Timer timerCMode = null;

    private  ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SdmHandler.gLogger.putt("SEUICScanner:onServiceConnected !!!!\n");

            SeuicKeyService.SeuicKeyBinder binder = (SeuicKeyService.SeuicKeyBinder) iBinder;
            mSeuicKeyServiceBinder = binder.getService();
            mSeuicKeyServiceBinder.setLogger(SdmHandler.gLogger);
            // The reader is reported ready only after the service reference is stored, so binding
            // must finish before startTriggerScan can reach the service.
            bBuiltItReady = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SdmHandler.gLogger.putt("SEUICScanner:onServiceDisconnected\n");
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SdmHandler.gLogger.putt("SEUICScanner:BroadcastReceiver. Action: %s\n", action);

            if (action.equals("seuic.android.scanner.code_sdm")) {
                String code = intent.getStringExtra("code");
                // The type 5 tag matches the type set in the constructor.
                postScanData(5, code);

                // Restarting reschedules the first tick 50 ms later: a code arriving at t=0
                // triggers the next scan at about t=50 ms, then every 3500 ms, instead of waiting
                // for the old schedule.
                if (taskCMode != null) {
                    startCModeTimer();
                }
            }
            if (action.equals("seuic.android.scanner.key_down")) {
                int keyCode = intent.getIntExtra("key", -1);

                SdmHandler.gLogger.putt("SEUICScanner:ACTION_KEY_DOWN %d\n", keyCode);
                 // Only key code 250 sends the wake-up, and only while wake-up is enabled; any
                 // other key-down is only logged.
                 if (isWakeUpEnable && keyCode == 250) {
                    SdmHandler.gLogger.putt("SEUICScanner:send wake up local broadcast\n");

                    Intent wake_up_intent = new Intent("SeuicKeyService.wake up");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(wake_up_intent);
                }
            }
        }
    };

    SEUICScanner(Context Ctx) {
        super(Ctx);
        type = 5;
    }

    @Override
    protected void CModeCommand(boolean bEnable) {
        SdmHandler.gLogger.putt("SEUICScanner CModeCommand: %B\n", bEnable);
        // constant read: the timer triggers a scan now and then, and each code restarts it
        if (bEnable) startCModeTimer();
        else stopCModeTimer();
    }

    @Override
    protected void checkBatteryLevel() {
        SdmHandler.gLogger.putt("SEUICScanner. checkBatteryLevel NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected String getName() {
        return builtInTypeToName(context, type);
    }

    @Override
    public void setPower(int power) {
        this.power = power;
        SdmHandler.gLogger.putt(" SEUICScanner  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected int getPower() {
        SdmHandler.gLogger.putt(" SEUICScanner  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        return power;
    }

    @Override
    protected int getTriggerScanKeyCode() {
        return triggerScanKeyCode;
    }

    @Override
    protected int getType() {
        {return type;}
    }

    @Override
    protected void initReader() {

        String simManuf = Build.MODEL;

        // Substring match, so any model containing "PDT-90P" qualifies. releaseReaderResource
        // repeats the same test, so teardown runs only on models where setup ran.
        if (simManuf.contains("PDT-90P")) {
            bReaderPresent = true;

            SdmHandler.gLogger.putt("##########SEUICScanner.initReader.Start SeuicKeyService##########\n");

            try {
                // The intent is kept in a field because releaseReaderResource passes the same
                // intent to stopService.
                serviceIntent = new Intent(context, SeuicKeyService.class);
                context.startService(serviceIntent);
            }catch (Exception e) {
                SdmHandler.gLogger.putt("SEUICScanner.initReader.Start SeuicKeyService. Exception: %s\n", e.getMessage().toString());
            }

            try {
                // BIND_AUTO_CREATE creates the service if it is not running. The connection
                // callback arrives later, so bBuiltItReady stays false until then.
                context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException ex) {
                Log.d("ScanServiceSettings", "SEUICScanner.bindSeuicKeyService. SecurityException. " + ex.getMessage().toString());
                SdmHandler.gLogger.putt("SEUICScanner.bindSeuicKeyService. SecurityException: %s\n", ex.getMessage().toString());
            }

            IntentFilter intentFilter = new IntentFilter("seuic.android.scanner.code_sdm");
            intentFilter.addAction("seuic.android.scanner.key_down");
            // LocalBroadcastManager only delivers broadcasts sent within this process.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        } else {
            bReaderPresent = false;
            SdmHandler.gLogger.putt("SEUICScanner  NOT FOUND\n");
        }
    }

    @Override
    protected boolean isReaderPresent() {
        return bReaderPresent;
    }

    @Override
    protected void releaseReaderResource() {
        String simManuf = Build.MODEL;

        if (simManuf.contains("PDT-90P")) {
            // The timer is stopped first so no tick fires a scan while the service reference is
            // being cleared.
            stopCModeTimer();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // for example after bindService failed with SecurityException. The exception is
                // caught so the service is still stopped.
                context.unbindService(mConnection);
            } catch (IllegalArgumentException ex) {
                SdmHandler.gLogger.putt("SEUICScanner.releaseReaderResource. unbindService: %s\n", ex.getMessage());
            }
            // Nulling the reference makes any later trigger only log instead of calling the
            // released service.
            mSeuicKeyServiceBinder = null;
            context.stopService(serviceIntent);
        }
    }

    @Override
    protected void setConstantRead(boolean bEnable) {
        // Only logs; continuous reading is driven through CModeCommand.
        SdmHandler.gLogger.putt("SEUICScanner setConstantRead: %B\n", bEnable);
    }

    @Override
    protected void setTriggerScanKeyCode(int keyCode) {
        triggerScanKeyCode = keyCode;
    }

    @Override
    protected void setWakeUp(boolean bEnable) {
        SdmHandler.gLogger.putt("SEUICScanner  setWakeUp %b\n", bEnable);

        isWakeUpEnable = bEnable;
    }

    void startCModeTimer() {
        // Cancelling any running timer first means repeated calls never leave two timers firing
        // scans.
        stopCModeTimer();

        SdmHandler.gLogger.putt("SEUICScanner.startCModeTimer\n");
        taskCMode = new TimerTask() {
            @Override
            public void run() {
                SdmHandler.gLogger.putt("SEUICScanner.startCModeTimer.run()\n");
                startTriggerScan();
            }
        };

        timerCMode = new Timer();
        // The first scan comes after 50 ms, then one every 3500 ms. The task runs on the Timer's
        // own background thread, so startTriggerScan is called off the main thread.
        timerCMode.schedule(taskCMode, 50, 3500);
    }

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("SEUICScanner  startConstantTriggerScan\n");
        // Continuous scanning here is the timer loop, not a service mode.
        CModeCommand(true);
    }

    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt("SEUICScanner  startTriggerScan\n");

        if (mSeuicKeyServiceBinder != null) {
            mSeuicKeyServiceBinder.SendCommandScan();
        } else {
            SdmHandler.gLogger.putt("SEUICScanner. mSeuicKeyServiceBinder == null !!!\n");
        }
    }

    void stopCModeTimer() {
        SdmHandler.gLogger.putt("SEUICScanner.stopCModeTimer\n");
        // The two timer fields are always set and cleared together, so testing the task alone is
        // enough.
        if (taskCMode != null) {
            taskCMode.cancel();
            timerCMode.cancel();
            taskCMode = null;
            timerCMode = null;
        }
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt(" SEUICScanner  stopTriggerScan\n");
        CModeCommand(false);
    }

    @Override
    protected void writeEPCTagData(byte[] epc, byte[] data) {
        SdmHandler.gLogger.putt(" SEUICScanner  writeEPCTagData NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected String getFirmwareVersion() {return null;}
    @Override
    protected String getTemperature() {return null;}
    @Override
    protected String getRegion() {return null;}
    @Override
    protected boolean setRegion(String region) {return false;}

}
