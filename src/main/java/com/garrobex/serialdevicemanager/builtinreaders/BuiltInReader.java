/*
 * Base of the handheld's built-in readers: subclasses implement the abstract SDK operations. The
 * shared code names a reader type, reformats an EPC according to the user's posting preference,
 * and feeds a scan into the same message path that device data uses. The fields hold per-reader
 * state that BuiltInReaderManager reads and writes directly in this package.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A scanner built into the handheld. Subclasses drive the vendor SDK; postScanData hands a scan to
 * the DeviceHandler as built-in data (message 312, arg1 = reader type) of the reader's device,
 * which is listed under the reader's name.
 */
public abstract class BuiltInReader {
    protected Context context;
    protected int type;
    /**
     * Defaults to 15 until a subclass changes it.
     */
    protected int power = 15;
    protected int triggerScanKeyCode;
    /**
     * BuiltInReaderManager.releaseResource clears this flag and bBuiltItReady on every reader;
     * isBuiltInReady reports bBuiltItReady.
     */
    protected boolean bReaderPresent;
    protected boolean bBuiltItReady;
    /**
     * Set by BuiltInReaderManager.setConstantRead and read back by getConstantRead; procInventory
     * is handled the same way by setProcInvetory and getProcInvetory.
     */
    boolean constantRead;
    boolean procInventory;

    BuiltInReader(Context context) {
        this.context = context;
    }

    protected abstract int getType();
    protected abstract String getName();
    protected abstract boolean isReaderPresent();
    protected abstract void initReader();
    protected abstract void releaseReaderResource();
    protected abstract void CModeCommand(boolean enable);
    protected abstract void checkBatteryLevel();
    protected abstract String getFirmwareVersion();
    protected abstract String getTemperature();
    protected abstract int getPower();
    protected abstract void setPower(int power);
    protected abstract String getRegion();
    protected abstract boolean setRegion(String region);
    protected abstract int getTriggerScanKeyCode();
    protected abstract void setTriggerScanKeyCode(int keyCode);
    protected abstract void setWakeUp(boolean enable);
    protected abstract void setConstantRead(boolean enable);
    protected abstract void startTriggerScan();
    protected abstract void startConstantTriggerScan();
    protected abstract void stopTriggerScan();
    protected abstract void writeEPCTagData(byte[] epc, byte[] data);

    /**
     * The context is not used, so the manager passes null. An unknown type yields a generic name,
     * for example type 3 gives "Built-in reader 3". The returned string is also the address that
     * postScanData files scans under.
     */
    public static String builtInTypeToName(Context context, int type) {
        switch (type) {
            case 2: return "Juno T41 RFID";
            case 5: return "PDT-90P";
            case 8: return "XG3 Barcode";
            case 9: return "LFR1102 UHF";
            case 10: return "LFR1102 Barcode";
            case 12: return "LFR1115 Barcode";
            case 13: return "XG200 Barcode";
            default: return "Built-in reader " + type;
        }
    }

    /** A hex EPC in the posting format of the built-in settings: hex as it is, or as ASCII text. */
    protected String formatEPCData(String epc) {
        if (epc == null) return null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Falls back to the hex string resource when the preference was never set.
        String format = prefs.getString("built_in_pref_epc_post", context.getString(R.string.hex_sdm));
        // Spaces are removed and letters upper-cased, so "30 00 ab" becomes "3000AB".
        String hex = epc.replace(" ", "").toUpperCase(Locale.US);
        // Only the third posting format converts to text, and only for an even number of digits:
        // in that format "4142" becomes "AB", while "414" is returned as hex.
        if (!format.equals(Constants.DATA_POSTING_FORMAT_LIST[2]) || hex.length() % 2 != 0) return hex;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            try {
                // Each pair of digits becomes one char code, for example "41" gives 'A'; a non-hex
                // pair stops the conversion and the whole hex string is returned instead.
                text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            } catch (NumberFormatException e) {
                return hex;
            }
        }
        return text.toString();
    }

    protected void postScanData(int sourceType, String data) {
        // A null scan posts nothing.
        if (data == null) return;
        String address = builtInTypeToName(context, type);
        // The message and its Bundle are built on the calling thread; only the list lookup and the
        // hand-off run on the main looper.
        Message msg = Message.obtain(null, 312, sourceType, 0);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putByteArray("data", data.getBytes(StandardCharsets.UTF_8));
        msg.setData(b);
        new Handler(Looper.getMainLooper()).post(() -> {
            DeviceListSingleton list = DeviceListSingleton.getInstance();
            // If the reader's name is not yet listed, a device is created with that name as both
            // address and name and marked active, so the message finds a device.
            if (list.getDevice(address) == null) {
                SioDevice dev = new SioDevice(address, address, "", 0, -1, false, -1);
                dev.setActive(true);
                list.addDevice(dev);
            }
            DeviceHandler dh = SdmSingleton.getInstance().getDeviceHandler();
            // With no DeviceHandler the scan is dropped.
            if (dh != null) dh.mDHInterface.BtCmdProcData(msg);
        });
    }
}
