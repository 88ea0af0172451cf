/*
 * Downloads an audit data set from a device over a byte link. It acts as one side of a DLE-framed
 * handshake whose blocks are checked with CRC-16. startGetDex runs the whole exchange on its own
 * thread: transfer bids for the line with ENQ, then runs the two identification stages in an order
 * set by the device's first answer, then exchangeData collects data blocks into resultDex.
 * Outgoing bytes leave through SendToSDMCallback, while incoming bytes arrive on another thread
 * through deviceResponse into the shared byteBuffer, which the download thread drains one byte at
 * a time. Progress and the final result go to DexCallback, and a 25-second Timer watchdog reports
 * an error and stops the thread unless a good block restarts it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is kept in gInstance. The retry loops poll byteBuffer and resend the last output
 * whenever isDataReceived shows that nothing came back.
 */
public class DEXDB9AuditDownloadHandler implements DexDownloader {
    public static final String TAG = "DB9DEXAudit";

    public final static int WAIT_TIME_MILLISECONDS_50 = 50;
    public final static int WAIT_TIME_MILLISECONDS_100 = 100;
    public final static int WAIT_TIME_MILLISECONDS_200 = 200;
    public final static int WAIT_TIME_MILLISECONDS_300 = 300;
    public final static int WAIT_TIME_MILLISECONDS_400 = 400;
    public final static int WAIT_TIME_MILLISECONDS_500 = 500;
    public final static int WAIT_TIME_MILLISECONDS_600 = 600;
    public final static int WAIT_TIME_MILLISECONDS_750 = 750;
    public final static int WAIT_TIME_MILLISECONDS_1000 = 1000;
    public final static int WAIT_TIME_MILLISECONDS_15 = 15;

    /**
     * Capacity of one received identification or data block; a block that reaches it restarts the
     * identification search or aborts the data exchange.
     */
    private static final int MAX_BUFFER = 512;
    /**
     * A number of ENQ bids for getConnection, not a time; with the 500 ms pause after each bid,
     * ten bids take at least five seconds.
     */
    private static final int CONNECT_TIMEOUT = 10;
    /**
     * Results of getConnection: DEX_FAIL when every bid went unanswered, DEX_SLAVE when the device
     * answered DLE, DEX_MASTER when it answered with its own ENQ.
     */
    private static final int DEX_FAIL = 0;
    private static final int DEX_SLAVE = 1;
    private static final int DEX_MASTER = 2;
    /**
     * Same value as ERROR_CODE_STOPPED, which transfer returns when getConnection gives this.
     */
    private static final int DEX_STOPPED = 14;

    /**
     * Codes returned by transfer and its stages; 0 means success, so every failure code is above 0
     * and callers test ret > 0.
     */
    public static final int ERROR_CODE_WRONG_VM_ROLE = 3;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE = 10;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER = 11;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA = 12;
    public static final int ERROR_CODE_NO_RESPONSE = 13;
    public static final int ERROR_CODE_STOPPED = 14;

    /**
     * CHAR_DELAY_ZERO is passed to readByteData as a list index, so it selects the oldest buffered
     * byte; CHAR_DELAY is the pause after the final EOT in connectAsMaster.
     */
    private static final int CHAR_DELAY_ZERO = 0;
    private static final int CHAR_DELAY = 5;
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte BEL = 0x07;

    private static final byte bs = 0x08;
    private static final byte ht = 0x09;
    private static final byte lf = 0x0A;
    private static final byte vt = 0x0B;
    private static final byte ff = 0x0C;
    private static final byte cr = 0x0D;
    private static final byte so = 0x0E;
    private static final byte si = 0x0F;
    private static final byte DLE = 0x10;
    private static final byte dc1 = 0x11;
    private static final byte dc2 = 0x12;
    private static final byte dc3 = 0x13;
    private static final byte dc4 = 0x14;

    private static final byte can = 0x18;
    private static final byte EOM = 0x19;
    private static final byte sub = 0x1A;
    private static final byte esc = 0x1B;
    private static final byte fs = 0x1C;
    private static final byte gs = 0x1D;
    private static final byte rs = 0x1E;
    private static final byte us = 0x1F;
    private static final byte sp = 0x20;
    private static final byte del = 0x7F;

    private static final byte NULL = 0x0;
    private static final byte NAK = 0x15;
    private static final byte SYN = 0x16;
    private static final byte ETB = 0x17;

    private static final byte[] MASTER_STRING = "009264230092R01L01".getBytes();

    private static final byte[] SLAVE_STRING = "9264230000RR01L01".getBytes();


    /**
     * Shared by every getInstance caller, so the first call's address and callbacks stay in force
     * for later callers.
     */
    private static DEXDB9AuditDownloadHandler gInstance = null;

    /**
     * blockEnd and waitingBlockEnd count the two bytes that follow an ETB or ETX, so
     * interruptThreadSleep can wake the download thread once the CRC has arrived.
     */
    private boolean blockEnd;
    private boolean waitingBlockEnd;
    private boolean IsProcSession;
    private Context ctx;

    private TimerTask taskResponseTimeout = null;
    private Timer timerResponseTimeout = null;


    /**
     * Passed through transfer to connectAsMaster, where 0 and 1 both pick the same identification
     * string; starts as DEX_SLAVE.
     */
    private int machine = DEX_SLAVE;

    /**
     * FIFO between the receiving thread, which appends in onDataReceived, and the download thread,
     * which removes from the head in readByteData. The synchronized wrapper makes each single call
     * atomic. statCommunication replaces it at the start of each download, dropping bytes left
     * over from an earlier run.
     */
    private List<Byte> byteBuffer = Collections.synchronizedList(new LinkedList<Byte>());
    /**
     * Cleared by every sendByte call and set by onDataReceived, so true means something arrived
     * since the last send; the retry loops resend while it stays false.
     */
    boolean isDataReceived = false;
    private int channel = 0;
    private Messenger m_Messenger = null;
    /**
     * Concatenation of all trimmed, CRC-checked data blocks; emptied at the start of each download
     * and handed over with DOWNLOADED.
     */
    private byte[] resultDex = new byte[0];

