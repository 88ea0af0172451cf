package com.garrobex.scanners;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of every scanner driver. ScannerHandler hands each received chunk to processIncoming: while
 * a mode is running (m_iMode not 0) or a command waits for its reply (m_iLastCmdSent not 0) it goes
 * to processCommandResponse, otherwise to parsePacket. The base versions collect the chunk in
 * m_strSavedData; parsePacket then cuts one packet out of it: from the start byte (if not 0) up to
 * the action byte, or the whole chunk when the action byte is 0. A parsed packet is left in
 * m_baTrueData, which the handler posts; drivers may post at once through postData instead.
 * Modes: 0 data, 2 command, 3 configuration, 5-8 tag operations.
 */
public class Scanner {

    protected static Logger gLogger = ScannerHandler.gLogger;

    /** How long a sent command may wait for its reply before noResponse runs. */
    static final int RESPONSE_TIMEOUT = 3000;

    protected final String m_strName;
    protected final String m_strAddress;
    protected final ScannerCallbacks m_Callbacks;
    protected final int m_iDeviceType;

    protected int m_iScannerType = 0;
    protected int m_iStartByte = 0;
    protected int m_iActionByte = 13;
    protected int m_iMode = 0;
    protected int m_iLastCmdSent = 0;
    protected boolean bConfigured = false;
    protected boolean isCurGenuine = false;

    protected ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(256);
    protected ByteArrayBuffer m_baTrueData = new ByteArrayBuffer(256);
    protected String m_strTrueData = "";
    protected String m_strScannerFW = "";
    protected String m_strScannerSN = "";
    protected List<Integer> m_lstCommands = new ArrayList<>();
    protected ScannerParams scan_params = new ScannerParams();

    private Timer m_timerResponse;
    private ByteArrayBuffer m_collected;

    Scanner(String name, String address, ScannerCallbacks callbacks, int deviceType) {
        m_strName = name;
        m_strAddress = address;
        m_Callbacks = callbacks;
        m_iDeviceType = deviceType;
    }

    /** Routes one received chunk; true when a packet was parsed. */
    boolean processIncoming(ByteArrayBuffer data) {
        m_baTrueData.clear();
        m_collected = null;
        if (m_iMode != 0 || m_iLastCmdSent != 0)
            return processCommandResponse(data);
        return parsePacket(data);
    }

    /** Adds a received chunk to m_strSavedData, once however many base methods see it. */
    private void collect(ByteArrayBuffer buf) {
        if (buf != null && buf != m_strSavedData && buf != m_collected) {
            m_collected = buf;
            m_strSavedData.append(buf.toByteArray(), 0, buf.length());
        }
    }

    protected boolean parsePacket(ByteArrayBuffer buf) {
        collect(buf);
        byte[] data = m_strSavedData.toByteArray();
        int begin = 0;
        if (m_iStartByte != 0) {
            while (begin < data.length && data[begin] != (byte) m_iStartByte) begin++;
            if (begin == data.length) { // no start yet: what came before it is dropped
                m_strSavedData.clear();
                return false;
            }
            begin++;
        } else if (m_iActionByte == 0x0D && data.length > 0 && data[0] == 0x0A) {
            begin++; // the LF of the previous CR LF
        }
        int end = data.length;
        if (m_iActionByte != 0) {
            end = begin;
            while (end < data.length && data[end] != (byte) m_iActionByte) end++;
            if (end == data.length) return false; // packet not complete: keep it
        }
        int next = Math.min(end + 1, data.length);
        if (m_iActionByte == 0x0D && next < data.length && data[next] == 0x0A) next++;
        m_baTrueData.clear();
        m_baTrueData.append(data, begin, end - begin);
        m_strTrueData = new String(data, begin, next - begin);
        m_strSavedData.clear();
        m_strSavedData.append(data, next, data.length - next);
        return true;
    }

    protected boolean processCommandResponse(ByteArrayBuffer buf) {
        collect(buf);
        return false;
    }

    public void startConfig() {
        m_lstCommands.clear();
        m_strSavedData.clear();
        m_iLastCmdSent = 0;
        if (!bConfigured) {
            bConfigured = true;
            SendMessage(156, 0, null);
        }
    }

    /** Ends the running mode: back to data mode, and the first time reports the setup done. */
    protected void finishMode() {
        stopResponseTimer();
        m_iMode = 0;
        m_iLastCmdSent = 0;
        if (!bConfigured) {
            bConfigured = true;
            SendMessage(156, 0, null);
        }
    }

    protected void setBarcodeMode() {
        finishMode();
    }

    public void releaseResource() {
        stopResponseTimer();
        m_lstCommands.clear();
    }

    public void startDisconnect() {
    }

    public void setConstantRead(boolean bConstantRead) {
    }

    // ---------------------------------------------------------------- commands

