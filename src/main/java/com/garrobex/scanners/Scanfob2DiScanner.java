/*
 * Configures a Scanfob2Di scanner through a queue of numbered commands. The first command is sent
 * directly, and each handled response sends the next queued one. When the queue drains, the
 * scanner either finishes configuration or returns to barcode mode. The auto-off command text is
 * rebuilt from the current parameters before it is queued.
 */
package com.garrobex.scanners;

import android.os.SystemClock;

public class Scanfob2DiScanner extends ScanfobScanner {

    int lastConfigCmd;

    Scanfob2DiScanner(final String name, final String address, final ScannerCallbacks cb, int type) {
        super(name, address, cb, type);
        m_iScannerType = 16;
        m_iStartByte = 0x02;
        m_iActionByte = 0x03;

        ScannerHandler.gLogger.putt("Scanfob2Di scanner object created\n");
    }

    /**
     * Seconds are truncated to whole minutes and clamped to 0..60, so 300 s gives AD05, and 3700 s
     * gives 61, which is clamped to 60. The resulting bytes replace slot 13 of CMD_DATA.
     */
    void makeAutoOffTimeCommand(int timeout_sec){

        int timeout_min = 0;

        timeout_min = timeout_sec / 60; //seconds to minutes
        if (timeout_min < 0) {
            timeout_min = 0;
        } else if (timeout_min > 60) {
            timeout_min = 60;
        }

        String strCmd;
        strCmd = String.format("\033AD%02d\r", timeout_min);
        ScannerHandler.gLogger.putt("Scanfob2DiScanner setAutoOffCommand[%d min]: [%s]\n", timeout_min, strCmd);
        CMD_DATA[13] = strCmd.getBytes();
    }


    @Override
    protected void noResponse() {
        // When command 6 goes unanswered, the retry count is set to 3, command 6 is queued again
        // and command 14 is sent first.
        if(m_iLastCmdSent == 6) {
            m_iCmdRetry = 3;
            putCommand(6);
            sendCommand(14);
        }else {
            super.noResponse();
        }
    }


    @Override
    protected boolean processCommandResponse(ByteArrayBuffer recvPacket) {
        boolean bRet = false;

        ScannerHandler.gLogger.putt("Scanfob2DiScanner.processCommandResponse\n");

        bRet = super.processCommandResponse(recvPacket);

        if (!bRet) {
            // The reply to command 10 is handled here when the base class does not accept it.
            if (m_iLastCmdSent == 10) {
                bRet = processStandardResponse();
            }

            if (bRet) {
                int nCmd = getNextCommand();
                if (nCmd > -1) {
                    sendCommand(nCmd);
                } else {
                    // lastConfigCmd ends as 13 after startConfig, so finishMode runs only if the
                    // queue drains right after command 13; any other last command returns to
                    // barcode mode.
                    if (m_iLastCmdSent == lastConfigCmd) {
                        finishMode();
                    } else {
                        setBarcodeMode();
                    }
                }
            }
        }

        return bRet;
    }

    @Override
    public void releaseResource() {
        super.releaseResource();
    }


    @Override
    public void setConstantRead(boolean bConstantRead){
        ScannerHandler.gLogger.putt("Scanfob2DiScanner.setConstantRead: %B\n", bConstantRead);

        m_iMode = 3;
        if (bConstantRead) {
            // The second command of each pair is queued and goes out once the first one's response
            // is handled.
            putCommand(25);
            sendCommand(24);
        } else {
            putCommand(27);
            sendCommand(26);
        }
    }


    @Override
    public void startConfig() {
        ScannerHandler.gLogger.putt("Scanfob2DiScanner.startConfig\n");

        bConfigured = false;
        m_iMode = 3;
        m_lstCommands.clear();

        putCommand(9);
        putCommand(10);
        putCommand(11);
        lastConfigCmd = 11;
        makeAutoOffTimeCommand(scan_params.auto_off_time);
        putCommand(13);
        lastConfigCmd = 13;

        if(scan_params.rfid_constant_read){
            putCommand(24);
            putCommand(25);
        }else{
            putCommand(26);
            putCommand(27);
        }

        // Command 6 goes out directly, and the queued commands follow one per handled response.
        sendCommand(6);
    }


    @Override
    public void startDisconnect () {

        ScannerHandler.gLogger.putt("Scanfob2DiScanner.startDisconnect [cMode:%B]\n", scan_params.rfid_constant_read);

        if (scan_params.rfid_constant_read) {
            sendCommand(26);
            // The two commands are sent directly, not through the queue, with 100 ms pauses that
            // block the caller.
            SystemClock.sleep(100);
            sendCommand(27);
            SystemClock.sleep(100);
        }
    }

}
