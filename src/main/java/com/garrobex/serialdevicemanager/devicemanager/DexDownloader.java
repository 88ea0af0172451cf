package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Receives the bytes a DEX device sends while an audit download runs.
 */
public interface DexDownloader {
    void deviceResponse(String address, byte[] data);
}
