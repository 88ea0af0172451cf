/*
 * Carries one queued BLE operation. The address and type are fixed at construction, while the
 * service, characteristic, flag and string or byte payload depend on which constructor is used.
 * The status and error message are filled in after the command runs. Constructors that take no
 * service pass null and chain through the five-argument forms to the characteristic-only and
 * address/type constructors.
 */
package com.garrobex.blelib;

import java.nio.ByteBuffer;

/**
 * One queued BLE operation for a device address, and after it ran, its status (0 = passed on,
 * see BLEQueueHandler.SendCommandToBLE for the error codes) and error message.
 */
public class BLECommand {

    private final String mAddr;
    private final BLEcmdType mType;
    /**
     * Null for every constructor that takes no service argument.
     */
    private String mService;
    private String mCharacteristic;
    /**
     * False unless a constructor with a boolean argument set it.
     */
    private boolean mBoolean;
    private String mStringData;
    private ByteBuffer mBinaryData;
    /**
     * Starts at 0 from default initialisation until setStatus is called.
     */
    private int mStatus;
    private String mErrorMessage;

    public BLECommand(String addr, BLEcmdType type) {
        mAddr = addr;
        mType = type;
    }

    public BLECommand(String addr, BLEcmdType type, boolean enabled) {
        this(addr, type);
        mBoolean = enabled;
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic) {
        this(addr, type);
        mCharacteristic = characteristic;
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic, boolean enabled) {
        // The chain runs this(addr, type, null, characteristic, enabled), then this(addr, type,
        // characteristic), then this(addr, type).
        this(addr, type, null, characteristic, enabled);
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic, String value) {
        this(addr, type, null, characteristic, value);
    }

    public BLECommand(String addr, BLEcmdType type, String characteristic, ByteBuffer value) {
        this(addr, type, null, characteristic, value);
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, boolean enabled) {
        this(addr, type, characteristic);
        mService = service;
        mBoolean = enabled;
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, String value) {
        this(addr, type, characteristic);
        mService = service;
        mStringData = value;
    }

    public BLECommand(String addr, BLEcmdType type, String service, String characteristic, ByteBuffer value) {
        this(addr, type, characteristic);
        mService = service;
        mBinaryData = value;
    }

    public String getAddr() {
        return mAddr;
    }

    public BLEcmdType getType() {
        return mType;
    }

    public String getService() {
        return mService;
    }

    public String getCharacteristic() {
        return mCharacteristic;
    }

    public boolean getBoolean() {
        return mBoolean;
    }

    public String getStringData() {
        return mStringData;
    }

    public ByteBuffer getBinaryData() {
        return mBinaryData;
    }

    /**
     * Lets the payload be replaced after construction; the other payload fields are fixed by the
     * constructor.
     */
    public void setBinaryData(ByteBuffer data) {
        mBinaryData = data;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    @Override
    public String toString() {
        // The characteristic is shown by its readable name when BLEGattAttributes knows it,
        // otherwise as the raw UUID; null fields print as "null". For example, the battery level
        // UUID with status 0 and no message gives "... Battery Level status:0 null".
        return String.format("%s [%s] %s status:%d %s", mType, mAddr,
                BLEGattAttributes.lookup(mCharacteristic, mCharacteristic), mStatus, mErrorMessage);
    }
}
