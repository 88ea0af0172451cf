/*
 * Only logs the accepted flag the Octane SDK passes for a connection attempt; no connection state
 * in the app changes here.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class ConnectionAttemptListenerImplementation implements ImpinjReader.ConnectionAttemptListener {
    @Override
    public void onConnectionAttempt(ImpinjReader reader, boolean accepted) {
        gLogger.putt("Octane[%s] connection attempt accepted=%B\n", reader.h(), accepted);
    }
}
