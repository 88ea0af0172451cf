// Stand-in for the UHF field of the LFR1102 pistol's module (a device): the tags a run puts in
// the field are what the next inventoryRealTime() of stubs/sdk/com/handheld/UHFLonger sees.
package com.handheld.UHFLonger;

public class UhfFieldStandIn {
    public static void put(String epc) {
        synchronized (UHFLongerManager.inField) {
            UHFLongerManager.inField.add(epc);
        }
    }

    public static short outPower() {
        return UHFLongerManager.instance.outPower;
    }
}
