package com.garrobex.blelib;

import com.garrobex.blelib.truconnect.TruconnectParser;

import java.util.ArrayList;

/**
 * A device as LIBHandler knows it: a connected device with its characteristics and the state of
 * its TruConnect name reading, or an entry of a scan list.
 */
public class BLEDevice implements iBLEConnectionMsg {

    static final String TRU_MODE = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
    static final String TRU_TX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
    static final String TRU_RX = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";

    private final String mAddress;
    private final String mName;
    private int mConnectionStatus;
    private ArrayList<ServiceCharacteristic> mCharacteristics = new ArrayList<>();
    private int mTruMode;
    private int mTruStatus;
    private String mTruName = "";
    /** Collects and parses the replies of the device in TruConnect command mode. */
    public TruconnectParser truParcer = new TruconnectParser();

    public BLEDevice(String address, String name) {
        mAddress = address;
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public void setConnectionStatus(int status) {
        mConnectionStatus = status;
    }

    public void setServiceCharacteristic(ArrayList<ServiceCharacteristic> list) {
        mCharacteristics = list;
    }

    /**
     * A TruConnect device has the mode, command TX and command RX characteristics.
     */
    public boolean isTruConnectDevice() {
        int found = 0;
        for (ServiceCharacteristic sc : mCharacteristics) {
            String uuid = sc.getCharacteristic();
            if (TRU_MODE.equals(uuid) || TRU_TX.equals(uuid) || TRU_RX.equals(uuid)) {
                found++;
            }
        }
        return found >= 3;
    }

    /** The last mode byte the device reported (1 stream, 3 remote command), 0 before any. */
    public int getTruMode() {
        return mTruMode;
    }

    public void setTruMode(byte mode) {
        mTruMode = mode;
    }

    /** The step of the name reading (LIBHandler.BLENAME_*). */
    public int getTruStatus() {
        return mTruStatus;
    }

    public void setTruStatus(int status) {
        mTruStatus = status;
    }

    public void setTruName(String name) {
        mTruName = name;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
