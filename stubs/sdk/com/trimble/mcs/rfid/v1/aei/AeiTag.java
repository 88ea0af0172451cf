// Stand-in for the Trimble MCS RFID v1 SDK of the Juno T41 handheld (not available here); only the members the project calls.
package com.trimble.mcs.rfid.v1.aei;

import com.trimble.mcs.rfid.v1.RfidException;

import java.math.BigInteger;

/**
 * An AEI (rail equipment) tag decoded from its hex EPC: the first 5 bits are the equipment group
 * (19 railcar, 14 locomotive), then 19 bits of owner code and 20 bits of car number.
 */
public class AeiTag {
    final int equipmentGroup;
    final long bits;

    AeiTag(int equipmentGroup, long bits) {
        this.equipmentGroup = equipmentGroup;
        this.bits = bits;
    }

    public static AeiTag decodeTagData(String epcHex) {
        if (epcHex == null || epcHex.length() < 12) throw new RfidException("not an AEI tag");
        long bits;
        try {
            bits = new BigInteger(epcHex.substring(0, 12), 16).longValue();   // first 48 bits
        } catch (NumberFormatException e) {
            throw new RfidException("not an AEI tag");
        }
        int group = (int) (bits >>> 43);
        return (group == 19 || group == 14) ? new Railcar(group, bits) : new AeiTag(group, bits);
    }

    public int getEquipmentGroup() { return equipmentGroup; }
}
