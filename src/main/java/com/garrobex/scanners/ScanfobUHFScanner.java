/*
 * Drives a UHF RFID reader through text frames of the form '$:' + two hex length digits + hex body
 * + CR LF, where the length counts every character between '$:' and CR LF, the length digits
 * included ('$:06000E' has six). The static CMD_DATA table, indexed by the CMD_* ids and shared by
 * every instance, holds ready frames that the setters patch in place and that the make* methods
 * replace or build for tag-specific commands. Commands are queued with putCommand and sent through
 * sendCommand. Each reply reaches processCommandResponse, which parses it out of m_strSavedData,
 * sets m_iResponseCode, then sends the next queued id or calls finishMode. Tag reads arrive in
 * parsePacket, which either posts the EPC at once or starts a chain that switches to single read,
 * reads TID or user data, posts the joined result and restores the read mode.
 */
package com.garrobex.scanners;

import java.nio.charset.StandardCharsets;

/**
 * Per-reader state lives in the instance fields, but CMD_DATA is static, so beep, power, timing
 * and mode bytes patched by one instance are seen by every instance of this class.
 */
public class ScanfobUHFScanner extends RfidScanner
{
    //Generic commands
    protected static final byte CMD_SET_CONSTANT_READ = 0x01;
    protected static final byte CMD_SET_SINGLE_READ = 0x02;

    //Mode and trigger commands
    protected static final byte CMD_GET_MODE = 0x03;
    protected static final byte CMD_START_TRIGGER_15693HF = 0x04; //Start trigger ISO15693
    protected static final byte CMD_START_TRIGGER_14443HF = 0x05; //Start trigger ISO14443
    protected static final byte CMD_START_TRIGGER_UHF = 0x06;     //Start trigger UHF

    //HF commands
    protected static final byte CMD_SET_ISO14443 = 0x07;
    protected static final byte CMD_SET_ISO15693 = 0x08;
    protected static final byte CMD_READ_DATA = 0x09;
    protected static final byte CMD_INVENTORY14443 = 0x12;

    //UHF commands
    protected static final byte CMD_READ_TID = 0x0A;
    protected static final byte CMD_SET_POWER = 0x0B;
    protected static final byte CMD_SET_AUTOOFF = 0x0C;
    protected static final byte CMD_WRITE_ID = 0x0D;
    protected static final byte CMD_SET_SINGLE_READ_EPC = 0x0F;
    protected static final byte CMD_WRITE_USER_DATA = 0x0E;
    protected static final byte CMD_LOCK_TAG = 0x10;
    protected static final byte CMD_SET_REGISTER = 0x11;

    /**
     * Rows must stay in CMD_* order, with row 0 unused and row 0x12 last. Rows are mutable arrays
     * patched by position: in the read-mode rows, character 11 is the beep flag, 12–13 are the
     * mode digits, 16–17 are set by setScanningTime and 18–19 by setIntervalTime. Rows 0x09 and
     * 0x0A hold only '$:' until makeReadUserDataCommand or a makeRead*TIDCommand method replaces
     * them. Rows 0x0E and 0x10 are empty because sendCommand builds those frames at send time.
     */
    protected static byte[][] CMD_DATA =
            {
                    new byte[] { },                             //Empty

                    //0x01 CMD_SET_CONSTANT_READ: '$:12000E010001000405\r\n'
                    new byte[] { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0D, 0x0A },

                    //0x02 CMD_SET_SINGLE_READ: '$:12000E020002000405\r\n'
                    new byte[] { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x30, 0x30, 0x32, 0x30, 0x30, 0x30, 0x34, 0x30, 0x35, 0x0D, 0x0A },

                    //0x03 CMD_GET_MODE: '$:06000E\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x36, 0x30, 0x30, 0x30, 0x45, 0x0D, 0x0A },

                    //0x04 CMD_START_TRIGGER_15693HF: '$:08002105\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x32, 0x31, 0x30, 0x35, 0x0D, 0x0A },

                    //0x05 CMD_START_TRIGGER_14443HF: '$:08003108\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x33, 0x31, 0x30, 0x38, 0x0D, 0x0A },

                    //0x06 CMD_START_TRIGGER_UHF: '$:08001105\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x31, 0x31, 0x30, 0x35, 0x0D, 0x0A },

                    //0x07 CMD_SET_ISO14443: '$:08000F02\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x32, 0x0D, 0x0A },

                    //0x08 CMD_SET_ISO15693: '$:08000F01\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x30, 0x46, 0x30, 0x31, 0x0D, 0x0A },

                    //0x09 CMD_READ_DATA: built by makeReadUserDataCommand
                    new byte[]{ 0x24, 0x3A },

                    //0x0A CMD_READ_TID: built by the makeRead*TIDCommand methods
                    new byte[]{ 0x24, 0x3A },

                    //0x0B CMD_SET_POWER: '$:0A001F0100\r\n' power value set by setPower
                    new byte[] { 0x24, 0x3A, 0x30, 0x41, 0x30, 0x30, 0x31, 0x46, 0x30, 0x31, 0x30, 0x30, 0x0D, 0x0A },

                    //0x0C CMD_SET_AUTOOFF: '$:0A000DFD1F\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x41, 0x30, 0x30, 0x30, 0x44, 0x46, 0x44, 0x31, 0x46, 0x0D, 0x0A },

                    //0x0D CMD_WRITE_ID: '$:24001205' (the sent frame is built by makeWriteIdCommand)
                    new byte[]{ 0x24, 0x3A, 0x32, 0x34, 0x30, 0x30, 0x31, 0x32, 0x30, 0x35 },

                    //0x0E CMD_WRITE_USER_DATA: built by makeWriteUserDataCommand
                    new byte[] { },

                    //0x0F CMD_SET_SINGLE_READ_EPC: '$:12000E020101000404\r\n'
                    new byte[] { 0x24, 0x3A, 0x31, 0x32, 0x30, 0x30, 0x30, 0x45, 0x30, 0x32, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30, 0x34, 0x30, 0x34, 0x0D, 0x0A },

                    //0x10 CMD_LOCK_TAG: built by makeLockTagCommand
                    new byte[] { },

                    //0x11 CMD_SET_REGISTER: '$:0C002EFB0200\r\n'
                    new byte[]{ 0x24, 0x3A, 0x30, 0x43, 0x30, 0x30, 0x32, 0x45, 0x46, 0x42, 0x30, 0x32, 0x30, 0x30, 0x0D, 0x0A },

                    //0x12 CMD_INVENTORY14443: '$:08003105\r\n'
                    new byte[] { 0x24, 0x3A, 0x30, 0x38, 0x30, 0x30, 0x33, 0x31, 0x30, 0x35, 0x0D, 0x0A }

            };

    /**
     * Last reply line cut out by processStandardResponse or processWriteIdCommand. It runs from
     * the matched prefix up to, but not including, CR LF, and its status code sits at characters
     * 6–7.
     */
    String m_strResponse = "";
    /**
     * EPC used for posting: the same as m_strLatestPC_EPC, except that parsePacket drops the first
     * four characters when TID or user-data posting is on.
     */
    String m_strLatestEPC = "";
    /**
     * Tag text exactly as parsePacket extracted it, with CR LF removed. It is the tag id used in
     * the follow-up user-data read frames.
     */
    String m_strLatestPC_EPC = "";
    /**
     * User data accumulated across CMD_READ_DATA replies. It is cleared after the last part is
     * posted.
     */
    String m_strLatestUD = "";
    /**
     * TID from the last successful CMD_READ_TID reply. It is cleared once posted, unless a
     * user-data read follows.
     */
    String m_strLatestTID = "";
    ByteArrayBuffer m_baData = null;

    /**
     * Set by processGetModeCommand from character 9 of the CMD_GET_MODE reply, parsed with
     * Integer.decode. A bad digit leaves the old value.
     */
    private int m_iCurrentMode = 0;

    /**
     * The value 1 makes sendStartTriggerHF send the ISO15693 trigger. Any other value, the default
     * 8 included, sends the ISO14443 trigger.
     */
    protected int m_ReaderMode = 8;
    /**
     * Status of the last reply, read as two hex digits at characters 6–7. sendCommand resets it to
     * 0 before every send, so a stale failure code never carries into the next command.
     */
    protected int m_iResponseCode = 0;

    /**
     * User-data offset: used by makeWriteUserDataCommand when CMD_WRITE_USER_DATA is sent, and by
     * the read builders.
     */
    protected int m_iDataOffset = 0;

