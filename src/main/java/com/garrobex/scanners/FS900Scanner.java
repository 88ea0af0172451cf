/*
 * Drives an RFID reader over a byte stream. Commands go out as frames of fixed bytes followed by a
 * CRC-16. Incoming bytes collect in m_strSavedData, are cut into packets, CRC-checked, and handled
 * according to m_iLastCmdSent. Tag indications are formatted and posted; a single read then sends
 * stop. If the firmware string is still empty, stop queues a product-info request, and finishMode
 * runs once the pending list is empty. Starting a search requires m_iMode to be 0 and sets it to
 * 2, so a second start is refused until some finishMode path runs.
 */
package com.garrobex.scanners;

public class FS900Scanner extends RfidScanner {

    public static final byte CMD_START_SEARCH_TAG_EPC = 3;

    private static final byte CMD_START_TAG_EPC = 1;
    private static final byte CMD_START_TAG_TID = 2;
    private static final byte CMD_START_SEARCH_TAG_TID = 4;
    private static final byte CMD_STOP_SEARCH_TAGS = 5;
    private static final byte CMD_TAG_INDICATION = 0;
    private static final byte CMD_GET_READER_NAME = 6;
    private static final byte CMD_GET_PRODUCT_INFO = 7;

    private static final String STR_START_SEARCH_TAGS = "Searching for TAGs...";

    /**
     * Each row is indexed by the matching CMD_ constant and holds a frame without its CRC, which
     * sendCommand appends. In every row but the first, the second byte equals the row length, so
     * the framed length is that byte plus 2. getNextPacket also uses each row's first byte to
     * recognise responses.
     */
    public static final short[][] CMD_DATA = {
        {0x01},                 // CMD_TAG_INDICATION
        {0xBF, 0x04, 0x01, 0x0A}, // CMD_START_TAG_EPC
        {0xBF, 0x04, 0x02, 0x0A}, // CMD_START_TAG_TID
        {0xC0, 0x03, 0x01},     // CMD_START_SEARCH_TAG_EPC
        {0xC0, 0x03, 0x02},     // CMD_START_SEARCH_TAG_TID
        {0xC1, 0x02},           // CMD_STOP_SEARCH_TAGS
        {0xD2, 0x02},           // CMD_GET_READER_NAME
        {0xC5, 0x02}            // CMD_GET_PRODUCT_INFO (SN and FW)
    };

    /**
     * Byte at index 2 of the most recent acknowledgement packet (start search, stop or product
     * info).
     */
    private byte m_bLastResponseStatus = 0;

    /**
     * Payload of the latest tag indication. parseData replaces it on each call and formatRfidData
     * reads it right after.
     */
    public ByteArrayBuffer m_baData = null;


    FS900Scanner(String strLabel, String strMacAddress, ScannerCallbacks notify, int scannerID) {
        super(strLabel, strMacAddress, notify, scannerID);
        m_iScannerType = 4;
        m_iStartByte = 0x02;
        m_iActionByte = 0x0D;
        ScannerHandler.gLogger.putt("FS900 scanner object created\n");
    }

    /**
     * Reflected CRC-16 with polynomial 0x8408 (the bit-reversed form of 0x1021), initial value
     * zero and no final xor, processed least significant bit first. Values are assumed to lie in
     * 0..255, since only their low 8 bits are shifted in. An empty array gives 0.
     */
    public final static int calculateChecksum(short[] data) {
        int len = data.length;
        int crc = 0;
        for (int i = 0; i < len; i++) {
            int a = data[i];
            for (int j = 0; j < 8; j++) {
                int flag = (a % 2) ^ (crc % 2);
                crc = crc >> 1;
                if (flag != 0) {
                    crc ^= 0x8408;
                }
                a = a >> 1;
            }
        }
        return crc;
    }

