/*
 * A stateless singleton through which the BLE package reads and writes a SioDevice's BLE fields:
 * its LeDevice, the need-name value and the failed-read value. Each method only forwards to the
 * matching SioDevice getter or setter.
 */
package com.garrobex.serialdevicemanager.ble;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * The BleHandler's access to the BLE state it keeps on each SioDevice.
 */
public class SioDeviceAccessorBle {
    /**
     * Created eagerly, so getDevice never returns null.
     */
    private static final SioDeviceAccessorBle instance = new SioDeviceAccessorBle();

    public static SioDeviceAccessorBle getDevice() { return instance; }

    public void setBleDevice(SioDevice d, LeDevice leDevice) { d.setBleDevice(leDevice); }
    public int getNeedBleName(SioDevice d) { return d.getNeedBleName(); }
    public void setNeedBleName(SioDevice d, int need) { d.setNeedBleName(need); }
    public int getReadBleNameFailed(SioDevice d) { return d.getReadBleNameFailed(); }
    public void setReadBleNameFailed(SioDevice d, int count) { d.setReadBleNameFailed(count); }
}
