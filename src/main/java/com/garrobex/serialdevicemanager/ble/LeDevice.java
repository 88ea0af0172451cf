package com.garrobex.serialdevicemanager.ble;

import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One connected BLE scanner: finds its serial service (Truconnect, or Nordic UART = service type
 * 1), listens to its data, battery and mode characteristics, and writes to it in blocks.
 */
public class LeDevice {
    public interface iLeDevice {
        void sendBleData(String address, String characteristic, byte[] data, int waitResponseMs);

        void sendBatteryLevel(String address, int level);

        void startFirstCommand(String address, int delayMs, boolean test);

        // Steps of reading the name of a BB2e (Nordic) or 1862 scanner, as onTruBleName
        void onBleNameBB2e(String address, int status, String bleNameHex);

        void onBleName1862(String address, int status, String bleNameHex);
    }

    static final String TRU_RX = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
    static final String TRU_TX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
    static final String TRU_MODE = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
    static final String NUS_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    static final String NUS_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    private final String address;
    private final BleHandler handler;
    private int bleServiceType = -1;
    private int maxBleBlock = 20;
    private int externalCmdMode = 0;
    private String bb2eReply = null; // collects the reply while a BB2e name is read

    public LeDevice(String address, BleHandler handler) {
        this.address = address;
        this.handler = handler;
    }

    @Override
    public String toString() {
        return address;
    }

    public int getBleServiceType() {
        return bleServiceType;
    }

    public void onCharacteristics(ArrayList<ServiceCharacteristic> characteristics) {
        for (ServiceCharacteristic sc : characteristics) {
            String uuid = sc.getCharacteristic().toLowerCase();
            if (uuid.equals(TRU_RX)) {
                bleServiceType = 0;
            } else if (uuid.equals(NUS_RX) && bleServiceType < 0) {
                bleServiceType = 1;
            }
        }
        ConfigBLEdevice();
        // The name of a new scanner is read first; BleHandler starts the first command when it is done
        SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        if (device == null || device.getNeedBleName() <= 0 || readBleName() != 0) {
            handler.startFirstCommand(address, 500, false);
        }
    }

    // Truconnect scanners answer in command mode, BB2e (Nordic) scanners answer a "$:" packet
    int readBleName() {
        if (bleServiceType == 0) {
            return handler.getTruBleName(address);
        }
        bb2eReply = "";
        int result = writeData(BB2eNordicCmd.prepareReadBleNameCmd().getBytes(), 0);
        if (result != 0) {
            bb2eReply = null;
        }
        return result;
    }

    // Turns on the notifications of the data characteristic (again after bonding)
    public void ConfigBLEdevice() {
        handler.mBLEHandler.setNotify(address, bleServiceType == 1 ? NUS_RX : TRU_RX, true);
    }

    public void onDataRead(String characteristic, byte[] data) {
        String uuid = characteristic.toLowerCase();
        if (uuid.equals(BATTERY_LEVEL)) {
            if (data.length > 0) {
                handler.sendBatteryLevel(address, data[0] & 0xFF);
            }
        } else if (uuid.equals(TRU_MODE)) {
            SdmHandler.gLogger.putt("LeDevice[%s]: mode %d\n", address, data.length > 0 ? data[0] : -1);
        } else if (bb2eReply != null) {
            bb2eReply += new String(data);
            if (bb2eReply.contains("\r")) {
                BB2eNordicCmd reply = BB2eNordicCmd.getPacket(bb2eReply);
                bb2eReply = null;
                boolean ok = reply != null && reply.getReturnCode() == 0;
                handler.onBleNameBB2e(address, ok ? 4 : 0, ok ? reply.getValue() : null);
                handler.onBleNameBB2e(address, 6, null);
            }
        } else {
            handler.sendBleData(address, characteristic, data, 0);
        }
    }

    public void ReadBatteryLevel() {
        handler.mBLEHandler.readData(address, BATTERY_SERVICE, BATTERY_LEVEL);
    }

    public int readCharacteristic(String addr, String characteristic) {
        return handler.mBLEHandler.readData(addr, characteristic);
    }

    // Writes in blocks of maxBleBlock bytes; 0 when all were queued
    public int writeData(byte[] data, int waitResponseMs) {
        String tx = (bleServiceType == 1) ? NUS_TX : TRU_TX;
        int result = 0;
        for (int i = 0; i < data.length && result == 0; i += maxBleBlock) {
            result = handler.mBLEHandler.writeData(address, tx, ByteBuffer.wrap(Arrays.copyOfRange(data, i, Math.min(data.length, i + maxBleBlock))));
        }
        return result;
    }

    // 0 stream, 1 command: the Truconnect mode byte is 1 for stream and 3 for remote command mode
    public int writeMode(int mode) {
        return handler.mBLEHandlerTru.writeMode(address, mode == 1 ? 3 : 1);
    }

    public void readMode() {
        handler.mBLEHandlerTru.readMode(address);
    }

    public void setExternalCmdMode(int mode) {
        externalCmdMode = mode;
    }

    public void setMaxBleBlock(int size) {
        if (size > 0) {
            maxBleBlock = size;
        }
    }

    public void setGenuine(String addr, boolean genuine) {
        handler.mBLEHandler.setGenuine(addr, genuine);
    }
}