    /**
     * When true, the next tag seen by parsePacket becomes the target of a user-data write. Set by
     * writeUserData when no tag is given, and cleared by prepareWriteUserData.
     */
    protected boolean m_bWriteUserData = false;
    /**
     * When true, the next tag seen by parsePacket gets the CMD_LOCK_TAG frame built from payload.
     * Set by lockTag and cleared by prepareWriteTagPassword.
     */
    protected boolean m_bWritTagPassword = false;

    /**
     * Target tag text for the user-data write and lock frames built in sendCommand.
     */
    protected String m_strTag = "";
    /**
     * New id used by sendCommand for CMD_WRITE_ID. Set by writeEPC.
     */
    protected String m_strNewTagId = "";
    protected String m_strUserData = "";
    protected String payload = "";

    /**
     * Beep flag: the read-mode rows get '0' at character 11 when this is true and '1' when it is
     * false.
     */
    protected byte m_bAFI = 0;

    protected boolean m_bBeep = true;
    protected boolean m_bWriteID = false;

    /**
     * Overwritten with m_iUserDataSize before each automatic user-data read.
     */
    protected int m_iDataLength = 4;

    /**
     * Offset handed to makeReadUserDataCommand when processCommandResponse asks for a further
     * user-data part.
     */
    int lastReadBlock  = 0;
    /**
     * Remaining amount for a follow-up user-data read. makeReadUserDataCommand resets it to 0, and
     * processCommandResponse only issues another CMD_READ_DATA while it is above 0.
     */
    int iOveralBankNumToRead = 0;

    ScanfobUHFScanner(String scannerName, String scannerAddress, ScannerCallbacks callbacks, int connType)
    {
        super(scannerName, scannerAddress, callbacks, connType);

        // These base-class fields are set here for this reader type. Their meaning is defined by
        // RfidScanner.
        m_iScannerType = 6;

        m_iStartByte = 0x00;
        m_iActionByte = 0x0D;

        m_iEpcOffset = 4;

        ScannerHandler.gLogger.putt("ScanfobUHF scanner object created\n");
    }

    /**
     * The lock frame is '$:' + length + six fixed characters + tag text + payload text + CR LF.
     * iLength counts everything between '$:' and CR LF (2 length digits + 6 fixed + tag +
     * payload), so the array holds iLength + 4 bytes. Example: a 24-character tag and an
     * 8-character payload give iLength 40, length text '28' and a 44-byte frame. Tag plus payload
     * must stay at or below 247 characters so the length fits in two hex digits. Characters are
     * copied one byte each, so both strings are expected to be single-byte text.
     */
    protected byte[] makeLockTagCommand(String strTag, String data)
    {
        String strHexLength;
        int iLength = 8 + strTag.length() + data.length();

        ScannerHandler.gLogger.putt("ScanfobUHF makeKillTagCommand frame length: (%d) payload : %s\n", iLength, data);
        strHexLength = String.format("%02X", iLength);  //+4
        byte[] cmd = new byte[iLength + 4];

        ScannerHandler.gLogger.putt("ScanfobUHF frame length: %d\n", iLength);
        
        cmd[0] = 0x24; cmd[1] = 0x3A;
        
        cmd[2] = (byte) strHexLength.charAt(0);
        cmd[3] = (byte) strHexLength.charAt(1);

        cmd[4] = 0x30;  // 0
        cmd[5] = 0x30;  // 0
        cmd[6] = 0x31;  // 1
        cmd[7] = 0x35;  // 5
        cmd[8] = 0x30;  // 0
        cmd[9] = 0x38;  // 8

        // copy EPC
        System.arraycopy(strTag.getBytes(), 0, cmd, 10, strTag.length());
        // The payload starts right after the tag. The final two bytes are left for CR LF, which is
        // why the array is four bytes longer than iLength.
        System.arraycopy(data.getBytes(), 0, cmd, 10 + strTag.length(), data.length());
        
        cmd[cmd.length - 2] = 0xD;
        cmd[cmd.length - 1] = 0xA;
        
        return cmd;
    }

    /**
     * The read frame is '$:' + length + six fixed characters + tag + '03' + two-digit hex offset +
     * two-digit count + CR LF. iLength is 14 + tag length (2 + 6 + 2 + 2 + 2 + tag), and the array
     * is iLength + 4. The built frame also replaces CMD_DATA[CMD_READ_DATA], so
     * sendCommand(CMD_READ_DATA) sends it. The tag is copied as-is, so callers must pass text
     * without '$:' or CR LF.
     */
    protected byte[] makeReadUserDataCommand(int iDataOffset, int iDataLength, String strTag)
    {
        ScannerHandler.gLogger.putt("ScanfobUHF makeReadUserDataCommand for tag %s at pos %d with length %d\n", strTag, iDataOffset, iDataLength);

        String strHexLength;
        String strBankNum;

        // The count is rounded up to groups of four and then doubled. Example: iDataLength 8 gives
        // (7 / 4) + 1 = 2, doubled to 4, sent as '04'. iDataLength 0 still gives 1, doubled to 2,
        // because Java integer division truncates -1 / 4 to 0.
        int bankNum = (iDataLength - 1) / 4 + 1;

        int iLength = 14 + strTag.length();

        bankNum *= 2;
        // Capped so that the count always formats to exactly two hex digits.
        if(bankNum > 255)
            bankNum = 255;

        strHexLength = String.format("%02X", iLength);
        strBankNum = String.format("%02X", bankNum);
        ScannerHandler.gLogger.putt("ScanfobUHF makeReadUserDataCommand strBankNum= %s\n", strBankNum);
        // Zeroing here ends any multi-part user-data read unless a caller sets the counter again
        // after this call.
        iOveralBankNumToRead = 0;
        // The offset is expected in 0–255. Only two hex digits are copied into the frame.
        String strOffset = String.format("%02X", iDataOffset);
        byte[] cmd = new byte[iLength + 4];
        cmd[0] = 0x24; cmd[1] = 0x3A;
        
        cmd[2] = (byte) strHexLength.charAt(0);
        cmd[3] = (byte) strHexLength.charAt(1);
        
        cmd[4] = 0x30;
        cmd[5] = 0x30;
        cmd[6] = 0x31;
        cmd[7] = 0x33;
        cmd[8] = 0x31;
        cmd[9] = 0x35;
        
        System.arraycopy(strTag.getBytes(), 0, cmd, 10, strTag.length());
        
        // The fixed '03' sits between the tag and the offset. The write frame in
        // makeWriteUserDataCommand uses the same layout.
        cmd[strTag.length() + 10] = 0x30;
        cmd[strTag.length() + 11] = 0x33;
        
        cmd[strTag.length() + 12] = (byte) strOffset.charAt(0);
        cmd[strTag.length() + 13] = (byte) strOffset.charAt(1);
        cmd[strTag.length() + 14] = (byte) strBankNum.charAt(0);
        cmd[strTag.length() + 15] = (byte) strBankNum.charAt(1);
        
        cmd[cmd.length - 2] = 0xD;
        cmd[cmd.length - 1] = 0xA;
        
        // Stored in the shared table, so every instance then sends this frame for CMD_READ_DATA
        // until it is rebuilt.
        CMD_DATA[CMD_READ_DATA] = cmd;
        return cmd;
    }

    /**
     * Static builder for CMD_WRITE_ID. It returns null for a null id. The frame is '$:' + length +
     * start + id + tail, where the id is padded to whole four-character groups. The resulting
     * length covers everything between '$:' and CR LF.
     */
    protected static byte[] makeWriteIdCommand(String strID)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeWriteIdCommand (%s)\n", strID);
        if(strID == null)
        {
            return null;
        }
        byte[] tail = new byte[]{0x30, 0x30, 0x30, 0x30, 0x0D, 0x0A};   // "0000<CR><LF>"
        byte[] start = new byte[]{0x30, 0x30, 0x31, 0x32, 0x30, 0x41};
        // An odd number of hex digits is padded with a leading '0', so 'ABC' becomes '0ABC'.
        if(strID.length() % 2 == 1)
            strID = "0" + strID;

        int pc = strID.length();
        int frame = strID.length() + 12;

        ScannerHandler.gLogger.putt("tag length: %d\n", strID.length());
        // pc / 2 is the number of bytes in the id. When it is odd, '00' is prepended so the id
        // fills whole 16-bit words. Example: 'ABCDEF' (3 bytes) becomes '00ABCDEF' and the frame
        // grows from 18 to 20, sent as '14'. A 24-digit id (12 bytes) is left as it is, giving
        // frame 36, sent as '24'.
        if(pc / 2 % 2 == 1)
        {
            frame += 2;
            strID = "00" + strID;
        }

