/*
 * One shared object whose methods each pass a single value straight to the matching SioDevice
 * getter or setter, with no checks of their own. A null device therefore fails in the call itself.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * The device list screen's access to the values it edits on each SioDevice.
 */
public class SioDeviceAccessorMain {
    /**
     * Created when the class loads, so getDevice never returns null and needs no locking.
     */
    private static final SioDeviceAccessorMain instance = new SioDeviceAccessorMain();

    /**
     * Returns this accessor, not a device.
     */
    public static SioDeviceAccessorMain getDevice() { return instance; }

    public boolean getActive(SioDevice d) { return d.getActive(); }
    public void setActive(SioDevice d, boolean active) { d.setActive(active); }
    public int getNeedBleName(SioDevice d) { return d.getNeedBleName(); }
    public void setNeedBleName(SioDevice d, int need) { d.setNeedBleName(need); }
    public void setBLEtype(SioDevice d, int type) { d.setBLEtype(type); }
    public void setBleName(SioDevice d, String name) { d.setBleName(name); }
    public void setBtDeviceType(SioDevice d, int type) { d.setBtDeviceType(type); }
    public void setDeviceName(SioDevice d, String name) { d.setDeviceName(name); }
    public void setDeviceSN(SioDevice d, String sn) { d.setDeviceSN(sn); }
    public void setDeviceType(SioDevice d, int type) { d.setDeviceType(type); }
    public void setDiscoverTime(SioDevice d, long time) { d.setDiscoverTime(time); }
    public void setRSSI(SioDevice d, int rssi) { d.setRSSI(rssi); }
}
