/*
 * Runs BLE operations one at a time: callers queue commands with the addCommand overloads, and
 * triggerNextCommand starts the head command only while mCommandInProgress is false under
 * mCommandLock. processNextCommand peeks at the head and passes it to SendCommandToBLE, which
 * finds the connection and characteristic, issues the call and returns a numeric status.
 * processNextCommand then decides whether the command leaves the queue. Writes can be paced by a
 * delay stored per address or under "all". Before each paced write a main-looper timer starts, and
 * until it fires, further writes are held back; when it fires it triggers the queue again. A
 * failed string write stays at the head for up to RETRY_COUNT_MAX more sends.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Class to handle BLE command queues
 */

public class BLEQueueHandler {

    /**
     * Supplies the BLEConnection for each address; when it is null, every SendCommandToBLE call
     * ends with status 1.
     */
    BLEConnectionList mConnList;
    /**
     * Both fields are non-null only while a pacing timer is pending. removeCallbacksTimeoutWrite
     * and the runnable itself set them back to null, and processNextCommand reads a non-null
     * runnable as "pacing delay still running".
     */
    private Handler mHandlerTimeoutWrite;
    private Runnable timeoutWriteRunnable;
    /**
     * Write delays keyed by device address; an entry named "all" is the fallback for addresses
     * without their own entry.
     */
    SearchableList<DelayWrData> listDelayWriteData = new SearchableList<DelayWrData>();
    private BLECommandQueue mQueue;
    /**
     * The head command being handled; set back to null whenever handling ends without a send.
     */
    private BLECommand mCurrentCommand;
    /**
     * While true, triggerNextCommand starts nothing; it is set to true only after a command was
     * sent with status 0.
     */
    private boolean mCommandInProgress = false;
    public volatile Object mCommandLock = new Object(); //lock touching command in progress
    static public final int RETRY_COUNT_MAX = 3;
    /**
     * Static, so every handler instance shares one count of consecutive status-8 failures of the
     * command at the queue head.
     */
    static public int mRetryCount;
    /**
     * Last values passed to setWriteTimeout, used to build and log its entry.
     */
    long lWriteTimeout = 0;
    String sWrTimeoutAddress = "";

    /**
     * Initialize queue
     */
    BLEQueueHandler(BLEConnectionList pConnectionList) {
        mConnList = pConnectionList;
        mQueue = new BLECommandQueue();
    }

    /**
     * Reset the retry counter
     */
    private void resetBuffers(){
        // Only the retry counter is reset; the queue and the delay list are left as they are.
        mRetryCount = 0;
    }

