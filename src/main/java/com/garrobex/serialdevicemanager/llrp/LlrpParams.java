package com.garrobex.serialdevicemanager.llrp;

/**
 * One LLRP reader: its address, kind, the Octane settings, and per antenna (index 1..31) whether it
 * is enabled and the RSSI (dBm) below which its tags are dropped.
 */
public class LlrpParams implements Cloneable {
    public String sAddress = "";
    public LLRP_TYPE llrpType = LLRP_TYPE.LLRP;
    public LLRP_OCTANE_TYPE octaneLlrpType = LLRP_OCTANE_TYPE.Location;
    public LlrpOctaneParams octaneParams = new LlrpOctaneParams();
    public boolean[] bAntennaEnabled = new boolean[32];
    public int[] iRssiThreshold = new int[32];

    public LlrpParams() {
        java.util.Arrays.fill(bAntennaEnabled, true);
        java.util.Arrays.fill(iRssiThreshold, -128);
    }

    @Override
    public LlrpParams clone() {
        try {
            LlrpParams p = (LlrpParams) super.clone();
            p.octaneParams = octaneParams.clone();
            p.bAntennaEnabled = bAntennaEnabled.clone();
            p.iRssiThreshold = iRssiThreshold.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