    /**
     * Same CRC as the short[] overload, but only over the first len bytes, each masked to 0..255.
     * processCommonResponse passes length minus 2 so that the two trailing CRC bytes are excluded.
     */
    public final static int calculateChecksum(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            int a = data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                int flag = (a % 2) ^ (crc % 2);
                crc = crc >> 1;
                if (flag != 0) {
                    crc ^= 0x8408;
                }
                a = a >> 1;
            }
        }
        return crc;
    }

    /**
     * Renders the tag payload according to m_strEpcPostingFormat: list index 1 gives hex, 2 gives
     * ASCII with escapes, 3 gives decimal. Any other setting returns an empty string.
     */
    private String formatRfidData(ByteArrayBuffer data)
    {
        ScannerHandler.gLogger.putt("FS900SCanner.formatRfidData\n");
        String strData = "";
        if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1]))
        {   //convert to hex
            for (int i = 0; i < data.length(); i++)
            {
                // Each byte becomes two upper-case hex digits with no separator; for example,
                // bytes 0x0A 0xFF give "0AFF".
                strData += String.format("%02X", (byte) data.byteAt(i) & 0xFF);
            }
        }
        else if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2]))
        {   //convert to ascii
            ScannerHandler.gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", data.length());
            for (int i = 0; i < data.length(); i++)
            {
                byte b = (byte) data.byteAt(i);
                // The byte is widened to an int code point, so bytes 0x80 to 0xFF are negative and
                // always fall into the escaped branch.
                if (Character.isLetterOrDigit(b) || b == '_')
                {
                    // %C upper-cases its output, so byte 0x61 is printed as "A". A byte such as
                    // 0x2D is written as "<2D>".
                    strData += String.format("%C", b);
                }
                else
                {
                    strData += String.format("<%02X>", b);
                }
            }
        }
        else if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3]))
        {   //convert to decimal
            for (int i = 0; i < data.length(); i++)
            {
                // Decimal values are joined with no separator, so bytes 0x01 0x17 give "123".
                strData += String.format("%d", (byte) data.byteAt(i) & 0xFF);
            }
        }

        ScannerHandler.gLogger.putt("formatRfidData - converted\n");

        return strData;
    }

    /**
     * Scans m_strSavedData for the first plausible start byte and returns one whole packet,
     * removing it and any bytes before it from the buffer. If the packet is not fully received
     * yet, it returns null and leaves the buffer unchanged.
     */
    private byte[] getNextPacket()
    {
        /*
        ret:
            null - not enough data or no valid packet
            array with data - have data
         */

        ScannerHandler.gLogger.putt("FS900Scanner.getNextPacket\n");

        byte[] bRet = null;

        // At least four bytes are needed before a scan is attempted; shorter buffers simply wait
        // for more input.
        if (m_strSavedData.length() > 3)
        {
            int i = 0;
            byte b = 0;
            // The loop stops one byte short of the end, so the byte after a found start byte,
            // which holds the length, always exists.
            for (i = 0; i < m_strSavedData.length() - 1; i++)
            {
                b = (byte) m_strSavedData.byteAt(i);

                // Accepted start bytes are 0x01, 0x05, and the unsigned ranges 0xBF–0xC1,
                // 0xC3–0xC7, 0xCA–0xD0, 0xD2–0xD4 and 0xD8–0xDB; any other byte is skipped.
                if ( (b == CMD_START_TAG_EPC) ||
                    (b == CMD_STOP_SEARCH_TAGS) ||
                    (-65 <= b && b <= -63) ||
                    (-61 <= b && b <= -57) ||
                    (-54 <= b && b <= -48) ||
                    (-46 <= b && b <= -44) ||
                    (-40 <= b && b <= -37))
                {
                    break;
                }
                ScannerHandler.gLogger.putt("detected BAD data at position: %d\n", i);
            }

            // When no start byte is found, nothing is removed, so the skipped bytes are scanned
            // again on the next call.
            if (i >= m_strSavedData.length() - 1)
            {
                ScannerHandler.gLogger.putt("begin of packet not found - quit\n");
            }
            else
            {   //found begin of packet
                ScannerHandler.gLogger.putt("begin of packet found at %d\n", i);

                // Only the first bytes of the known responses pass this test: 0xC0, 0xC1, 0x01,
                // 0xD2 and 0xC5. Both search commands share 0xC0.
                if ( (b == (byte) CMD_DATA[CMD_START_SEARCH_TAG_EPC][0]) ||
                     (b == (byte) CMD_DATA[CMD_START_SEARCH_TAG_TID][0]) ||
                     (b == (byte) CMD_DATA[CMD_STOP_SEARCH_TAGS][0]) ||
                     (b == (byte) CMD_DATA[CMD_TAG_INDICATION][0]) ||
                     (b == (byte) CMD_DATA[CMD_GET_READER_NAME][0]) ||
                     (b == (byte) CMD_DATA[CMD_GET_PRODUCT_INFO][0]) )
                {   //valid command found
                    // Packet length is the length byte plus the two CRC bytes. For example, C0 03
                    // 00 h l gives iLen 5.
                    int iLen = (m_strSavedData.byteAt(i+1) & 0xFF) + 2;  //two-bytes crc
                    int iTotalLen = m_strSavedData.length();
                    // Any packet needs at least a start byte, a length byte, a status byte and a
                    // 2-byte CRC. A shorter claim discards the start byte and everything before
                    // it, and returns null for this call.
                    if (iLen < 5)
                    {   //length byte too small for a packet - skip this start byte
                        ScannerHandler.gLogger.putt("invalid packet length: %d\n", iLen);
                        byte[] src = m_strSavedData.toByteArray();
                        m_strSavedData.clear();
                        if ( (iTotalLen - i - 1) > 0)
                        {
                            m_strSavedData.append(src, i + 1, (iTotalLen - i - 1));
                        }
                    }
                    else if (iTotalLen >= (i + iLen)) {
                        //got full packet
                        bRet = new byte[iLen];
                        // With buffer [7E C0 03 00 h l C1], i is 1 and iLen is 5. The call returns
                        // C0 03 00 h l, the leading 7E is dropped, and C1 stays in the buffer.
                        byte[] src = m_strSavedData.toByteArray();
                        System.arraycopy(src, i, bRet, 0, iLen);

                        m_strSavedData.clear();
                        if ( (iTotalLen - iLen - i) > 0)
                        {   //some data left - restore them
                            m_strSavedData.append(src, i + iLen, (iTotalLen - iLen - i));
                        }
                    }
                }
                else
                {
                    // A start byte that is not a known response is discarded, with everything
                    // before it, and the scan starts again after it.
                    ScannerHandler.gLogger.putt("response is not detected: %d\n", b);
                    int iTotalLen = m_strSavedData.length();
                    byte[] src = m_strSavedData.toByteArray();
                    m_strSavedData.clear();
                    if ( (iTotalLen - i - 1) > 0)
                    {
                        m_strSavedData.append(src, i + 1, (iTotalLen - i - 1));
                    }
                    // The recursion ends because every call either consumes bytes or stops when
                    // four bytes or fewer remain.
                    bRet = getNextPacket();
                }
            }
        }

        return bRet;
    }

    /**
     * Extracts the next packet and keeps it only if its trailing two bytes match the CRC of the
     * rest. A packet that fails the check is already removed from the buffer, and the null result
     * ends the caller's loop for this round.
     */
    private byte[] processCommonResponse()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.processCommonResponse\n");

        byte[] bRet = null;

        byte[] strBuf = m_strSavedData.toByteArray();

        ScannerHandler.gLogger.putt("Data begin (%d):\n", strBuf.length);
        ScannerHandler.gLogger.putHex(strBuf, 5);

        bRet = getNextPacket();
        int crcCalc = 0;

        if (bRet != null)
        {   //have full packet
            crcCalc = calculateChecksum(bRet, (bRet.length - 2) );
            ScannerHandler.gLogger.putt("calculated CRC: %X\n", crcCalc);
            ScannerHandler.gLogger.putt("received CRC: %X%X\n", bRet[bRet.length - 2], bRet[bRet.length - 1]);

            // The CRC is compared high byte first, the same order sendCommand uses to append it.
            if ( (bRet[bRet.length - 2] == (byte) ((crcCalc >> 8) & 0xFF)) && (bRet[bRet.length - 1] == (byte) (crcCalc & 0xFF)) )
            {
                ScannerHandler.gLogger.putt("CRC is EQUAL\n");
            }
            else
            {
                ScannerHandler.gLogger.putt("CRC is NOT equal\n");
                bRet = null;
            }
        }

        return bRet;
    }

    /**
     * Drains packets until a product-info reply arrives, ignoring everything else. It returns true
     * only if that reply was found in what is currently buffered.
     */
    private boolean processGetProductInfoResponse()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.processGetProductInfoResponse\n");

        boolean bRet = false;

        byte[] cmd = processCommonResponse();
        boolean bFinish = false;

        while ( (cmd != null) && !bFinish )
        {
            // The length check guarantees that indexes 9 to 16, which are read below, exist.
            if (((byte) CMD_DATA[CMD_GET_PRODUCT_INFO][0] == cmd[0]) && (cmd.length > 16))
            {
                ScannerHandler.gLogger.putt("Response is OK\n");
                bRet = true;
                bFinish = true;
                m_bLastResponseStatus = cmd[2];

                // Firmware comes from bytes 9 to 11 and the serial number from bytes 12 to 16,
                // each shown as two hex digits per byte; for example, 01 02 0A becomes "01020A".
                m_strScannerFW = String.format("%02X%02X%02X", cmd[9], cmd[10], cmd[11]);
                ScannerHandler.gLogger.putt("Scanner FW: %s\n", m_strScannerFW);

                m_strScannerSN = String.format("%02X%02X%02X%02X%02X", cmd[12], cmd[13], cmd[14], cmd[15], cmd[16]);
                ScannerHandler.gLogger.putt("Scanner SN: %s\n", m_strScannerSN);

                // Filling m_strScannerFW also stops sendStopSearchTags from queuing this request
                // again.
                sendString(109, -1, m_strScannerSN);
                sendString(111, -1, m_strScannerFW);
            }
            else if (CMD_DATA[CMD_TAG_INDICATION][0] == cmd[0])
            {   //have DATA out of command mode - just ignore it
                ScannerHandler.gLogger.putt("have DATA packet instead of STOP\n");
            }

            if (!bFinish)
            {
                cmd = processCommonResponse();
            }
        }

        if (!bRet)
        {
            ScannerHandler.gLogger.putt("Response is FAIL\n");
        }

        return bRet;
    }

    /**
     * Consumes all buffered packets for an EPC search. An acknowledgement sets the status, and
     * each tag indication is parsed and posted. In continuous mode it keeps returning true so that
     * processCommandResponse may send a queued command.
     */
    private boolean processStartSearchTagEpcResponse()
    {
        boolean bRet = false;

        ScannerHandler.gLogger.putt("FS900Scanner.processStartSearchTagEpcResponse\n");
        // Returns false once stop has been sent, so queued commands wait for its acknowledgement.

        boolean bFinish = false;

        byte[] cmd = processCommonResponse();

        while ( (cmd != null) && !bFinish)
        {
            // This compares against 0xC0, which is also the TID search reply, so either
            // acknowledgement is accepted here.
            if ((byte) CMD_DATA[CMD_START_SEARCH_TAG_EPC][0] == cmd[0])
            {
                bRet = true;
                ScannerHandler.gLogger.putt("Response is OK\n");
                m_bLastResponseStatus = cmd[2];
                ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
            }
            else
            {
                if (CMD_DATA[CMD_TAG_INDICATION][0] == cmd[0])
                {
                    ScannerHandler.gLogger.putt("Got DATA!!!\n");
                    //finish retrieve tag id
                    parseData(cmd);
                    postData(formatRfidData(m_baData));

                    // A single read ends on the first tag. Progress is hidden, finishMode runs,
                    // and then stop is sent, which sets m_iMode back to 2 until its reply arrives.
                    if (!m_bConstantRead)
                    {
                        //single read
                        showProgress(false, null);
                        finishMode();

                        sendStopSearchTags();
                        bFinish = true;
                        bRet = false;
                    }
                    else
                    {
                        bRet = true;
                    }
                }
            }

            if (!bFinish)
            {
                cmd = processCommonResponse();
            }
        }

        if (!bFinish)
        {
            ScannerHandler.gLogger.putt("Response is FAIL\n");
        }

        return bRet;
    }

    /**
     * Same flow as processStartSearchTagEpcResponse, keyed on the TID search entry; both entries
     * begin with 0xC0.
     */
    private boolean processStartSearchTagTidResponse()
    {
        boolean bRet = false;

        ScannerHandler.gLogger.putt("FS900Scanner.processStartSearchTagTidResponse\n");

        boolean bFinish = false;

        byte[] cmd = processCommonResponse();

        while ( (cmd != null) && !bFinish)
        {
            if ((byte) CMD_DATA[CMD_START_SEARCH_TAG_TID][0] == cmd[0])
            {
                bRet = true;
                ScannerHandler.gLogger.putt("Response is OK\n");
                m_bLastResponseStatus = cmd[2];
                ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
            }
            else
            {
                if (CMD_DATA[CMD_TAG_INDICATION][0] == cmd[0])
                {
                    ScannerHandler.gLogger.putt("Got DATA!!!\n");
                    //finish retrieve tag id
                    parseData(cmd);
                    postData(formatRfidData(m_baData));

                    if (!m_bConstantRead)
                    {
                        //single read
                        showProgress(false, null);
                        finishMode();

                        sendStopSearchTags();
                        bFinish = true;
                        bRet = false;
                    }
                    else
                    {
                        bRet = true;
                    }
                }
            }

            if (!bFinish)
            {
                cmd = processCommonResponse();
            }
        }

        if (!bFinish)
        {
            ScannerHandler.gLogger.putt("Response is FAIL\n");
        }

        return bRet;
    }

    /**
     * Skips tag indications that arrive after stop until the 0xC1 acknowledgement is found. It
     * returns false if the buffer runs out first, so a later call with more data can still
     * succeed.
     */
    private boolean processStopSearchTagsResponse()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.processStopSearchTagsResponse\n");

        boolean bRet = false;

        byte[] cmd = processCommonResponse();
        boolean bFinish = false;

        while ( (cmd != null) && !bFinish )
        {
            if ((byte) CMD_DATA[CMD_STOP_SEARCH_TAGS][0] == cmd[0])
            {
                ScannerHandler.gLogger.putt("Response is OK\n");
                bRet = true;
                bFinish = true;
                m_bLastResponseStatus = cmd[2];
                ScannerHandler.gLogger.putt("response status: %d\n", m_bLastResponseStatus);
            }
            else if (CMD_DATA[CMD_TAG_INDICATION][0] == cmd[0])
            {   //have DATA out of command mode - just ignore it
                ScannerHandler.gLogger.putt("have DATA packet instead of STOP\n");
            }

            if (!bFinish)
            {
                cmd = processCommonResponse();
            }
        }

        if (!bRet)
        {
            ScannerHandler.gLogger.putt("Response is FAIL\n");
        }

        return bRet;
    }

    /**
     * Copies the tag payload out of a tag-indication packet into m_baData. The payload starts at
     * offset 4, and its length is the length byte minus 14, clamped to the bytes available after
     * the header.
     */
    public void parseData(byte[] arrData)
    {
        ScannerHandler.gLogger.putt("parse data\n");

        // For length byte 26 (a 28-byte packet), the payload is 12 bytes at offsets 4 to 15. A
        // length byte of 10 gives -4, which is clamped to 0.
        int iDataLen = (arrData.length > 1) ? (arrData[1] & 0xFF) - 14 : 0;
        if (iDataLen > arrData.length - 4)
        {
            iDataLen = arrData.length - 4;
        }
        if (iDataLen < 0)
        {
            iDataLen = 0;
        }

        m_baData = new ByteArrayBuffer(0);
        m_baData.append(arrData, 4, iDataLen);
    }

    /**
     * Data received outside command mode is only logged and reported as not handled.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer data)
    {
        ScannerHandler.gLogger.putt("FS900Scanner.parsePacket: have data out of command mode.\n");
        return false;
    }

    /**
     * Calls the base handler first, then interprets the buffered bytes according to the last
     * command sent, and returns the base result whatever the dispatch does. A command name not
     * listed here, such as get reader name, is dispatched to nothing.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data) {
        boolean bRet = super.processCommandResponse(data);

        int iNextCmd = -1;

        ScannerHandler.gLogger.putt("FS900Scanner.processCommandResponse\n");
        //process response according previously sent command
        switch (m_iLastCmdSent)
        {
            // After a successful search response, a queued command is sent if one exists. There is
            // no finishMode here, because the search stays active.
            case CMD_START_SEARCH_TAG_EPC:
                if (processStartSearchTagEpcResponse())
                {
                    iNextCmd = getNextCommand();
                    if (iNextCmd > -1)
                    {
                        sendCommand(iNextCmd);
                    }
                }
                break;
            case CMD_START_SEARCH_TAG_TID:
                if (processStartSearchTagTidResponse())
                {
                    iNextCmd = getNextCommand();
                    if (iNextCmd > -1)
                    {
                        sendCommand(iNextCmd);
                    }
                }
                break;
            // This is where the stop-then-product-info chain continues: the queued
            // CMD_GET_PRODUCT_INFO is sent, and its own handler calls finishMode afterwards.
            case CMD_STOP_SEARCH_TAGS:
                if (processStopSearchTagsResponse())
                {   //succesfully processed
                    iNextCmd = getNextCommand();
                    if (iNextCmd > -1)
                    {   //have pending commands
                        sendCommand(iNextCmd);
                    }
                    else
                    {   //no more commands
                        finishMode();
                    }
                }
                break;
            case CMD_GET_PRODUCT_INFO:
                if (processGetProductInfoResponse())
                {   //succesfully processed
                    iNextCmd = getNextCommand();
                    if (iNextCmd > -1)
                    {   //have pending commands
                        sendCommand(iNextCmd);
                    }
                    else
                    {   //no more commands
                        finishMode();
                    }
                }
                break;
        }

        return bRet;
    }

    /**
     * Builds the frame from the CMD_DATA row for iCmd and appends its CRC. iCmd must be a valid
     * row index, so only the CMD_ constants fit.
     */
    @Override
    protected void sendCommand(int iCmd)
    {
        ScannerHandler.gLogger.putt("FS900Scanner.sendCommand\n");

        super.sendCommand(iCmd);

        int crcCalc = calculateChecksum( CMD_DATA[iCmd]);

        int cmdLen = CMD_DATA[iCmd].length;
        byte[] cmd = new byte[cmdLen + 2];

        for (int i=0; i<cmdLen; i++)
        {
            cmd[i] = (byte) CMD_DATA[iCmd][i];
        }

        // The CRC is appended high byte first; for example, {0xC1,0x02} becomes a 4-byte frame.
        cmd[cmdLen] = (byte) ((crcCalc >> 8) & 0xFF);
        cmdLen++;
        cmd[cmdLen] = (byte) (crcCalc & 0xFF);

        sendData(cmd);
    }

    /**
     * Starts an EPC tag search only when idle (m_iMode 0). It clears pending commands, shows
     * progress and sets m_iMode to 2. It returns false without sending if a command is still
     * outstanding.
     */
    public boolean sendStartSearchTagsEPC()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.sendStartSearchTagsEPC\n");

        if (m_iMode == 0)
        {
            showProgress(true, STR_START_SEARCH_TAGS);
            //prepare pending list
            m_lstCommands.clear();

            m_iMode = 2;

            //start tag search
            sendCommand(CMD_START_SEARCH_TAG_EPC);
            return true;
        }
        else
        {
            ScannerHandler.gLogger.putt("already waiting for response\n");
        }

        return false;
    }

    /**
     * TID counterpart of sendStartSearchTagsEPC, with the same mode rule.
     */
    public boolean sendStartSearchTagsTID()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.sendStartSearchTagsTID\n");

        if (m_iMode == 0)
        {
            showProgress(true, STR_START_SEARCH_TAGS);
            //prepare pending list
            m_lstCommands.clear();

            m_iMode = 2;

            //start tag search
            sendCommand(CMD_START_SEARCH_TAG_TID);
            return true;
        }
        else
        {
            ScannerHandler.gLogger.putt("already waiting for response\n");
        }

        return false;
    }

    /**
     * Sends stop regardless of the current mode, discarding any pending commands first, and always
     * returns true.
     */
    public boolean sendStopSearchTags()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.sendStopSearchTags\n");

        m_lstCommands.clear();

        m_iMode = 2;

        // Queued before the stop is sent, so processCommandResponse finds it once the stop
        // acknowledgement is processed.
        if (m_strScannerFW.length() == 0)
        {   //scanner FW is not known - put command get it to the list
            putCommand(CMD_GET_PRODUCT_INFO);
        }

        sendCommand(CMD_STOP_SEARCH_TAGS);

        return true;
    }

    /**
     * Lets the base class start configuration, then immediately calls finishMode.
     */
    @Override
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("FS900Scanner.startConfig\n");
        super.startConfig();
        finishMode();
    }
}
