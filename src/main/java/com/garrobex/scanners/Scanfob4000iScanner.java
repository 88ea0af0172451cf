/*
 * Configures a Scanfob4000i scanner. startConfig rebuilds the auto-off command and queues the
 * configuration commands behind command 14, which it sends directly.
 */
package com.garrobex.scanners;

public class Scanfob4000iScanner extends ScanfobScanner {

    Scanfob4000iScanner(String name, final String address, final ScannerCallbacks callbacks, int type) {
        super(name, address, callbacks, type);
        m_iScannerType = 26;
        m_iStartByte = 0x02;
        m_iActionByte = 0x03;

        ScannerHandler.gLogger.putt("Scanfob4000i scanner object created\n");
    }


    void makeAutoOffTimeCommand(int timeout_sec){

        int timeout_min = 0;

        // Integer division truncates, so 119 s gives 1 minute; the result is then clamped to
        // 0..60.
        timeout_min = timeout_sec / 60; //seconds to minutes

        if (timeout_min < 0) {
            timeout_min = 0;
        } else if (timeout_min > 60) {
            timeout_min = 60;
        }

        String strCmd;
        strCmd = String.format("\033AD%02d\r", timeout_min);
        ScannerHandler.gLogger.putt("Scanfob4000i setAutoOffCommand[%d min]: [%s]\n", timeout_min, strCmd);
        CMD_DATA[13] = strCmd.getBytes();
    }


    @Override
    public void startConfig () {

        ScannerHandler.gLogger.putt("Scanfob4000iScanner.startConfig\n");

        bConfigured = false;
        m_iMode = 3;
        m_lstCommands.clear();

        makeAutoOffTimeCommand(scan_params.auto_off_time);

        putCommand(6);
        putCommand(9);
        putCommand(11);
        // Command 13, which holds the auto-off time, is queued only when m_iBtTimeout is zero or
        // more.
        if (m_iBtTimeout >= 0) {
            putCommand(13);
        }
        putCommand(23);

        sendCommand(14);
    }
}
