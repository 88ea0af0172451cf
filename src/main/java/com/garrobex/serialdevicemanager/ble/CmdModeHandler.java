/*
 * Runs a queue of text commands over a device's command channel one at a time, and parses each
 * reply before sending the next command. setCommands starts the run by dispatching the first
 * queued command. Each received chunk then goes to processResponse, which appends it to buffer and
 * splits it into CRLF lines. It finds a seven-character header starting with "R" and waits until
 * the announced number of data characters has arrived. A zero code passes the data to the listener
 * and dispatches the next command; a nonzero code or an empty queue resets the state and calls the
 * listener's finishSession.
 */
package com.garrobex.serialdevicemanager.ble;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

class CmdModeHandler {
    String deviceId; // refers to the device session
    CmdModeHandlerInterface listener;
    /**
     * The list belongs to the caller and is used as the queue: entries are removed from its front
     * as they are dispatched, and the whole list is cleared when a session ends.
     */
    private ArrayList<CmdModeCommand> commands;

    /**
     * Holds the hid mode of the command awaiting a reply, or -1 when none is outstanding. Values 1
     * and 2 change how echo lines are handled.
     */
    protected int currentCommand = -1;
    private int responseCode = -1;
    private int responseLength = -1;
    /**
     * Text received since the last consumed reply. It is emptied when a reply is consumed or a
     * session ends.
     */
    String buffer = "";

    /**
     * Indexed by the header's response code, so code 0 is "Success", 3 is "Unknown command" and 7
     * is "Invalid argument".
     */
    private static final String responseMessages[]
            = {"Success", "Command failed", "Parse error", "Unknown command", "Too few args", "Too many args", "Unknown variable or option", "Invalid argument"  };



    CmdModeHandler(String deviceId, CmdModeHandlerInterface listener) {
        this.deviceId = deviceId;
        this.listener = listener;
    }

    /**
     * The header is R, then one code digit, then the length digits; for "R000005" the code is 0
     * and the length is 5. Non-digit characters make Integer.valueOf throw NumberFormatException
     * out of processResponse.
     */
    private boolean parseHeader(String header) {
        SdmHandler.gLogger.putt("parseHeader: %s\n", header);
        boolean Result = false;
        responseCode = Integer.valueOf("" + header.charAt(1));
        responseLength = Integer.valueOf(header.substring(2));

        SdmHandler.gLogger.putt("detected code: %d, response data length: %d\n", responseCode, responseLength);

        return Result;
    }

    private boolean processCmdData(String dataPart) {
        SdmHandler.gLogger.putt("processCmdData[cmd %d]: %s\n", currentCommand, dataPart);
        return listener.onParsedData(currentCommand, dataPart);
    }

    /**
     * A null or empty list sends nothing and leaves the handler idle.
     */
    void setCommands(ArrayList<CmdModeCommand> commands) {
        this.commands = commands;
        if (this.commands != null) {
            if (this.commands.size() > 0) {
                this.dispatchCommand(this.nextCommand());
            }
        }
    }


