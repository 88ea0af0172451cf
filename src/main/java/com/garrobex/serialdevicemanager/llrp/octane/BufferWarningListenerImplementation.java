/*
 * Only logs the percent-full value the Octane SDK passes with a report-buffer warning, together
 * with the reader's h() value.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class BufferWarningListenerImplementation implements ImpinjReader.BufferWarningListener {
    @Override
    public void onBufferWarning(ImpinjReader reader, int percentFull) {
        gLogger.putt("Octane[%s] report buffer %d%% full\n", reader.h(), percentFull);
    }
}
