/*
 * Drives a BLE serial module in command mode on top of the Scanner base class, so that an RTS
 * output line can be switched on, switched off or switched on for a timed pulse. startConfig sends
 * a mode read, and processCommandResponse reads the mode byte that follows the mode-characteristic
 * UUID. In remote command mode, configSession sends the header command and lines up the echo and
 * get-all commands. Each later reply builds up in m_strSavedData, and processCmdModeResponse
 * splits it into lines, finds the seven-character header, checks the declared length and then acts
 * on the command recorded in m_iLastCmdSent. The get-all reply sets uaf0 and gpio3, and setRTSline
 * needs both before it sends any RTS command; the pulse timer later sends the disable command
 * while holding the object's lock.
 */
package com.garrobex.scanners;

import java.util.Timer;
import java.util.TimerTask;

public class BlueSnapRTSScanner extends Scanner {

    /**
     * Constants that indicate the response code
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;

    /**
     * These command numbers also serve as row indexes into CMD_DATA. CMD_RTS_PULSE has an empty
     * row because setRTSline sends the enable command and later the disable command in its place.
     */
    public static final int CMD_RTS_ENABLE = 1;
    public static final int CMD_RTS_DISABLE = 2;
    public static final int CMD_RTS_PULSE = 3;

    /**
     * A buffer that begins with this text is a mode reply, and the mode byte sits at index
     * UUID_LEN. parsePacket and processCommandResponse use this prefix to keep such replies out of
     * the line parser.
     */
    public static final String CHARACTERISTIC_TRUCONNECT_MODE_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

    // available commands
    protected static final int CMD_ENABLE_HEADER = 7;
    protected static final int CMD_ENABLE_ECHO = 8;
    protected static final int CMD_GFU_3_STDIO = 9;
    protected static final int CMD_GDI_3_OHI = 10;
    protected static final int CMD_SAVE = 11;

    // states Truconnect interface
    public static final int STREAM_MODE = 1;
    public static final int LOCAL_COMMAND_MODE = 2;
    public static final int REMOTE_COMMAND_MODE = 3;

    protected static final int CMD_GET_ALL = 4;
    protected static final int CMD_READ_MODE = 5;
    protected static final int CMD_SET_CMD_MODE = 6;
    /**
     * Row n holds the bytes that sendCommand writes for command number n, so every command
     * constant from 1 to 11 needs a row at its own index. The empty rows belong to commands that
     * sendCommand never writes (CMD_READ_MODE and CMD_SET_CMD_MODE) or that setRTSline handles in
     * code (CMD_RTS_PULSE).
     */
    private static final byte[][] CMD_DATA = {
            {},
            {0x67, 0x73, 0x65, 0x20, 0x33, 0x20, 0x30, 0xD},               // CMD_RTS_ENABLE
            {0x67, 0x73, 0x65, 0x20, 0x33, 0x20, 0x31, 0xD},               // CMD_RTS_DISABLE
            {},                                                             // CMD_RTS_PULSE
            {0x67, 0x65, 0x74, 0x20, 0x61, 0x6C, 0xD},                     // CMD_GET_ALL
            {},                                                             // CMD_READ_MODE
            {},                                                             // CMD_SET_CMD_MODE
            {0x73, 0x65, 0x74, 0x20, 0x73, 0x79, 0x20, 0x63, 0x20, 0x68, 0x20, 0x31, 0xD},  // CMD_ENABLE_HEADER
            {0x73, 0x65, 0x74, 0x20, 0x73, 0x79, 0x20, 0x63, 0x20, 0x65, 0x20, 0x31, 0xD},  // CMD_ENABLE_ECHO
            {0x67, 0x66, 0x75, 0x20, 0x33, 0x20, 0x73, 0x74, 0x64, 0x69, 0x6F, 0xD},        // CMD_GFU_3_STDIO
            {0x67, 0x64, 0x69, 0x20, 0x33, 0x20, 0x6F, 0x68, 0x69, 0xD},                    // CMD_GDI_3_OHI
            {0x73, 0x61, 0x76, 0x65, 0xD},                                  // CMD_SAVE
    };
    /**
     * This array is indexed by the CODE_ constants, so entry n must describe code n.
     */
    private static final String[] CODE_STRING = {
            "Success",
            "Command failed",
            "Parse error",
            "Unknown command",
            "Too few args",
            "Too many args",
            "Unknown variable or option",
            "Invalid argument"
    };
    static final String rts_line_on = "RTS line ON";
    static final String rts_line_off = "RTS line OFF";
    static final String rts_flow_exception = "Exception: BlueSnap BLE has flow control enabled," +
            " must be disabled to use RTS control";
    static final String rts_gpio_exception = "Exception: BlueSnap BLE need GPIO-3 set as stdio";
    /**
     * parseHeader fills both fields from the latest header line. They stay -1 until the first
     * header arrives.
     */
    private int m_iResponseCode = -1;
    private int m_iResponseDataLength = -1;
    /**
     * These hold the indexOf positions found in the last get-all reply, where -1 means the text
     * was not found. setRTSline refuses to act while either one is -1, and startConfig resets
     * both.
     */
    int uaf0 = -1;
    int gpio3 = -1;