    /**
     * Returns true when the buffered reply was consumed and the buffer emptied. Returns false when
     * more data is needed; the text then stays buffered and the next chunk is appended to it.
     */
    boolean processResponse(String data) {
        boolean bConsume = true;
        SdmHandler.gLogger.putt("processCmdModeResponse[%s]: old data: %s\n", deviceId, buffer);

        buffer += data;
        SdmHandler.gLogger.putt("processCmdModeResponse[%s]: new data: %s\n", deviceId, buffer);
        SdmHandler.gLogger.putt("CmdModeParser: L=%d \n", buffer.length());

        // split drops trailing empty strings. A buffer ending in CRLF therefore has no empty last
        // element, and a buffer holding only CRLF gives an empty array.
        String[] straPackets = buffer.split("\r\n");

        // responses to commands 1 and 2 are parsed even before a complete line has arrived
        if ( (straPackets != null && straPackets.length > 1) || (this.currentCommand == 2 || this.currentCommand == 1) ) {

            // "straPackets.length > 1" assumes that last line is never completed (doesnt contain cr lf separator)
            // while previous ones do.
            int iOffset = 1;
            // the first line counts as an echo, unless commands 1 and 2 did not echo
            if (this.currentCommand == 2 || this.currentCommand == 1) {
                // Line breaks alone hold no line: they are dropped, so the reply after them parses.
                if (straPackets.length == 0) {
                    buffer = "";
                    return true;
                }
                // When the first line lacks the echoed command text, iOffset becomes 0, so that
                // line is not subtracted as an echo in the length count below.
                boolean bEchoP = isThereEcho(currentCommand, straPackets[0]);
                if (!bEchoP) iOffset = 0;
            }

            int iR = findPacketHeaderPosition(straPackets);
            // With no header line, or only one line, nothing is parsed and the text stays
            // buffered.
            if (straPackets.length > 1 && iR > -1) {
                parseHeader(straPackets[iR].replace("\r\n",""));
                String responsePacket = "";

                // A negative parsed length delivers nothing, but bConsume stays true, so the
                // buffered text is discarded.
                if (this.responseLength >= 0) {
                    // Example with an echo: "set x\r\nR000005\r\nhello" is 21 characters.
                    // Subtracting the header (7), the echo plus its CRLF (5+2) and the header's
                    // CRLF (2) leaves 5, which matches length 5.
                    int actualLength = (buffer.length()) - ( ( straPackets[iR].length() ) + (straPackets[0].length() + 2) * iOffset + 2 );
                    // From here iOffset holds the header index, so the data loop starts on the
                    // line after the header.
                    if (iR >= 0) iOffset = iR;

                    for (int i = iOffset + 1; i < straPackets.length; i++) {
                        // Lines starting with ">" are kept out of the data and their length is
                        // taken off the count, so they never complete a reply.
                        if ( straPackets[i].startsWith(">") == false ) {
                            responsePacket += straPackets[i];
                        }
                        else {
                            actualLength -= straPackets[i].length();
                        }
                    }


                    // For replies shorter than 500 characters, each line beyond four may add two
                    // characters for separators. With 6 lines, a count that is 4 short is still
                    // accepted.
                    int iExtraCrLf = 0;
                    if (straPackets.length > 4 && this.responseLength < 500) {
                        iExtraCrLf = (straPackets.length - 4) * 2;
                    }

                    SdmHandler.gLogger.putt("CmdModeParser.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n", this.responseLength, actualLength, iExtraCrLf, straPackets.length);
                    if ( actualLength == this.responseLength || (actualLength + iExtraCrLf) == this.responseLength ) {
                        // all data received
                        SdmHandler.gLogger.putt("CmdModeParser.all data received\n");
                        SdmHandler.gLogger.putt("CmdModeParser.parseData: %s\n", buffer);
                        responsePacket = responsePacket.replace("\r\n", "");
                        // A false result, from a nonzero code or from the listener rejecting the
                        // data, ends the session with reason 1 and the code as the result.
                        if (this.processResponseCode(this.responseCode, responsePacket)) {
                            CmdModeCommand command = this.nextCommand();
                            if (command != null) {
                                this.dispatchCommand(command);
                            } else {
                                // State is reset before finishSession because
                                // HidModeEngine.finishSession can build a new session in this same
                                // list object, and clearing afterwards would wipe that new queue.
                                commands.clear();
                                currentCommand = -1;
                                buffer = "";
                                listener.finishSession(0, 0);
                            }
                        } else {
                            String error = String.format("CmdModeParser. response from command failed: %d\n", this.responseCode);
                            SdmHandler.gLogger.putt(error);
                            commands.clear();
                            currentCommand = -1;
                            buffer = "";
                            listener.finishSession(1, this.responseCode);
                        }

                    } else {
                        // not all data was received
                        bConsume = false;
                    }
                }
            } else {
                SdmHandler.gLogger.putt("CmdModeParser.parseResponse.3\n");
                bConsume = false;
            }

        } else {
            SdmHandler.gLogger.putt("CmdModeParser.parseResponse.2\n");
            bConsume = false;
        }

        if (bConsume) buffer = "";

        return bConsume;

    }

