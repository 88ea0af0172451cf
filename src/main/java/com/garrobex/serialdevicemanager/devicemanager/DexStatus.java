package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Steps of a DEX audit download, reported through iSdmCallbacks.onDexDataResult.
 */
public enum DexStatus {
    DOWNLOAD_STARTED, DOWNLOADING, DOWNLOADED, SENT_DATA_CMD, RECEIVED_DATA_RESPONSE, STOPPED, ERROR
}
