// Stand-in for the Trimble MCS RFID v1 SDK of the Juno T41 handheld (not available here); only the members the project calls.
package com.trimble.mcs.rfid.v1;

/** The reader's read power range in dBm. */
public class RfidInfo {
    public int getPowerMin() { return 0; }
    public int getPowerMax() { return 30; }
}
