/*
 * Holds one device's identity, state, settings and counters as package-visible fields behind
 * getters and setters, alongside public timers and state integers that the connection logic reads
 * and writes directly. The constructor records the identity and copies the address into the LLRP
 * parameters, while later setters change single fields only. clone() makes a shallow copy except
 * for the scanner parameters, and toString gives the address.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.hardware.usb.UsbDevice;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A device the manager knows: identity (address, names, SN, types), connection state and the
 * per-device settings and counters. Lists find it by address (toString).
 * Device types: 1 SPP, 2 BLE, 3 network, 4 USB, 5 LLRP, 11 HID.
 */
public class SioDevice implements Cloneable {
    String deviceName;
    String deviceAddr;
    String deviceSN;
    /**
     * These three start as empty strings, while tagID stays null until set; of all the text
     * setters only setBleName turns a null argument into an empty string.
     */
    String bleName = "";
    String readerInfo = "";
    String secureToken = "";
    String tagID;
    int deviceType;
    int bleServiceType;
    int needBleName;
    int rssi;
    /**
     * State code in the numbering BluetoothThread.getStateName reads; 0 at creation.
     */
    int deviceState = 0;
    int userIntentState = 0;
    /**
     * Both start at -1 until a setter stores a value.
     */
    int bleType = -1;
    int btDeviceType = -1;
    /**
     * Only ever raised by IncrementNumFound; no setter resets it, so it counts across the object's
     * whole life.
     */
    int numFound = 0;
    /**
     * -1 until a battery level is stored.
     */
    int lastBattLevel = -1;
    int connectSessionTime = 0;
    int countBoundFailed = 0;
    int readBleNameFailed = 0;
    /**
     * DiscoveringComparator sorts by this value in descending order, so a device stamped 2000
     * comes before one stamped 1000, and 0 (never set) sorts after any positive stamp.
     */
    long discoverTime = 0;
    long scans = 0;
    boolean active = false;
    boolean setupDone = false;
    boolean genuine = true;
    boolean rawMode = false;
    boolean keyboardMode = false;
    boolean scannerOptionOpened = false;
    /**
     * Each device gets its own ScannerParams at creation; clone() replaces it in the copy, whereas
     * llrpReaderParams, usbDevice, bleDevice and the timers stay shared with the original.
     */
    ScannerParams scannerParams = new ScannerParams();
    LlrpParams llrpReaderParams = new LlrpParams();
    UsbDevice usbDevice;
    LeDevice bleDevice;

    // Per-device timers and states of the connection logic, kept through SioDeviceAccessorSpp
    public TimerTask taskAutoReconnect, taskFirstCommand, taskDeviceSetup, taskStreamMonitor;
    public Timer timerAutoReconnect, timerFirstCommand, timerDeviceSetup, timerStreamMonitor;
    public int streamMonitorState = 0;
    public int stateChangeBtModeProc = 0;
    public int oldDeviceType = 0;
    public int boundState = 0;
    public boolean needLowBatteryNotif = true;

    /**
     * needReadBleName is stored as 1 or 0, and the address also goes into
     * llrpReaderParams.sAddress; deviceState, counters and flags keep their field defaults.
     */
    public SioDevice(String name, String addr, String sn, int deviceType, int bleServiceType, boolean needReadBleName, int rssi) {
        this.deviceName = name;
        this.deviceAddr = addr;
        this.deviceSN = sn;
        this.deviceType = deviceType;
        this.bleServiceType = bleServiceType;
        this.needBleName = needReadBleName ? 1 : 0;
        this.rssi = rssi;
        llrpReaderParams.sAddress = addr;
    }

    /**
     * Delegates to BluetoothThread, so state names follow that class's numbering.
     */
    public static String getStateString(int state) {
        return BluetoothThread.getStateName(state);
    }

    /**
     * Maps the type codes to labels; any other code, including 0, gives "Unknown".
     */
    public static String getDeviceTypeString(int type) {
        switch (type) {
            case 1:  return "SPP";
            case 2:  return "BLE";
            case 3:  return "Network";
            case 4:  return "USB";
            case 5:  return "LLRP";
            case 11: return "HID";
            default: return "Unknown";
        }
    }

