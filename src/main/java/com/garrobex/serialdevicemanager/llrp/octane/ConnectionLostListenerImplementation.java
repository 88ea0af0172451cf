/*
 * A lost Octane connection becomes LLRPhelper state 4, which SendMessLLRPstr posts on the main
 * thread as status message 113.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import com.impinj.octane.ImpinjReader;
import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

public class ConnectionLostListenerImplementation implements ImpinjReader.ConnectionLostListener {
    @Override
    public void onConnectionLost(ImpinjReader reader) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 4, 0, "Connection lost");
    }
}
