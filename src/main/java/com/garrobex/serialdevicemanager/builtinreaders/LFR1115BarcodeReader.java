/*
 * Runs a barcode scanner through LFR1115ScanUtil, with results arriving as "com.rfid.SCAN"
 * broadcasts whose "data" byte array is turned into a string by Tools.a. iMode decides what the
 * scan receiver does: 0 drops results, 1 posts one result and then closes the scanner, and 2 posts
 * every result while a Timer calls scan repeatedly. initReader registers the scan and battery
 * receivers and creates scanUtil, and releaseReaderResource unregisters both and closes
 * everything. Battery-changed broadcasts are forwarded to the device handler as a level.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.pda.serialport.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class LFR1115BarcodeReader extends BuiltInReader {

    private LFR1115ScanUtil scanUtil;
    private Timer scanTimer = null;
    /**
     * Written by the scan-start and stop methods and read by the scan receiver on each broadcast.
     */
    int iMode = 0;//0-IDLE,1-SingleMode, 2-TimerMode;
    int level;

    LFR1115BarcodeReader(Context ctx) {
        super(ctx);
        this.type = 12;
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.TYPE: %s\n", 12);
    }

    //*****************************************************************************************************************
    @Override
    protected void CModeCommand(boolean start) {
        //wlaczamy wylaczamy tryb "continuous"
        SdmHandler.gLogger.putt("LFR1115BarcodeReader [bBuiltItReady:%B] CModeCommand: %B\n",bBuiltItReady, start);
        if (start) {
            startConstantTriggerScan();//tu dla LFR1115
        } else {
            stopTriggerScan();//tu dla LFR1115
        }
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.CModeCommand.end. iMode:%d\n",iMode);
    }

    @Override
    protected void releaseReaderResource(){
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.releaseReaderResource\n");
        // unregisterReceiver throws if the receiver was never registered, so initReader must have
        // run first.
        context.unregisterReceiver(receiver);
        context.unregisterReceiver(batteryReceiver);
        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (null != scanUtil){
            scanUtil.close();
            scanUtil = null;
        }
    }

    @Override
    protected void checkBatteryLevel() {
    }

    @Override
    protected String getFirmwareVersion() {
        return null;
    }

    @Override
    protected String getName() {
        return BuiltInReader.builtInTypeToName(context, this.type);//tu dla LFR1115
    }

    @Override
    protected int getPower() {
        return 0;
    }

    @Override
    protected String getRegion() {
        return null;
    }

    @Override
    protected String getTemperature() {
        return null;
    }

    @Override
    protected int getTriggerScanKeyCode() {
        return 0;
    }

    @Override
    protected int getType() {
        return this.type;
    }

    @Override
    protected void initReader() {
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.initReader\n");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rfid.SCAN");
        // From API 33 on, a runtime receiver must state whether it is exported. The scan receiver
        // is exported (the scan service is another app); the battery one is not.
        if(Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        if(Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(batteryReceiver, batteryFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(batteryReceiver, batteryFilter);
        }
        if (scanUtil == null) {
            // The scanner is closed right after creation, so it stays idle until a scan start
            // calls init again; bBuiltItReady is only set when scanUtil is created here.
            scanUtil = new LFR1115ScanUtil(context);
            scanUtil.close();
            bBuiltItReady = true;
        }
        bReaderPresent = true;
    }

    @Override
    protected boolean isReaderPresent() {
        return bReaderPresent;
    }

    @Override
    protected void setConstantRead(boolean value) {
    }

    @Override
    protected boolean setRegion(String region) {
        return false;
    }

    @Override
    public void setPower(int power) {
    }

    @Override
    protected void setTriggerScanKeyCode(int keyCode) {}

    @Override
    protected void setWakeUp(boolean value) {}

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.startConstantTriggerScan\n");
        // A non-null scanTimer means continuous scanning is already running, so a repeated start
        // does nothing.
        if (null == scanTimer) {
            scanUtil.init();
            scanUtil.setScanMode(0);
            iMode = 2;
            final Timer timer = new Timer();
            scanTimer = timer;

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdmHandler.gLogger.putt("LFR1115BarcodeReader.startConstantTriggerScan.postDelayed.run() [mode: %d]\n", iMode);
                    // If stopTriggerScan or another start replaced scanTimer during the 50 ms
                    // delay, this stale run does nothing; scheduling on a cancelled Timer would
                    // throw IllegalStateException.
                    if (timer != scanTimer)
                        return;
                    // The first scan comes 100 ms after scheduling and then every 200 ms, so
                    // roughly 150 ms after the start call.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            if (null != scanUtil)
                                scanUtil.scan();
                        }
                    }, 100, 200);
                }
            }, 50); //delay 50ms
        }
    }

    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.startTriggerScan\n");
        if (null != scanUtil) {
            scanUtil.init();
            scanUtil.setScanMode(0);
            iMode = 1;
            // Single mode: the receiver posts the first result that arrives and then closes the
            // scanner itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanUtil.scan();
                }
            }, 50); //delay 50ms
        }
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt("LFR1115BarcodeReader.stopTriggerScan\n");
        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Closing the scanner here also ends a pending single scan; scanUtil is kept for the next
        // start.
        if (null != scanUtil)
            scanUtil.close();
        // Back to idle, so broadcasts still in flight are dropped by the receiver.
        iMode = 0;
    }

    @Override
    protected void writeEPCTagData(byte[] newEpc, byte[] accessPassword){}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            byte[] barocde = intent.getByteArrayExtra("data");
            if (null != barocde) {
                String sScan = Tools.a(barocde, barocde.length);
                SdmHandler.gLogger.putt("LFR1115BarcodeReader receiver.[iMode=%d]:%s\n", iMode, sScan);
                // Results that arrive while idle are logged but not posted.
                if (iMode >0)
                    postScanData(12, sScan);

                // Ends single mode after one result, so later broadcasts are dropped until the
                // next start.
                if (iMode == 1) {
                    SdmHandler.gLogger.putt("LFR1115BarcodeReader receiver.killService after SingleMode\n");
                    if (null != scanUtil)
                        scanUtil.close();
                    iMode = 0;
                }
            }
        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level defaults to 0 when the broadcast carries no "level" extra.
            level = intent.getIntExtra("level", 0);
            SdmHandler.gLogger.putt("LFR1115BarcodeReader batteryReceiver level = %s\n", level);
            SdmSingleton.getInstance().getDeviceHandler().onBatteryLevel("LFR1115 Battery ", level);
        }
    };

}