    BlueSnapRTSScanner(String strAddress, String strName, ScannerCallbacks clb, int scannermode) {
        super(strAddress, strName, clb, scannermode);
        m_iScannerType = 33;
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner object created\n");

    }

    /**
     * Any code outside 0..7, negative ones included, is caught as IndexOutOfBoundsException. For
     * example, 3 gives "Unknown command" and 9 gives "Unknown response code: 9".
     */
    public static String getResponseCodeText(int iCode) {
        String result;

        try {
            result = CODE_STRING[iCode];

        } catch (IndexOutOfBoundsException e) {

            result = "Unknown response code: " + iCode;
        }
        return result;
    }

    /**
     * A header line has exactly seven characters and starts with R, for example R000010.
     */
    private boolean isPacketHeader(String strParam) {
        boolean bRet = (null != strParam) && (strParam.length() == 7) && strParam.startsWith("R");

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.isPacketHeader:%s [l=%d] Result=%s\n", strParam, strParam.length(), bRet ? "true" : "false");

        return bRet;
    }

    /**
     * Character 1 is the one-digit response code and the remaining five characters are the data
     * length, so R000010 gives code 0 and length 10. A character that is not a digit makes
     * Integer.valueOf throw NumberFormatException.
     */
    private boolean parseHeader(String strHd) {
        ScannerHandler.gLogger.putt("parseHeader: %s\n", strHd);

        m_iResponseCode = Integer.valueOf("" + strHd.charAt(1));
        m_iResponseDataLength = Integer.valueOf(strHd.substring(2));
        ScannerHandler.gLogger.putt("detected code: %d, response data length: %d\n", m_iResponseCode, m_iResponseDataLength);
        return false;
    }

    /**
     * This acts on the command recorded in m_iLastCmdSent and sets it to 0 for the three handled
     * commands. Any other command leaves it unchanged and still returns true.
     */
    private boolean processCommandResponseRTS(String strPacket) {

        ScannerHandler.gLogger.putt("Current command: %d\n", m_iLastCmdSent);

        switch (m_iLastCmdSent) {
            case CMD_RTS_ENABLE:
                m_iLastCmdSent = 0;
                showToast(rts_line_on);
                break;
            case CMD_RTS_DISABLE:
                m_iLastCmdSent = 0;
                showToast(rts_line_off);
                break;
            case CMD_GET_ALL:
                m_iLastCmdSent = 0;
                processGetAlResponse(strPacket);
                break;
        }
        return true;
    }

    /**
     * This receives the whole raw buffer and searches for the two setting texts exactly, spaces
     * included. A missing text shows its warning and leaves the matching field at -1.
     */
    private void processGetAlResponse(String strAL) {
        if (isCurGenuine) ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processGetAlResponse: %s\n", strAL);

        uaf0 = strAL.indexOf("ua f     : 0");
        gpio3 = strAL.indexOf("#  3 stdio");

        if (uaf0 == -1)
            showToast(rts_flow_exception);
        if (gpio3 == -1)
            showToast(rts_gpio_exception);
    }

