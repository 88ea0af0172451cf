/*
 * Handles one kind of RFID reader on top of ScanfobQIDScanner by acting on each AVP attribute in a
 * reply, and posting tag data through the inherited posting methods. An EPC AVP either posts at
 * once, or, when user data is wanted, queues a user-memory read whose 0x4D reply posts EPC, TID
 * and user data together and then restarts constant reading. setCModeLocal and writeEPC each set a
 * flag (m_bWaitingForAbort, m_bWriteID) that the next result-code AVP clears while sending the
 * matching response.
 */
package com.garrobex.scanners;

import java.nio.ByteBuffer;

public class EUAScanner extends ScanfobQIDScanner{

    /**
     * Fixes this reader's type code, its maximum power in mW and its interval time after the base
     * constructor has run.
     */
    EUAScanner(String address, String name, ScannerCallbacks callbacks,int iDeviceType)
    {
        super(address, name, callbacks, iDeviceType);

        m_iScannerType = 24;
        iPow_Max_mW = 500;
        iIntervalTime = 400;
        ScannerHandler.gLogger.putt("EUA scanner object created\n");
    }
    @Override
    boolean processAvpAttr(CmdAVP curAVP)
    {
        if(iLogMode == 2) {
            ScannerHandler.gLogger.putt("EUAScanner.process AVP attr: %02X (L value= %d)\n", curAVP.shAvpAttr, curAVP.btAvpValue.length());
            ScannerHandler.gLogger.putt("EUAScanner.AVP values: %s\n", getHEX(curAVP.btAvpValue.toByteArray()));
        }
        boolean bValid = false;

        String strPacket = "";
        switch(curAVP.shAvpAttr)
            {
            case 1://cmd complete response byte array
                bValid = false;
                // Builds the command code big-endian from the first two value bytes, so bytes
                // 0x00,0x13 give 0x13, the inventory response.
                int shCmd = curAVP.btAvpValue.byteAt(0) << 8;
                shCmd |= curAVP.btAvpValue.byteAt(1) & 255;
                ScannerHandler.gLogger.putt("command name: %02X\n", shCmd);
                switch(shCmd)
                    {
                    case 0x13: //Inventory response.
                        ScannerHandler.gLogger.putt("have response for inventory command\n");
                        bValid = true;
                        break;
                    }
                break;
            case 2://result code
                // The result code is read as a big-endian short, the ByteBuffer default.
                short shResult = ByteBuffer.wrap(curAVP.btAvpValue.toByteArray()).getShort();
                ScannerHandler.gLogger.putt("mode: %d, waiting for abort: %d\n", m_iMode, m_bWaitingForAbort ? 1 : 0);
                // A pending abort takes precedence, so a write awaiting its result is not reported
                // if an abort is also pending.
                if(m_bWaitingForAbort) {
                    m_bWaitingForAbort = false;
                    sendCModeResponse(0);
                } else if(m_bWriteID) {
                    m_bWriteID = false;
                    ScannerHandler.gLogger.putt("EPC written\n");
                    sendWriteEPCResponse(shResult, "");
                }
                ScannerHandler.gLogger.putt("AVP ResultCode = %d\n", shResult);
                bValid = true;
                break;
            case 17: //EPC
                    stopResponseTimer();
                    m_strLastEPC = getAscii(curAVP.btAvpValue.toByteArray(), -1);
                    if(!isCurGenuine)ScannerHandler.gLogger.putt("Got EPC value: %s\n", "Unlicensed SDM.");
                    else  ScannerHandler.gLogger.putt("Got EPC value: %s\n", m_strLastEPC);

                    bValid = true;
                    // Mode 5 stores and logs the EPC without posting or reading anything further.
                    if(m_iMode != 5) {
                        if (m_bUserDataPost) {
                            // Skips queueing the user-memory read into slot 6 when command 1 was
                            // the last one sent, then sends command 1 in either case.
                            if (m_iLastCmdSent != 1) {
                                ScannerHandler.gLogger.putt("Try to read user data\n");
                                CMD_DATA[6] = generateReadUserMemoryCommand(m_iID, 0, m_iUserDataSize, m_strLastEPC);
                                putCommand(6);
                                m_iID++;
                            }
                            sendCommand(1);
                        }
                        if (m_bEpcPost)
                            strPacket += RfidScanner.formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
                        // post EPC only if no TID EPC required

                        if (!m_bTidPost && !m_bUserDataPost)
                            postData(strPacket, iCurrentAntenna, iRssi);
                    }
                    break;
                case 0x4D: //User data
                    ScannerHandler.gLogger.putt("Received user data\n");

                    // strPacket is local and starts empty for each AVP, so the EPC is formatted
                    // again here from the value saved by the EPC AVP.
                    if(m_bEpcPost)
                        strPacket += RfidScanner.formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
                    if(m_bTidPost && m_avps.get(0).shAvpAttr!=0x96) {//no "cmd completed attr"
                        m_strLastTID = getAscii(curAVP.btAvpValue.toByteArray(), 8);
                        if(strPacket.length()>0)strPacket +=",";
                        strPacket += RfidScanner.formatEPC_TID_CSNData(m_strLastTID, m_strTidPostingFormat, scan_params.byteOrderPost);
                    }

                    if(!m_bUserDataPost) {
                        postData(strPacket, iCurrentAntenna, iRssi);
                        m_strLastEPC = "";
                    }else if(m_bUserDataPost) {
                            ScannerHandler.gLogger.putt("need to newPACS user data\n");
                            String ud = getAscii(curAVP.btAvpValue.toByteArray(), curAVP.btAvpValue.length());
                            if(!isCurGenuine)ScannerHandler.gLogger.putt("tag ID: %s\n", "Unlicensed SDM.");
                            else{
                                ScannerHandler.gLogger.putt("tag ID: %s\n", strPacket);
                                ScannerHandler.gLogger.putt("user data: %s\n", ud);
                            }
                            if (strPacket.length() > 0)
                                strPacket += ",";

                            strPacket += RfidScanner.formatUserData(ud, m_strUserDataPostingFormat);
                            if (m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
                                //need to build a NDEF message
                                postNDEFDataMessage(formatNDEFMessageUserData(ud, m_iScannerType));
                            } else {
                                postData(strPacket, iCurrentAntenna, iRssi);
                            }
                        // Clearing the EPC and restarting config and constant reading begins the
                        // next inventory once the user data has been posted.
                        m_strLastEPC = "";
                        //Start Inventory again
                        super.startConfig();
                        StartConstantRead();
                    }
                    break;
                case 0x52://current power
                    // Read as a big-endian int and only logged; nothing stores it.
                    int iPwr = ByteBuffer.wrap(curAVP.btAvpValue.buffer()).getInt();
                    ScannerHandler.gLogger.putt("EUAScanner.processAvp.PowerGet: %d\n", iPwr);
                    break;
                case 0x5C://FW release
                    parseReaderInfo(curAVP.shAvpAttr, curAVP.btAvpValue.buffer());
                    ScannerHandler.gLogger.putt("FW release: %s\n", sFWRel);
                    break;
                case 0x76://reader information
                    parseReaderInfo(curAVP.shAvpAttr, curAVP.btAvpValue.buffer());
                    showToast(1, String.format("Reader Information:\nModel:%s Serial:%s FW Rel:%s", sModel, sSerial, sFWRel));
                    // bShowedReaderInfo is set only after the toast has been shown.
                    bShowedReaderInfo = true;
                    break;
                case 0x22://current antenna id
                        parseReaderInfo(curAVP.shAvpAttr, curAVP.btAvpValue.buffer());
                        ScannerHandler.gLogger.putt("EUAScanner.processAvp.Antenna: %s [%d]\n", sAntenna, iCurrentAntenna);
                    break;
                case 0x7a:
                    // Stored unsigned but logged as signed: bytes 0xFF,0xB0 store 65456 and log
                    // -80.
                    int iRS = ByteBuffer.wrap(curAVP.btAvpValue.buffer()).getShort() & 0xFFFF;
                    iRssi = iRS;
                    ScannerHandler.gLogger.putt("EUAScanner.processAvp.RSSI: %02X(%d)\n", iRS, (short)iRS);
                    break;
        }
        return bValid;
    }
    /**
     * Sends message 203 carrying the code; the result-code AVP sends 0 after an abort.
     */
    public void sendCModeResponse(int iCode)
    {
        ScannerHandler.gLogger.putt("EUAScanner. sendCModeResponse: %d\n", iCode);
        SendMessage(203, iCode, null);
    }
    /**
     * Either way the flag makes the next result-code AVP send the CMode response. Waiting lets
     * queued commands run through finishMode and startConfig, while not waiting drops the queued
     * commands and stops constant reading at once.
     */
    public void  setCModeLocal(boolean bWaitTillQueueEmpty)
    {
        ScannerHandler.gLogger.putt("EUAScanner.setCModeLocal: %b\n", bWaitTillQueueEmpty);
        //tell that we will have to finish after current command
        if(bWaitTillQueueEmpty) {
            m_bWaitingForAbort = true;
            finishMode();
            startConfig();
        }
        else{
            m_lstCommands.clear();
            m_bWaitingForAbort = true;
            StopConstantRead();}
    }
    @Override
    public void writeEPC(String strNewID)
    {
        super.writeEPC(strNewID);
        m_bWriteID = true;
        m_iID++;
        sendCommand(11);
    }
}
