package com.garrobex.loggerlib;

/**
 * Receives a copy of every record the Logger writes (for example to forward it to Logcat).
 */
public interface iLogger {
    void write_log(byte[] logData);
}