    /**
     * Removes and returns the head of the queue, or null when the queue is null or empty. The null
     * return is what ends a session.
     */
    private CmdModeCommand nextCommand() {
        CmdModeCommand next = null;

        if (commands != null && commands.size() > 0) {
            next = commands.remove(0);
        }

        return next;
    }

    /**
     * Returns the index of the first line shaped like a header, or -1 if there is none.
     */
    int findPacketHeaderPosition(String[] aPacketBlock) {
        int iResult = -1;
        boolean bResult = false;
        for (int i = 0; i < aPacketBlock.length; ++i ) {
            bResult = isPacketHeader( aPacketBlock[i] );
            if (bResult) {
                iResult = i;
                break;
            }
        }

        SdmHandler.gLogger.putt("CmdModeParser.findPacketHeaderPosition: %d\n", iResult);

        return iResult;
    }

    /**
     * Only code 0 passes the data on, and the listener's return value then decides whether the
     * session continues.
     */
    private boolean processResponseCode(int code, String data) {
        String message = CmdModeHandler.getResponseMessage(code);
        SdmHandler.gLogger.putt("CmdModeParser.processResponseCode.response code: %d (%s)\n", code, message);
        return code == 0? this.processCmdData(data) : false;
    }

    /**
     * Checks whether the line contains the text of the command just sent; any command number other
     * than 1 or 2 gives false.
     */
    boolean isThereEcho(int command, String data) {
        boolean bR = false;
        switch (command) {
            case 1:
                bR = data.contains(CmdModeCommand.enableHexCommand());
                break;
            case 2:
                bR = data.contains(CmdModeCommand.enableEchoCommand());
                break;
            default:
                break;
        }
        SdmHandler.gLogger.putt("CmdModeParser.isThereEcho: %B\n", bR);
        return bR;
    }

    /**
     * Only the length and the leading "R" are checked; the remaining characters are left for
     * parseHeader.
     */
    private boolean isPacketHeader(String aData) {
        boolean bResult = false;

        if (aData != null && aData.length() == 7 && aData.startsWith("R") ) bResult = true;


        SdmHandler.gLogger.putt("CmdModeParser.isPacketHeader:%s [l=%d] Result=%s\n", aData, aData.length(), (bResult? "true" : "false" ));


        return bResult;
    }


    /**
     * Codes outside the table, including negative ones, raise ArrayIndexOutOfBoundsException, a
     * subclass of IndexOutOfBoundsException, so they reach the catch.
     */
    static public String getResponseMessage(int responseCode) {
        String message = "";
        try {
            message = responseMessages[responseCode];
        }
        catch (IndexOutOfBoundsException ex) {
            message = "Unknown response code: " + responseCode;
        }
        return message;
    }

    /**
     * currentCommand is set before sending so that the following processResponse calls parse the
     * reply against this command.
     */
    public void dispatchCommand(CmdModeCommand command) {
        this.currentCommand = command.getHidMode();
        this.listener.sendCommand(command);

        if (this.currentCommand == 4) {
            // no response is awaited for this command
            this.commands.clear();
            this.currentCommand = -1;
            this.buffer = "";
            this.listener.finishSession(2, 0);
        }

    }

    /**
     * finishSession reason 0 means every command succeeded, 1 that a reply's nonzero code is in
     * result, and 2 that the session ended on a command with no reply. onParsedData returning
     * false ends the session as a failure.
     */
    public interface CmdModeHandlerInterface {
        void sendCommand(CmdModeCommand command);
        boolean onParsedData(int lastCommand, String data);
        void finishSession(int reason, int result);
    }
}
