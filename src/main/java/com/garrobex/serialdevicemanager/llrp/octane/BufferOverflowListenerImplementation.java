/*
 * Only logs a report-buffer overflow that the Octane SDK signals, with the reader's h() value;
 * nothing else is changed.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class BufferOverflowListenerImplementation implements ImpinjReader.BufferOverflowListener {
    @Override
    public void onBufferOverflow(ImpinjReader reader) {
        gLogger.putt("Octane[%s] report buffer overflow\n", reader.h());
    }
}