    /**
     * Set by stopDEXDownloadTask and cleared by startGetDex. Every retry loop checks it, and
     * onDataReceived drops input while it is set.
     */
    boolean isStopped = false;

    /**
     * stopDEXDownloadTask and interruptThreadSleep interrupt this thread to end its current sleep.
     */
    private Thread dexDownloadThread;
    /**
     * The last output, kept for resending: lastSentByte holds a single byte, or (byte) -1 when the
     * last send was an array, which is then held in lastSentByteArray.
     */
    byte lastSentByte;
    byte[] lastSentByteArray;

    SendToSDMCallback sendReceiveCallback;

    DexCallback callback;
    String addr;
    /**
     * Used by sendData to log how long the previous command took to get a reply; 0 means not yet
     * set.
     */
    long lastReceiveMilliseconds;
    long lastSendMilliseconds;

    /**
     * Receives each command to be written to the device at the given address.
     */
    public interface SendToSDMCallback {

        void onSendCmd(String mac, byte[] command);
    }

    /**
     * Receives progress. SENT_DATA_CMD and RECEIVED_DATA_RESPONSE carry hex text in the message,
     * and data is non-null only with DOWNLOADED.
     */
    public interface DexCallback {

        void onDexDownloading(String macAddress, DexStatus status, String message, byte[] data);
    }

    public static final int MSG_SESSION_DEX_STATUS = 0x65;
    public static final int MSG_SESSION_START_DEX = 0x66;
    public static final int MSG_SESSION_END_DEX = 0x67;
    public static final int MSG_TIMEOUT_DEX_SESSION = 0x68;
    public static final int MSG_DEX_DATA = 0x69;

    /**
     * Arms the 25-second (1000 × 25 ms) watchdog at the start of each download thread;
     * exchangeData rearms it after each good intermediate block.
     */
    public void notifyCommandSessionStart(String comments) {
        StartWaitingEndSession(Long.valueOf(WAIT_TIME_MILLISECONDS_1000 * 25)); //25 seconds
    }

    /**
     * Disarms the watchdog whatever status is passed.
     */
    public void notifyCommandSessionEnd(int status) {
        StopWaitingEndSession();
    }

