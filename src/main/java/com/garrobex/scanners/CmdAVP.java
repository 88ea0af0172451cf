package com.garrobex.scanners;

/**
 * One attribute-value pair of a ScanfobQIDScanner packet.
 */
public class CmdAVP {
    public short shAvpAttr;
    public ByteArrayBuffer btAvpValue = new ByteArrayBuffer(0);
}
