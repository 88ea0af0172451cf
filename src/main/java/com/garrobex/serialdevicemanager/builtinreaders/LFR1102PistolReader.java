/*
 * Drives a handheld UHF RFID reader through UHFLongerManager, which initReader obtains lazily and
 * releaseReaderResource closes. Scans run either as one inventoryRealTime pass (startTriggerScan)
 * or as an InventoryThread loop that repeats passes while the volatile mInventoryStart flag stays
 * set. Every EPC read goes through postScanData, which applies preference-driven leading-zero
 * stripping, then the base class formatEPCData, then a trim to the last N characters before
 * handing it to BuiltInReader. setPower clamps the requested power and caches the last value the
 * device accepted, so repeated identical requests skip the device call.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handheld.UHFLonger.UHFLongerManager;
import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.List;

public class LFR1102PistolReader extends BuiltInReader {
    private UHFLongerManager manager = null;
    /**
     * Sentinel outside the clamped 0..30 range, so the first setPower call never matches the cache
     * and always reaches the device.
     */
    int iCurrentPower = -100;
    private Thread mInventoryThread;
    /**
     * Written by the calling thread and read by InventoryThread's loop condition, which is why it
     * is volatile.
     */
    public  volatile boolean mInventoryStart =false;

    LFR1102PistolReader(Context ctx) {
        super(ctx);
        this.type = 9;
        SdmHandler.gLogger.putt("LFR1102PistolReader.TYPE: %s\n", 9);
        try {
            // A missing native library is only logged, so construction still succeeds and later
            // manager calls are where any failure shows.
            System.loadLibrary("ModuleAPIJni");
        } catch (UnsatisfiedLinkError err) {
            if (SdmHandler.gLogger != null)
                SdmHandler.gLogger.putt("LFR1102PistolReader.UnsatisfiedLinkError: %s\n", err.getMessage());
        }
    }

    //*****************************************************************************************************************
   /* Returns tag data with the specified length from the end, based on its length.
        If the length is longer than the tag data, it returns the original tag data.
            #param tagData tag data
    #return tag data with the specified length*/

    private String setEPCSizeFromEnd(String tagData){
        // Preferences are read on every tag, so a settings change applies to the very next read.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if (!prefs.getBoolean("is_post_certain_epc_length", false))
            return tagData;

        int iPreEPCSize;
        String sPostLength = prefs.getString("pref_epc_data_length", "0");
        SdmHandler.gLogger.putt("LFR1102PistolReader.tagDataModification epcLength =%s\n", sPostLength);

        //setting does not have to change length, full tag data will be sent
        if (sPostLength.equals("0")) {
            SdmHandler.gLogger.putt("LFR1102PistolReader setEPCSizeFromEnd length set to FULL\n");
            return tagData;
        }

        try {
            // An unparsable length such as "abc" is logged and the tag is posted whole.
            iPreEPCSize = Integer.parseInt(sPostLength); // length
        } catch (NumberFormatException nfe) {
            SdmHandler.gLogger.putt("LFR1102PistolReader.setEPCSizeFromEnd can't parse value\n");
            return tagData;
        }

        //full tag data will be sent
        if (tagData == null || iPreEPCSize == -1) {
            SdmHandler.gLogger.putt("LFR1102PistolReader.can't setEPCSizeFromEnd\n");
            return tagData;
        }

        //tag data longer than the requested length
        if (tagData.length() > iPreEPCSize) {
            // Keeps the tail of the tag: "ABCDEF12" with a length of 4 becomes substring(4, 8) =
            // "EF12".
            tagData = tagData.substring(tagData.length() - iPreEPCSize, tagData.length());
            SdmHandler.gLogger.putt("LFR1102PistolReader.can't setEPCSizeFromEnd\n");
        } else {
            SdmHandler.gLogger.putt("LFR1102PistolReader.can't setEPCSizeFromEnd\n");
        }

        return tagData;
    }

    /**
     * Strips leading zeros when the drop_0_from_scan_data preference is on, or otherwise when the
     * posting format equals the third entry of Constants.DATA_POSTING_FORMAT_LIST. The regex keeps
     * one zero if the string is all zeros: "000123" becomes "123", "0000" becomes "0". A null tag
     * passes through untouched.
     */
    private String tagDataModification(String tagData) {
        SdmHandler.gLogger.putt("LFR1102PistolReader.tagDataModification  data =%s\n", tagData);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        //mow chcemy sclipowac jesli uzytkownik zaznaczyl pole
        if (tagData != null && prefs.getBoolean("drop_0_from_scan_data", false)) {
            tagData = tagData.replaceFirst("^0+(?!$)", "");
            SdmHandler.gLogger.putt("LFR1102PistolReader.tagDataModification drop_leading_0_from_scan_data  =%s\n", tagData);
        } else if (tagData != null) {
            // With no saved format, the R.string.hex_sdm string is the default, which only strips
            // zeros if it equals that third list entry.
            String sEpc_post_format = prefs.getString("built_in_pref_epc_post", context.getString(R.string.hex_sdm));
            //Trzeba w przypadku sdm_string zdjac wszystkie 0 wiodace
            if (sEpc_post_format.equals(Constants.DATA_POSTING_FORMAT_LIST[2])) {
                tagData = tagData.replaceFirst("^0+(?!$)", "");
                SdmHandler.gLogger.putt("LFR1102PistolReader.tagDataModification Drop leading 0for ASCII  =%s\n", tagData);
            } //if - drop leading 0
        } //if - applys only to SDM string format

        return tagData;
    }

    //*****************************************************************************************************************
    @Override
    protected void CModeCommand(boolean start) {
        SdmHandler.gLogger.putt("LFR1102PistolReader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady, start);
        // Continuous mode maps onto the InventoryThread loop; turning it off clears the flag and
        // interrupts that thread.
        if (start) {
            startConstantTriggerScan();
        } else {
            stopTriggerScan();
        }
    }

    public void closeUHF() {
        if (manager != null) {
            try {
                // stopTriggerScan only interrupts the inventory thread and does not join it, and
                // this half-second pause runs before the manager is closed.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            manager.close();
            SdmHandler.gLogger.putt("LFR1102PistolReader.closeUHF\n");
            // Clearing the field lets a later initReader fetch a fresh instance through
            // getmanager.
            manager = null;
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
        return BuiltInReader.builtInTypeToName(context, this.type);
    }

    @Override
    protected int getPower() {
        return this.power;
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

    /**
     * Creates the manager on first use; a failure from getInstance is logged and null is returned,
     * leaving the reader marked not present.
     */
    public UHFLongerManager getmanager() {
        if (manager == null) {
            try {
                manager = UHFLongerManager.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
                SdmHandler.gLogger.putt("LFR1102PistolReader.getmanager.error: %s\n", e.getMessage());
            }
        }
        return manager;
    }

    @Override
    protected void initReader() {
        SdmHandler.gLogger.putt("LFR1102PistolReader.initReader\n");
        try {
            manager = getmanager();
        } catch (Exception ex) {
            SdmHandler.gLogger.putt("LFR1102PistolReader.initReader.Exception: %s\n", ex.getMessage());
        }
        // The ready and present flags are only ever set here, never cleared, so a failed init
        // after a successful one leaves them true.
        if (manager != null) {
            bReaderPresent = true;
            bBuiltItReady = true;
        }
        SdmHandler.gLogger.putt("LFR1102PistolReader.initReader. bReaderPresent: %B\n", bReaderPresent);
    }

    @Override
    protected boolean isReaderPresent() {
        return bReaderPresent;
    }

    //*****************************************************************************************************************
    @Override
    protected void postScanData(int source_id, String sScanData) {
        SdmHandler.gLogger.putt("LFR1102PistolReader.postScanData[Type: %d]: %s\n",source_id, sScanData);
        // The order matters: zeros are stripped before formatting, and the length trim runs last,
        // on the formatted string.
        sScanData = setEPCSizeFromEnd(formatEPCData(tagDataModification(sScanData)));
        super.postScanData(source_id, sScanData);
    }


    @Override
    protected void releaseReaderResource() {
        stopTriggerScan();
        closeUHF();
    }

    @Override
    protected void setConstantRead(boolean value) {
    }

    @Override
    public void setPower(int UhfPower) {
        SdmHandler.gLogger.putt("LFR1102PistolReader.setPower: %d [cur power: %d]\n", UhfPower, iCurrentPower);
        // The cache check runs before clamping, so a request of 40 while 30 is cached is not
        // equal, is clamped to 30, and is sent to the device again.
        if (iCurrentPower == UhfPower) {
            SdmHandler.gLogger.putt("LFR1102PistolReader.setPower.return\n");
            return;
        }

        if (UhfPower < 0) UhfPower = 0;
        else if (UhfPower > 30) UhfPower = 30;

        // this.power is updated even when the manager is null or the device rejects it;
        // iCurrentPower only changes on success, so a failed write is retried on the next call.
        this.power = UhfPower;

        if (manager != null) {
            boolean bOk = manager.setOutPower((short) this.power);
            if (bOk) iCurrentPower = this.power;
            SdmHandler.gLogger.putt("LFR1102PistolReader.setPower.res:%B [cut power:%d]\n", bOk, iCurrentPower);
        }
    }

    @Override
    protected boolean setRegion(String regionName) {
        return false;
    }

    @Override
    protected void setTriggerScanKeyCode(int keyCode) {
    }
    @Override
    protected void setWakeUp(boolean value) {
    }

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("LFR1102PistolReader.startConstantTriggerScan\n");
        // The flag guard keeps a second start from spawning another inventory thread.
        if (!mInventoryStart) {
            mInventoryStart = true;
            mInventoryThread = new InventoryThread();
            mInventoryThread.start();
        }
    }

    @Override
    protected void startTriggerScan() {
        // A single scan first stops any running continuous loop, so the two do not call
        // inventoryRealTime at once.
        if (mInventoryStart) stopTriggerScan();

        SdmHandler.gLogger.putt("LFR1102PistolReader.startTriggerScan\n");
        if (manager != null) {
            List<String> epcList = manager.inventoryRealTime();

            if (epcList != null && !epcList.isEmpty())  {
                SdmHandler.gLogger.putt("LFR1102PistolReader.startTriggerScan. epc_cnt:%d\n", epcList.size());
                for (String epc : epcList) {
                    postScanData(9, epc);
                }
            } //if -data acc
        }
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt("LFR1102PistolReader.stopTriggerScan\n");
        // Clearing the flag first makes the loop exit after its current pass; the interrupt only
        // cuts short the 20 ms sleep, whose exception is caught before the flag is rechecked.
        mInventoryStart = false;
        if (null != mInventoryThread) {
            mInventoryThread.interrupt();
            mInventoryThread = null;
        }
    }

    @Override
    protected void writeEPCTagData(byte[] newEpc, byte[] accessPassword) {
    }

    /**
     * Background loop for continuous mode that reads the enclosing reader's manager and
     * mInventoryStart on each iteration.
     */
    class InventoryThread extends Thread {

        private List<String> epcList;

        @Override
        public void run() {
            super.run();
            while (mInventoryStart) {
                epcList = manager.inventoryRealTime();
                if (epcList != null && !epcList.isEmpty()) {
                    for (String epc : epcList) {
                        postScanData(9,epc);
                    }
                }
                epcList = null;
                try {
                    // A 20 ms pause between inventory passes; an interrupt ends it early but does
                    // not by itself stop the loop.
                    Thread.sleep(20);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
        }
    }
}
