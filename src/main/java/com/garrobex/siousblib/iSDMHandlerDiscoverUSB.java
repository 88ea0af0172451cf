package com.garrobex.siousblib;

/**
 * Reports of attached USB devices; results go to iSDMCallbackDiscoverUSB.
 */
public interface iSDMHandlerDiscoverUSB {
    void postListOfAttachedUSBDevices();
    void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacksfnUSB);
}