    @Override
    public SioDevice clone() throws CloneNotSupportedException {
        // super.clone copies every field value, so object fields would be shared; scannerParams is
        // rebuilt from the current one to give the copy its own.
        SioDevice copy = (SioDevice) super.clone();
        copy.scannerParams = new ScannerParams(scannerParams);
        return copy;
    }

    @Override
    public String toString() {
        // Returns the address, which is null if the constructor got null.
        return deviceAddr;
    }

    public void IncrementNumFound() { numFound++; }

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String name) { deviceName = name; }
    public String getDeviceAddr() { return deviceAddr; }
    /**
     * Changes only deviceAddr and thus toString; llrpReaderParams.sAddress keeps the address given
     * to the constructor.
     */
    public void setDeviceAddr(String addr) { deviceAddr = addr; }
    public String getDeviceSN() { return deviceSN; }
    public void setDeviceSN(String sn) { deviceSN = sn; }
    public String getBleName() { return bleName; }
    /**
     * bleName starts as "" and null is turned into "", so getBleName never returns null.
     */
    public void setBleName(String name) { bleName = (name == null) ? "" : name; }
    public String getReaderInfo() { return readerInfo; }
    public void setReaderInfo(String info) { readerInfo = info; }
    public String getSecureToken() { return secureToken; }
    public void setSecureToken(String token) { secureToken = token; }
    public String getTagID() { return tagID; }
    public void setTagID(String id) { tagID = id; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int type) { deviceType = type; }
    public int getBleServiceType() { return bleServiceType; }
    public void setBleServiceType(int type) { bleServiceType = type; }
    public int getNeedBleName() { return needBleName; }
    public void setNeedBleName(int need) { needBleName = need; }
    public int getRSSI() { return rssi; }
    public void setRSSI(int value) { rssi = value; }
    public int getDeviceState() { return deviceState; }
    public void setDeviceState(int state) { deviceState = state; }
    public int getUserIntentState() { return userIntentState; }
    public void setUserIntentState(int state) { userIntentState = state; }
    public int getBLEtype() { return bleType; }
    public void setBLEtype(int type) { bleType = type; }
    public int getBtDeviceType() { return btDeviceType; }
    public void setBtDeviceType(int type) { btDeviceType = type; }
    public int getNumFound() { return numFound; }
    public int getLastBattLevel() { return lastBattLevel; }
    public void setLastBattLevel(int level) { lastBattLevel = level; }
    public int getConnectSessionTime() { return connectSessionTime; }
    public void setConnectSessionTime(int time) { connectSessionTime = time; }
    public int getCountBoundFailed() { return countBoundFailed; }
    public void setCountBoundFailed(int count) { countBoundFailed = count; }
    public int getReadBleNameFailed() { return readBleNameFailed; }
    public void setReadBleNameFailed(int count) { readBleNameFailed = count; }
    public long getDiscoverTime() { return discoverTime; }
    public void setDiscoverTime(long time) { discoverTime = time; }
    public long getScans() { return scans; }
    public void setScans(long count) { scans = count; }
    public boolean getActive() { return active; }
    public void setActive(boolean value) { active = value; }
    public boolean getSetupDone() { return setupDone; }
    public void setSetupDone(boolean done) { setupDone = done; }
    public boolean getGenuine() { return genuine; }
    public void setGenuine(boolean value) { genuine = value; }
    public boolean getRawMode() { return rawMode; }
    public void setRawMode(boolean value) { rawMode = value; }
    public boolean getKeyboardMode() { return keyboardMode; }
    public void setKeyboardMode(boolean value) { keyboardMode = value; }
    /**
     * Reads through the current scannerParams, so it follows whatever object setScannerParams last
     * stored; a null stored there makes this call throw.
     */
    public boolean getDeviceGroup() { return scannerParams.bGroup; }
    public boolean getScannerOptionOpened() { return scannerOptionOpened; }
    public void setScannerOptionOpened(boolean value) { scannerOptionOpened = value; }
    public ScannerParams getScannerParams() { return scannerParams; }
    public void setScannerParams(ScannerParams params) { scannerParams = params; }
    public LlrpParams getLlrpReaderParams() { return llrpReaderParams; }
    public UsbDevice getUsbDevice() { return usbDevice; }
    public void setUsbDevice(UsbDevice device) { usbDevice = device; }
    public LeDevice getBleDevice() { return bleDevice; }
    public void setBleDevice(LeDevice device) { bleDevice = device; }
}
