/*
 * Holds a HID mode and address pair and builds fixed text commands, one of them taking a HID mode
 * number.
 */
package com.garrobex.serialdevicemanager.ble;

public class CmdModeCommand{

    private int hidMode;
    private String address;

    CmdModeCommand(int mode, String addr) {
        this.hidMode = mode;
        this.address = addr;
    }
    public static final String enableEchoCommand(){ return "set sy c e 1"; }
    public static final String enableHexCommand(){ return "set sy c h 1"; }
    public static final String getHidModeCommand(){ return "get sy h k"; }

    public int getHidMode(){ return this.hidMode; }
    public String getAddress(){ return this.address;}
    /**
     * The mode number is appended as decimal, e.g. 2 gives "set sy h k 2".
     */
    public static final String buildSetHidModeCommand(int iHidMode){ return String.format("set sy h k %d", iHidMode);}
    public static final String rebootDevice(){return "reboot";}
    public static final String saveSettings(){return "save";}
}
