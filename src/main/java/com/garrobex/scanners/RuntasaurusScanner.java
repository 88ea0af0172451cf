/*
 * Drives LED feedback for a four-switch scanner. Each packet the base parser accepts leads to an
 * LED command built from a template: the slots of reported switches are patched, and a red, green
 * and blue jewel colour advances one step. A new state request follows. startConfig zeroes the
 * colour state, so each configuration restarts at red.
 */
package com.garrobex.scanners;

public class RuntasaurusScanner extends iRuntScanner {
    /**
     * Cloned for every send, so the patches never persist. Bytes 13 to 15 take the jewel colour
     * and byte 19 takes the checksum.
     */
    byte[] CMD_DEFAULT_LEDS = {0x03, 0x64, 0x00, 0x00, 0x00, 0x64, 0x00, 0x00, 0x00, 0x64, 0x14, 0x00, 0x64, 0x1E, 0x64, 0x00, 0x00, 0x00, 0x00, 0x29};
    int m_iResponseNumber = 0;
    /**
     * Each *_DELTA flips sign at its colour's bounds, so the sign carries the direction from one
     * call to the next.
     */
    int RED_MAX = 8;
    int RED_DELTA = 1;
    int GREEN_MAX = 32;
    int GREEN_DELTA = 8;
    int BLUE_MAX = 50;
    int BLUE_DELTA = 10;
    int m_iRed = 0;
    int m_iGreen = 0;
    int m_iBlue = 0;
    boolean m_bCalcJevel = true;

    RuntasaurusScanner(final String name, final String address, final ScannerCallbacks cb, int type) {
        super(name, address, cb, type);
        SWITCH_NUM = 4;
        ScannerHandler.gLogger.putt("Runtasaurus scanner object created\n");
    }


    // Steps the jewel colour through red, green and blue phases of 16 responses each
    protected void calcJevelValue() {
        // Red starts at 0 with step 1, climbs to 8, flips, and falls back to 0, where it flips
        // again. One 16-step phase therefore ends at 0, ready to climb.
        if(++m_iResponseNumber <= 16) {
            m_iRed += RED_DELTA;
            if((m_iRed >= RED_MAX) || (m_iRed < 1))
                RED_DELTA = -RED_DELTA;
            if(m_iBlue >= Math.abs(BLUE_DELTA))
                m_iBlue -= Math.abs(BLUE_DELTA);
            GREEN_DELTA = Math.abs(GREEN_DELTA);
        }
        if((m_iResponseNumber > 16) && (m_iResponseNumber <= 32)){
            m_iGreen += GREEN_DELTA;
            if((m_iGreen > GREEN_MAX) || (m_iGreen <= 0))
                GREEN_DELTA = -GREEN_DELTA;
            if (m_iRed >= Math.abs(RED_DELTA))
                m_iRed -= Math.abs(RED_DELTA);
            BLUE_DELTA = Math.abs(BLUE_DELTA);
        }
        if((m_iResponseNumber > 32) && (m_iResponseNumber <= 48)){
            m_iBlue += BLUE_DELTA;
            if((m_iBlue > BLUE_MAX) || (m_iBlue <= 0))
                BLUE_DELTA = -BLUE_DELTA;
            if (m_iGreen >= Math.abs(GREEN_DELTA))
                m_iGreen -= Math.abs(GREEN_DELTA);
            RED_DELTA = Math.abs(RED_DELTA);
        }
        // The call that lifts the count to 49 matches no phase and only resets it, so a cycle
        // spans 49 calls.
        if(m_iResponseNumber > 48)
            m_iResponseNumber = 0;

        ScannerHandler.gLogger.putt("calcJevelValue: %02X, %02X, %02X\n",
                m_iRed, m_iGreen, m_iBlue);
    }


    protected byte[] makeSetLedsCommand() {
        byte[] tmp = CMD_DEFAULT_LEDS.clone();

        // contains finds the digit anywhere in the string, and each reported switch overwrites its
        // own three bytes.
        if(m_strLastSwitches.contains("1")){
            tmp[1] = 0x1E;
            tmp[2] = 0x64;
            tmp[3] = 0x00;
        }
        if(m_strLastSwitches.contains("2")){
            tmp[4] = 0x1E;
            tmp[5] = 0x64;
            tmp[6] = 0x00;
        }
        if(m_strLastSwitches.contains("3")){
            tmp[7] = 0x1E;
            tmp[8] = 0x64;
            tmp[9] = 0x00;
        }
        if(m_strLastSwitches.contains("4")){
            tmp[10] = 0x1E;
            tmp[11] = 0x64;
            tmp[12] = 0x00;
        }
        if(m_bCalcJevel){
            calcJevelValue();
        }

        // The casts keep the low eight bits; red, green and blue peak at 8, 40 and 60, so the
        // values fit.
        tmp[13] = (byte)(m_iRed);
        tmp[14] = (byte)(m_iGreen);
        tmp[15] = (byte)(m_iBlue);

        // The checksum is computed last, after every other byte is set.
        tmp[19] = calcCRC(tmp);
        ScannerHandler.gLogger.putt("CRC for set leds command: %02X\n", tmp[19]);

        return tmp;
    }


    @Override
    protected boolean parsePacket(ByteArrayBuffer recvPacket) {
        boolean bRet = false;
        ScannerHandler.gLogger.putt("RuntasaurusScanner.parsePacket\n");

        bRet = super.parsePacket(recvPacket);

        if (bRet) {
            sendSetLedsCommand();
            sendGetStateCommand();
        }

        return bRet;
    }


    protected void sendSetLedsCommand(){
        sendData(makeSetLedsCommand());
    }

    @Override
    public void startConfig() {
        ScannerHandler.gLogger.putt("RuntasaurusScanner.startConfig\n");

        super.startConfig();

        m_iRed = 0;
        // Only red's sign needs resetting here, because the phase changes force the green and blue
        // steps positive.
        RED_DELTA = Math.abs(RED_DELTA);
        m_iGreen = 0;
        m_iBlue = 0;
        m_iResponseNumber = 0;
        sendGetStateCommand();
    }
}