    /**
     * Sending command to BLE
     */
    int SendCommandToBLE(final BLECommand pCommand){

        // Result codes: 0 sent; 1 no connection list; 2 no connection for the address; 3 not
        // connected, for any type but CONNECT; 4 to 9 the CONNECT, DISCONNECT, NOTIFY, READ,
        // WRITE_STRING or WRITE_BYTES call returned false; 10 characteristic not found; 11 unknown
        // type. Each non-zero code also sets an error message on the command, and 0 means only
        // that the connection call returned true.
        final String          addr           = pCommand.getAddr();
        final BLEcmdType      cmdType        = pCommand.getType();
        final boolean         enabled        = pCommand.getBoolean();
        final String          serviceUUID    = pCommand.getService();
        final String          characteristic = pCommand.getCharacteristic();

        String strLog;
        int status = 0;

        if ( mConnList != null ){

            final BLEConnection bleConn = mConnList.get(addr);

            if ( bleConn == null ) {

                BLEService.gLogger.putt("Connection == null\n");
                pCommand.setErrorMessage("connection is null");
                status = 2;

            } else if ( cmdType != BLEcmdType.CONNECT && !isGattConnected(addr) ) {

                BLEService.gLogger.putt("GATT == null\n");
                pCommand.setErrorMessage("GATT is null");
                status = 3;

            } else {

                // Check characteristic
                BluetoothGattCharacteristic btChar = null;
                // A given service UUID narrows the search, otherwise the characteristic is looked
                // up alone. A command without a characteristic leaves btChar null, and only
                // NOTIFY, READ and the two writes turn that into status 10.
                if ( characteristic != null ) {
                    if ( serviceUUID != null && serviceUUID.length() > 0 ){
                        btChar = bleConn.findCharacteristic(serviceUUID, characteristic);
                    }
                    else{
                        btChar = bleConn.findCharacteristic(characteristic);
                    }
                }

                strLog = String.format("SendBLECommand.[characteristic=%s]:\n[addr=%s] [type=%s]\n",
                        ( btChar == null ) ? "" : BLEGattAttributes.lookup(characteristic, btChar.getUuid().toString()),
                        addr,cmdType.toString());


                switch (cmdType) {

                    case CONNECT:

                        strLog += " CONNECT\n";
                        // CONNECT is exempt from the isGattConnected check above, so it is the
                        // only type sent to a connection that is not in the connected state.
                        if ( !bleConn.connect() ) {
                            pCommand.setErrorMessage("CONNECT error");
                            status = 4;
                        }
                        break;

                    case DISCONNECT:

                        strLog += " DISCONNECT\n";
                        if ( !bleConn.disconnect() ) {
                            pCommand.setErrorMessage("DISCONNECT error");
                            status = 5;
                        }
                        break;

                    case NOTIFY:
                        if ( btChar != null ) {
                            strLog += String.format(" NOTIFY: %B\n", pCommand.getBoolean());

                            if ( !bleConn.setNotification(btChar, pCommand.getBoolean()) ) {
                                pCommand.setErrorMessage("NOTIFY error");
                                status = 6;
                            }

                        } else {
                            pCommand.setErrorMessage("NOTIFY error: Characteristic is null");
                            status = 10;
                        }
                        break;

                    case READ:

                        if ( btChar != null ) {
                            strLog += " READ\n";

                            if ( !bleConn.readCharacteristic(btChar) ) {
                                pCommand.setErrorMessage("READ error");
                                status = 7;
                            }

                        } else {
                            pCommand.setErrorMessage("READ error: Characteristic is null");
                            status = 10;
                        }
                        break;

                    case WRITE_STRING:

                        if ( btChar != null ) {
                            String strValue = pCommand.getStringData();
                            strLog += String.format(" WRITE_STRING[%d]: %s\n", strValue.length(), strValue);

                            btChar.setValue(strValue);

                            if ( !bleConn.writeCharacteristic(btChar) ) {
                                pCommand.setErrorMessage("WRITE_STRING error");
                                status = 8;
                            }

                        } else {
                            pCommand.setErrorMessage("WRITE_STRING error: Characteristic is null");
                            status = 10;
                        }
                        break;

                    case WRITE_BYTES:

                        if ( btChar != null ) {

                            // duplicate() has its own position and limit, so copying the bytes out
                            // leaves the command's buffer untouched and any later send of the same
                            // command reads the same bytes.
                            ByteBuffer bufValue = pCommand.getBinaryData().duplicate();
                            byte []ByteValue = new byte[bufValue.remaining()];
                            bufValue.get(ByteValue);

                            strLog += String.format(" WRITE_BYTES:[%d] ", ByteValue.length);
                            // Each byte is logged as two hex digits; %02X adds 256 to a negative
                            // byte, so -1 prints as FF.
                            for ( int i=0; i<ByteValue.length; i++ ){
                                strLog += String.format("[%02X]", ByteValue[i]);
                            }
                            strLog += "\n";

                            // Only the bytes between position and limit are written.
                            // A buffer wrapped around 20 bytes with limit 5 writes 5.
                            btChar.setValue(ByteValue);

                            if ( !bleConn.writeCharacteristic(btChar) ) {
                                pCommand.setErrorMessage("WRITE_BYTES error");
                                status = 9;
                            }

                        } else {
                            pCommand.setErrorMessage("WRITE_BYTES error: Characteristic is null");
                            status = 10;
                        }
                        break;

                    // Any type not handled above ends here with status 11.
                    default:
                        pCommand.setErrorMessage("Undefined command");
                        status = 11;
                        break;
                }

                BLEService.gLogger.putt(strLog);
            }

        } else {

            BLEService.gLogger.putt("ConnectionList == null\n");
            pCommand.setErrorMessage("device is not connected");
            status = 1;
        }

        BLEService.gLogger.putt("*** BLEQueueHandler:SendCommandToBLE.End. Status:%d ****\n", status);

        return status;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, boolean enabled) {
        // Every overload logs the current size and appends a new BLECommand under mCommandLock, so
        // adding never interleaves with processNextCommand's peek and remove. None of them starts
        // processing; that needs a triggerNextCommand call. The result is whatever mQueue.add
        // returns.
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
            ret = mQueue.add(new BLECommand(addr, type, enabled));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String chacteristic) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic, chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, chacteristic));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String chacteristic, boolean enabled) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic, chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, chacteristic, enabled));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String chacteristic, String value) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic, chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, chacteristic, value));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String chacteristic, ByteBuffer value) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic, chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, chacteristic, value));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String service, String chacteristic, boolean enabled) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic, chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, service, chacteristic, enabled));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String service, String chacteristic, String value) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic,chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, service, chacteristic, value));
        }
        return ret;
    }

    /**
     * Adds command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type, String service, String chacteristic, ByteBuffer value) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(chacteristic,chacteristic));
            ret = mQueue.add(new BLECommand(addr, type, service, chacteristic, value));
        }
        return ret;
    }

    /**
     * Adds a command to the queue
     */
    boolean addCommand(String addr, BLEcmdType type) {
        boolean ret = true;
        synchronized(mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
            final BLECommand cmd = new BLECommand(addr, type);
            ret = mQueue.add(cmd);
        }
        return ret;
    }

    /**
     * Clear the command queue
     */
    public void clearQueue(String addr) {

        BLEService.gLogger.putt("BLEQueueHandler:clearQueue commands: %s\n", addr);

        synchronized(mCommandLock) {
            // There is a single pacing timer for all addresses, so clearing one address also
            // cancels a delay started for another device's write.
            removeCallbacksTimeoutWrite();
            mQueue.removeByAddress(addr);

            // The in-progress flag is dropped only when size() returns 0. If commands remain, the flag
            // keeps its value.
            if (mQueue.size() == 0) {
                setCommandInProgress(false);
            }
        }
    }

    /**
     * Remove and return the next command from the queue
     */
    BLECommand getNextCommand() {
        // Removes the head; an empty queue gives null instead of the NoSuchElementException thrown
        // by remove.
        synchronized (mCommandLock) {
            try {
                return mQueue.remove();
            } catch (NoSuchElementException e) {
                return null;
            }
        }
    }

    /**
     * Return the next command from the queue without removing it
     */
    BLECommand getNextElementCommand() {
        // Only peeks, which lets processNextCommand keep a write queued until its status is known.
        synchronized (mCommandLock) {
            try {
                return mQueue.element();
            } catch (NoSuchElementException e) {
                return null;
            }
        }
    }

    /**
     * Check whether a command is in progress
     */
    boolean isCommandInProgress() {
        synchronized (mCommandLock) {
            return mCommandInProgress;
        }
    }

    public boolean isGattConnected(String addr){
        // True only when the list exists, holds a connection for addr and that connection's state
        // equals 3; in every other case false.
        if ( mConnList != null ) {
            BLEConnection bleConn = mConnList.get(addr);
            if ( bleConn != null ) {
                // 3 is the connection's connected state
                if (bleConn.getState() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Process the next command in our queue -- if any.
     */

    BLECommand processNextCommand() {

        // Java monitors are reentrant, so the calls below to getNextElementCommand, getNextCommand
        // and setCommandInProgress, which take the same lock, do not deadlock.
        BLECommand cmd = null;

        synchronized (mCommandLock) {

            mCurrentCommand = cmd = getNextElementCommand();

            if (cmd != null) {
                // write commands may be delayed between each other

                if (cmd.getType() == BLEcmdType.WRITE_BYTES || cmd.getType() == BLEcmdType.WRITE_STRING) {

                    //--- check delay flag
                    DelayWrData DWD = listDelayWriteData.get(mCurrentCommand.getAddr());
                    // The device's own entry wins; the "all" entry is used only when the address
                    // has none. An lDelay of 0 or less turns pacing off.
                    if (DWD == null) {
                        DWD = listDelayWriteData.get("all");
                    }
                    if (DWD != null) {
                        if (DWD.lDelay > 0) {
                            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand[%s]: %d \n", DWD.Address, DWD.lDelay);
                            // Example with a 100 ms delay: the first write finds no runnable,
                            // starts the timer and is sent. A trigger 30 ms later finds the
                            // runnable still set, so the second write comes back with status -1,
                            // unsent and still at the head. The in-progress flag is cleared so
                            // that the timer's own triggerNextCommand at 100 ms can send it.
                            if (timeoutWriteRunnable != null) {
                                BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand. In timeout of Write \n");
                                cmd.setStatus(-1);
                                setCommandInProgress(false);
                                mCurrentCommand = null;
                                return cmd;
                            } else {
                                startTimeoutWrite(DWD.lDelay);
                            }
                        }
                    }
                } else {
                    // Commands other than writes leave the queue before they are sent, so they are
                    // never retried, whatever their status.
                    getNextCommand();
                }

                final int status = SendCommandToBLE(cmd);

                // Stored on the command so that triggerNextCommand sets the in-progress flag only
                // for status 0.
                cmd.setStatus(status);

                BLEService.gLogger.putt("status :%d\n", status);

                // Only status 8, a failed WRITE_STRING call, keeps the command at the head. With
                // RETRY_COUNT_MAX at 3 the counter goes 1, 2, 3 over three failures. A fourth
                // failure takes the else branch, which resets the counter and drops the command.
                // Any other status, 9 included, removes the command at once.
                if ((cmd.getType() == BLEcmdType.WRITE_BYTES) || (cmd.getType() == BLEcmdType.WRITE_STRING)) {

                    // if write error -> repeat command
                    if ((status == 8) && (mRetryCount < RETRY_COUNT_MAX)) {
                        BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. write error. (RetryCount=%d) \n", mRetryCount);
                        if (mRetryCount < RETRY_COUNT_MAX) {
                            mRetryCount++;
                            BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. mRetryCount < RETRY_COUNT_MAX \n");
                        } else {
                            // delete failed element and start next command
                            getNextCommand();
                        }
                    } else {
                        // reset retry counter
                        mRetryCount = 0;
                        //delete successed element
                        getNextCommand();
                    }

                }

            } else {
                // The queue is empty here, so this remove returns null. Clearing the flag lets the
                // next trigger start again.
                getNextCommand();
                setCommandInProgress(false);
                mCurrentCommand = null;
            }

            return cmd;
        }
    }

    /**
     * Cancels the pending pacing runnable, if any, and drops the handler, so the next paced write
     * starts a fresh timer. clearQueue calls it under mCommandLock.
     */
    void removeCallbacksTimeoutWrite() {

        if ( mHandlerTimeoutWrite != null ) {

            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.true\n");

            if ( timeoutWriteRunnable != null ){
                mHandlerTimeoutWrite.removeCallbacks(timeoutWriteRunnable);
                timeoutWriteRunnable = null;
            }

            mHandlerTimeoutWrite = null;

        } else {
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.false\n");
        }

    }

    /**
     * Set the flag as command in process.
     */
    void setCommandInProgress(boolean pCommandInProgress) {
        synchronized (mCommandLock) {
            mCommandInProgress = pCommandInProgress;
            if ( BLEService.iLogMode == LIBHandler.LOG_MORE )
                BLEService.gLogger.putt("BLEQueueHandler:setCommandInProgress=%B\n", pCommandInProgress);
        }
    }

    void setWriteTimeout(String addr, long delay){

        // When set finds an entry for addr it replaces it; an index of -1 means there was none,
        // and the new entry is appended. Passing "all" sets the fallback delay. A delay of 0 keeps
        // the entry but stops pacing, because processNextCommand requires lDelay > 0.
        sWrTimeoutAddress = addr;
        lWriteTimeout = delay;

        DelayWrData DWD = new DelayWrData(sWrTimeoutAddress, lWriteTimeout);
        int ind = listDelayWriteData.set(sWrTimeoutAddress, DWD);
        if ( ind == -1 ){
            listDelayWriteData.add(DWD);
        }
        BLEService.gLogger.putt("BLEQueueHandler:setWriteTimeout. [%s] Delay:%d ListSize:%d Ind:%d\n", addr, delay, listDelayWriteData.size(), ind);
    }

    void startTimeoutWrite(long delay){

        BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:StartTimeoutWrite (Queue size: %d)\n", mQueue.size());

        // A new main-looper Handler on every call, so the runnable always runs on the main thread,
        // whichever thread sent the write.
        mHandlerTimeoutWrite = new Handler(Looper.getMainLooper());

        timeoutWriteRunnable = () -> {
            // Both fields are cleared under the lock before triggering. processNextCommand then
            // sees no pending delay, sends the held write and starts a new timer.
            synchronized (mCommandLock) {
                timeoutWriteRunnable = null;
                mHandlerTimeoutWrite = null;
            }

            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:timeoutWriteRunnable.run() (Queue size: %d)\n", mQueue.size());
            triggerNextCommand();
        };

        mHandlerTimeoutWrite.postDelayed(timeoutWriteRunnable, delay);
    }

    /**
     * Process a completed event and trigger the next command
     */
    public BLECommand triggerNextCommand() {

        // If there is still a command being executed, then bail out
        BLECommand cmd = null;
        // At most one command starts per call; when one is in progress nothing is taken from the
        // queue and null is returned. A returned command with a non-zero status, such as -1 from
        // pacing or a send failure, leaves the flag false.
        synchronized (mCommandLock) {
            if (!isCommandInProgress()) {
                cmd = processNextCommand();
                if (cmd != null){
                    if ( cmd.getStatus() == 0 ){
                        setCommandInProgress(true);
                    }
                }
            } else {
                BLEService.gLogger.putt("BLEQueueHandler:Command in progress, not triggering\n");
                cmd = null;
            }
        }

        if ( BLEService.iLogMode == LIBHandler.LOG_MORE ) {
            if ( cmd != null )
                BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. Type:%s\n", cmd.getType());
            else
                BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. NULL\n");
        }

        return cmd;
    }

    //-------------------------------------------
    public class DelayWrData {

        String Address;
        /**
         * Passed to postDelayed, so it is in milliseconds; a value of 0 or less disables pacing
         * for Address.
         */
        long lDelay;

        public DelayWrData(String sname, long lEnable) {
            this.Address = sname;
            this.lDelay = lEnable;
        }

        @Override
        public String toString() {
            return this.Address;
        }
    }

}