    /**
     * Only CODE_SUCCESS reaches the per-command handling. Any other code returns false, and
     * processCmdModeResponse then shows the failure and calls finishMode.
     */
    private boolean processResponseCode(int iCode, String strPacket) {
        String strCode = getResponseCodeText(iCode);

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processResponseCode.response code: %d (%s)\n", iCode, strCode);
        if (iCode == CODE_SUCCESS) {
            return processCommandResponseRTS(strPacket);
        }
        return false;
    }

    //for RTS pulse
    TimerTask taskPulse = null;
    Timer timerPulse = null;

    /**
     * Calling stopTimerPulse first keeps at most one pulse timer alive, so a new pulse restarts
     * the period. java.util.Timer takes the delay in milliseconds. Although the task is scheduled
     * at a fixed rate, it cancels the timer on its first run, so the line is disabled once,
     * iTimeOut ms later.
     */
    private void startTimerPulse(int iTimeOut) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.starttimerPulse[%d]\n", iTimeOut);

        stopTimerPulse();

        taskPulse = new TimerTask() {
            @Override
            public void run() {
                // This locks the scanner itself, the same monitor that setRTSline, parsePacket and
                // processCommandResponse hold, so the disable cannot interleave with another
                // command exchange.
                synchronized (BlueSnapRTSScanner.this) {
                    // A task already replaced by a newer pulse does nothing.
                    if (taskPulse != this)
                        return;
                    stopTimerPulse();
                    // Pending commands are dropped so that the disable command is the next one
                    // sent.
                    m_lstCommands.clear();
                    // Period expired, disable the RTS line
                    sendCommand(CMD_RTS_DISABLE);
                }
            }
        };

