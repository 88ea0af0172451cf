/*
 * A stateless singleton that forwards each call to one SioDevice member. Most calls go through a
 * SioDevice getter or setter. The bond state, the low-battery flag, the Bluetooth-mode step, the
 * old device type, the stream-monitor state and four Timer/TimerTask pairs are instead read and
 * written as fields. The four pairs hold the auto-reconnect, first-command, device-setup and
 * stream-monitor schedules; callers store each Timer and its TimerTask through separate methods.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The DeviceHandler's access to the connection state it keeps on each SioDevice.
 */
public class SioDeviceAccessorSpp {
    /**
     * Created eagerly, so getDevice never returns null.
     */
    private static final SioDeviceAccessorSpp instance = new SioDeviceAccessorSpp();

    public static SioDeviceAccessorSpp getDevice() { return instance; }

    public boolean getActive(SioDevice d) { return d.getActive(); }
    public void setActive(SioDevice d, boolean active) { d.setActive(active); }
    /**
     * Returns the LeDevice that SioDeviceAccessorBle.setBleDevice stored on the same SioDevice.
     */
    public LeDevice getBleDevice(SioDevice d) { return d.getBleDevice(); }
    public void setDeviceAddr(SioDevice d, String addr) { d.setDeviceAddr(addr); }
    public void setDeviceName(SioDevice d, String name) { d.setDeviceName(name); }
    public void setDeviceState(SioDevice d, int state) { d.setDeviceState(state); }
    public void setDeviceType(SioDevice d, int type) { d.setDeviceType(type); }
    public void setUserIntentState(SioDevice d, int state) { d.setUserIntentState(state); }
    /**
     * Stored as the device's last battery level.
     */
    public void setBattLevel(SioDevice d, int level) { d.setLastBattLevel(level); }
    public void setGenuine(SioDevice d, boolean genuine) { d.setGenuine(genuine); }
    /**
     * This is the same value that SioDeviceAccessorBle reads and writes, so the SPP and BLE sides
     * share one failed-read value.
     */
    public void setReadBleNameFailed(SioDevice d, int count) { d.setReadBleNameFailed(count); }
    public boolean getScannerOptionOpened(SioDevice d) { return d.getScannerOptionOpened(); }
    public void setScannerOptionOpened(SioDevice d, boolean opened) { d.setScannerOptionOpened(opened); }
    public void setScans(SioDevice d, long scans) { d.setScans(scans); }
    public void setSecureToken(SioDevice d, String token) { d.setSecureToken(token); }
    /**
     * Can only set the flag to true; this class has no way to clear it.
     */
    public void setSetupDone(SioDevice d) { d.setSetupDone(true); }
    public String getTagID(SioDevice d) { return d.getTagID(); }
    public void setTagID(SioDevice d, String id) { d.setTagID(id); }
    public void setBoundState(SioDevice d, int state) { d.boundState = state; }
    public boolean getNeedLowBatteryNotif(SioDevice d) { return d.needLowBatteryNotif; }
    public void setNeedLowBatteryNotif(SioDevice d, boolean need) { d.needLowBatteryNotif = need; }
    public int getStateChangeBtModeProc(SioDevice d) { return d.stateChangeBtModeProc; }
    public void setStateChangeBtModeProc(SioDevice d, int state) { d.stateChangeBtModeProc = state; }
    public int geOldDeviceType(SioDevice d) { return d.oldDeviceType; }
    public void setOldDeviceType(SioDevice d, int type) { d.oldDeviceType = type; }
    public int getStreamMonitorState(SioDevice d) { return d.streamMonitorState; }
    public void setStreamMonitorState(SioDevice d, int state) { d.streamMonitorState = state; }
    public TimerTask getTaskAutoReconnect(SioDevice d) { return d.taskAutoReconnect; }
    public void setTaskAutoReconnect(SioDevice d, TimerTask task) { d.taskAutoReconnect = task; }
    public Timer getTimerAutoReconnect(SioDevice d) { return d.timerAutoReconnect; }
    public void setTimerAutoReconnect(SioDevice d, Timer timer) { d.timerAutoReconnect = timer; }
    /**
     * getTaskTimer and setTaskTimer work on the first-command task, which pairs with the Timer in
     * getTimerFirst and setTimerFirst.
     */
    public TimerTask getTaskTimer(SioDevice d) { return d.taskFirstCommand; }
    public void setTaskTimer(SioDevice d, TimerTask task) { d.taskFirstCommand = task; }
    public Timer getTimerFirst(SioDevice d) { return d.timerFirstCommand; }
    public void setTimerFirst(SioDevice d, Timer timer) { d.timerFirstCommand = timer; }
    /**
     * getTaskSetup and setTaskDeviceSetup use the same device-setup task field.
     */
    public TimerTask getTaskSetup(SioDevice d) { return d.taskDeviceSetup; }
    public void setTaskDeviceSetup(SioDevice d, TimerTask task) { d.taskDeviceSetup = task; }
    public Timer getTimerDeviceSetup(SioDevice d) { return d.timerDeviceSetup; }
    public void setTimerDeviceSetup(SioDevice d, Timer timer) { d.timerDeviceSetup = timer; }
    public TimerTask getTaskStreamMonitor(SioDevice d) { return d.taskStreamMonitor; }
    public void setTaskStreamMonitor(SioDevice d, TimerTask task) { d.taskStreamMonitor = task; }
    public Timer getTimerStreamMonitor(SioDevice d) { return d.timerStreamMonitor; }
    public void setTimerStreamMonitor(SioDevice d, Timer timer) { d.timerStreamMonitor = timer; }
}
