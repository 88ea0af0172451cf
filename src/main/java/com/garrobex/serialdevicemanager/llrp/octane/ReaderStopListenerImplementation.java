/*
 * Only logs that the Octane SDK reported this reader as stopped, with its h() value; app state is
 * left unchanged.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class ReaderStopListenerImplementation implements ImpinjReader.ReaderStopListener {
    @Override
    public void onReaderStop(ImpinjReader reader) {
        gLogger.putt("Octane[%s] reader stopped\n", reader.h());
    }
}
