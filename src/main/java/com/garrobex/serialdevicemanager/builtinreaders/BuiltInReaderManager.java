/*
 * Picks a reader from Build.MODEL, records each slot's type in the default preferences, and
 * forwards per-slot calls to the reader in that slot. The constructor adds at most one reader.
 * reader(slot) turns an out-of-range slot into null, so each forwarder then does nothing or
 * returns 0 or false. started(slot) also requires isReaderPresent to be true.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in readers of this handheld, by slot. A reader is created for the model but started
 * only by initReader(slot) (after a valid registration); scan commands go only to started readers.
 */
public class BuiltInReaderManager {
    /**
     * The list index is the slot number that every public method takes.
     */
    final List<BuiltInReader> readers = new ArrayList<>();

    public BuiltInReaderManager(Context context) {
        String model = Build.MODEL;
        // The first matching test adds the only reader: Juno_T41 must match the whole model
        // string, and the others are substring checks. An unknown model leaves the list empty.
        if (model.contentEquals("Juno_T41")) readers.add(new T41Reader(context));
        else if (model.contains("PDT-90P")) readers.add(new SEUICScanner(context));
        else if (model.contains("XG200")) readers.add(new JanamXG200Reader(context));
        else if (model.contains("XG3")) readers.add(new JanamXG3Reader(context));
        else if (model.contains("C5100")) readers.add(new LFR1102PistolReader(context));
        else if (model.contains("AG3")) readers.add(new LFR1102BarcodeReader(context));
        else if (model.contains("ax6753_66_sh_n")) readers.add(new LFR1115BarcodeReader(context));
        // the built-in settings screen reads the type of its slot from "builtin_type<slot>"
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // With one reader only builtin_type0 is written; keys are only set here, never removed.
        for (int i = 0; i < readers.size(); i++) editor.putInt("builtin_type" + i, readers.get(i).getType());
        editor.apply();
    }

    BuiltInReader reader(int slot) {
        return slot >= 0 && slot < readers.size() ? readers.get(slot) : null;
    }

    BuiltInReader started(int slot) {
        BuiltInReader r = reader(slot);
        return r != null && r.isReaderPresent() ? r : null;
    }

    /**
     * Counts the readers that were created, not the ones that are present or started.
     */
    public int CountBuildInReaderPresent() { return readers.size(); }

    public int getBuiltInReaderType() { return getBuiltInReaderType(0); }

    public int getBuiltInReaderType(int slot) {
        BuiltInReader r = reader(slot);
        return r != null ? r.getType() : 0;
    }

    public String getStringRepresentation(int type) {
        // Falls back to the static name table when no created reader has that type;
        // builtInTypeToName ignores its context, so null is passed.
        for (BuiltInReader r : readers) if (r.getType() == type) return r.getName();
        return BuiltInReader.builtInTypeToName(null, type);
    }

    public void initReader(int slot) {
        BuiltInReader r = reader(slot);
        if (r != null) r.initReader();
    }

    public boolean isBuiltInReady(int slot) {
        BuiltInReader r = reader(slot);
        return r != null && r.bBuiltItReady;
    }

    /**
     * Only present readers get releaseReaderResource, but the presence and ready flags are cleared
     * on every reader.
     */
    public void releaseResource() {
        for (BuiltInReader r : readers) {
            if (r.isReaderPresent()) r.releaseReaderResource();
            r.bReaderPresent = false;
            r.bBuiltItReady = false;
        }
    }

    public int getPower(int slot) {
        BuiltInReader r = reader(slot);
        return r != null ? r.getPower() : 0;
    }

    public void setPower(int slot, int power) {
        BuiltInReader r = reader(slot);
        if (r != null) r.setPower(power);
    }

    public void setRegion(int slot, String region) {
        BuiltInReader r = reader(slot);
        if (r != null) r.setRegion(region);
    }

    public void setTriggerScanKeyCode(int slot, int keyCode) {
        BuiltInReader r = reader(slot);
        if (r != null) r.setTriggerScanKeyCode(keyCode);
    }

    public void setWakeUp(int slot, boolean enable) {
        BuiltInReader r = reader(slot);
        if (r != null) r.setWakeUp(enable);
    }

    public boolean getConstantRead(int slot) {
        BuiltInReader r = reader(slot);
        return r != null && r.constantRead;
    }

    public void setConstantRead(int slot, boolean enable) {
        BuiltInReader r = reader(slot);
        if (r == null) return;
        // The flag is stored before the subclass call, so getConstantRead reports the new value
        // whatever the reader does with it.
        r.constantRead = enable;
        r.setConstantRead(enable);
    }

    public boolean getProcInvetory(int slot) {
        BuiltInReader r = reader(slot);
        return r != null && r.procInventory;
    }

    /**
     * Only records the flag; no reader method is called.
     */
    public void setProcInvetory(int slot, boolean proc) {
        BuiltInReader r = reader(slot);
        if (r != null) r.procInventory = proc;
    }

    public void startTriggerScan(int slot) {
        BuiltInReader r = started(slot);
        if (r != null) r.startTriggerScan();
    }

    public void startConstantTriggerScan(int slot) {
        BuiltInReader r = started(slot);
        if (r != null) r.startConstantTriggerScan();
    }

    public void stopTriggerScan(int slot) {
        BuiltInReader r = started(slot);
        if (r != null) r.stopTriggerScan();
    }

    public void stopTriggerScan() {
        // Goes through every slot; stopTriggerScan(int) skips readers that are not present.
        for (int i = 0; i < readers.size(); i++) stopTriggerScan(i);
    }

    public void CModeCommand(int slot, boolean enable) {
        BuiltInReader r = started(slot);
        if (r != null) r.CModeCommand(enable);
    }

    public void writeTagData(int slot, byte[] epc, byte[] data) {
        BuiltInReader r = started(slot);
        if (r != null) r.writeEPCTagData(epc, data);
    }
}
