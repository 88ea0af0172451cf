/*
 * A mutable record of one device's identity, type and state, plus the objects that serve it. Only
 * the ParseThread is created here. startParsingThread always cancels the previous thread first, so
 * each BtDevice keeps a reference to at most one parser.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.scanners.ScannerHandler;

/**
 * A device as BluetoothService holds it: its transport thread, its scanner driver and the thread
 * that parses its data. Found in ListDevices by address (toString).
 */
public class BtDevice {
    private String address;
    private String name;
    private String bleName;
    private int deviceType;
    private int serviceType;
    /**
     * A new device starts in state 0; all later values come from callers through setDeviceState.
     */
    private int deviceState = 0;
    private BluetoothThread btService;
    private ScannerHandler scanner;
    private ParseThread parsingThread;

    public BtDevice(String address, String name, String bleName, int deviceType, int serviceType) {
        this.address = address;
        this.name = name;
        this.bleName = bleName;
        this.deviceType = deviceType;
        this.serviceType = serviceType;
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBleName() { return bleName; }
    public void setBleName(String bleName) { this.bleName = bleName; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getServiceType() { return serviceType; }
    /**
     * Writes the same serviceType field that the constructor fills and getServiceType returns.
     */
    public void setBleServiceType(int serviceType) { this.serviceType = serviceType; }
    public int getDeviceState() { return deviceState; }
    public void setDeviceState(int deviceState) { this.deviceState = deviceState; }
    public BluetoothThread getBtService() { return btService; }
    public void setBtService(BluetoothThread btService) { this.btService = btService; }
    public ScannerHandler getScanner() { return scanner; }
    public void setScanner(ScannerHandler scanner) { this.scanner = scanner; }
    public ParseThread getParsingThread() { return parsingThread; }

    /**
     * Cancels any current parser before it starts a new one for the given scanner and service.
     */
    public void startParsingThread(ScannerHandler scanner, BluetoothService service) {
        stopParsingThread();
        parsingThread = new ParseThread(scanner, service);
        parsingThread.start();
    }

    /**
     * Does nothing when no parser is set; afterwards getParsingThread returns null until the next
     * start.
     */
    public void stopParsingThread() {
        if (parsingThread != null) {
            // The old thread is only cancelled here, not waited for.
            parsingThread.cancel();
            parsingThread = null;
        }
    }

    @Override
    public String toString() {
        return address;
    }
}
