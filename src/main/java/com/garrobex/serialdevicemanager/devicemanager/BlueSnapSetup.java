package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Settings the DeviceHandler sends to a BlueSnap bridge (message 155) when setup mode is on.
 */
public class BlueSnapSetup {
    public int mBSmode = 0;
    public String m_strBsRemoteAddr = "";
    public String m_strBsPin = "";
    public boolean m_bBsAutoConnect = false;
    public boolean m_bBsAuthen = false;
}