        timerPulse = new Timer();
        timerPulse.scheduleAtFixedRate(taskPulse, iTimeOut, iTimeOut);
    }

    /**
     * CMD_ENABLE_HEADER is sent at once, and putCommand is called for echo and then for get-all.
     * After each accepted reply, processCommandResponse takes the next command from
     * getNextCommand.
     */
    void configSession() {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.startConfig\n");

        m_lstCommands.clear();
        putCommand(CMD_ENABLE_ECHO);
        putCommand(CMD_GET_ALL);

        sendCommand(CMD_ENABLE_HEADER);
    }

    /**
     * Returns the index of the first header line, or -1 if no line is a header.
     */
    int findPacketHeaderPosition(String[] straPackets) {
        int iRet = -1;
        int i;

        for (i = 0; i < straPackets.length; i++) {
            if (isPacketHeader(straPackets[i])) {
                iRet = i;
                break;
            }
        }

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.findPacketHeaderPosition: %d\n", iRet);
        return iRet;
    }

    /**
     * Only the two setup commands are checked, against the first line of the reply; any other
     * command number gives false.
     */
    boolean isThereEcho(int iCurrCmd, String strEcho) {
        boolean bEcho;

        switch (iCurrCmd) {
            case CMD_ENABLE_HEADER:
                bEcho = strEcho.contains(prepareEnableHeaderCmd());
                break;
            case CMD_ENABLE_ECHO:
                bEcho = strEcho.contains(prepareEnableEchoCmd());
                break;

            default:
                bEcho = false;
        }
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.isThereEcho: %B\n", bEcho);
        return bEcho;
    }

    /**
     * The base class's processCommandResponse gathers the bytes, and the collected text is then
     * parsed unless it is a mode reply, which returns false here.
     */
    @Override
    protected synchronized boolean parsePacket(ByteArrayBuffer buf) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parsePacket\n");

        super.processCommandResponse(buf);

        String strBuf = new String(m_strSavedData.toByteArray());
        boolean bRet = false;

        if (!strBuf.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID))
            bRet = processCmdModeResponse(strBuf);

        return bRet;
    }

    public final String prepareEnableEchoCmd() {
        return "set sy c e 1";
    }

    public final String prepareEnableHeaderCmd() {
        return "set sy c h 1";
    }

    public final String prepareGetAllCmd() {
        return "get al";
    }

    /**
     * Returning false means the reply is incomplete or unusable, and m_strSavedData is kept.
     * Returning true clears it.
     */
    boolean processCmdModeResponse(String strBuf) {

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner. parseResponse\n");
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.CmdModeParser: L=%d \n", strBuf.length());

        String straPackets[] = strBuf.split("\r\n");

        // With fewer than two lines the reply cannot hold both a header and data, so this waits
        // for more. The two setup commands are the exception, because their echo may arrive alone.
        if (((null == straPackets) || (straPackets.length <= 1)) && ((m_iLastCmdSent != CMD_ENABLE_ECHO) && (m_iLastCmdSent != CMD_ENABLE_HEADER))) {
            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse.2\n");
            return false;
        }

        boolean bRet = true;
        boolean bThereIsAnEcho = true;
        int iCmdOffset;

        // The default is true, so for every command other than the two setup ones, the first line
        // is treated as an echo and its length is subtracted below.
        if ((m_iLastCmdSent == CMD_ENABLE_ECHO) || (m_iLastCmdSent == CMD_ENABLE_HEADER))
            bThereIsAnEcho = isThereEcho(m_iLastCmdSent, straPackets[0]);

        iCmdOffset = (bThereIsAnEcho) ? 1 : 0;

        int iPacketHdPosition = findPacketHeaderPosition(straPackets);

        if ((straPackets.length > 1) && (iPacketHdPosition > -1)) {
            parseHeader(straPackets[iPacketHdPosition].replace("\r\n", ""));

            // A declared length below 2 skips every check and leaves bRet true, so the buffer is
            // cleared without acting on the reply. As an example with an echo,
            // abc\r\nR000007\r\nhello\r\n has 21 characters, and 21 - (7 + 5 + 2) = 7 matches the
            // declared 7.
            if (m_iResponseDataLength >= 2) {
                // received length without the header line and, if echoed, the command line
                int iRespL = strBuf.length() - (straPackets[iPacketHdPosition].length() + (straPackets[0].length() + "\r\n".length()) * iCmdOffset + "\r\n".length());

                String strCmdResponse = "";

                // Data lines start right after the header line.
                if (iPacketHdPosition >= 0)
                    iPacketHdPosition++;
                else
                    iPacketHdPosition = iCmdOffset + 1;

                for (int i = iPacketHdPosition; i < straPackets.length; i++) {
                    // Lines that start with > are left out of the response, and their length is
                    // taken off iRespL.
                    if (!straPackets[i].startsWith(">"))
                        strCmdResponse += straPackets[i];
                    else {
                        iRespL -= straPackets[i].length(); // remote command pad
                    }
                }

                int iPkLen;

                // A second length is also accepted: 2 extra characters for each line beyond four,
                // when the declared length is under 500. With 6 lines, iPkLen = 4, so iRespL + 4
                // may also match.
                if ((straPackets.length > 4) && (m_iResponseDataLength < 500))
                    iPkLen = (straPackets.length - 4) * 2; // Pad 1 Byte * 2 for each packet
                else
                    iPkLen = 0;
                ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n", m_iResponseDataLength, iRespL, iPkLen, straPackets.length);
                // If the length matches neither value, this returns false and keeps m_strSavedData
                // for a later attempt.
                if ((iRespL != m_iResponseDataLength) &&
                        ((iRespL + iPkLen) != m_iResponseDataLength))
                {
                    bRet = false;
                } else {
                    ScannerHandler.gLogger.putt("BlueSnapRTSScanner.all data received\n");
                    String strDataToProc;

                    // This text goes only to the log; isCurGenuine decides whether the log shows
                    // the raw buffer.
                    if (!isCurGenuine)
                        strDataToProc = "Unlicensed SDM.";
                    else
                        strDataToProc = strBuf;
                    ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseData: %s\n", strDataToProc);

                    // Get-all passes on the whole buffer because processGetAlResponse searches all
                    // of it. Other commands pass on the joined data lines.
                    if (m_iLastCmdSent != CMD_GET_ALL)
                        strCmdResponse = strCmdResponse.replace("\r\n", "");
                    else
                        strCmdResponse = strBuf;
                    if (!processResponseCode(m_iResponseCode, strCmdResponse)) {
                        String strResult = String.format("BlueSnapRTSScanner. response from command failed: %d\n", m_iResponseCode);
                        ScannerHandler.gLogger.putt(strResult);
                        showToast(strResult);
                        finishMode();
                    }
                }
            }
        } else {
            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse.3\n");
            bRet = false;
        }


        if (bRet) {
            m_strSavedData.clear();
        }
        return bRet;
    }

    @Override
    protected synchronized boolean processCommandResponse(ByteArrayBuffer buf) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processCommandResponse\n");

        super.processCommandResponse(buf);

        String strBuf = new String(m_strSavedData.toByteArray());
        boolean bRet;

        if (strBuf.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID) && (m_iLastCmdSent == CMD_READ_MODE) && (buf.length() > ScannerHandler.UUID_LEN)) {
            byte iMode = buf.toByteArray()[ScannerHandler.UUID_LEN];
            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.TruConnectMode: %d\n", iMode);

            // A mode other than the three constants does nothing, but the buffer is still cleared
            // and true is returned.
            switch (iMode) {
                case STREAM_MODE:
                    SendMessage(180, 1, null);
                    break;

                case LOCAL_COMMAND_MODE:
                    showToast("BlueSnap device in wrong state: LOCAL_COMMAND_MODE");
                    finishMode();
                    break;

                case REMOTE_COMMAND_MODE:
                    configSession();
                    break;
            }
            m_strSavedData.clear();
            bRet = true;
        } else {
            bRet = processCmdModeResponse(strBuf);

            // After an accepted reply, the next pending command is sent, or finishMode is called
            // when getNextCommand returns a negative value. This is how the configSession sequence
            // moves forward.
            if (bRet) {
                m_iLastCmdSent = 0;
                int iNextCmd = getNextCommand();

                if (iNextCmd > -1)
                    sendCommand(iNextCmd);
                else
                    finishMode();
            }
        }
        return bRet;
    }

    @Override
    public void releaseResource() {
        super.releaseResource();
        // This also cancels any pulse timer that is still running.
        stopTimerPulse();
    }

    @Override
    protected void sendCommand(int iCmdNumber) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.sendCommand[%d]\n", iCmdNumber);

        super.sendCommand(iCmdNumber);
        // CMD_READ_MODE and CMD_SET_CMD_MODE write no bytes here. Every other number indexes
        // CMD_DATA, so a number outside 0..11 throws ArrayIndexOutOfBoundsException after
        // super.sendCommand has already run.
        if ((iCmdNumber != CMD_READ_MODE) && (iCmdNumber != CMD_SET_CMD_MODE)) {
            sendData(CMD_DATA[iCmdNumber]);
        }
    }

    synchronized boolean setRTSline(int iCmd, int iTimeout) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.setRTSline [%d, %d]\n", iCmd, iTimeout);

        // RTS control needs a get-all reply that has contained both settings since the last
        // startConfig.
        if (uaf0 == -1) {
            showToast(rts_flow_exception);
            return false;
        }

        if (gpio3 == -1) {
            showToast(rts_gpio_exception);
            return false;
        }

        // Pending configuration commands are dropped before the RTS command goes out.
        m_lstCommands.clear();

        // A pulse with iTimeout <= 0, or any other iCmd value, sends nothing but still returns
        // true.
        if (iCmd == CMD_RTS_ENABLE || iCmd == CMD_RTS_DISABLE)
            sendCommand(iCmd);
        else if (iCmd == CMD_RTS_PULSE && iTimeout > 0) {
            // enable the RTS line 
            sendCommand(CMD_RTS_ENABLE);
            // start timer for disable the RTS line
            startTimerPulse(iTimeout);
        }
        return true;
    }


    @Override
    public void startConfig() {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.startConfig\n");
        super.startConfig();

        // Both are reset so that setRTSline refuses until a fresh get-all reply has been parsed.
        uaf0 = -1;
        gpio3 = -1;

        m_lstCommands.clear();
        // Only the mode read is sent here; processCommandResponse handles its reply and decides
        // the next step.
        sendCommand(CMD_READ_MODE);

        SendMessage(181, 0, null);
    }

    /**
     * Does nothing when no timer exists. Setting taskPulse to null makes a task that is still
     * queued see taskPulse != this and return.
     */
    protected synchronized void stopTimerPulse() {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.stoptimerPulse\n");

        if (null != taskPulse) {
            taskPulse.cancel();
            taskPulse = null;
        }
        if (null != timerPulse) {
            timerPulse.cancel();
            timerPulse = null;
        }
    }
}
