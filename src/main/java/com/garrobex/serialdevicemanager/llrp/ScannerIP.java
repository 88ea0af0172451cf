/*
 * Probes IPv4 addresses sharing the first three octets of a given address, from its last octet up
 * to 255, looking for an LLRP reader. At most iMaxSynch connection attempts are kept outstanding
 * through the iScannerIP callbacks. start parses the address and fills the free slots; each failed
 * result given to setConnectResult frees a slot and launches the next address, while the first
 * successful one ends the scan. scanFinished gets code 0 with the found address, 1 when the range
 * is used up with nothing pending, or 3 after stop.
 */
package com.garrobex.serialdevicemanager.llrp;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.Locale;

public class ScannerIP {
    iScannerIP interfScanner;
    boolean bScanLLRPMode = false;
    public LlrpParams params_scan_llrp;
    public String sMaskAddr = "";
    /**
     * cur_ind_addr is the last octet probed. iCntAddrToScan is the number of octets from the start
     * through 255, used as the progress total.
     */
    public int startIndIp = 0, iCntAddrToScan, cur_ind_addr = 0, iContFailed = 0;
    public String sCurrScanIP;
    int[] iResponds;
    public static final int iMaxSynch = 4;
    String sProcAddr[];
    int iCountProcAddress = 0;
    String sStartAddress = "";
    /**
     * Addresses whose connection attempt has started but has no result yet. Entries are removed as
     * results come in, even after the scan has ended.
     */
    ArrayList<String> procConnectList; //active connections list

    public ScannerIP(iScannerIP interfScanner, LlrpParams params) {
        this.params_scan_llrp = params.clone();
        this.interfScanner = interfScanner;
        sProcAddr = new String[iMaxSynch];
        iResponds = new int[iMaxSynch];
        procConnectList = new ArrayList<>();
    }

    public int checkIP(String sAddress) {
        SdmHandler.gLogger.putt("ScannerIP.checkIP. sAddress=%s\n", sAddress);
        String[] sAddr4 = sAddress.split("\\.");
        if (sAddr4.length == 4) {
            sMaskAddr = String.format("%s.%s.%s.", sAddr4[0], sAddr4[1], sAddr4[2]);
            // The last octet is read as decimal, so "010" gives 10. A non-numeric octet gives
            // error code 3.
            try {
                cur_ind_addr = startIndIp = Integer.parseInt(sAddr4[3]);
            } catch (NumberFormatException e) {
                return 3; //Error IP adress
            }
            iCntAddrToScan = 256 - cur_ind_addr;
            SdmHandler.gLogger.putt("ScannerIP.checkIP. sMaskAddr=%s  startIndIp=%d  iCntAddrToScan=%d\n", sMaskAddr, cur_ind_addr, iCntAddrToScan);
            return 0;
        }
        return 3; //Error IP adress
    }

    void endScanLlrp(int cmd, String sAddr) {
        SdmHandler.gLogger.putt("ScannerIP.endScanLlrp. cmd:%d  addr: %s\n", cmd, sAddr);
        bScanLLRPMode = false;
        interfScanner.scanFinished(cmd, sAddr);
    }

    /**
     * Advances one octet, reports progress and starts an attempt. It calls itself until iMaxSynch
     * attempts are counted, so one call from start launches up to four probes.
     */
    void nextConnectLlrp() {
        SdmHandler.gLogger.putt("ScannerIP. nextConnectLlrp. cur_ind_addr=%d iCountProcAddress=%d\n", cur_ind_addr + 1, iCountProcAddress);
        if (!bScanLLRPMode) return;
        // cur_ind_addr stops at 256, so later calls neither advance nor report progress again.
        if (cur_ind_addr < 256) {
            cur_ind_addr++;
            interfScanner.scanProgress(cur_ind_addr - startIndIp, iCntAddrToScan);
        }
        // Once past 255 and with no attempt pending, the scan ends with code 1 and an empty address.
        if (cur_ind_addr > 255) {
            if (procConnectList.isEmpty())
                endScanLlrp(1, "");
        } else {
            // Locale.US keeps the octet in ASCII digits whatever the device locale.
            sCurrScanIP = String.format(Locale.US, "%s%d", sMaskAddr, cur_ind_addr); //add cur_ind_addr to ip
            SdmHandler.gLogger.putt("ScannerIP. nextConnectLlrp. scanConnect: %s\n", sCurrScanIP);
            procConnectList.add(sCurrScanIP);
            params_scan_llrp.sAddress = sCurrScanIP;
            interfScanner.scanConnect(params_scan_llrp);
            iCountProcAddress++;
            if (iCountProcAddress < iMaxSynch)
                nextConnectLlrp();
        }
    }

    /**
     * Returns false only when a success arrives during a scan. After the scan has stopped, late
     * results for pending addresses are disconnected. The return is then true while others remain
     * pending, and otherwise tells whether this address was pending. During a scan, states other
     * than 1 and 3 change nothing and return true.
     */
    public boolean setConnectResult(String sAddr, int state) {
        SdmHandler.gLogger.putt("ScannerIP.setConnectResult[%s] state=%d iContFailed=%d iCountProcAddress=%d  bScanLLRPMode=%B procConnectList.size:%d\n",
                sAddr, state, iContFailed, iCountProcAddress, bScanLLRPMode, procConnectList.size());
        boolean bRes = true;
        if (bScanLLRPMode) {
            if (state == 1) { //connection failed
                procConnectList.remove(sAddr);
                interfScanner.scanDisconnect(sAddr);
                iContFailed++;
                iCountProcAddress--;
                nextConnectLlrp();
            } else if (state == 3) { //OK connection
                procConnectList.remove(sAddr);
                endScanLlrp(0, sAddr);
                return false;
            }
        } else {
            boolean bRemoved = procConnectList.remove(sAddr);
            if (bRemoved) { // this was a failed connection while stopping the search
                SdmHandler.gLogger.putt("ScannerIP.setConnectResult. Failed after stop scanning: %s\n", sAddr);
                interfScanner.scanDisconnect(sAddr);
                iContFailed++;
                iCountProcAddress--;
            }
            if (procConnectList.size() > 0) { // there are still pending connections
                SdmHandler.gLogger.putt("ScannerIP.setConnectResult. Failed after stop scanning1: %s [procConnectList.size=%d]\n", sAddr, procConnectList.size());
            } else {
                bRes = bRemoved;
            }
        }
        SdmHandler.gLogger.putt("ScannerIP.setConnectResult bRes: %B\n", bRes);
        return bRes;
    }

    public int start(String sAddress) {
        int res = checkIP(sAddress);
        if (res == 0) {
            sStartAddress = sAddress;
            bScanLLRPMode = true;
            iContFailed = 0;
            cur_ind_addr--;
            nextConnectLlrp();
        } else {
            res = 3; //Error IP adress
        }
        SdmHandler.gLogger.putt("ScannerIP.start. RES=%d\n", res);
        return res;
    }


    /**
     * Only ends the scan and reports code 3. Attempts already started stay in procConnectList and
     * are cleaned up as their results reach setConnectResult.
     */
    public void stop() {
        bScanLLRPMode = false;
        endScanLlrp(3, "");
    }

}