        ScannerHandler.gLogger.putt("frame (%d)\n", frame);

        // frame is id length + 12: 2 length digits + 6 start characters + 4 tail zeros. CR LF is
        // not counted.
        String strHexLength = String.format("%02X", frame); //frame does not include 24 3A at the start!

        ByteArrayBuffer command = new ByteArrayBuffer(0);
        command.append(0x24);   //$
        command.append(0x3A);   //:
        command.append(strHexLength.getBytes(), 0, strHexLength.length()); //e.g. "0D"
        command.append(start, 0, start.length); // "00120A"
        command.append(strID.getBytes(), 0, strID.length()); //e.g. "E2004233B802011990507F36"
        command.append(tail, 0, tail.length);   //  "0000<CR><LF>"

        return command.toByteArray();
    }

    /**
     * Parses the reply to CMD_GET_MODE through processStandardResponse. It reads the single
     * character at index 9 only when the reply line is longer than 10 characters. A non-numeric
     * character is logged and leaves m_iCurrentMode unchanged, but the method still returns true
     * because the reply itself was valid. That lets the queued read-mode command go out.
     */
    private boolean processGetModeCommand()
    {
        boolean bRes = processStandardResponse("$:");
        if(bRes && m_strResponse.length() > 10)
        {
            String strMode = m_strResponse.substring(9, 10);
            try
            {
                m_iCurrentMode = Integer.decode(strMode);
                ScannerHandler.gLogger.putt("ScanfobUHF GetMode. CurrentMode: %d\n", m_iCurrentMode);
            }
            catch (NumberFormatException e)
            {
                ScannerHandler.gLogger.putt("ScanfobUHF bad GetMode: %s\n", strMode);
            }
        }
        else
        {
            ScannerHandler.gLogger.putt("ScanfobUHF bad GetMode response\n");
        }
        return bRes;
    }

    /**
     * Shared parser for the CMD_READ_TID and CMD_READ_DATA replies. On success it leaves the hex
     * payload in m_strTrueData for processCommandResponse to store. It returns false when no reply
     * line is found, when the status is not 0, or when the buffer held a '$:0800' reply.
     */
    private boolean processReadUserDataCommand()
    {
        ScannerHandler.gLogger.putt("ScanfobUHF processReadUserDataCommand\n");
        boolean bGood = false;
        //$:0D00 00 61 611E000000000000000000000000000000

            bGood = processStandardResponse("$:");
            // A '$:0800' reply is the same prefix processStartTriggerCommand expects. Here it
            // aborts the read with false, after processStandardResponse has already removed that
            // line from m_strSavedData.
            if(m_strResponse.contains("$:0800"))
            {
                ScannerHandler.gLogger.putt("ScanfobUHF discovery packet detected. interrupt\n");
                return false;
            }
            if(bGood)
            {
                ScannerHandler.gLogger.putt("ScanfobUHF user's data : %s\n", m_strResponse);
                int iAtPos = m_strResponse.indexOf("$:");
                // reverse hex bytes

                String LenPart1 = (String) m_strResponse.subSequence(iAtPos + 4, iAtPos + 6);
                String LenPart2 = (String) m_strResponse.subSequence(iAtPos + 2, iAtPos + 4);

                String Lenreverse = LenPart1 + LenPart2;
                int iLength = Integer.parseInt(Lenreverse, 16);
                ScannerHandler.gLogger.putt("ScanfobUHF user's data length: %d\n", iLength);

                // The status byte follows the length. Only 00 is a success. Any other value sets
                // bGood false and leaves m_iResponseCode, set by processStandardResponse, for the
                // caller's error toast.
                int ResponseCode = Integer.parseInt(m_strResponse.substring(iAtPos + 6, iAtPos + 8), 16);
                ScannerHandler.gLogger.putt("ScanfobUHF data read code: %02X\n", ResponseCode);
                if (ResponseCode == 0)
                {
                    ScannerHandler.gLogger.putt("ScanfobUHF data read success\n");
                    // Everything after the status byte up to the line end is the payload. For
                    // '$:0D0000AB12' that is 'AB12'.
                    m_strTrueData = m_strResponse.substring(iAtPos + 8);
                }
                else
                {
                    ScannerHandler.gLogger.putt("ScanfobUHF data read fail (%02X)\n", ResponseCode);
                    bGood = false;
                }
            }

        return bGood;
    }

    private boolean processSetModeCommand()
    {
        // Any well-formed '$:' line counts as acknowledging a read-mode change, whatever its
        // status code.
        return processStandardResponse("$:");
    }

    private boolean processStartTriggerCommand()
    {
        // Trigger replies must start with '$:0800'. Any other line leaves the command unconfirmed.
        return processStandardResponse("$:0800");
    }

    /**
     * Reads the CMD_WRITE_ID reply straight from m_strSavedData, not through
     * processStandardResponse. It looks for a line starting '$:06'. On a match it stores the line
     * in m_strResponse and the status in m_iResponseCode, then leaves only the text after CR LF in
     * the buffer. Without both a '$:06' and a line end it returns false and the buffer is
     * untouched.
     */
    private boolean processWriteIdCommand()
    {
        ScannerHandler.gLogger.putt("ScanfobUHF processWriteIdCommand\n");
        boolean bGood = true;
        String strResponse = new String(m_strSavedData.toByteArray());
        int iAtPos = strResponse.indexOf("$:" + "06");
        int iEndPos = strResponse.indexOf("\r\n");
        if(iEndPos == -1)
        {
            iEndPos = strResponse.indexOf("\r");
        }
        else if(iEndPos == -1)
        {
            iEndPos = strResponse.indexOf("\n");
        }
        ScannerHandler.gLogger.putt("'%s' L=%d iAtPos=%d, iEndPos=%d\n", strResponse, strResponse.length(), iAtPos, iEndPos);

        if(iAtPos >= 0 && iEndPos > 0 && iEndPos >= iAtPos && iEndPos <= strResponse.length())
        {
            ScannerHandler.gLogger.putt("ScanfobUHF response is OK\n");
            m_strResponse = strResponse.substring(iAtPos, iEndPos);
            String strCode = m_strResponse.substring(6, 8);
            ScannerHandler.gLogger.putt("ScanfobUHF response code: %s\n", strCode);
            try
            {
                // A non-hex status is only logged, and m_iResponseCode keeps the value it had
                // before.
                m_iResponseCode = Integer.parseInt(strCode, 16);
            }
            catch(NumberFormatException e)
            {
                ScannerHandler.gLogger.putt("unable to convert HEX value %s: %s\n", strCode, e.toString());
            }
            String strRest = "";
            // Bytes after CR LF may already belong to the next reply or tag packet, so they are
            // put back into m_strSavedData instead of being discarded.
            if(strResponse.length() > iEndPos + 1)
            {
                strRest = strResponse.substring(iEndPos + 2);
            }
            m_strSavedData.clear();
            m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
        }
        else
            bGood = false;
        return bGood;
    }

    /**
     * Builds the posting text from the latest EPC, TID and user data. Each part is included only
     * when its post flag is set, and parts are joined with m_strDelimiter. Each part is also
     * pushed by name through MgapPushVariable. Example: EPC 'A1' and TID 'B2' with delimiter ','
     * give 'A1,B2'.
     */
    protected String formatData()
    {
        String strData = "";

        ScannerHandler.gLogger.putt("ScanfobUHFScanner.formatData: m_bEpcPost=%B, m_bTidPost=%B , m_bUserDataPost=%B\n",
                m_bEpcPost, m_bTidPost, m_bUserDataPost);
        if(m_bEpcPost)
        {
            strData = formatEPC_TID_CSNData(m_strLatestEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("EPC", strData);
        }

        if(m_bTidPost)
        {

            String strTIDData = formatEPC_TID_CSNData(m_strLatestTID, m_strTidPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("TID", strTIDData);

            // The delimiter goes in only when an earlier part exists, so a lone TID or user-data
            // part has no leading separator.
            if(strData.length() > 0)
            {
                strData += m_strDelimiter;
            }
            strData += strTIDData;
        }

        if(m_bUserDataPost)
        {
            // In the NDEF user-data format the user data is posted as an NDEF message, and the
            // method returns "". Callers then post no text, even when EPC or TID parts were
            // already built.
            if(m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) //NDEF
            {
                android.nfc.NdefMessage data = formatNDEFMessageUserData(m_strLatestUD, m_iScannerType);
                postNDEFDataMessage(data);
                return "";
            }
            String strData2 = formatUserData(m_strLatestUD, m_strUserDataPostingFormat);

            MgapPushVariable("UserData", strData2);

            if(strData.length() > 0)
            {
                strData += m_strDelimiter;
            }
            strData += strData2;
        }
        return strData;
    }

    /**
     * Returns the EPC part of a tag packet, or "" when the packet does not end with a '$:080000'
     * line. String.split drops the trailing empty piece after the final CR LF, so
     * 'TAGLINE\r\n$:080000\r\n' splits into two pieces. The EPC is then the first line from
     * character 10 on. A packet with a single line yields "".
     */
    protected String getEPCData(String packet)
    {
        String strRegex = "\r\n";
        String[] strTagInfo;
        String strEPC = "";

        strTagInfo = packet.split(strRegex);

        if(strTagInfo != null && strTagInfo.length > 1 && strTagInfo[strTagInfo.length - 1].startsWith("$:080000"))
        {
            strEPC = strTagInfo[0].substring(10);
            strEPC = strEPC.replace(strRegex, "");
            // When isCurGenuine is false a fixed text is logged in place of the EPC. The returned
            // value is the same either way.
            if ((isCurGenuine == false)){
                ScannerHandler.gLogger.putt("detected EPC: %s\n", "Unlicensed SDM.");
            } else{
                ScannerHandler.gLogger.putt("detected EPC: %s\n", strEPC);
            }
        }
        return strEPC;
    }

    /**
     * Starts a lock: it stores the payload, sets the flag parsePacket checks and puts the reader
     * into constant read with mode digits '01'. The lock frame itself is only sent after the next
     * tag read, through prepareWriteTagPassword and the command queue.
     */
    public void lockTag(String strData)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.killTag payload: %s\n", strData);
        payload = strData;
        m_bWritTagPassword = true;
        m_iMode = 7;
        // Clearing the queue first means no pending command runs between the mode switch and the
        // lock.
        m_lstCommands.clear();
        CMD_DATA[CMD_SET_CONSTANT_READ][12] = "0".getBytes()[0];
        CMD_DATA[CMD_SET_CONSTANT_READ][13] = "1".getBytes()[0];

        sendCommand(CMD_SET_CONSTANT_READ);
    }

    /**
     * Handles unsolicited tag data. It returns true only when a tag was posted directly. It
     * returns false when the packet was consumed to start a TID, user-data, write or lock chain,
     * when a command is in progress, or when the buffer is shorter than 3 bytes.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer buffer)
    {
        if(buffer.length() < 3)
        {
            return false;
        }

        boolean bRes = false;
        // only a plainly posted tag reports the packet as parsed
        boolean bPosted = false;

        ScannerHandler.gLogger.putt("ScanfobUHFScanner.parsePacket\n");

        byte[] bData = buffer.toByteArray();
        // A leading 0x7F byte is stripped before parsing, and the buffer itself is rewritten
        // without it.
        if(bData[0] == 0x7F)    // esc-sequance
        {
            ScannerHandler.gLogger.putt("ScanfobUHF 0x7F found!\n");

            buffer.clear();
            buffer.append(bData, 1, bData.length - 1);
        }

        // While a command reply is awaited, incoming data is dropped together with any partially
        // saved text, so it cannot be mistaken for a reply later.
        if(m_iLastCmdSent != 0) //ignore new data if we are in a command process
        {
            ScannerHandler.gLogger.putt("We are in command process mode. interrupt new data\n");
            m_strTrueData = "";
            m_strSavedData.clear();
            return false;
        }

        // A copy is kept because super.parsePacket may consume the buffer. Only its length is
        // checked afterwards.
        ByteArrayBuffer rest = new ByteArrayBuffer(buffer.length());
        rest.append(buffer.toByteArray(), 0, buffer.length());

        bRes = super.parsePacket(buffer);

        if(bRes && (rest.length() > 1 || m_strTrueData.length() > 0))
        {
            // Packets that end with the '$:080000' line are cut down to their EPC by getEPCData.
            // Other text is used as it stands.
            if(m_strTrueData.contains("$:080000") && m_strTrueData.endsWith("\r\n"))
            {
                m_strTrueData = getEPCData(m_strTrueData);
            }
            else
            {
                ScannerHandler.gLogger.putt("no tag cnt info in packet\n");
            }

            m_strTrueData = m_strTrueData.replace("\r\n", "");
            m_strLatestPC_EPC = m_strTrueData;

            // With TID or user-data posting on, sendSingleReadMode selects the PC+EPC format, so
            // the first four characters are dropped for posting. m_strLatestPC_EPC keeps the full
            // text for the follow-up read frames. Example: '3000E200ABCD' posts 'E200ABCD'.
            if(m_strTrueData.length() > 4 && (m_bTidPost || m_bUserDataPost))
                m_strLatestEPC = m_strLatestPC_EPC.substring(4);
            else
                m_strLatestEPC = m_strLatestPC_EPC;

            ScannerHandler.gLogger.putt("tid: %B, UD: %B, EPC: %B\n", m_bTidPost, m_bUserDataPost, m_bEpcPost);
            stopResponseTimer();
            // Checked in priority order: a pending user-data write, then a pending lock, then TID
            // reading, then user-data reading. Only the final branch posts the tag here. Each
            // other branch starts a command chain whose result comes through
            // processCommandResponse.
            if(m_bWriteUserData)
            {
                prepareWriteUserData();
            }
            else if(m_bWritTagPassword)
            {
                prepareWriteTagPassword();
            }
            else if(m_bTidPost)
            {
                m_iMode = 8;
                // Member 2 asks for the full TID frame.
                prepareReadTID(0x02);
                showProgress(true, "Reading tag...");
            }
            else if(m_bUserDataPost)
            {
                m_iMode = 8;
                prepareReadUD();
                showProgress(true, "Reading tag...");
            }
            else
            {
                // Reply lines are discarded rather than posted, with all buffered data cleared.
                if (m_strTrueData.contains("$:") && m_strTrueData.endsWith("\r\n"))
                {
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                } else if (m_strTrueData.startsWith("$:06"))
                {
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                }
                else
                {
                    // A remaining '$:' line has its first 14 characters skipped, and the rest is
                    // taken as the EPC.
                    if (m_strTrueData.startsWith("$:"))
                    {
                        m_strTrueData = m_strTrueData.substring(14);
                        m_strLatestEPC = m_strTrueData;
                    }

                    // formatData may return "" (NDEF user data), in which case nothing is posted
                    // as text.
                    m_strTrueData = formatData();
                    if (m_strTrueData.length() > 0)
                    {
                        postData(m_strTrueData);
                    }
                    m_baTrueData.clear();
                }
                // Only this branch reports the packet as parsed. The chains started above leave
                // bPosted false.
                bPosted = bRes;
            }
            if ((isCurGenuine == false)){
                ScannerHandler.gLogger.putt("parsed packet: %s\n", "Unlicensed SDM.");
            } else {
                ScannerHandler.gLogger.putt("parsed packet: %s\n", m_strTrueData);
                ScannerHandler.gLogger.putt("rest packet: %s\n", new String(m_baTrueData.toByteArray()));
            }
            bRes = bPosted;
        }

        return bRes;
    }

    /**
     * Builds the TID read frame for the current tag, then switches the reader to single read with
     * mode digits '02'. member 0 requests 2, member 1 the UTIDU variant and member 2 requests 6.
     * Any other value leaves the previous CMD_READ_TID frame in the table.
     */
    void prepareReadTID(int member)
    {
        if ((isCurGenuine == false)){
            ScannerHandler.gLogger.putt("Try to read TID/UTIDU data for EPC: %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.gLogger.putt("Try to read TID/UTIDU data for EPC: %s\n", m_strTrueData);
        }
        switch(member)
        {
            case 0:
                makeReadTIDCommand(m_strTrueData);
                break;
            case 1:
                makeReadUTIDUCommand(m_strTrueData);
                break;
            case 2:
                makeReadFullTIDCommand(m_strTrueData);
                break;
        }
        // The tag text has already been copied into the read frame, so the buffers can be cleared
        // before the reply arrives.
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";
        CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
        CMD_DATA[CMD_SET_SINGLE_READ][13] = "2".getBytes()[0];
        m_iMode = 2;
        // The read is queued behind the mode switch. Once the CMD_SET_SINGLE_READ reply is
        // accepted, processCommandResponse sends CMD_READ_TID as the next command.
        putCommand(CMD_READ_TID);
        sendCommand(CMD_SET_SINGLE_READ);
    }

    /**
     * Reads m_iUserDataSize worth of user data from offset 0 for the tag in m_strLatestPC_EPC. The
     * reader is switched to single read first and CMD_READ_DATA is queued behind it. The reply is
     * handled by the CMD_READ_DATA case of processCommandResponse.
     */
    void prepareReadUD()
    {
        if ((isCurGenuine == false)){
            ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data for EPC: %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data for EPC: %s\n", m_strTrueData);
        }
        m_iMode = 2;

        CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
        CMD_DATA[CMD_SET_SINGLE_READ][13] = "2".getBytes()[0];

        m_iDataOffset = 0;
        m_iDataLength = m_iUserDataSize;
        // Halved and rounded up before makeReadUserDataCommand rounds it again. Example: a size of
        // 16 gives 15 / 2 + 1 = 8, then (7 / 4) + 1 = 2, doubled to 4, sent as '04'.
        int dataLength = (m_iDataLength - 1) / 2 + 1;

        ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data offset = %s, m_iDataLength =%d, LatestEPC =%s\n", m_iDataOffset, m_iDataLength, m_strLatestPC_EPC);
        makeReadUserDataCommand(m_iDataOffset, dataLength, m_strLatestPC_EPC);
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";

        putCommand(CMD_READ_DATA);
        sendCommand(CMD_SET_SINGLE_READ);
    }

    /**
     * Takes the tag just read as the lock target, dropping the first 10 characters when the text
     * still holds a '$:' header. It then sends single read, with CMD_LOCK_TAG and another
     * CMD_SET_SINGLE_READ queued behind it, and clears the flag so the next tag is not locked
     * again.
     */
    void prepareWriteTagPassword()
    {
        ScannerHandler.gLogger.putt("have tag, try to write kill pass\n");

        if(m_strTrueData.contains("$:"))
            m_strTag = m_strTrueData.substring(0x0A);
        else
            m_strTag = m_strTrueData;

        m_iMode = 7;
        putCommand(CMD_LOCK_TAG);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);

        m_strTrueData = "";
        m_strSavedData.clear();
        m_bWritTagPassword = false;
    }

    /**
     * Uses the tag just read as the write target. It sends single read with mode '02' and queues
     * the user-data write followed by another mode command. The flag is cleared so only one write
     * happens. The write frame is built from m_strTag when sendCommand reaches
     * CMD_WRITE_USER_DATA.
     */
    void prepareWriteUserData()
    {
        ScannerHandler.gLogger.putt("have tag, try to write user data\n");
        m_iMode = 6;
        CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
        CMD_DATA[CMD_SET_SINGLE_READ][13] = "2".getBytes()[0];
        m_strTag = m_strTrueData;
        putCommand(CMD_WRITE_USER_DATA);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);
        m_strTrueData = "";
        m_bWriteUserData = false;
    }

    /**
     * Dispatches a reply on the id of the last command sent. Each case parses the reply, stores
     * results, and may queue follow-up commands or post data. Parsing reads m_strSavedData, so the
     * base call must run first. The final bRes decides whether the queue moves on.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer buffer)
    {
        boolean bRes = super.processCommandResponse(buffer);
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.processCommandResponse: %d\n", m_iLastCmdSent);

        // A buffer without '$:' is not a reply. It is treated as tag data, posted if parsed, and
        // returned without advancing the queue.
        if(!(new String(buffer.toByteArray()).contains("$:")))
        {
            ScannerHandler.gLogger.putt("ScanfobUHF received data packet instead of response for command. quit.\n");
            bRes = parsePacket(buffer);
            if(bRes)
                postData(m_strTrueData);
            return bRes;
        }

        switch(m_iLastCmdSent)
        {
            case CMD_GET_MODE:
                bRes = processGetModeCommand();
                break;

            case CMD_SET_CONSTANT_READ:
            case CMD_SET_SINGLE_READ:
            case CMD_SET_SINGLE_READ_EPC:
                bRes = processSetModeCommand();
                break;
            case CMD_START_TRIGGER_14443HF:
            case CMD_START_TRIGGER_15693HF:
                bRes = processStartTriggerCommand();
                break;
            case CMD_START_TRIGGER_UHF:
                bRes = processStartTriggerCommand();
                break;
            case CMD_SET_ISO14443:
            case CMD_SET_ISO15693:
                bRes = processStandardResponse("$:08000");
                break;

            // After the TID, the chain either queues a user-data read (user-data posting on) or
            // posts EPC and TID together. Then setPCFormat queues the PC+EPC single-read mode, and
            // constant read is queued again when it was active.
            case CMD_READ_TID:
                bRes = processReadUserDataCommand();
                if(bRes)
                {
                    m_strLatestTID = m_strTrueData;
                    if ((isCurGenuine == false)){
                        ScannerHandler.gLogger.putt("detected TID: %s\n", "Unlicensed SDM.");
                    } else{
                        ScannerHandler.gLogger.putt("detected TID: %s\n", m_strLatestTID);
                    }
                    if(m_bUserDataPost)
                    {
                        m_iDataOffset = 0;
                        m_iDataLength = m_iUserDataSize;
                        // Same rounding as prepareReadUD: a user-data size of 16 becomes 8 here.
                        int dataLength = (m_iDataLength - 1) / 2 + 1;
                        ScannerHandler.gLogger.putt("try to get user data\n");
                        makeReadUserDataCommand(m_iDataOffset, dataLength, m_strLatestPC_EPC);
                        putCommand(CMD_READ_DATA);
                    }
                    else
                    {
                        m_strResponse = formatData();
                        m_strLatestTID = "";
                        if (m_strResponse.length() > 0)
                        {
                            super.postData(m_strResponse);
                        }
                        setPCFormat();
                        if(m_bConstantRead)
                        {
                            ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                        }
                        showProgress(false, null);
                    }
                }
                // On a failed TID read the PC format is restored, and the queue continues only in
                // constant-read mode, where bRes is forced true. Otherwise bRes stays false, so
                // the queued commands are not sent from here.
                if(m_iResponseCode != 0)
                {
                    setPCFormat();
                    if(m_bConstantRead)
                    {
                        ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                        putCommand(CMD_SET_CONSTANT_READ);
                        bRes = true;
                    }
                    synchronized (this)
                    {
                        showToast(String.format("Failed to read TID\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode)));
                    }
                    showProgress(false, null);
                }
                break;
            case CMD_READ_DATA:
                bRes = processReadUserDataCommand();
                if(bRes)
                {
                    // Parts are appended, so data from several CMD_READ_DATA replies accumulates
                    // until the last part.
                    m_strLatestUD = m_strLatestUD + m_strTrueData;
                    if ((isCurGenuine == false)){
                        ScannerHandler.gLogger.putt("detected UD: %s\n", "Unlicensed SDM.");
                    } else {
                        ScannerHandler.gLogger.putt("detected UD: %s\n", m_strLatestUD);
                    }
                    // A remaining count asks for another part at lastReadBlock, using the same
                    // tag.
                    if(iOveralBankNumToRead > 0)
                    {
                        makeReadUserDataCommand(lastReadBlock, iOveralBankNumToRead, m_strLatestPC_EPC);
                        putCommand(CMD_READ_DATA);
                    }
                    else
                    {
                        ScannerHandler.gLogger.putt("last part data received\n");
                        // m_bUserDataReadCmd routes the data to sendReadUserDataResponse (or an
                        // NDEF message) instead of the normal post. Entry 0 of the posting-format
                        // list is replaced by entry 2 before formatting, and the flag is cleared
                        // for the next read.
                        if(m_bUserDataReadCmd)
                        {
                            ScannerHandler.gLogger.putt("PostingFormat: %s\n", m_strUserDataPostingFormat);
                            m_bUserDataReadCmd = false;
                            String strFormat = m_strUserDataPostingFormat;
                            if(strFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) //NDEF
                            {
                                android.nfc.NdefMessage data = formatNDEFMessageUserData(m_strLatestUD, m_iScannerType);
                                postNDEFDataMessage(data);
                            }
                            else
                            {
                                if(strFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[0]))
                                    strFormat = Constants.USER_DATA_POSTING_FORMAT_LIST[2];

                                String strUserData = formatUserData(m_strLatestUD, strFormat);
                                sendReadUserDataResponse(0, strUserData);
                            }
                        }
                        else
                        {
                            m_strResponse = formatData();
                            if (m_strResponse.length() > 0)
                            {
                                super.postData(m_strResponse);
                            }
                        }
                        m_strLatestUD = "";
                        setPCFormat();
                        if (m_bConstantRead)
                        {
                            ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                        }
                        showProgress(false, null);
                    }

                }
                // Mirrors the TID failure handling: restore the format, keep the queue alive only
                // in constant read, and show the status text from ParseResponseCode.
                if(m_iResponseCode != 0)
                {
                    setPCFormat();
                    if(m_bConstantRead)
                    {
                        ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                        putCommand(CMD_SET_CONSTANT_READ);
                        bRes = true;
                    }

                    synchronized (this)
                    {
                        showToast(String.format("Failed to read tag User Data\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode)));
                    }
                    showProgress(false, null);
                }
                break;
            // The write reply is parsed from '$:06'. sendWriteEPCResponse gets 1 only when both
            // parsing and the status succeed. Any other outcome sends 0 with the message, which
            // carries the status text when the code is not 0.
            case CMD_WRITE_ID:
                bRes = processWriteIdCommand();
                String strCode = "";
                if(m_iResponseCode != 0)
                    strCode = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                String str;
                if(bRes)
                {
                    if(m_iResponseCode == 0)
                    {
                        str = "TAG written OK";
                        super.sendWriteEPCResponse(1, "");
                    }
                    else
                    {
                        str = String.format("Could not write TAG%s", strCode);
                        super.sendWriteEPCResponse(0, str);
                    }
                }
                else
                {
                    str = String.format("Could not write TAG%s", strCode);
                    super.sendWriteEPCResponse(0, str);
                }
                synchronized(this)
                {
                    showToast(str);
                }
                break;

            case CMD_WRITE_USER_DATA:
                String strTmpCode = "";
                // After the write the single-read mode digits are set back to '01'. SendMessage
                // 129 reports 1 only for a parsed reply with status 0.
                bRes = processStandardResponse("$:06");
                CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
                CMD_DATA[CMD_SET_SINGLE_READ][13] = "1".getBytes()[0];
                boolean UDWriteSuccess = ( (bRes == true) && (m_iResponseCode == 0x00) )? true : false  ;
                SendMessage(129, UDWriteSuccess == true? 1 : 0, String.format("Write UserData failed. ErrorCode: %d", m_iResponseCode));
                if(m_iResponseCode != 0)
                    strTmpCode = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                String strTxt;
                if(bRes)
                {
                    if(m_iResponseCode == 0)
                    {
                        strTxt = "User Data written OK";
                    }
                    else
                    {
                        strTxt = "Could not write User Data" + strTmpCode;
                    }
                }
                else
                {
                    strTxt = "Could not write User Data" + strTmpCode;
                }
                synchronized(this)
                {
                    showToast(strTxt);
                }
                break;
            case CMD_LOCK_TAG:
                // Same handling as the user-data write, reported through SendMessage 0x96 with a
                // null text.
                bRes = processStandardResponse("$:06");
                CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
                CMD_DATA[CMD_SET_SINGLE_READ][13] = "1".getBytes()[0];
                boolean UF = ( (bRes == true) && (m_iResponseCode == 0x00) )? true : false  ;
                SendMessage(0x96, UF == true? 1 : 0, null);
                String strTxtCode = "";
                if(m_iResponseCode != 0)
                    strTxtCode = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                String strTxtRes;
                if(bRes)
                {
                    if(m_iResponseCode == 0)
                    {
                        strTxtRes = "LOCK TAG OK";
                    }
                    else
                    {
                        strTxtRes = "Could not Lock TAG" + strTxtCode;
                    }
                }
                else
                {
                    strTxtRes = "Could not Lock TAG" + strTxtCode;
                }
                synchronized(this)
                {
                    showToast(strTxtRes);
                }
                break;
            case CMD_SET_REGISTER:
            case CMD_SET_POWER:
            case CMD_SET_AUTOOFF:
                // These commands only acknowledge: the reply must begin with '$:0600'.
                bRes = processStandardResponse("$:0600");
                break;

            default:
                break;
        }
        // Only an accepted reply advances the chain: the next queued id is sent, or finishMode
        // runs when getNextCommand returns a negative value. A false result leaves the queue
        // waiting.
        if(bRes)
        {
            int nCmd = getNextCommand();
            if(nCmd > -1)
                sendCommand(nCmd);
            else
                finishMode();
        }
        else
            ScannerHandler.gLogger.putt("ScanfobUHF command not detected\n");

        return bRes;
    }

    /**
     * Finds the first line in m_strSavedData that starts with strPrefix. Text before the prefix is
     * dropped and the line is stored in m_strResponse. The status at characters 6–7 goes into
     * m_iResponseCode, and only the text after CR LF stays buffered. The line must hold at least 8
     * characters before its end. A missing prefix or a missing line end returns false and leaves
     * the buffer as it was.
     */
    protected boolean processStandardResponse(String strPrefix)
    {
        ScannerHandler.gLogger.putt("ScanfobUHF processStandardResponse with prefix %s\n", strPrefix);
        boolean bGood = false;

        String strData = new String(m_strSavedData.toByteArray(), StandardCharsets.UTF_8);   // format "$:xxxxxxxx\r\n"
        if ((isCurGenuine == false)){
            ScannerHandler.gLogger.putt("ScanfobUHF packet %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF packet %s\n", strData);
        }
        int iAtPos = strData.indexOf(strPrefix);
        int iEndPos;

        // A prefix found at 0 needs no trimming. When it is not found, iAtPos stays -1 and the
        // check below fails.
        if(iAtPos > 0)
        {
            strData = strData.substring(iAtPos);
            iAtPos = 0;
        }

        iEndPos = strData.indexOf("\r\n");
        ScannerHandler.gLogger.putt("iAtPos:%d iEndPos=%d\n", iAtPos, iEndPos);
        if(iEndPos == -1)
        {
            iEndPos = strData.indexOf("\r");
            ScannerHandler.gLogger.putt("iEndPos.=%d\n", iEndPos);
        }
        else if(iEndPos == -1)
        {
            iEndPos = strData.indexOf("\n");
            ScannerHandler.gLogger.putt("iEndPos..=%d\n", iEndPos);
        }

        // The 8-character minimum guarantees that characters 6–7 exist. A non-hex status here is
        // not caught, so NumberFormatException reaches the caller.
        if(iAtPos >= 0 && (iEndPos - iAtPos >= 8))
        {
            ScannerHandler.gLogger.putt("ScanfobUHF processStandardResponse - OK\n");
            bGood = true;
            m_strResponse = strData.substring(iAtPos, iEndPos); // $:080000
            String strCode = m_strResponse.substring(6, 8);
            ScannerHandler.gLogger.putt("ScanfobUHF response code: %s\n", strCode);
            m_iResponseCode = Integer.parseInt(strCode, 16);
            String strRest = "";
            // When CR LF was found the string always reaches iEndPos + 2, so the text after it is
            // kept for the next parse.
            if(strData.length() > iEndPos + 1)
            {
                strRest = strData.substring(iEndPos + 2);
            }

            m_strSavedData.clear();
            m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
        }

        return bGood;
    }

    /**
     * Explicit user-data read for a given tag. The length is halved and rounded up, e.g. 10 gives
     * 5. makeReadUserDataCommand then turns 5 into (4 / 4) + 1 = 2, doubled to 4, and zeroes the
     * remaining-part counter. CMD_READ_DATA is sent at once, without a mode command ahead of it.
     */
    public void readUserData(int iDataOffset, int iDataLength, String strTag)
    {
        m_strTag = strTag;
        m_iDataOffset = iDataOffset;
        iOveralBankNumToRead = (iDataLength - 1) / 2 + 1;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iDataOffset, iOveralBankNumToRead, iDataLength, strTag);
        makeReadUserDataCommand(m_iDataOffset, iOveralBankNumToRead, m_strTag);
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";
        m_iMode = 2;
        CMD_DATA[CMD_SET_SINGLE_READ][12] = "0".getBytes()[0];
        CMD_DATA[CMD_SET_SINGLE_READ][13] = "2".getBytes()[0];
        sendCommand(CMD_READ_DATA);
    }

    /**
     * Builds the CMD_READ_TID frame with type '02' and count 04. len is tag length + 14 (2 length
     * + 6 fixed + 6 trailing characters), which matches the rule that the length covers everything
     * between '$:' and CR LF. '$:' and CR are stripped from the tag first, so raw packet text can
     * be passed in.
     */
    protected void makeReadUTIDUCommand(String strUID)
    {
        String strLenUserData = String.format("%02X", 4);   // length of T+UL in bytes
        String strHex;
        strUID = strUID.replace("$:", "");
        strUID = strUID.replace("\r", "");
        int len = strUID.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadUTIDUCommand: %s\n", strUID);
        strHex = "$:" + String.format("%02X", len);
        strHex += "001308";                 //00 - reserved
        strHex += strUID;                   //UID
        strHex += "02";                     //IQTRY
        strHex += "02";             //T type
        strHex += strLenUserData;           //UL
        strHex += "\r\n";
        CMD_DATA[CMD_READ_TID] = strHex.getBytes();
    }

    /**
     * Same layout as makeReadUTIDUCommand, but with type '00' and count 02.
     */
    protected void makeReadTIDCommand(String strUID)
    {
        String strLenTID = String.format("%02X", 2);
        String strHex;
        strUID = strUID.replace("$:", "");
        strUID = strUID.replace("\r", "");
        int len = strUID.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadTIDCommand: %s\n", strUID);
        strHex = "$:" + String.format("%02X", len);
        strHex += "001308";     //00 - reserved
        strHex += strUID;       //UID
        strHex += "02";         //IQTRY
        strHex += "00";         //T type
        strHex += strLenTID;    //UL
        strHex += "\r\n";
        CMD_DATA[CMD_READ_TID] = strHex.getBytes();
    }

    /**
     * Same layout as makeReadTIDCommand with count 06, the largest of the three TID requests.
     * prepareReadTID selects it with member 2.
     */
    protected void makeReadFullTIDCommand(String strUID)
    {
        String strLenTID = String.format("%02X", 6);
        String strHex;
        strUID = strUID.replace("$:", "");
        strUID = strUID.replace("\r", "");
        int len = strUID.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadFullTIDCommand: %s\n", strUID);
        strHex = "$:" + String.format("%02X", len);
        strHex += "001308";     //00 - reserved
        strHex += strUID;       //UID
        strHex += "02";         //IQTRY
        strHex += "00";         //T type
        strHex += strLenTID;    //UL
        strHex += "\r\n";
        CMD_DATA[CMD_READ_TID] = strHex.getBytes();
    }

    /**
     * The write frame is '$:' + length + six fixed characters + tag + '03' + offset + block count
     * + data + CR LF. The data is first converted by arrayToString, and the length and block count
     * are taken from the converted text. iLength is 14 + tag + data, and the array is iLength + 4.
     * Offset and block count must each fit in two hex digits.
     */
    protected byte[] makeWriteUserDataCommand(String strTag, String strData, int iOffset)
    {
        String strHexLength, strPC, strBlocks;


        byte[] dataChar = strData.getBytes();
        strData = arrayToString(dataChar, dataChar.length);
        ScannerHandler.gLogger.putt("ScanfobUHF.makeWriteUserDataCommand: %s\n", strData);
        int iLength = 14 + strTag.length() + strData.length();

        // Blocks are groups of four characters, rounded up. Example: 8 converted characters give
        // (7 / 4) + 1 = 2, sent as '02'; 9 give 3.
        int iNumBlocks = ((strData.length() - 1) / 4) + 1;
        int iPC = strTag.length() * 2;

        ScannerHandler.gLogger.putt("ScanfobUHF makeWriteUserDataCommand: %s (%d)\n", strData, strData.length());
        ScannerHandler.gLogger.putt("ScanfobUHF bank num: %d\n", iNumBlocks);
        strPC = String.format("%02X00", iPC);
        strHexLength = String.format("%02X", iLength);
        strBlocks = String.format("%02X", iNumBlocks);
        String strOffset = String.format("%02X", iOffset);
        byte[] cmd = new byte[iLength + 4];
        ScannerHandler.gLogger.putt("ScanfobUHF PC: %s\n", strPC);

        ScannerHandler.gLogger.putt("ScanfobUHF frame length: %d\n", iLength);
        cmd[0] = 0x24; cmd[1] = 0x3A;
        cmd[2] = (byte) strHexLength.charAt(0); //LENGTH
        cmd[3] = (byte) strHexLength.charAt(1); //LENGTH
        cmd[4] = 0x30;
        cmd[5] = 0x30;
        cmd[6] = 0x31;
        cmd[7] = 0x34;
        cmd[8] = 0x31;
        cmd[9] = 0x35;

        System.arraycopy(strTag.getBytes(), 0, cmd, 10, strTag.length());

        cmd[strTag.length() + 10] = 0x30;
        cmd[strTag.length() + 11] = 0x33;

        cmd[strTag.length() + 12] = (byte) strOffset.charAt(0);
        cmd[strTag.length() + 13] = (byte) strOffset.charAt(1);
        cmd[strTag.length() + 14] = (byte) strBlocks.charAt(0);
        cmd[strTag.length() + 15] = (byte) strBlocks.charAt(1);

        System.arraycopy(strData.getBytes(), 0, cmd, strTag.length() + 16, strData.length());
        cmd[cmd.length - 2] = 0xD;
        cmd[cmd.length - 1] = 0xA;

        return cmd;

    }

    /**
     * Resets the status, lets the base class send, then transmits the frame. The write, user-data
     * write and lock frames are built from the current fields at this moment. Every other id sends
     * its CMD_DATA row as it stands when the call is made, so patches made before the send are
     * what goes out.
     */
    @Override
    protected void sendCommand(int iCmd)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendCommand: %d\n", iCmd);
        m_iResponseCode = 0;
        super.sendCommand(iCmd);
        switch(iCmd)
        {
            case CMD_WRITE_ID:
                sendData(makeWriteIdCommand(m_strNewTagId));
                break;
            case CMD_WRITE_USER_DATA:
                sendData(makeWriteUserDataCommand(m_strTag, m_strUserData, m_iDataOffset));
                break;
            case CMD_LOCK_TAG:
                sendData(makeLockTagCommand(m_strTag, payload));
                break;
            default:
                sendData(CMD_DATA[iCmd]);
                break;
        }
    }

    /**
     * Sets the beep flag and mode digits '01' in the constant-read row and queues that row.
     * CMD_GET_MODE is sent first, so the queued mode command goes out once the reader answers with
     * a valid reply.
     */
    public void sendConstantReadMode()
    {
        m_iMode = 3;
        CMD_DATA[CMD_SET_CONSTANT_READ][0x0B] = (byte)(m_bBeep == true ? '0' : '1');//beep
        CMD_DATA[CMD_SET_CONSTANT_READ][0x0C] = (byte) '0';
        CMD_DATA[CMD_SET_CONSTANT_READ][0x0D] = (byte)('1');
        putCommand(CMD_SET_CONSTANT_READ);
        sendCommand(CMD_GET_MODE);
    }

    /**
     * EPC-only posting keeps mode digits '01'. Any TID or user-data posting selects '03', the
     * PC+EPC format that parsePacket and the follow-up read frames expect. As in constant mode,
     * CMD_GET_MODE is sent first and the mode command is queued.
     */
    public void sendSingleReadMode()
    {
        ScannerHandler.gLogger.putt("ScanfobUHF sendSingleReadMode\n");

        m_iMode = 3;
        CMD_DATA[CMD_SET_SINGLE_READ][0x0B] = (byte)(m_bBeep == true ? '0' : '1');//beep
        if(m_bEpcPost && !m_bTidPost && !m_bUserDataPost)
        {
            CMD_DATA[CMD_SET_SINGLE_READ][0x0C] = (byte) '0';
            CMD_DATA[CMD_SET_SINGLE_READ][0x0D] = (byte)('1');
        }
        else
        {
            ScannerHandler.gLogger.putt("ScanfobUHF sendSingleReadMode enable PC+EPC\n");
            CMD_DATA[CMD_SET_SINGLE_READ][0x0C] = (byte) '0';
            CMD_DATA[CMD_SET_SINGLE_READ][0x0D] = (byte)('3');
        }
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_GET_MODE);
    }

    /**
     * Refused (returns false) while m_iMode is not 0, that is, while a setup or tag chain is in
     * progress. Otherwise the queue is cleared so no stale command follows the trigger.
     */
    public boolean sendStartTriggerHF()
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendStartTriggerHF\n");
        if(m_iMode != 0)
        {
            ScannerHandler.gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");
            return false;
        }
        m_lstCommands.clear();
        sendCommand(m_ReaderMode == 1 ? CMD_START_TRIGGER_15693HF : CMD_START_TRIGGER_14443HF);
        return true;
    }

    public boolean sendStartTriggerUHF()
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendStartTriggerUHF\n");
        if(m_iMode != 0)
        {
            ScannerHandler.gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");
            return false;
        }
        m_lstCommands.clear();
        // Sent with sendData directly, so sendCommand's status reset and base-class bookkeeping do
        // not run for this trigger.
        sendData(CMD_DATA[CMD_START_TRIGGER_UHF]);
        return true;
    }

    /**
     * Replaces the auto-off row with '$:0A000D' + four hex digits + CR LF. Example: 300 s gives
     * '012C', and '0A000D012C' is ten characters, matching the fixed length '0A'. Values must stay
     * at or below 0xFFFF to keep four digits.
     */
    void setAutoOffTime(int iSecs)
    {
        String strHex;

        strHex = "$:0A000D";
        strHex += String.format("%04X", iSecs);
        strHex += "\r\n";
        ScannerHandler.gLogger.putt("UHFScanner setAutoOffCommand[%d sec]: %s\n", iSecs, strHex);
        CMD_DATA[CMD_SET_AUTOOFF] = strHex.getBytes();
    }

    /**
     * Writes the beep character into both read-mode rows so the next mode command of either kind
     * carries it. true gives '0' and false gives '1'.
     */
    public void setBeep(boolean bBeep)
    {
        m_bBeep = bBeep;
        CMD_DATA[CMD_SET_CONSTANT_READ][0x0B] = (byte)(bBeep == true ? '0' : '1');
        CMD_DATA[CMD_SET_SINGLE_READ][0x0B] = (byte)(bBeep == false ? '1' : '0');
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setBeep: %d\n", bBeep == true ? 1 : 0);
    }

    /**
     * Stores the mode and beep. With bNow, the queue is cleared and the matching mode row is sent
     * at once. Otherwise the setting takes effect at the next startConfig or re-enable.
     */
    public void setConstantRead(boolean bConstantRead, boolean bBeep, boolean bNow)
    {
        m_bBeep = bBeep;
        m_bConstantRead = bConstantRead;
        setBeep(m_bBeep);
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setConstantRead: %s, beep=%d\n", bConstantRead == true ? "true" : "false", bBeep == true ? 1 : 0);

        if(bNow)
        {
            m_iMode = 3;
            m_lstCommands.clear();

            if(bConstantRead)
                sendCommand(CMD_SET_CONSTANT_READ);
            else
                sendCommand(CMD_SET_SINGLE_READ);
        }
    }

    @Override
    public void setIntervalTime(int iTime)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setIntervalTime: %d\n", iTime);

        // The time is written as two decimal digits at characters 18–19 of the constant-read row,
        // so values are expected in 0–99. Example: 5 gives '05'.
        String strT = String.format("%02d", iTime);
        byte[] data = strT.getBytes();

        CMD_DATA[CMD_SET_CONSTANT_READ][0x12] = data[0];
        CMD_DATA[CMD_SET_CONSTANT_READ][0x13] = data[1];
    }

    /**
     * Sets mode digit 13 to '3' (PC+EPC) in the single-read row and queues it. Callers rely on the
     * queue to send it after the current reply.
     */
    void setPCFormat()
    {
        ScannerHandler.gLogger.putt("ScanfobUHF setPCFormat\n");
        CMD_DATA[CMD_SET_SINGLE_READ][13] = 0x33;
        putCommand(CMD_SET_SINGLE_READ);
    }

    public void setPacket(byte[] byData)
    {
        // Raw reply bytes are appended to the buffer that processStandardResponse and
        // processWriteIdCommand parse.
        m_strSavedData.append(byData, 0, byData.length);
    }

    @Override
    public void setPower(int iPower)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setPower: %d\n", iPower);
        String strPower;

        // The level is inverted against 19 and written as two hex digits at characters 8–9 of the
        // power row. Example: 3 gives 16, sent as '10', and 19 gives '00'. Inputs are expected in
        // 0–19 so the result stays in 0x00–0x13.
        iPower = 19 - iPower;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setPower converted power (19-power): %d\n", iPower);
        strPower = String.format("%02X", iPower);

        CMD_DATA[CMD_SET_POWER][0x08] = (byte) strPower.charAt(0);
        CMD_DATA[CMD_SET_POWER][0x09] = (byte) strPower.charAt(1);
    }

    @Override
    public void setScanningTime(int iTime)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setScanningTime: %d\n", iTime);

        // Same scheme as setIntervalTime, but written at characters 16–17 of the constant-read
        // row.
        String strT = String.format("%02d", iTime);
        byte[] data = strT.getBytes();

        CMD_DATA[CMD_SET_CONSTANT_READ][0x10] = data[0];
        CMD_DATA[CMD_SET_CONSTANT_READ][0x11] = data[1];
    }

    /**
     * Marks the reader as unconfigured and queues power and auto-off. The read-mode helper then
     * queues its own mode command and sends CMD_GET_MODE, whose accepted reply starts working
     * through the queue.
     */
    @Override
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.startConfig\n");

        bConfigured = false;
        m_iMode = 3;
        putCommand(CMD_SET_POWER);
        putCommand(CMD_SET_AUTOOFF);
        if(m_bConstantRead)
        {
            sendConstantReadMode();
        }
        else
        {
            sendSingleReadMode();
        }
    }

    /**
     * Maps a reply status to text for toasts and error messages. Any code not listed, including
     * every value above 0x2d, gives 'Unknown error'.
     */
    private String ParseResponseCode(int iCode)
    {
        String strRet = "";
        switch(iCode)
        {
            case 0x00:
                strRet = "Successful operation";
                break;
            case 0x01:
                strRet = "Location or memory bank not present";
                break;
            case 0x02:
                strRet = "Locked memory bank";
                break;
            case 0x03:
                strRet = "Inventory error";
                break;
            case 0x0c:
                strRet = "Invalid parameter";
                break;
            case 0x0d:
                strRet = "Timeout";
                break;
            case 0x0e:
                strRet = "Command not implemented";
                break;
            case 0x0f:
                strRet = "Command not valid or incorrect formatting";
                break;
            case 0x10:
                strRet = "INVENTORY started by input1, successful operation";
                break;
            case 0x13:
                strRet = "INVENTORY started by input1, error retuned";
                break;
            case 0x20:
                strRet = "INVENTORY started by input2, successful operation";
                break;
            case 0x23:
                strRet = "INVENTORY started by input2, error returned";
                break;
            case 0x1d:
                strRet = "INVENTORY started by input1, timeout returned";
                break;
            case 0x2d:
                strRet = "INVENTORY started by input2, timeout returned";
                break;
            default:
                strRet = "Unknown error";

        }
        return strRet;
    }

    /**
     * Ignored when a CMD_WRITE_ID is already queued. The queue holds only ids, and the frame is
     * read from CMD_DATA when sendCommand runs. So the single-read-EPC row is sent now with mode
     * digits '02', while the copy queued after the write goes out with the '01' restored at the
     * end.
     */
    public void writeEPC(String strNewID)
    {
        for (Integer nCmd : m_lstCommands)
        {
            if (nCmd == CMD_WRITE_ID)
            {
                ScannerHandler.gLogger.putt("writeId-return by reason of cmd present of m_lstCommands");
                return;
            }
        }
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.writeEPC (%s)\n", strNewID);
        m_iMode = 5;
        m_bWriteID = true;
        m_lstCommands.clear();
        m_strNewTagId = strNewID;
        putCommand(CMD_WRITE_ID);
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0C] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0D] = (byte)('1');
        putCommand(CMD_SET_SINGLE_READ_EPC);
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0C] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0D] = (byte)('2');
        sendCommand(CMD_SET_SINGLE_READ_EPC);
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0C] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][0x0D] = (byte)('1');
    }

    @Override
    public void writeNDEFMessage(String strNewID, byte[] msg, int msgSize) {
        // EPC-style NDEF writing is not handled here. The caller just gets SendMessage 129 with
        // result 0.
        ScannerHandler.gLogger.putt("UHFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");
        SendMessage(129, 0, "");
    }

    /**
     * With a tag given, the user-data write is sent at once. With a null tag, m_bWriteUserData is
     * set and constant read with mode digits '03' is started. The next tag read in parsePacket
     * then becomes the target through prepareWriteUserData.
     */
    public void writeUserData(String strTag, String strData, int iOffsert)
    {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.writeUserData: %s\n", strData);
        m_strTag = strTag;
        m_iDataOffset = iOffsert;
        m_strUserData = strData;
        m_bWriteUserData = (strTag == null);
        m_iMode = 6;
        m_lstCommands.clear();
        if(strTag != null)
        {
            sendCommand(CMD_WRITE_USER_DATA);
        }
        else
        {
            CMD_DATA[CMD_SET_CONSTANT_READ][0x0C] = (byte) '0';
            CMD_DATA[CMD_SET_CONSTANT_READ][0x0D] = (byte)('3');
            sendCommand(CMD_SET_CONSTANT_READ);
        }
    }
}