    protected void putCommand(int iCmd) {
        m_lstCommands.add(iCmd);
    }

    protected int getNextCommand() {
        return m_lstCommands.isEmpty() ? -1 : m_lstCommands.remove(0);
    }

    /** Marks iCmd as waiting for its reply; the drivers send its bytes. */
    protected void sendCommand(int iCmd) {
        m_iLastCmdSent = iCmd;
        startResponseTimer();
    }

    protected void sendData(byte[] data) {
        m_Callbacks.SendMessage(m_strAddress, 103, 0, 0, data);
    }

    protected synchronized void startResponseTimer() {
        stopResponseTimer();
        final Timer timer = new Timer(true);
        m_timerResponse = timer;
        m_timerResponse.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Scanner.this) {
                    if (m_timerResponse != timer) return; // stopped or replaced while this task waited
                    m_timerResponse = null;
                    noResponse();
                }
            }
        }, RESPONSE_TIMEOUT);
    }

    protected synchronized void stopResponseTimer() {
        if (m_timerResponse != null) {
            m_timerResponse.cancel();
            m_timerResponse = null;
        }
    }

    /** A command got no reply in time. A silent scanner fails its setup; other modes wait on. */
    protected void noResponse() {
        gLogger.putt("Scanner.noResponse: command %d, mode %d\n", m_iLastCmdSent, m_iMode);
        if (m_iMode == 3) {
            SendMessage(170, 0, null);
            m_lstCommands.clear();
            m_iMode = 0;
            m_iLastCmdSent = 0;
        }
    }

    // ---------------------------------------------------------------- reports to the host

    protected void SendMessage(int what, int arg1, Object obj) {
        m_Callbacks.SendMessage(m_strAddress, what, arg1, -1, obj);
    }

    protected void sendString(int what, int arg1, String str) {
        SendMessage(what, arg1, str == null ? "" : str);
    }

    protected void MgapPushVariable(String name, String value) {
        m_Callbacks.MgapPushVariable(m_strAddress, name, value);
    }

    /** Posts scan data at once (message 115), with no antenna and no RSSI. */
    protected void postData(String data) {
        postData(data, -1, 0);
    }

    protected void postData(String data, int antenna, int rssi) {
        m_Callbacks.SendMessage(m_strAddress, 115, antenna, rssi, data.getBytes());
    }

    protected void postNDEFDataMessage(NdefMessage msg) {
        if (msg != null) SendMessage(177, 0, msg);
    }

    protected void showToast(String text) {
        showToast(0, text);
    }

    /** arg 1 marks reader information (the device manager keeps it), 2 a PosiTector notice. */
    protected void showToast(int arg, String text) {
        sendString(12, arg, text);
    }

    protected void showProgress(boolean bShow, String text) {
        if (bShow) sendString(116, 0, text);
        else SendMessage(117, 0, null);
    }

    protected void sendWriteEPCResponse(int result, String text) {
        sendString(127, result, text);
    }

    protected void sendReadUserDataResponse(int result, String data) {
        sendString(174, result, data);
    }

    protected void sendBcReadUserDataStart() {
        SendMessage(175, 0, null);
    }

    protected void sendBcReadUserDataStop(boolean bOk, String data) {
        SendMessage(176, bOk ? 1 : 0, data);
    }

    // ---------------------------------------------------------------- NDEF in tag user memory

    /** The NDEF message of a tag's user memory: the value of its 0x03 TLV, or the whole data. */
    protected NdefMessage getNdefMessageFromUserData(byte[] data, int type) {
        return ndefFromUserData(data);
    }

    private static NdefMessage ndefFromUserData(byte[] data) {
        if (data == null) return null;
        int i = 0;
        while (i + 1 < data.length && data[i] != 0x03) {
            if (data[i] == 0x00) { i++; continue; }           // NULL TLV
            if (data[i] == (byte) 0xFE) break;                 // terminator TLV
            i += (data[i + 1] & 0xFF) + 2;
        }
        byte[] msg = data;
        if (i + 1 < data.length && data[i] == 0x03) {
            int len = data[i + 1] & 0xFF, pos = i + 2;
            if (len == 0xFF && pos + 1 < data.length) {
                len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            msg = new byte[Math.max(0, Math.min(len, data.length - pos))];
            System.arraycopy(data, pos, msg, 0, msg.length);
        }
        try {
            return new NdefMessage(msg);
        } catch (FormatException | RuntimeException e) {
            gLogger.putt("no NDEF message in user data: %s\n", e.toString());
            return null;
        }
    }

    /** The first record of the NDEF message in user data, or null. */
    static NdefRecord getNdefRecordsFromUserData(byte[] data) {
        NdefMessage msg = ndefFromUserData(data);
        return msg == null ? null : msg.getRecords()[0];
    }
}
