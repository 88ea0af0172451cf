package com.garrobex.scanners;

/**
 * Base of the Scanfob barcode scanners (2Di, 4000i). Barcodes arrive as STX data ETX. Commands are
 * ESC text lines ended by CR, one per CMD_DATA row; the scanner answers each with ACK (0x06), or NAK
 * (0x15) when it refuses it. A command that stays unanswered is sent again m_iCmdRetry times.
 */
public class ScanfobScanner extends Scanner {

    static final byte ACK = 0x06;
    static final byte NAK = 0x15;

    static final int CMD_TRIGGER = 1;
    static final int CMD_KEYBOARD_MODE = 2;
    static final int CMD_MODEL_SETTING = 10;

    /** Rows by command number; 13 (auto-off) and 2 (keyboard mode) are built before sending. */
    byte[][] CMD_DATA = {
            {},
            "\033Z\r".getBytes(),       // 1  trigger a read
            "\033KB1\r".getBytes(),     // 2  keyboard (HID) mode
            {}, {}, {},
            "\033WA\r".getBytes(),      // 6  command mode
            {}, {},
            "\033BE1\r".getBytes(),     // 9  beep on scan
            "\033SY\r".getBytes(),      // 10 model setting (2D symbologies); the model handles its reply
            "\033SV\r".getBytes(),      // 11 save settings
            {},
            "\033AD05\r".getBytes(),    // 13 auto-off time in minutes
            "\r".getBytes(),            // 14 wake up
            {}, {}, {}, {}, {}, {}, {}, {},
            "\033BL1\r".getBytes(),     // 23 battery level report
            "\033CR1\r".getBytes(),     // 24 constant read on
            "\033TM1\r".getBytes(),     // 25 auto trigger
            "\033CR0\r".getBytes(),     // 26 constant read off
            "\033TM0\r".getBytes(),     // 27 manual trigger
    };

    protected int m_iCmdRetry = 0;
    protected int m_iBtTimeout = 0;

    ScanfobScanner(String name, String address, ScannerCallbacks callbacks, int type) {
        super(name, address, callbacks, type);
        m_iStartByte = 0x02;
        m_iActionByte = 0x03;
    }

    /** True for ACK; a NAK is dropped and gives false, as does a reply not complete yet. */
    protected boolean processStandardResponse() {
        byte[] data = m_strSavedData.toByteArray();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == ACK || data[i] == NAK) {
                m_strSavedData.clear();
                m_strSavedData.append(data, i + 1, data.length - i - 1);
                if (data[i] == NAK) gLogger.putt("Scanfob refused command %d\n", m_iLastCmdSent);
                return data[i] == ACK;
            }
        }
        return false;
    }

    @Override
    protected synchronized boolean processCommandResponse(ByteArrayBuffer buf) {
        super.processCommandResponse(buf);
        if (m_iLastCmdSent == CMD_MODEL_SETTING || !processStandardResponse()) return false;
        stopResponseTimer();
        m_iCmdRetry = 0;
        int nCmd = getNextCommand();
        if (nCmd > -1) sendCommand(nCmd);
        else finishMode();
        return true;
    }

    @Override
    protected void sendCommand(int iCmd) {
        if (iCmd == 9) CMD_DATA[9] = (scan_params.bBeep ? "\033BE1\r" : "\033BE0\r").getBytes();
        super.sendCommand(iCmd);
        sendData(CMD_DATA[iCmd]);
    }

    @Override
    protected synchronized void noResponse() {
        if (m_iCmdRetry > 0) {
            m_iCmdRetry--;
            sendCommand(m_iLastCmdSent);
        } else {
            super.noResponse();
        }
    }

    /** Trigger a read (the scanner's trigger button). */
    void trigger() {
        sendData(CMD_DATA[CMD_TRIGGER]);
    }

    /** Switch to keyboard (HID) mode (mode above 0) or back to serial mode. */
    void setKeyboardMode(int mode) {
        CMD_DATA[CMD_KEYBOARD_MODE] = (mode > 0 ? "\033KB1\r" : "\033KB0\r").getBytes();
        m_iMode = 2;
        putCommand(11);
        sendCommand(CMD_KEYBOARD_MODE);
    }
}
