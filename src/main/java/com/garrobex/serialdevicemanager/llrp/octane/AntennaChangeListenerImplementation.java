/*
 * Only logs each antenna port change the Octane SDK reports, with the port, the connected flag and
 * the reader's h() value.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class AntennaChangeListenerImplementation implements ImpinjReader.AntennaChangeListener {
    @Override
    public void onAntennaChanged(ImpinjReader reader, int port, boolean connected) {
        gLogger.putt("Octane[%s] antenna %d connected=%B\n", reader.h(), port, connected);
    }
}
