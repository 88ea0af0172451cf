package com.garrobex.serialdevicemanager.llrp;

/** What a ScannerIP subnet search reports to the one running it. */
public interface iScannerIP {
    void scanConnect(LlrpParams params);
    void scanDisconnect(String address);
    void scanFinished(int result, String address);
    void scanProgress(int done, int total);
}
