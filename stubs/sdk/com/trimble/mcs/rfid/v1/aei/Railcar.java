// Stand-in for the Trimble MCS RFID v1 SDK of the Juno T41 handheld (not available here); only the members the project calls.
package com.trimble.mcs.rfid.v1.aei;

public class Railcar extends AeiTag {
    Railcar(int equipmentGroup, long bits) { super(equipmentGroup, bits); }

    public int getCarNumber() { return (int) ((bits >>> 4) & 0xFFFFF); }
}