    /**
     * Replaces any pending watchdog with a new one-shot Timer. If timeout ms pass before the next
     * call or StopWaitingEndSession, the timer thread cancels itself and calls noResponse, which
     * reports ERROR and stops the download.
     */
    public void StartWaitingEndSession(Long timeout) {
        SdmHandler.gLogger.putt("Scanner.startResponseTimer\n");
        // Cancelling first keeps at most one timer alive, so rearming after a block restarts the
        // 25 seconds instead of adding a second deadline.
        StopWaitingEndSession();
        taskResponseTimeout = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside its own task lets this run finish and frees the Timer
                // thread afterward.
                StopWaitingEndSession();
                noResponse();
            }
        };
        timerResponseTimeout = new Timer();
        timerResponseTimeout.schedule(taskResponseTimeout, timeout);
    }

    /**
     * Both fields are nulled after cancelling, so a second call finds nothing to cancel.
     */
    private void StopWaitingEndSession() {
        SdmHandler.gLogger.putt("BluetoothManager.StopWaitingEndSession\n");
        if (taskResponseTimeout != null) {
            taskResponseTimeout.cancel();
            taskResponseTimeout = null;
        }
        if (timerResponseTimeout != null) {
            timerResponseTimeout.cancel();
            timerResponseTimeout = null;
        }
    }

    private DEXDB9AuditDownloadHandler(String addr, Messenger messenger, DexCallback callback, SendToSDMCallback sendToSDMCallback) {
        SdmHandler.gLogger.putt("DB9DEXAuditDownloadHandler\n");
        sendReceiveCallback = sendToSDMCallback;
        this.callback = callback;
        this.addr = addr;
        this.m_Messenger = messenger;
    }

    /**
     * Returns the current instance, or null if none has been created yet.
     */
    private static DEXDB9AuditDownloadHandler getInstance() {
        return gInstance;
    }

    /**
     * Creates the instance on the first call only; on later calls the arguments are ignored.
     */
    public static DEXDB9AuditDownloadHandler getInstance(String addr, Messenger messenger, DexCallback callback, SendToSDMCallback sendToSDMCallback) {

        if (gInstance == null) {
            gInstance = new DEXDB9AuditDownloadHandler(addr, messenger, callback, sendToSDMCallback);
        }
        return gInstance;
    }

    /**
     * Formats each byte as two lowercase hex digits in brackets. Negative bytes print as their
     * unsigned value, so {0x05, (byte) 0xFF} gives "[05][ff]".
     */
    private String getStringRepresentation(byte[] list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.length; i++) {
            sb.append(String.format("[%02x]", list[i]));
        }
        return sb.toString();
    }

    /**
     * Watchdog path: ERROR is reported first, then stopDEXDownloadTask reports STOPPED and sets
     * isStopped, which keeps startGetDex from reporting a second error when the loops exit.
     */
    private void noResponse() {
        callback.onDexDownloading(addr, DexStatus.ERROR, "DEX transfer failed: " + " no response", null);
        stopDEXDownloadTask();
    }

    private void notifySessionStatus(String status) {
        SdmHandler.gLogger.putt("DEXDB9AuditDownloadHandler %s\n", status);
    }

    /**
     * Returns a new array holding a followed by b, so {1, 2} and {3} give {1, 2, 3}. Neither
     * argument may be null, since both lengths are read.
     */
    public byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Resets per-download state before transfer: both timestamps, a fresh byteBuffer and an empty
     * resultDex.
     */
    private int statCommunication(int machine) {
        lastReceiveMilliseconds = 0;
        lastSendMilliseconds = 0;
        byteBuffer = Collections.synchronizedList(new LinkedList<Byte>());
        byte[] pSendBuffer = new byte[0];

        resultDex = pSendBuffer;
        return transfer(machine);
    }

    /**
     * Codes without a case here, such as ERROR_CODE_STOPPED, give "Unknown error".
     */
    static String getStringRepresentationOfDexError(int code) {
        String result = "Unknown error";
        switch (code) {
            case ERROR_CODE_WRONG_VM_ROLE:
                result = "Wrong VM role";
                break;
            case ERROR_CODE_NO_RESPONSE:
                result = "No response from DEX";
                break;
            case ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE:
                result = "No or wrong response during connect as slave stage";
                break;
            case ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER:
                result = "No or wrong response during connect as master stage";
                break;
            case ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA:
                result = "No or wrong response during DEX exchange stage";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Before stamping the new send time, logs lastReceiveMilliseconds - lastSendMilliseconds as
     * the reply time of the previous command when both are set. It then zeroes the receive time,
     * so each reply is measured once. A reply arriving 180 ms after a send logs 180.
     */
    public void sendData(int esp_gatts_if, byte[] cmd) {
        if (lastReceiveMilliseconds != 0 && lastSendMilliseconds != 0) {
            long resp = lastReceiveMilliseconds - lastSendMilliseconds;
            String sResp = String.valueOf(resp);
            notifySessionStatus(sResp);
            lastReceiveMilliseconds = 0;
        }


        lastSendMilliseconds = new Date().getTime();
        SdmHandler.gLogger.putt("lastSendMilliseconds %s\n", String.valueOf(lastSendMilliseconds));

        Log.d("DB9DEXAudit",
                "sendData" + Arrays.toString(cmd));
        SdmHandler.gLogger.putt("send next command:\n");

        SdmHandler.gLogger.putHex(cmd);
        notifySessionStatus(getStringRepresentation(cmd));
        callback.onDexDownloading(addr, DexStatus.SENT_DATA_CMD, getStringRepresentation(cmd), null);
        // The bytes go to the link only after the log entries and the SENT_DATA_CMD report.
        sendReceiveCallback.onSendCmd(addr, cmd);
    }

    /**
     * Wraps dexData in a MSG_DEX_DATA Message under the key "dex_data" and sends it through the
     * Messenger given at creation; a RemoteException is only printed.
     */
    public void sendDEXDataToMainActivity(byte[] dexData) {
        Message msgResult = Message.obtain(null, MSG_DEX_DATA);
        try {
            Bundle b = new Bundle();
            b.putByteArray("dex_data", dexData);
            msgResult.setData(b);
            m_Messenger.send(msgResult);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears isDataReceived before sending, so any reply that arrives during the following sleep
     * counts. The sleep is the time allowed for that reply, and it ends early if the thread is
     * interrupted.
     */
    void sendByte(int esp_gatts_if, byte ch, int sleepMilliseconds) {
        isDataReceived = false;
        sendData(esp_gatts_if, new byte[]{ch});

        // Records this byte for the retry loops and clears the array, so the loops resend the
        // byte.
        lastSentByteArray = null;
        lastSentByte = ch;
        if (sleepMilliseconds > 0) {
            try {
                SdmHandler.gLogger.putt("!!!!! sendByte and  sleep %d  ms !!!!!\n", sleepMilliseconds);
                Thread.sleep(sleepMilliseconds);
            } catch (InterruptedException e) {
                SdmHandler.gLogger.putt("sendByte InterruptedException\n");
                e.printStackTrace();
            }
        }
    }

    void sendByte(int esp_gatts_if, byte[] bytes, int sleepMilliseconds) {
        isDataReceived = false;
        sendData(esp_gatts_if, bytes); //we save last command to resend it if no data is received
        lastSentByteArray = bytes;
        // (byte) -1 marks that the array, not a single byte, is the thing to resend.
        lastSentByte = (byte) -1;
        if (sleepMilliseconds > 0) {
            try {
                SdmHandler.gLogger.putt("!!!!! sendByte array and  sleep %d  ms !!!!!\n", sleepMilliseconds);
                Thread.sleep(sleepMilliseconds);
            } catch (InterruptedException e) {
                SdmHandler.gLogger.putt("sendByte InterruptedException\n");
                e.printStackTrace();
            }
        }
    }

    /**
     * The argument is a list index, not a delay. Every caller passes 0, so this removes and
     * returns the oldest buffered byte. A result of 0 means either an empty buffer or a received
     * 0x00 byte, and callers treat both as "nothing received" unless they check the buffer first.
     */
    byte readByteData(int sleepMillis) {
        byte ch = 0;

        if (byteBuffer.size() > sleepMillis) {
            ch = byteBuffer.get(sleepMillis).byteValue();
            byteBuffer.remove(sleepMillis);
            SdmHandler.gLogger.putt("readByteData byte = %s\n", Byte.toString(ch));
            return ch;
        }

        SdmHandler.gLogger.putt("readByteData return 0\n");

        return 0x00;
    }

    /**
     * Pauses the poll loops between reads. An interrupt ends the pause early and is swallowed,
     * which clears the thread's interrupted flag, so stops are seen through isStopped.
     */
    private void sleepWhileWaiting(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("sleepWhileWaiting InterruptedException\n");
        }
    }

    /**
     * Starts a new download thread; isStopped is cleared first so an earlier stop does not end the
     * new run at once. On success the accumulated resultDex goes out with DOWNLOADED. On failure
     * ERROR carries the code unless the run was stopped, because stopDEXDownloadTask has already
     * reported STOPPED.
     */
    void startGetDex() {
        isStopped = false;
        dexDownloadThread = new Thread(() -> {

            notifyCommandSessionStart("DEX downloading... ");
            callback.onDexDownloading(addr, DexStatus.DOWNLOAD_STARTED, "Download started", null);
            int ret = statCommunication(machine);

            if (ret == 0) {
                SdmHandler.gLogger.putt("startGetDex\n");
                notifySessionStatus("DEX transfer success");
                notifySessionStatus(new String(resultDex));
                callback.onDexDownloading(addr, DexStatus.DOWNLOADED, "DEX transfer success", resultDex);
            } else if (!isStopped) {
                notifySessionStatus("DEX transfer failed with code: " + ret);
                callback.onDexDownloading(addr, DexStatus.ERROR, "DEX transfer failed with code: " + ret, null);
            }
            // Disarms the watchdog on every exit path of the thread.
            StopWaitingEndSession();
        });
        dexDownloadThread.start();
    }

    /**
     * isStopped is set before the interrupt so the retry loops and exchangeData's first sleep see
     * the stop. STOPPED is reported only if the thread exists and no stop is already set.
     */
    public void stopDEXDownloadTask() {
        SdmHandler.gLogger.putt("stopDEXDownloadTask\n");
        if (dexDownloadThread != null && !isStopped) {
            SdmHandler.gLogger.putt("stopDEXDownloadTask_1\n");
            callback.onDexDownloading(addr, DexStatus.STOPPED, "Stop DEX download task", null);
            notifySessionStatus("Stop DEX download task");
            isStopped = true;
            dexDownloadThread.interrupt();
            StopWaitingEndSession();
        }
    }

    /**
     * Returns 0 when both identification stages and the data exchange succeed, otherwise the first
     * positive code from a stage. connectAsMaster given DEX_SLAVE skips its own ENQ bid and sends
     * its frame at once, because the device's DLE has already answered a bid.
     */
    int transfer(int machine) {
        SdmHandler.gLogger.putt("transfer\n");
        int ret = getConnection(CONNECT_TIMEOUT);

        switch (ret) {
            case DEX_STOPPED:
                SdmHandler.gLogger.putt("transfer DEX_STOPPED\n");
                return ERROR_CODE_STOPPED;
            case DEX_MASTER:
                SdmHandler.gLogger.putt("transfer DEX_MASTER\n");
                ret = connectAsSlave();
                if (ret > 0)
                    return ret;
                ret = connectAsMaster(machine, DEX_MASTER);
                if (ret > 0)
                    return ret;
                break;
            case DEX_SLAVE:
                SdmHandler.gLogger.putt("transfer DEX_SLAVE\n");
                ret = connectAsMaster(machine, DEX_SLAVE);
                if (ret > 0)
                    return ret;
                ret = connectAsSlave();
                if (ret > 0)
                    return ret;
                break;
            case DEX_FAIL:
                SdmHandler.gLogger.putt("transfer DEX_FAIL\n");
                return ERROR_CODE_NO_RESPONSE;
            default:
                SdmHandler.gLogger.putt("transfer default\n");
                return ERROR_CODE_WRONG_VM_ROLE;
        }

        // Reached only when both identification stages returned 0.
        ret = exchangeData();
        if (ret > 0)
            return ret;
        return 0;
    }

    /**
     * Sends ENQ, waits 500 ms and checks only the oldest buffered byte, up to tries times. An ENQ
     * back returns DEX_MASTER and a DLE back returns DEX_SLAVE; any other byte is consumed and the
     * next bid follows. Bytes behind the answer, such as a digit after the DLE, stay in byteBuffer
     * for the next stage. With tries 10 and no answer, the loop ends after about 5 s with
     * DEX_FAIL, or with DEX_STOPPED if a stop arrived.
     */
    int getConnection(int tries) {
        SdmHandler.gLogger.putt("getConnection\n");
        int cnt = 0;
        byte ch;
        do {
            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_500);
            ch = readByteData(CHAR_DELAY_ZERO);
            if (ch != 0) {
                SdmHandler.gLogger.putt("getConnection Ch != 0\n");
                if (ch == ENQ) {
                    SdmHandler.gLogger.putt("getConnection  ENQ\n");
                    Log.d("DB9DEXAudit", "Connecting as master...");
                    notifySessionStatus("Connecting as master...");
                    callback.onDexDownloading(addr, DexStatus.DOWNLOADING, "Connecting as master...", null);
                    SdmHandler.gLogger.putt(": Connecting as master...\n");
                    return DEX_MASTER;
                }

                if (ch == DLE) {
                    SdmHandler.gLogger.putt("getConnection  DLE\n");
                    Log.d("DB9DEXAudit", "Connecting as slave...\n");
                    notifySessionStatus("Connecting as slave...");
                    callback.onDexDownloading(addr, DexStatus.DOWNLOADING, "Connecting as slave...", null);
                    SdmHandler.gLogger.putt(": Connecting as slave...\n");
                    return DEX_SLAVE;
                }
            }
            cnt++;
        } while (cnt < tries && !isStopped);

        Log.d("DB9DEXAudit", "DEX Connection failed...");
        SdmHandler.gLogger.putt("getConnection failed\n");
        return isStopped ? DEX_STOPPED : DEX_FAIL;
    }

    /**
     * Sends this side's identification frame and waits for acceptance. State 0 waits for DLE after
     * an ENQ bid and state 1 for the digit '0'. State 3 builds and sends the frame, state 4
     * expects DLE and state 5 a '0' or '1', after which EOT ends the stage with 0. Each step that
     * makes progress resets mcnt to 5, so five passes in a row without progress give
     * ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER.
     */
    private int connectAsMaster(int machine, int bt_device_state) {
        SdmHandler.gLogger.putt("connectAsMaster\n");
        notifySessionStatus("Connect as master");
        callback.onDexDownloading(addr, DexStatus.DOWNLOADING, "Connect as master", null);
        byte[] data = MASTER_STRING;
        int dataLen, state, mcnt, cs, ii;
        // For a machine other than 0 or 1, cmd stays this zero-filled array of MASTER_STRING's
        // length.
        byte[] cmd = new byte[data.length];

        if (bt_device_state == DEX_MASTER) {
            SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER\n");
            Log.d("DB9DEXAudit", "connectAsMaster DEX_MASTER");
            switch (machine) {
                case 0:
                    SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER case 0\n");
                    cmd = Arrays.copyOf(data, data.length);
                    break;
                case 1:
                    SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER case 1\n");
                    cmd = Arrays.copyOf(data, data.length);
                    break;
                default:
                    break;
            }

            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
            state = 0;

        } else {
            SdmHandler.gLogger.putt("connectAsMaster SLAVE\n");
            Log.d("DB9DEXAudit", "connectAsMaster SLAVE");
            switch (machine) {
                case 0:
                    SdmHandler.gLogger.putt("connectAsMaster SLAVE case 0\n");
                    cmd = Arrays.copyOf(SLAVE_STRING, SLAVE_STRING.length);
                    break;
                case 1:
                    SdmHandler.gLogger.putt("connectAsMaster SLAVE case 1\n");
                    cmd = Arrays.copyOf(SLAVE_STRING, SLAVE_STRING.length);
                    break;
                default:
                    break;
            }
            // The device already answered DLE in getConnection, so the bid and its acceptance are
            // skipped and the frame goes out on the first pass.
            state = 3;
            Log.d("DB9DEXAudit", "connectAsMaster set state=" + state);
            SdmHandler.gLogger.putt("connectAsMaster SLAVE set state 3\n");
        }

        dataLen = cmd.length;
        for (mcnt = 5; mcnt > 0 && !isStopped; mcnt--) { //max ENQ resend count
            SdmHandler.gLogger.putt("connectAsMaster while\n");
            Log.d("DB9DEXAudit", "connectAsMaster while");
            byte ch = readByteData(CHAR_DELAY_ZERO);
            // State 3 needs no input, so it runs even when nothing was read.
            if ((state == 3) || (ch != 0)) {
                SdmHandler.gLogger.putt("connectAsMaster while state == 3 || (Ch != 0)\n");
                switch (state) {
                    case 0:
                        SdmHandler.gLogger.putt("connectAsMaster while case 0\n");
                        if (ch == DLE) {
                            SdmHandler.gLogger.putt("connectAsMaster while case 0 DLE\n");
                            mcnt = 5; //max ENQ resend count
                            state = 1;
                        } else {
                            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
                            mcnt = 5; //max ENQ resend count
                        }
                        break;
                    case 1: //transition state
                        SdmHandler.gLogger.putt("connectAsMaster while case 1\n");
                        if (ch == '0') {
                            SdmHandler.gLogger.putt("connectAsMaster while case 1 byte 0x30\n");
                            mcnt = 5;
                            state = 3;
                        } else {
                            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
                            mcnt = 5;
                            state = 0;
                        }
                        break;
                    case 3: //transfer data
                        SdmHandler.gLogger.putt("connectAsMaster while case 3\n");
                        cs = 0;
                        int pp;
                        // frame: DLE SOH <id> DLE ETX <crc low> <crc high>
                        byte[] ID_field = new byte[dataLen + 6];
                        // With one byte per character, the 18-character MASTER_STRING gives an 18
                        // + 6 = 24-byte frame: two framing bytes in front, then DLE ETX and two
                        // CRC bytes after the data.
                        ID_field[0] = DLE;
                        pp = 1;
                        ID_field[1] = SOH;

                        pp++;
                        for (ii = 0; ii < dataLen; ii++) {
                            // The CRC covers only the identification bytes and ETX, not the DLE
                            // and SOH framing.
                            cs = CRC16(cs, (short) cmd[ii]);
                            ID_field[pp++] = cmd[ii];
                        }
                        ID_field[pp++] = DLE;
                        ID_field[pp++] = ETX;
                        cs = CRC16(cs, (short) ETX);
                        SdmHandler.gLogger.putt("connectAsMaster while case 3 Transmit checksum: %s\n", Integer.toBinaryString(cs));
                        // The CRC goes out low byte first; the receiver folds both bytes into its
                        // own running CRC and expects 0.
                        ID_field[pp++] = (byte) cs;
                        ID_field[pp++] = (byte) (cs >> 8);

                        sendByte(channel, ID_field, WAIT_TIME_MILLISECONDS_1000);

                        mcnt = 5; //max ENQ resend count
                        state = 4; //wait next DLE
                        break;

                    case 4:
                        // Anything other than DLE after the frame ends the stage at once, without
                        // using up the retry count.
                        if (ch == DLE) {
                            mcnt = 5; //max ENQ resend count
                            state = 5;
                            break;
                        } else return ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER;

                    case 5: //Send EOT after receiving 0 or 1
                        if ((ch == '0') || (ch == '1')) {
                            sendByte(channel, EOT, CHAR_DELAY);
                            return 0;
                        }
                        // Any other reply is refused with NAK, and the bid starts over from state
                        // 0.
                        sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_200);
                        mcnt = 5;
                        state = 0;
                        break;

                    default:
                        mcnt = 5;
                        break;
                }
            }
            // Nothing arrived since the last send, so the same output goes out again, either the
            // byte or the whole frame. If data did arrive but nothing was read this pass, the loop
            // pauses 300 ms before polling again.
            if (!isDataReceived) {
                if (lastSentByte != (byte) -1) {
                    sendByte(channel, lastSentByte, WAIT_TIME_MILLISECONDS_300);
                } else if (lastSentByteArray != null) {
                    sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_300);
                }
            } else if (ch == 0) {
                sleepWhileWaiting(WAIT_TIME_MILLISECONDS_300);
            }
        }
        return ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER;
    }


    /**
     * Receives the device's identification frame and acknowledges it. State 0 answers an ENQ with
     * DLE '0', treats a DLE as the start of a frame, and ends the stage with 0 on EOT. States 1 to
     * 3 expect SOH, collect bytes up to a DLE, then expect ETX, and states 4 and 5 take the two
     * CRC bytes. A zero CRC is acknowledged with DLE '1' and anything else with NAK; the loop then
     * returns to state 0 to wait for EOT or a resent frame.
     */
    int connectAsSlave() {
        SdmHandler.gLogger.putt("connectAsSlave\n");
        notifySessionStatus("Connect as slave");
        callback.onDexDownloading(addr, DexStatus.DOWNLOADING, "Connect as slave", null);

        byte[] ID_field = new byte[MAX_BUFFER];
        int mcnt, state, sum, c_crc0;
        byte ch;

        state = 0;
        try {
            // Gives the device 500 ms to start sending before the first poll.
            Thread.sleep(WAIT_TIME_MILLISECONDS_500);
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("connectAsSlave InterruptedException\n");
            e.printStackTrace();
        }
        c_crc0 = 0;
        sum = 0;
        for (mcnt = 5; mcnt > 0 && !isStopped; mcnt--) { //max ENQ resend count
            SdmHandler.gLogger.putt("connectAsSlave retry\n");
            // Checking the buffer first tells an empty buffer apart from a received 0x00, which
            // readByteData returns alike.
            boolean byteRead = !byteBuffer.isEmpty();
            ch = byteRead ? readByteData(CHAR_DELAY_ZERO) : 0;
            // A 0x00 byte counts as received only in the checksum states 4 and 5.
            if ((ch != 0) || (byteRead && (state == 4 || state == 5))) {
                SdmHandler.gLogger.putt("connectAsSlave retry Ch != 0\n");
                switch (state) {
                    case 0:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 0\n");
                        if (ch == EOT) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 EOT\n");
                            return 0;
                        }

                        if (ch == ENQ) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 ENQ\n");
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte) '0', WAIT_TIME_MILLISECONDS_600);
                            mcnt = 5;
                        } else if (ch == DLE) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 DLE\n");
                            mcnt = 5; //max ENQ resend count
                            state = 1;
                        } else {
                            mcnt = 5;
                        }
                        break;

                    case 1:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 1\n");
                        if (ch == SOH) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 1 SOH\n");
                            state = 2;
                            c_crc0 = 0;
                            sum = 0;
                            mcnt = 5;
                        } else {
                            state = 0;
                            mcnt = 5;
                        }
                        break;

                    case 2:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 2\n");
                        if (ch == DLE) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 1 DEL\n");
                            state = 3;
                            mcnt = 5;
                        } else {
                            // A 0x00 byte never reaches this state, since zero bytes are accepted
                            // only in states 4 and 5, so it is neither stored nor folded into the
                            // CRC.
                            ID_field[sum++] = ch;
                            c_crc0 = CRC16(c_crc0, (short) (ch & 0xFF));
                            // On overflow the collected bytes are abandoned and the search goes
                            // back to state 0, where the rest of the frame is read until the next
                            // DLE.
                            if (sum >= MAX_BUFFER) {
                                SdmHandler.gLogger.putt("connectAsSlave retry case 1 pos>=MAX_BUFFER\n");
                                state = 0;
                            }
                            mcnt = 5;
                        }
                        break;

                    case 3:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 3\n");
                        if (ch == ETX) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 3 ETX\n");
                            mcnt = 5;
                            c_crc0 = CRC16(c_crc0, (short) (ch & 0xFF));
                            state = 4;
                        } else {
                            state = 0;
                            mcnt = 5;
                        }
                        break;

                    case 4:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 4\n");
                        mcnt = 5;
                        c_crc0 = CRC16(c_crc0, (short) (ch & 0xFF));
                        state = 5;
                        break;

                    case 5:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 5\n");
                        mcnt = 5;
                        c_crc0 = CRC16(c_crc0, (short) (ch & 0xFF));
                        // With the sender's CRC appended low byte first, the running CRC over the
                        // data, ETX and both CRC bytes comes out 0 when they agree.
                        if (c_crc0 == 0) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 5 CRC==0\n");
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte) '1', WAIT_TIME_MILLISECONDS_300);//reception successful
                        } else {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 5 else\n");
                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_300);
                        }

                        mcnt = 5;
                        state = 0;
                        break;

                    default:
                        mcnt = 5;
                        break;
                }
            }
            // Same resend rule as in connectAsMaster, except that a '0' or '1' is resent together
            // with its DLE.
            if (!isDataReceived) {
                if (lastSentByte != (byte) -1) {
                    // Copied before the DLE goes out, because sendByte overwrites lastSentByte.
                    // After the pair, lastSentByte holds the digit again, so later resends repeat
                    // both bytes.
                    byte last = lastSentByte;
                    // An acknowledgement digit goes out again with its DLE.
                    if (last == '0' || last == '1') {
                        sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                    }
                    sendByte(channel, last, WAIT_TIME_MILLISECONDS_300);
                } else if (lastSentByteArray != null) {
                    sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_300);
                }
            } else if (ch == 0) {
                sleepWhileWaiting(WAIT_TIME_MILLISECONDS_300);
            }

        }
        SdmHandler.gLogger.putt("connectAsSlave return 10\n");
        return ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE;
    }


    /**
     * Receives the data blocks after both identification stages. Each block is DLE STX, data, DLE,
     * then ETB when more blocks follow or ETX for the last, then two CRC bytes. A good block is
     * acknowledged with DLE and a digit that alternates with block, starting at '1', so blocks 1,
     * 2 and 3 get '1', '0' and '1'. A bad CRC, or a wrong byte after DLE, is answered with NAK and
     * the block is awaited again from state 0. Returns 0 on EOT or on a DLE digit after the last
     * block.
     */
    int exchangeData() {
        SdmHandler.gLogger.putt("exchangeData\n");
        byte[] data_field = new byte[MAX_BUFFER];
        int chk = 0;
        int mcnt, block;
        int pos = 0;

        block = 1; //block count

        try {
            // Gives the device 2 s to start sending; an interrupt ends the wait early, and the
            // stage is abandoned only if a stop was requested.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("exchangeData InterruptedException\n");
            e.printStackTrace();
            if(isStopped){
                // 12 is ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA.
                return 12;
            }
        }
        int state = 0;
        for (mcnt = 5; mcnt > 0 && !isStopped; mcnt--) { //max ENQ resend count
            SdmHandler.gLogger.putt("exchangeData, retry=%d\n", mcnt);
            boolean byteRead = !byteBuffer.isEmpty();
            byte ch1 = byteRead ? readByteData(CHAR_DELAY_ZERO) : 0;
            // A 0x00 byte counts as received only in the checksum states 4 to 7.
            if ((ch1 != 0) || (byteRead && state >= 4 && state <= 7))
            {
                switch (state) {
                    case 0:
                        SdmHandler.gLogger.putt("exchangeData case 0\n");
                        // An ENQ from the device is answered with DLE '0' to let it send.
                        if (ch1 == ENQ) {
                            SdmHandler.gLogger.putt("exchangeData case 0 ENQ\n");
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);//DLE
                            sendByte(channel, (byte) 0x30, WAIT_TIME_MILLISECONDS_1000);//0x30
                            mcnt = 5; //max ENQ resend count
                            break;
                        }
                        if (ch1 == DLE) {
                            SdmHandler.gLogger.putt("exchangeData case 0 DLE\n");
                            mcnt = 5; //max ENQ resend count
                            state = 1;
                            break;
                        }
                        mcnt = 5;
                        break;

                    case 1:
                        SdmHandler.gLogger.putt("exchangeData case 1\n");
                        if (ch1 == STX) {
                            SdmHandler.gLogger.putt("exchangeData case 1 STX\n");
                            mcnt = 5; //max ENQ
                            state = 2;
                            pos = 0;
                            chk = 0;
                            break;
                        }
                        // any other byte is handled as block data

                    case 2:
                        SdmHandler.gLogger.putt("exchangeData case 2\n");
                        if (ch1 == DLE) {
                            SdmHandler.gLogger.putt("exchangeData case 1 DLE\n");
                            mcnt = 5;
                            state = 3;
                        } else {
                            // Zero bytes never reach here, because 0x00 is accepted only in states
                            // 4 to 7, so they are neither stored nor folded into the CRC.
                            data_field[pos++] = ch1;
                            chk = CRC16(chk, (short) (ch1 & 0xFF));
                            // A block that fills all 512 bytes ends the whole exchange with an
                            // error instead of a NAK.
                            if (pos >= MAX_BUFFER) {
                                SdmHandler.gLogger.putt("exchangeData case 1 DLE return 12\n");
                                return ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA;
                            }
                            mcnt = 5;
                        }
                        break;

                    case 3:
                        SdmHandler.gLogger.putt("exchangeData case 3\n");
                        if (ch1 == ETB) {
                            SdmHandler.gLogger.putt("exchangeData case 3 ETB\n");
                            mcnt = 5;
                            chk = CRC16(chk, (short) (ch1 & 0xFF));
                            state = 4;
                            break;
                        }
                        if (ch1 == ETX) {
                            SdmHandler.gLogger.putt("exchangeData case 3 ETX\n");
                            chk = CRC16(chk, (short) (ch1 & 0xFF));
                            mcnt = 5;
                            state = 6;
                            break;
                        }
                        // Any byte after DLE other than ETB or ETX rejects the block.
                        sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_200);
                        state = 0;
                        mcnt = 5;
                        break;


                    case 4:
                        SdmHandler.gLogger.putt("exchangeData case 4\n");
                        chk = CRC16(chk, (short) (ch1 & 0xFF));
                        mcnt = 5;
                        state = 5;
                        break;

                    case 5:
                        SdmHandler.gLogger.putt("exchangeData case 5\n");
                        chk = CRC16(chk, (short) (ch1 & 0xFF));
                        if (chk == 0) {
                            SdmHandler.gLogger.putt("exchangeData case 5 CRC==0\n");
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            // block++ yields the old value: 1 gives '1' and leaves 2, so the next
                            // good block gets '0'.
                            sendByte(channel, (byte) ((block++ % 2) == 1 ? '1' : '0'), WAIT_TIME_MILLISECONDS_1000);
                            saveBlock(data_field);
                            // each good block gives the watchdog its 25 seconds again
                            StartWaitingEndSession(Long.valueOf(WAIT_TIME_MILLISECONDS_1000 * 25));

                            // A fresh zero-filled buffer keeps the next block's unused tail at
                            // zero, which trim in saveBlock relies on to find the end of the data.
                            data_field = new byte[MAX_BUFFER];
                            state = 0;
                        } else {
                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_200);
                            state = 0;
                        }
                        mcnt = 5;
                        break;

                    case 6:
                        SdmHandler.gLogger.putt("exchangeData case 6\n");
                        chk = CRC16(chk, (short) (ch1 & 0xFF));
                        state = 7;
                        mcnt = 5;
                        break;

                    case 7:
                        SdmHandler.gLogger.putt("exchangeData case 7\n");
                        chk = CRC16(chk, (short) (ch1 & 0xFF));
                        if (chk == 0) {
                            SdmHandler.gLogger.putt("exchangeData case 7 CRC 0\n");
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte) ((block++ % 2) == 1 ? '1' : '0'), WAIT_TIME_MILLISECONDS_1000);
                            mcnt = 5; //max ENQ resend count
                            saveBlock(data_field);
                            data_field = new byte[MAX_BUFFER];
                            // After the last block, the device is expected to close with EOT.
                            state = 8;
                        } else {
                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_1000);
                            state = 0;
                            mcnt = 5;
                        }
                        break;

                    case 8:
                        SdmHandler.gLogger.putt("exchangeData case 8\n");
                        if (ch1 == EOT) {
                            SdmHandler.gLogger.putt("exchangeData case 8 EOT\n");
                            return 0;
                        }
                        // A DLE here is taken as the first byte of a DLE digit pair and skipped.
                        if (ch1 == DLE) {
                            mcnt = 5;
                            break;
                        }
                        if ((ch1 == '0') || (ch1 == '1')) {
                            SdmHandler.gLogger.putt("exchangeData case 8 0x10 0x30 (0x31) decide to return success in this case\n");
                            return 0;
                        }
                        sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_1000);
                        state = 0;
                        mcnt = 5;
                        break;

                    default:
                        mcnt = 5;
                        break;
                }
            }
            // Same resend rule as in connectAsSlave but with 500 ms pauses. Here the pause depends
            // on whether any byte was taken this pass, so a received 0x00 does not cause a pause.
            if (!isDataReceived) {
                if (lastSentByte != (byte) -1) {
                    byte last = lastSentByte;
                    // An acknowledgement digit goes out again with its DLE.
                    if (last == '0' || last == '1') {
                        sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                    }
                    sendByte(channel, last, WAIT_TIME_MILLISECONDS_500);
                } else if (lastSentByteArray != null) {
                    sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_500);
                }
            } else if (!byteRead) {
                sleepWhileWaiting(WAIT_TIME_MILLISECONDS_500);
            }
        }
        return ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA;
    }

    /**
     * Appends the block to resultDex after trim removes the zero padding; trailing 0x00 bytes are
     * removed whether they are padding or data.
     */
    private void saveBlock(byte[] data) {
        SdmHandler.gLogger.putt("saveBlock\n");
        SdmHandler.gLogger.putHex(data);
        byte[] trimmed = trim(data);
        resultDex = concat(resultDex, trimmed);
        SdmHandler.gLogger.putHex(resultDex);
    }

    // bitwise CRC-16 update with one byte
    private int CRC16(int crc, short a) {
        // Processes the byte's eight bits from the least significant up. Each step shifts crc
        // right by one and, when the input bit differs from crc's low bit, XORs in 0xA001 (bits
        // 15, 13 and 0, set through carry in the three terms below). From crc 0, a byte whose low
        // bit is 1 gives 0xA001 after the first step. Only the low 8 bits of a are read.
        int bit_counter, carry, shifted;
        for (bit_counter = 0; bit_counter < 8; ++bit_counter) {
            shifted = crc >> 1;
            carry = (((a >> bit_counter) & 1) ^ (crc & 1)) & 1;
            crc = (((((crc >> 14) & 1) ^ carry) & 1) << 13 & 0xFFFF)
                    | ((((shifted & 1) ^ carry) & 1 & 0xFFFF) | (shifted & 0xFFFF & 0x5FFE & 0xFFFF))
                    | (carry << 15 & 0xFFFF);
        }
        return crc;
    }

    /**
     * Counts bytes after an ETB or ETX: that byte sets waitingBlockEnd, the next sets blockEnd,
     * and the one after, normally the second CRC byte, interrupts the download thread. This ends
     * its current or next sleep, so the block is handled at once. The test is on raw values, so a
     * 0x03 or 0x17 inside the data starts the count too, and the interrupt then merely shortens a
     * sleep.
     */
    void interruptThreadSleep(byte data) {
        if ((data == ETB || data == ETX) && !waitingBlockEnd && !blockEnd) {
            SdmHandler.gLogger.putt("###interruptThreadSleep waitingBlockEnd\n");
            waitingBlockEnd = true;
        } else if (waitingBlockEnd) {
            blockEnd = true;
            waitingBlockEnd = false;
        } else if (blockEnd) {
            SdmHandler.gLogger.putt("###interruptThreadSleep interrupt\n");
            if(dexDownloadThread!=null) {
                dexDownloadThread.interrupt();
            }
            blockEnd = false;
            waitingBlockEnd = false;
            return;
        }
    }

    // The DEX device's bytes, as the DeviceHandler forwards them
    @Override
    public void deviceResponse(String address, byte[] data) {
        // The address is not compared with addr; bytes go to this instance whatever device they
        // name.
        onDataReceived(data);
    }

    /**
     * Runs on the caller's thread and ignores null input, empty input and anything received after
     * a stop. Bytes are appended in order, and each one is buffered before interruptThreadSleep
     * runs, so the woken thread already finds it.
     */
    void onDataReceived(byte[] value) {
        if (value != null && value.length > 0 && !isStopped) {

            isDataReceived = true;
            lastReceiveMilliseconds = new Date().getTime();
            SdmHandler.gLogger.putt("lastReceiveMilliseconds %s\n", String.valueOf(lastReceiveMilliseconds));
            notifySessionStatus(getStringRepresentation(value));
            callback.onDexDownloading(addr, DexStatus.RECEIVED_DATA_RESPONSE, getStringRepresentation(value), null);
            for (int i = 0; i < value.length; i++) {
                SdmHandler.gLogger.putt("onDataReceived %s \n", String.format("%02x", value[i]));
                byteBuffer.add(value[i]);
                interruptThreadSleep(value[i]);
            }
        }
    }

    /**
     * Drops trailing 0x00 bytes only, so {0x41, 0x00, 0x42, 0x00, 0x00} gives {0x41, 0x00, 0x42};
     * an all-zero or empty array gives an empty one.
     */
    static byte[] trim(final byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }

        return i >= 0 ? Arrays.copyOf(bytes, i + 1) : new byte[0];
    }


}
