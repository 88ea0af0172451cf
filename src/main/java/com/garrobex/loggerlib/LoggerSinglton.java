package com.garrobex.loggerlib;

/**
 * The process-wide Logger shared by the app, the device manager and the scanner libraries.
 */
public class LoggerSinglton {
    private static Logger instance;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }
}
