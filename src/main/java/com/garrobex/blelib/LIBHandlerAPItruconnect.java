package com.garrobex.blelib;

/**
 * TruConnect command mode of a connected device (results as in LIBHandlerAPI, 11: not a
 * TruConnect device).
 */
public interface LIBHandlerAPItruconnect {
    /** Reads the device's name in command mode; steps go to LIBCallbacks.onTruBleName. */
    int getTruBleName(String address);

    int prepareForConsole(String address);

    int prepareForTilt(String address);

    int setEcho(String address, boolean on);

    int setResponseHeader(String address, boolean on);

    int setPrompt(String address, boolean on);

    int readMode(String address);

    int writeMode(String address, int mode);
}
