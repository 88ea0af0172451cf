/*
 * Only logs that the Octane SDK reported this reader as started, with its h() value; app state is
 * left unchanged.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class ReaderStartListenerImplementation implements ImpinjReader.ReaderStartListener {
    @Override
    public void onReaderStart(ImpinjReader reader) {
        gLogger.putt("Octane[%s] reader started\n", reader.h());
    }
}
