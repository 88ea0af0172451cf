package com.garrobex.serialdevicemanager.pacsprofiles;

import java.util.HashMap;

/** How the card number sits in a PAC of bitType bits: its start bit and bit count. */
public class BaseFormat {
    private final int bitType;
    private int startBit;
    private int bitCount;

    public BaseFormat(int bitType, HashMap<String, String> attributes) {
        this.bitType = bitType;
        startBit = Integer.parseInt(attributes.get("start_bit"));
        bitCount = Integer.parseInt(attributes.get("bit_count"));
    }

    public int getBitType() { return bitType; }
    public int getPacBitFormat() { return bitType; }
    public int getStartBit() { return startBit; }
    public void setStartBit(int startBit) { this.startBit = startBit; }
    public int getBitCount() { return bitCount; }
    public void setBitCount(int bitCount) { this.bitCount = bitCount; }
}
