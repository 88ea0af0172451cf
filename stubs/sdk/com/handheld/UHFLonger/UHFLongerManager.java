// Stand-in for the UHF module library of the LFR1102 pistol handheld (com.handheld.UHFLonger, not available here); only the members the project calls.
package com.handheld.UHFLonger;

import java.util.ArrayList;
import java.util.List;

/** The UHF module: output power and real-time inventory (EPCs seen since the last call). */
public class UHFLongerManager {
    static UHFLongerManager instance;
    static final List<String> inField = new ArrayList<>();
    short outPower = 30;
    boolean open = true;

    public static UHFLongerManager getInstance() throws Exception {
        if (instance == null || !instance.open) instance = new UHFLongerManager();
        return instance;
    }

    public void close() { open = false; }

    public boolean setOutPower(short power) {
        if (!open || power < 0 || power > 30) return false;
        outPower = power;
        return true;
    }

    public List<String> inventoryRealTime() {
        if (!open) return null;
        synchronized (inField) {
            List<String> seen = new ArrayList<>(inField);
            inField.clear();
            return seen;
        }
    }
}
