package com.garrobex.blelib.truconnect;

/**
 * TruConnect command-mode commands (system command settings), each ending in CRLF.
 */
public class TruCommands {

    private static String onOff(String command, boolean on) {
        return command + (on ? " 1" : " 0") + "\r\n";
    }

    /** Echo of the received command. */
    public static String EchoStr(boolean on) {
        return onOff("set sy c e", on);
    }

    /** "R" header line before each response. */
    public static String ResponseHeaderStr(boolean on) {
        return onOff("set sy c h", on);
    }

    /** Command prompt after each response. */
    public static String PromptStr(boolean on) {
        return onOff("set sy c p", on);
    }
}
