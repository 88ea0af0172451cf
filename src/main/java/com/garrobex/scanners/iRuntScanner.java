package com.garrobex.scanners;

/**
 * Base of the foot-switch boxes (Runtasaurus). Frames are 20 bytes both ways: a command byte, data,
 * and at index 19 a checksum, the low byte of the sum of the 19 bytes before it. Command 0x02
 * asks for the switch states; the reply carries one byte per switch from index 1, not 0 while the
 * switch is pressed. A newly pressed set of switches is posted as their numbers, e.g. "13".
 */
public class iRuntScanner extends Scanner {

    static final int FRAME_LEN = 20;
    static final byte CMD_GET_STATE = 0x02;

    protected int SWITCH_NUM = 4;
    protected String m_strLastSwitches = "";

    iRuntScanner(String name, String address, ScannerCallbacks callbacks, int type) {
        super(name, address, callbacks, type);
        m_iActionByte = 0;
    }

    protected byte calcCRC(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        return (byte) sum;
    }

    protected void sendGetStateCommand() {
        byte[] frame = new byte[FRAME_LEN];
        frame[0] = CMD_GET_STATE;
        frame[FRAME_LEN - 1] = calcCRC(frame);
        sendData(frame);
    }

    /** Takes the first state frame with a good checksum; bytes before it are dropped. */
    @Override
    protected boolean parsePacket(ByteArrayBuffer buf) {
        super.processCommandResponse(buf);
        byte[] data = m_strSavedData.toByteArray();
        for (int i = 0; i + FRAME_LEN <= data.length; i++) {
            byte[] frame = new byte[FRAME_LEN];
            System.arraycopy(data, i, frame, 0, FRAME_LEN);
            if (frame[0] != CMD_GET_STATE || calcCRC(frame) != frame[FRAME_LEN - 1]) continue;
            m_strSavedData.clear();
            m_strSavedData.append(data, i + FRAME_LEN, data.length - i - FRAME_LEN);
            String switches = "";
            for (int s = 1; s <= SWITCH_NUM; s++)
                if (frame[s] != 0) switches += s;
            if (!switches.isEmpty() && !switches.equals(m_strLastSwitches)) {
                m_strTrueData = switches;
                m_baTrueData.append(switches.getBytes(), 0, switches.length());
            }
            m_strLastSwitches = switches;
            return true;
        }
        return false;
    }

    @Override
    public void startConfig() {
        super.startConfig();
        m_strLastSwitches = "";
    }
}
